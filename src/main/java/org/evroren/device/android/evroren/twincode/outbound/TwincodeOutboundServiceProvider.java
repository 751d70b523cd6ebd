/*
 * Persists outbound twincodes in one SQLite table, keyed by the UUID string, with each record's
 * serialized bytes in a BLOB column. The database lifecycle callbacks store the SQLiteDatabase
 * handle in mSQLiteDatabase and make sure the table exists, so one of them must run before any
 * load, store, update or delete call. Writes first serialize the TwincodeOutboundImpl through a
 * DataOutputStream into an in-memory buffer, then touch the database inside a lock on this
 * provider. Reads fetch the BLOB and hand a DataInputStream over it to
 * TwincodeOutboundImpl.deserialize.
 */
package org.evroren.device.android.evroren.twincode.outbound;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.UUID;

import org.evroren.device.android.evroren.BaseServiceProvider;

public class TwincodeOutboundServiceProvider implements BaseServiceProvider {
    @SuppressWarnings("unused")
    static final String LOG_TAG = "TwincodeOutboundServiceProvider";
    @SuppressWarnings("unused")
    static final boolean DEBUG = false;

    /**
     * IF NOT EXISTS lets the same statement run from both onCreate and onOpen without failing when
     * the table is already present.
     */
    private static final String TWINCODE_OUTBOUND_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS twincodeOutboundTwincodeOutbound (uuid TEXT PRIMARY KEY, content BLOB);";
    private static final String TWINCODE_OUTBOUND_DROP_TABLE = "DROP TABLE IF EXISTS twincodeOutboundTwincodeOutbound;";
    private static final String TWINCODE_OUTBOUND_LOAD_TWINCODE_OUTBOUND = "SELECT content FROM twincodeOutboundTwincodeOutbound WHERE uuid =?";
    /**
     * Only the key column is selected because storeTwincode needs to know whether a row exists,
     * not what it holds.
     */
    private static final String TWINCODE_OUTBOUND_CHECK_NODE = "SELECT uuid FROM twincodeOutboundTwincodeOutbound WHERE uuid =?";
    /**
     * Shared where clause for update and delete; the bound argument is always the UUID's string
     * form, matching the TEXT key.
     */
    private static final String TWINCODE_OUTBOUND_WHERE_TWINCODE_OUTBOUND = "uuid =?";

    /**
     * Initial capacity of the serialization buffer in bytes; ByteArrayOutputStream grows past it
     * when a record is larger.
     */
    public static final int DEFAULT_SIZE = 1024;
    public static final String TWINCODE_OUTBOUND = "twincodeOutboundTwincodeOutbound";
    public static final String TWINCODE_OUTBOUND_UUID = "uuid";
    public static final String TWINCODE_OUTBOUND_CONTENT = "content";

    /**
     * Set by whichever lifecycle callback runs; it is null until then, so the data methods would
     * throw NullPointerException if called first.
     */
    private SQLiteDatabase mSQLiteDatabase;

    //
    // Override BaseServiceProvider methods
    //

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        this.mSQLiteDatabase = sqLiteDatabase;

        /*
         * twincodeOutboundTwincodeOutbound
         */
        this.mSQLiteDatabase.execSQL(TWINCODE_OUTBOUND_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        this.mSQLiteDatabase = sqLiteDatabase;

        /*
         * twincodeOutboundTwincodeOutbound
         */
        this.mSQLiteDatabase.execSQL(TWINCODE_OUTBOUND_DROP_TABLE);
        // Any version change drops the table with every stored record and recreates it empty
        // through onCreate, whatever oldVersion and newVersion are.
        this.onCreate(this.mSQLiteDatabase);
    }

    @Override
    public void onOpen(SQLiteDatabase sqLiteDatabase) {
        // onOpen runs the create statement too, so a database that lacks the table gets it on
        // every open.
        this.mSQLiteDatabase = sqLiteDatabase;

        /*
         * twincodeOutboundTwincodeOutbound
         */
        this.mSQLiteDatabase.execSQL(TWINCODE_OUTBOUND_CREATE_TABLE);
    }

    //
    // Methods
    //

    TwincodeOutboundImpl loadTwincode(UUID twincodeOutboundId) {
        synchronized (this) {
            Cursor cursor = this.mSQLiteDatabase.rawQuery(TWINCODE_OUTBOUND_LOAD_TWINCODE_OUTBOUND, new String[]{twincodeOutboundId.toString()});
            // No row for the id yields null; the cursor is closed on both the empty and the found
            // path.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            byte[] bytes = cursor.getBlob(0);
            // The cursor can be closed before parsing because getBlob has already copied the
            // content into a byte array.
            cursor.close();

            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

            return TwincodeOutboundImpl.deserialize(dataInputStream);
        }
    }

    void storeTwincode(TwincodeOutboundImpl twincodeOutboundImpl) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(DEFAULT_SIZE);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // When serialization reports failure nothing is written, so an existing row keeps its
        // previous content.
        if (!twincodeOutboundImpl.serialize(dataOutputStream)) {
            return;
        }

        synchronized (this) {
            // The existence check and the write share one hold of the lock, so two store calls
            // through this provider for the same id cannot both see no row and both insert.
            Cursor cursor = this.mSQLiteDatabase.rawQuery(TWINCODE_OUTBOUND_CHECK_NODE, new String[]{twincodeOutboundImpl.getId().toString()});
            if (cursor.moveToFirst()) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(TWINCODE_OUTBOUND_CONTENT, byteArrayOutputStream.toByteArray());
                // Existing row: only the content column is replaced and the key stays as it is.
                this.mSQLiteDatabase.update(TWINCODE_OUTBOUND, contentValues, TWINCODE_OUTBOUND_WHERE_TWINCODE_OUTBOUND, new String[]{twincodeOutboundImpl.getId().toString()});
            } else {
                ContentValues contentValues = new ContentValues();
                contentValues.put(TWINCODE_OUTBOUND_UUID, twincodeOutboundImpl.getId().toString());
                contentValues.put(TWINCODE_OUTBOUND_CONTENT, byteArrayOutputStream.toByteArray());
                // New row: key and content are inserted together.
                this.mSQLiteDatabase.insert(TWINCODE_OUTBOUND, null, contentValues);
            }
            cursor.close();
        }
    }

    /**
     * Overwrites the content of an existing row only; unlike storeTwincode it never inserts, so
     * for an id with no row the update affects zero rows.
     */
    public void updateTwincode(TwincodeOutboundImpl twincodeOutboundImpl) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(DEFAULT_SIZE);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        if (!twincodeOutboundImpl.serialize(dataOutputStream)) {
            return;
        }

        // ContentValues is built outside the lock since it touches only local data; only the
        // database call itself is synchronized.
        ContentValues contentValues = new ContentValues();
        contentValues.put(TWINCODE_OUTBOUND_CONTENT, byteArrayOutputStream.toByteArray());

        synchronized (this) {
            this.mSQLiteDatabase.update(TWINCODE_OUTBOUND, contentValues, TWINCODE_OUTBOUND_WHERE_TWINCODE_OUTBOUND, new String[]{twincodeOutboundImpl.getId().toString()});
        }
    }

    /**
     * Removes the row for the id; an id with no row deletes nothing.
     */
    public void deleteTwincode(UUID twincodeOutboundId) {
        synchronized (this) {
            this.mSQLiteDatabase.delete(TWINCODE_OUTBOUND, TWINCODE_OUTBOUND_WHERE_TWINCODE_OUTBOUND, new String[]{twincodeOutboundId.toString()});
        }
    }
}
