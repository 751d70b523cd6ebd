/*
 * Stores twincode factory objects in one SQLite table, one row per id, with the id as text and the
 * object's serialized bytes as a blob. The database callbacks onCreate, onUpgrade and onOpen each
 * keep the handle they receive and make sure the table exists. The load, store, update and delete
 * methods then use that handle, so one of the callbacks has to run first. Writes turn the object
 * into bytes through TwincodeFactoryImpl.serialize, and reads turn the blob back through
 * TwincodeFactoryImpl.deserialize. Each database access holds this instance's lock.
 */
package org.evroren.device.android.evroren.twincode.factory;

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

public class TwincodeFactoryServiceProvider implements BaseServiceProvider {
    static final boolean DEBUG = false;

    static final String LOG_TAG = "TwincodeFactoryServiceProvider";

    /**
     * The uuid column holds UUID.toString() text and is the primary key, so the table has at most
     * one row per id; every query below binds the same string form, so lookups match.
     */
    private static final String TWINCODE_FACTORY_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS twincodeFactoryTwincodeFactory (uuid TEXT PRIMARY KEY, content BLOB);";
    private static final String TWINCODE_FACTORY_DROP_TABLE = "DROP TABLE IF EXISTS twincodeFactoryTwincodeFactory;";

    /**
     * Only tests whether a row exists; storeTwincode uses it to choose between update and insert.
     */
    private static final String TWINCODE_FACTORY_CHECK_NODE = "SELECT uuid FROM twincodeFactoryTwincodeFactory WHERE uuid =?";
    private static final String TWINCODE_FACTORY_LOAD_TWINCODE_FACTORY = "SELECT content FROM twincodeFactoryTwincodeFactory WHERE uuid =?";

    private static final String TWINCODE_FACTORY_WHERE_TWINCODE_FACTORY = "uuid =?";

    /**
     * Starting capacity of the serialization buffer; ByteArrayOutputStream grows past it when the
     * content is larger, so this only avoids early resizing.
     */
    public static final int DEFAULT_SIZE = 1024;

    public static final String TWINCODE_FACTORY = "twincodeFactoryTwincodeFactory";
    public static final String TWINCODE_FACTORY_UUID = "uuid";
    public static final String TWINCODE_FACTORY_CONTENT = "content";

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
        mSQLiteDatabase.execSQL(TWINCODE_FACTORY_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onUpgrade: db=" + db + " oldVersion=" + oldVersion + " newVersion=" + newVersion);
        }

