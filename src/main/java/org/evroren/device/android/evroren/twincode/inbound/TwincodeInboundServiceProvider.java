/*
 * Keeps inbound twincodes in one SQLite table, one row per id, with the id as text and the
 * serialized TwincodeInboundImpl bytes as a blob. Each of the three database callbacks keeps the
 * handle it is given and ensures the table exists. Every load, store, update or delete uses that
 * handle under this instance's lock, so a callback has to run first. Data reaches the table
 * through TwincodeInboundImpl.serialize and comes back through TwincodeInboundImpl.deserialize.
 * Since the timestamp is not in the stored bytes, loaded objects start with timestamp 0.
 */
package org.evroren.device.android.evroren.twincode.inbound;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.UUID;

import org.evroren.device.android.evroren.BaseServiceProvider;

public class TwincodeInboundServiceProvider implements BaseServiceProvider {
    static final boolean DEBUG = false;

    static final String LOG_TAG = "TwincodeInboundServiceProvider";

    /**
     * uuid is the primary key, so there is at most one row per id; the key is UUID.toString()
     * text, and every query binds that same form.
     */
    private static final String TWINCODE_INBOUND_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS twincodeInboundTwincodeInbound (uuid TEXT PRIMARY KEY, content BLOB);";
    private static final String TWINCODE_INBOUND_DROP_TABLE = "DROP TABLE IF EXISTS twincodeInboundTwincodeInbound;";

    /**
     * Selects only the key, just to learn whether storeTwincode must update or insert.
     */
    private static final String TWINCODE_INBOUND_CHECK_NODE = "SELECT uuid FROM twincodeInboundTwincodeInbound WHERE uuid =?";
    private static final String TWINCODE_INBOUND_LOAD_TWINCODE_INBOUND = "SELECT content FROM twincodeInboundTwincodeInbound WHERE uuid =?";

    private static final String TWINCODE_INBOUND_WHERE_TWINCODE_INBOUND = "uuid =?";

    /**
     * Starting capacity of the serialization buffer; it grows when the content is larger, so this
     * only avoids early resizing.
     */
    public static final int DEFAULT_SIZE = 1024;

    public static final String TWINCODE_INBOUND = "twincodeInboundTwincodeInbound";
    public static final String TWINCODE_INBOUND_UUID = "uuid";
    public static final String TWINCODE_INBOUND_CONTENT = "content";

