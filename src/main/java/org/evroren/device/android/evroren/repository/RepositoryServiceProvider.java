/*
 * Stores repository objects and file objects in SQLite as serialized blobs keyed by UUID text. The
 * object table also holds an optional key so that objects can be listed by key, while the
 * file-object table holds only uuid and content. The BaseServiceProvider callbacks capture the
 * database handle and make sure both tables exist, and one of them must run before any load,
 * store, update or delete, since those all use that handle. Objects go through their own serialize
 * into a byte buffer and come back through the matching deserialize. Every query and write in
 * those methods runs inside synchronized(this).
 */
package org.evroren.device.android.evroren.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.device.android.evroren.BaseServiceProvider;

//
// Class: RepositoryServiceProvider
//

public class RepositoryServiceProvider implements BaseServiceProvider {

    static final String LOG_TAG = "RepositoryServiceProvider";
    static final boolean DEBUG = false;

    //
    // Repository Service Provider Database Schema
    //

    public static final String OBJECT = "repositoryObject";
    public static final String OBJECT_UUID = "uuid";
    public static final String OBJECT_KEY = "key";
    public static final String OBJECT_CONTENT = "content";
    /**
     * Lookups bind UUID.toString() text to the "?" placeholder instead of splicing it into the
     * SQL.
     */
    private static final String OBJECT_WHERE_OBJECT_UUID = "uuid =?";
    private static final String OBJECT_LOAD_OBJECT_UUID = "SELECT content FROM repositoryObject WHERE uuid =?";
    /**
     * Selects every row stored under a key. Schema filtering happens in Java inside loadObjects,
     * not in SQL.
     */
    private static final String OBJECT_LOAD_OBJECTS = "SELECT content FROM repositoryObject WHERE key =?";
    /**
     * Existence check that storeObject uses to choose between update and insert.
     */
    private static final String OBJECT_CHECK_OBJECT_UUID = "SELECT uuid FROM repositoryObject WHERE uuid =?";

    public static final String FILE_OBJECT = "repositoryFileObject";
    public static final String FILE_OBJECT_UUID = "uuid";
    public static final String FILE_OBJECT_CONTENT = "content";
    private static final String FILE_OBJECT_WHERE_FILE_OBJECT_UUID = "uuid =?";
    private static final String FILE_OBJECT_LOAD_FILE_OBJECT_UUID = "SELECT content FROM repositoryFileObject WHERE uuid =?";
    private static final String FILE_OBJECT_CHECK_FILE_OBJECT_UUID = "SELECT uuid FROM repositoryFileObject WHERE uuid =?";