        mSQLiteDatabase = db;
        // Dropping the table discards every stored factory; onCreate then recreates it empty,
        // whatever the two version numbers are.
        mSQLiteDatabase.execSQL(TWINCODE_FACTORY_DROP_TABLE);
        onCreate(mSQLiteDatabase);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onOpen: mSQLiteDatabase=" + db);
        }

        mSQLiteDatabase = db;
        // IF NOT EXISTS makes this do nothing when the table is already there, and ensures the
        // table exists after open even if onCreate never ran for this database.
        mSQLiteDatabase.execSQL(TWINCODE_FACTORY_CREATE_TABLE);
    }

    TwincodeFactoryImpl loadTwincode(UUID twincodeFactoryId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "loadTwincode: twincodeFactoryId=" + twincodeFactoryId);
        }

        // Stays null when no row has the id; otherwise it takes whatever deserialize returns for
        // the blob.
        TwincodeFactoryImpl twincodeFactory = null;
        synchronized (this) {
            Cursor cursor = mSQLiteDatabase.rawQuery(TWINCODE_FACTORY_LOAD_TWINCODE_FACTORY,
                    new String[]{twincodeFactoryId.toString()});
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                // Column 0 is content, the only column the query selects; the cursor is closed
                // before decoding because only this byte array is used afterward.
                byte[] content = cursor.getBlob(0);
                cursor.close();

                ByteArrayInputStream binaryInputStream = new ByteArrayInputStream(content);
                DataInputStream dataInputStream = new DataInputStream(binaryInputStream);

                twincodeFactory = TwincodeFactoryImpl.deserialize(dataInputStream);
            }
        }

        if (DEBUG) {
            Log.d(LOG_TAG, "loadTwincode: twincodeFactoryId=" + twincodeFactoryId + " twincodeFactory=" + twincodeFactory);
        }

        return twincodeFactory;
    }

    void storeTwincode(TwincodeFactoryImpl twincodeFactoryImpl) {
        if (DEBUG) {
            Log.d(LOG_TAG, "storeTwincodeFactory: twincodeFactoryImpl=" + twincodeFactoryImpl);
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(DEFAULT_SIZE);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        // When serialize returns false nothing is written, and the partly filled buffer is
        // dropped.
        if (!twincodeFactoryImpl.serialize(dataOutputStream)) {
            return;
        }

        //
        // Update the existing row or insert a new one in the SQLite database.
        //
        synchronized (this) {
            // The existence check and the update or insert that follows run under one lock, so two
            // store calls on this instance for a new id cannot both take the insert branch.
            Cursor cursor = mSQLiteDatabase.rawQuery(TWINCODE_FACTORY_CHECK_NODE,
                    new String[]{twincodeFactoryImpl.getId().toString()});
            if (cursor.moveToFirst()) {
                if (DEBUG) {
                    Log.d(LOG_TAG, "storeFile: updating twincodeFactoryId=" + twincodeFactoryImpl.getId());
                }

                ContentValues contentValues = new ContentValues();
                contentValues.put(TWINCODE_FACTORY_CONTENT, byteArrayOutputStream.toByteArray());

                mSQLiteDatabase.update(TWINCODE_FACTORY, contentValues, TWINCODE_FACTORY_WHERE_TWINCODE_FACTORY,
                        new String[]{twincodeFactoryImpl.getId().toString()});

            } else {
                if (DEBUG) {
                    Log.d(LOG_TAG, "storeFile: creating twincodeFactoryImpl=" + twincodeFactoryImpl.getId());
                }

                ContentValues contentValues = new ContentValues();
                contentValues.put(TWINCODE_FACTORY_UUID, twincodeFactoryImpl.getId().toString());
                contentValues.put(TWINCODE_FACTORY_CONTENT, byteArrayOutputStream.toByteArray());

                // Only the insert branch writes the uuid column; the update branch changes content
                // alone.
                mSQLiteDatabase.insert(TWINCODE_FACTORY, null, contentValues);
            }

            cursor.close();
        }
    }

    /**
     * Unlike storeTwincode, this only rewrites an existing row: for an unknown id the update
     * matches zero rows and nothing is stored.
     */
    public void updateTwincode(TwincodeFactoryImpl twincodeFactoryImpl) {
        if (DEBUG) {
            Log.d(LOG_TAG, "updateTwincodeFactory: twincodeFactoryId=" + twincodeFactoryImpl);
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(DEFAULT_SIZE);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        if (!twincodeFactoryImpl.serialize(dataOutputStream)) {
            return;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(TWINCODE_FACTORY_CONTENT, byteArrayOutputStream.toByteArray());

        synchronized (this) {
            mSQLiteDatabase.update(TWINCODE_FACTORY, contentValues, TWINCODE_FACTORY_WHERE_TWINCODE_FACTORY,
                    new String[]{twincodeFactoryImpl.getId().toString()});
        }
    }

    public void deleteTwincode(UUID twincodeFactoryId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "deleteTwincodeFactory: twincodeFactoryId=" + twincodeFactoryId);
        }

        synchronized (this) {
            // An id with no row matches zero rows and changes nothing.
            mSQLiteDatabase.delete(TWINCODE_FACTORY, TWINCODE_FACTORY_WHERE_TWINCODE_FACTORY,
                    new String[]{twincodeFactoryId.toString()});
        }
    }
}