    /**
     * Null until onCreate, onUpgrade or onOpen has run; each of them replaces it with the handle
     * it receives.
     */
    private SQLiteDatabase mSQLiteDatabase;

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onCreate: db=" + db);
        }

        mSQLiteDatabase = db;
        mSQLiteDatabase.execSQL(TWINCODE_INBOUND_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onUpgrade: db=" + db + " oldVersion=" + oldVersion + " newVersion=" + newVersion);
        }

        mSQLiteDatabase = db;
        // All stored inbound twincodes are lost here; onCreate then recreates the table empty,
        // regardless of the version numbers.
        mSQLiteDatabase.execSQL(TWINCODE_INBOUND_DROP_TABLE);
        onCreate(mSQLiteDatabase);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onOpen: mSQLiteDatabase=" + db);
        }

        mSQLiteDatabase = db;
        // IF NOT EXISTS makes this do nothing when the table exists, and ensures the table after
        // open even if onCreate never ran for this database.
        mSQLiteDatabase.execSQL(TWINCODE_INBOUND_CREATE_TABLE);
    }

    TwincodeInboundImpl loadTwincode(UUID twincodeInboundId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "loadTwincode: twincodeInboundId=" + twincodeInboundId);
        }

        // Stays null when no row matches; otherwise it takes deserialize's result, which is itself
        // null when the blob cannot be decoded.
        TwincodeInboundImpl twincodeInbound = null;
        synchronized (this) {
            Cursor cursor = mSQLiteDatabase.rawQuery(TWINCODE_INBOUND_LOAD_TWINCODE_INBOUND,
                    new String[]{twincodeInboundId.toString()});
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                // Index 0 is content, the only selected column; the cursor is closed before
                // decoding because only the byte array is used afterward.
                byte[] content = cursor.getBlob(0);
                cursor.close();

                ByteArrayInputStream binaryInputStream = new ByteArrayInputStream(content);
                DataInputStream dataInputStream = new DataInputStream(binaryInputStream);

                twincodeInbound = TwincodeInboundImpl.deserialize(dataInputStream);
            }
        }

        if (DEBUG) {
            Log.d(LOG_TAG, "loadTwincode: twincodeInboundId=" + twincodeInboundId + " twincodeInbound=" + twincodeInbound);
        }

        return twincodeInbound;
    }

    void storeTwincode(TwincodeInboundImpl twincodeInboundImpl) {
        if (DEBUG) {
            Log.d(LOG_TAG, "storeTwincodeInbound: twincodeInboundImpl=" + twincodeInboundImpl);
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(DEFAULT_SIZE);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        // When serialize returns false nothing is written, and the partly filled buffer is
        // dropped.
        if (!twincodeInboundImpl.serialize(dataOutputStream)) {
            return;
        }

        //
        // Update the existing row or insert a new one in the SQLite database.
        //
        synchronized (this) {
            // The check and the update or insert that follows share one lock, so concurrent stores
            // of a new id on this instance cannot both insert.
            Cursor cursor = mSQLiteDatabase.rawQuery(TWINCODE_INBOUND_CHECK_NODE,
                    new String[]{twincodeInboundImpl.getId().toString()});
            if (cursor.moveToFirst()) {
                if (DEBUG) {
                    Log.d(LOG_TAG, "storeFile: updating twincodeInboundId=" + twincodeInboundImpl.getId());
                }

                ContentValues contentValues = new ContentValues();
                contentValues.put(TWINCODE_INBOUND_CONTENT, byteArrayOutputStream.toByteArray());

                mSQLiteDatabase.update(TWINCODE_INBOUND, contentValues, TWINCODE_INBOUND_WHERE_TWINCODE_INBOUND,
                        new String[]{twincodeInboundImpl.getId().toString()});

            } else {
                if (DEBUG) {
                    Log.d(LOG_TAG, "storeFile: creating twincodeInboundImpl=" + twincodeInboundImpl.getId());
                }

                ContentValues contentValues = new ContentValues();
                contentValues.put(TWINCODE_INBOUND_UUID, twincodeInboundImpl.getId().toString());
                contentValues.put(TWINCODE_INBOUND_CONTENT, byteArrayOutputStream.toByteArray());

                // Only the insert branch writes the uuid column; the update branch changes content
                // alone.
                mSQLiteDatabase.insert(TWINCODE_INBOUND, null, contentValues);
            }

            cursor.close();
        }
    }

    /**
     * Writes only when a row already exists: for an unknown id the update matches zero rows and
     * the object is not stored, unlike with storeTwincode.
     */
    public void updateTwincode(TwincodeInboundImpl twincodeInboundImpl) {
        if (DEBUG) {
            Log.d(LOG_TAG, "updateTwincodeInbound: twincodeInboundId=" + twincodeInboundImpl);
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(DEFAULT_SIZE);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        if (!twincodeInboundImpl.serialize(dataOutputStream)) {
            return;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(TWINCODE_INBOUND_CONTENT, byteArrayOutputStream.toByteArray());

        synchronized (this) {
            mSQLiteDatabase.update(TWINCODE_INBOUND, contentValues, TWINCODE_INBOUND_WHERE_TWINCODE_INBOUND,
                    new String[]{twincodeInboundImpl.getId().toString()});
        }
    }

    public void deleteTwincode(UUID twincodeInboundId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "deleteTwincodeInbound: twincodeInboundId=" + twincodeInboundId);
        }

        synchronized (this) {
            // An id with no row matches zero rows and changes nothing.
            mSQLiteDatabase.delete(TWINCODE_INBOUND, TWINCODE_INBOUND_WHERE_TWINCODE_INBOUND,
                    new String[]{twincodeInboundId.toString()});
        }
    }
}