    /**
     * uuid is the primary key, so there is at most one row per object. key may be null because
     * storeObject writes it only when the object has one.
     */
    private static final String OBJECT_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS repositoryObject (" +
            OBJECT_UUID + " TEXT PRIMARY KEY NOT NULL, " +
            OBJECT_KEY + " TEXT, " +
            OBJECT_CONTENT + " BLOB" +
            ");";

    private static final String OBJECT_DROP_TABLE = "DROP TABLE IF EXISTS " + OBJECT + ";";

    private static final String FILE_OBJECT_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS repositoryFileObject (" +
            FILE_OBJECT_UUID + " TEXT PRIMARY KEY NOT NULL, " +
            FILE_OBJECT_CONTENT + " BLOB" +
            ");";

    private static final String FILE_OBJECT_DROP_TABLE = "DROP TABLE IF EXISTS " + FILE_OBJECT + ";";

    /**
     * Initial capacity of the serialization buffer. ByteArrayOutputStream grows past 1024 bytes
     * when needed, so this value only avoids early regrowth for small objects.
     */
    public static final int DEFAULT_SIZE = 1024;

    @Nullable
    private SQLiteDatabase mSQLiteDatabase;

    /**
     * Keeps the handle for later calls and creates both tables. IF NOT EXISTS makes the call
     * harmless when the tables are already there.
     */
    @Override
    public void onCreate(@NonNull SQLiteDatabase database) {

        mSQLiteDatabase = database;
        mSQLiteDatabase.execSQL(OBJECT_CREATE_TABLE);
        mSQLiteDatabase.execSQL(FILE_OBJECT_CREATE_TABLE);
    }

    /**
     * The version numbers are not consulted: any upgrade drops both tables, losing all stored
     * objects and file objects, then recreates them empty through onCreate, which also captures
     * the handle again.
     */
    @Override
    public void onUpgrade(@NonNull SQLiteDatabase database, int oldVersion, int newVersion) {

        mSQLiteDatabase = database;

        // First, drop the repository tables.
        mSQLiteDatabase.execSQL(OBJECT_DROP_TABLE);
        mSQLiteDatabase.execSQL(FILE_OBJECT_DROP_TABLE);

        // Second, re-create the database tables.
        onCreate(database);
    }

    /**
     * Runs the create statements on every open, so a database lacking these tables still gets
     * them, and refreshes the handle the other methods use.
     */
    @Override
    public void onOpen(@NonNull SQLiteDatabase database) {

        mSQLiteDatabase = database;
        mSQLiteDatabase.execSQL(OBJECT_CREATE_TABLE);
        mSQLiteDatabase.execSQL(FILE_OBJECT_CREATE_TABLE);
    }

    @Nullable ObjectImpl loadObject(@NonNull UUID objectUUID) {

        Cursor cursor;
        // The query and the empty check run under the lock. The blob is read and deserialized
        // after the lock is released, from a cursor that only this call holds.
        synchronized (this) {
            cursor = mSQLiteDatabase.rawQuery(OBJECT_LOAD_OBJECT_UUID, new String[]{objectUUID.toString()});
            // No row for the UUID yields null.
            if (!cursor.moveToFirst()) {
                cursor.close();

                return null;
            }
        }

        byte[] content = cursor.getBlob(0);

        cursor.close();

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        return ObjectImpl.deserialize(dataInputStream);
    }

    void storeObject(@NonNull ObjectImpl object) {

        // Serialization happens before the lock is taken, so the lock covers only database work.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(DEFAULT_SIZE);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        object.serialize(dataOutputStream);

        synchronized (this) {
            // An existing row gets only its content replaced and keeps its stored key. A new row
            // also records the key when the object's key is non-null.
            Cursor cursor = mSQLiteDatabase.rawQuery(OBJECT_CHECK_OBJECT_UUID, new String[]{object.getId().toString()});
            if (cursor.moveToFirst()) {
                ContentValues updateValues = new ContentValues();
                updateValues.put(OBJECT_CONTENT, byteArrayOutputStream.toByteArray());

                mSQLiteDatabase.update(OBJECT, updateValues, OBJECT_WHERE_OBJECT_UUID, new String[]{object.getId().toString()});

            } else {
                ContentValues values = new ContentValues();
                values.put(OBJECT_UUID, object.getId().toString());
                if (object.getKey() != null) {
                    values.put(OBJECT_KEY, object.getKey().toString());
                }
                values.put(OBJECT_CONTENT, byteArrayOutputStream.toByteArray());

                mSQLiteDatabase.insert(OBJECT, null, values);
            }

            cursor.close();
        }
    }

    /**
     * Rewrites only the content column. If no row has this uuid, the update matches nothing and
     * nothing is inserted.
     */
    void updateObject(@NonNull ObjectImpl object) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(DEFAULT_SIZE);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        object.serialize(dataOutputStream);

        ContentValues updateValues = new ContentValues();
        updateValues.put(OBJECT_CONTENT, byteArrayOutputStream.toByteArray());

        synchronized (this) {
            mSQLiteDatabase.update(OBJECT, updateValues, OBJECT_WHERE_OBJECT_UUID, new String[]{object.getId().toString()});
        }
    }

    /**
     * Removes the row for this uuid. A missing row is not an error; delete just affects zero rows.
     */
    void deleteObject(@NonNull UUID objectUUID) {

        synchronized (this) {
            mSQLiteDatabase.delete(OBJECT, OBJECT_WHERE_OBJECT_UUID, new String[]{objectUUID.toString()});
        }
    }

    /**
     * Reads every row with the given key, deserializes each one, and keeps the objects whose
     * schema id is in schemaIds. For example, rows with schema ids A, B, A and schemaIds [A]
     * return the two A objects in cursor order. An empty schemaIds, or a key with no rows, gives
     * an empty list, since isAfterLast is true at once on an empty cursor.
     */
    List<ObjectImpl> loadObjects(@NonNull UUID key, List<UUID> schemaIds) {

        List<ObjectImpl> objects = new ArrayList<>();
        synchronized (this) {
            Cursor cursor = mSQLiteDatabase.rawQuery(OBJECT_LOAD_OBJECTS, new String[]{key.toString()});
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                byte[] content = cursor.getBlob(0);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);

                ObjectImpl object = ObjectImpl.deserialize(dataInputStream);
                if (schemaIds.contains(object.getSchemaId())) {
                    objects.add(object);
                }
            }
            cursor.close();
        }

        return objects;
    }

    /**
     * Same shape as loadObject, run against the file-object table. Returns null when no row
     * matches.
     */
    @Nullable FileObjectImpl loadFileObject(@NonNull UUID fileObjectUUID) {

        Cursor cursor;
        synchronized (this) {
            cursor = mSQLiteDatabase.rawQuery(FILE_OBJECT_LOAD_FILE_OBJECT_UUID, new String[]{fileObjectUUID.toString()});
            if (!cursor.moveToFirst()) {
                cursor.close();

                return null;
            }
        }

        byte[] content = cursor.getBlob(0);

        cursor.close();

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        return FileObjectImpl.deserialize(dataInputStream);
    }

    void storeFileObject(@NonNull FileObjectImpl fileObject) {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(DEFAULT_SIZE);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // When serialize returns false, the method returns before touching the database, so any
        // stored row stays as it was.
        if (!fileObject.serialize(dataOutputStream)) {
            return;
        }

        synchronized (this) {
            // Upsert like storeObject, but the file-object table has no key column, so both
            // branches write only uuid and content.
            Cursor cursor = mSQLiteDatabase.rawQuery(FILE_OBJECT_CHECK_FILE_OBJECT_UUID, new String[]{fileObject.getId().toString()});
            if (cursor.moveToFirst()) {
                ContentValues updateValues = new ContentValues();
                updateValues.put(FILE_OBJECT_CONTENT, byteArrayOutputStream.toByteArray());

                mSQLiteDatabase.update(FILE_OBJECT, updateValues, FILE_OBJECT_WHERE_FILE_OBJECT_UUID, new String[]{fileObject.getId().toString()});

            } else {
                ContentValues values = new ContentValues();
                values.put(FILE_OBJECT_UUID, fileObject.getId().toString());
                values.put(FILE_OBJECT_CONTENT, byteArrayOutputStream.toByteArray());

                mSQLiteDatabase.insert(FILE_OBJECT, null, values);

            }

            cursor.close();
        }
    }

    /**
     * Like updateObject, but skips the write when serialization fails. An unknown uuid updates no
     * row.
     */
    void updateFileObject(@NonNull FileObjectImpl fileObject) {

        ContentValues updateValues;

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(DEFAULT_SIZE);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        if (!fileObject.serialize(dataOutputStream)) {
            return;
        }

        updateValues = new ContentValues();
        updateValues.put(FILE_OBJECT_CONTENT, byteArrayOutputStream.toByteArray());

        synchronized (this) {
            mSQLiteDatabase.update(FILE_OBJECT, updateValues, FILE_OBJECT_WHERE_FILE_OBJECT_UUID, new String[]{fileObject.getId().toString()});
        }
    }

    /**
     * Deleting a uuid that has no row removes nothing.
     */
    void deleteFileObject(@NonNull UUID fileObjectUUID) {

        synchronized (this) {
            mSQLiteDatabase.delete(FILE_OBJECT, FILE_OBJECT_WHERE_FILE_OBJECT_UUID, new String[]{fileObjectUUID.toString()});
        }
    }
}
