/*
 * Persists directory contexts and nodes in two SQLite tables: one maps a context name to a UUID,
 * the other maps a node UUID to a serialized blob. A context is saved as a context row plus a node
 * row keyed by its id, so loading by name takes two queries and loading by id takes one. The
 * database handle arrives through the onCreate, onOpen or onUpgrade callbacks and is kept in a
 * field that later queries use, so one of those callbacks must run first. Every load, store,
 * update and delete touches the tables inside synchronized(this), while node serialization happens
 * before the lock is taken.
 */
package org.evroren.device.android.evroren.directory;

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

/**
 * Directory service provider.
 */
public class DirectoryServiceProvider implements BaseServiceProvider {
    static final String LOG_TAG = "DirectoryServiceProvider";
    /**
     * Compile-time false, so every Log.d call guarded by it is skipped.
     */
    static final boolean DEBUG = false;

    public static final String CONTEXT = "directoryContext";
    public static final String CONTEXT_UUID = "uuid";
    public static final String CONTEXT_NAME = "name";
    /**
     * Name is the primary key, so at most one context row exists per name; uuid carries no unique
     * constraint, so two names could point at the same UUID.
     */
    private static final String CONTEXT_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + CONTEXT + " ("
            + CONTEXT_NAME + " TEXT PRIMARY KEY, " + CONTEXT_UUID + " TEXT);";
    private static final String CONTEXT_CHECK_CONTEXT = "SELECT " + CONTEXT_NAME + " FROM " + CONTEXT + " WHERE " + CONTEXT_NAME + "=?";
    private static final String CONTEXT_LOAD_CONTEXT = "SELECT " + CONTEXT_UUID + " FROM " + CONTEXT + " WHERE " + CONTEXT_NAME + "=?";
    private static final String CONTEXT_DROP_TABLE = "DROP TABLE IF EXISTS " + CONTEXT + ";";
    private static final String CONTEXT_WHERE_CONTEXT = CONTEXT_NAME + "=?";

    public static final String NODE = "directoryNode";
    public static final String NODE_UUID = "uuid";
    public static final String NODE_CONTENT = "content";
    /**
     * Content holds the bytes written by NodeImpl.serialize; the row's uuid column matches the id
     * written first inside that blob.
     */
    private static final String NODE_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + NODE + " ("
            + NODE_UUID + " TEXT PRIMARY KEY, " + NODE_CONTENT + " BLOB);";
    private static final String NODE_CHECK_NODE = "SELECT " + NODE_UUID + " FROM " + NODE + " WHERE uuid =?";
    private static final String NODE_LOAD_NODE = "SELECT " + NODE_CONTENT + " FROM " + NODE + " WHERE uuid =?";
    /**
     * Only the starting capacity of the serialization buffer; ByteArrayOutputStream grows past it,
     * so larger nodes are still written whole.
     */
    public static final int DEFAULT_SIZE = 1024;
    private static final String NODE_DROP_TABLE = "DROP TABLE IF EXISTS " + NODE + ";";
    private static final String NODE_WHERE_NODE = "uuid =?";

    /**
     * Null until one of the three lifecycle callbacks runs; the query methods dereference it
     * without a check.
     */
    private SQLiteDatabase mSQLiteDatabase;

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onCreate db=" + db);
        }

        mSQLiteDatabase = db;
        if (DEBUG) {
            Log.d(LOG_TAG, "onCreate: " + CONTEXT_CREATE_TABLE);
        }
        mSQLiteDatabase.execSQL(CONTEXT_CREATE_TABLE);

        if (DEBUG) {
            Log.d(LOG_TAG, "onCreate: " + NODE_CREATE_TABLE);
        }
        mSQLiteDatabase.execSQL(NODE_CREATE_TABLE);
    }

    /**
     * Ignores both version numbers: the two tables are dropped and rebuilt empty, so all stored
     * contexts and nodes are gone after any upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onUpgrade db=" + db + " oldVersion=" + oldVersion + " newVersion=" + newVersion);
        }
        mSQLiteDatabase = db;
        if (DEBUG) {
            Log.d(LOG_TAG, "onUpgrade: " + CONTEXT_DROP_TABLE);
        }
        mSQLiteDatabase.execSQL(CONTEXT_DROP_TABLE);

        if (DEBUG) {
            Log.d(LOG_TAG, "onUpgrade: " + NODE_DROP_TABLE);
        }
        mSQLiteDatabase.execSQL(NODE_DROP_TABLE);

        onCreate(mSQLiteDatabase);
    }

    /**
     * Runs the same IF NOT EXISTS statements as onCreate, so absent tables are recreated and
     * existing ones keep their rows.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onOpen db=" + db);
        }
        mSQLiteDatabase = db;
        if (DEBUG) {
            Log.d(LOG_TAG, "onOpen: " + CONTEXT_CREATE_TABLE);
        }
        mSQLiteDatabase.execSQL(CONTEXT_CREATE_TABLE);

        if (DEBUG) {
            Log.d(LOG_TAG, "onOpen: " + NODE_CREATE_TABLE);
        }
        mSQLiteDatabase.execSQL(NODE_CREATE_TABLE);
    }

    /**
     * Resolves the name to a UUID through the context table, then reads that UUID's blob from the
     * node table and hands it to ContextImpl.deserializeContext. Returns null when the name is
     * unknown or when no node row has that UUID.
     */
    ContextImpl loadContext(String name) {
        if (DEBUG) {
            Log.d(LOG_TAG, "loadContext name=" + name);
        }

        synchronized (this) {
            ContextImpl contextImpl = null;
            Cursor cursor = mSQLiteDatabase.rawQuery(CONTEXT_LOAD_CONTEXT, new String[] { name });
            if (cursor.moveToFirst()) {
                if (DEBUG) {
                    Log.d(LOG_TAG, "loadContext: " + CONTEXT_LOAD_CONTEXT);
                }
                String contextUUID = cursor.getString(0);
                // Closed before the variable is reused for the second query; each branch closes
                // the cursor it opened once.
                cursor.close();
                if (DEBUG) {
                    Log.d(LOG_TAG, "loadContext uuid=" + contextUUID);
                }

                cursor = mSQLiteDatabase.rawQuery(NODE_LOAD_NODE, new String[]{contextUUID});
                if (cursor.moveToFirst()) {
                    if (DEBUG) {
                        Log.d(LOG_TAG, "loadNode: " + NODE_LOAD_NODE);
                    }
                    byte[] content = cursor.getBlob(0);
                    cursor.close();

                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content);
                    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    contextImpl = ContextImpl.deserializeContext(dataInputStream);
                } else {
                    cursor.close();
                }

            } else {
                cursor.close();
            }
            if (DEBUG) {
                Log.d(LOG_TAG, "loadContext contextImpl=" + contextImpl);
            }
            return contextImpl;
        }
    }

    /**
     * Skips the name lookup and reads the node row directly, so it returns a context for an id
     * whose context row is absent as long as the node row exists.
     */
    ContextImpl loadContext(UUID nodeId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "loadNode nodeId=" + nodeId);
        }

        synchronized (this) {
            ContextImpl contextImpl = null;
            Cursor cursor = mSQLiteDatabase.rawQuery(NODE_LOAD_NODE, new String[]{nodeId.toString()});
            if (cursor.moveToFirst()) {
                if (DEBUG) {
                    Log.d(LOG_TAG, "loadNode: " + NODE_LOAD_NODE);
                }
                byte[] content = cursor.getBlob(0);
                cursor.close();

                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                contextImpl = ContextImpl.deserializeContext(dataInputStream);
            } else {
                cursor.close();
            }
            if (DEBUG) {
                Log.d(LOG_TAG, "loadContext contextImpl=" + contextImpl);
            }
            return contextImpl;
        }
    }

    /**
     * Writes the name-to-UUID row first, updating the UUID when the name already exists and
     * inserting otherwise, then stores the node row through storeNode after releasing this
     * method's lock. ContextImpl is passed to storeNode, so it is a NodeImpl and uses the same
     * blob layout.
     */
    void storeContext(ContextImpl contextImpl) {
        if (DEBUG) {
            Log.d(LOG_TAG, "storeContext contextImpl=" + contextImpl);
        }
        synchronized (this) {
            Cursor cursor = mSQLiteDatabase.rawQuery(CONTEXT_CHECK_CONTEXT, new String[] { contextImpl.getName() });
            if (cursor.moveToFirst()) {
                if (DEBUG) {
                    Log.d(LOG_TAG, "storeContext: " + CONTEXT_CHECK_CONTEXT);
                }
                ContentValues contextValues = new ContentValues();
                // Only the uuid column changes; the name is the key being matched.
                contextValues.put(CONTEXT_UUID, contextImpl.getId().toString());
                mSQLiteDatabase.update(CONTEXT, contextValues, CONTEXT_WHERE_CONTEXT, new String[]{contextImpl.getName()});

            } else {
                if (DEBUG) {
                    Log.d(LOG_TAG, "storeContext: INSERT INTO " + CONTEXT);
                }
                ContentValues contextValues = new ContentValues();
                contextValues.put(CONTEXT_NAME, contextImpl.getName().toString());
                contextValues.put(CONTEXT_UUID, contextImpl.getId().toString());
                mSQLiteDatabase.insert(CONTEXT, null, contextValues);
            }
            cursor.close();
        }

        storeNode(contextImpl);
    }

    /**
     * Only rewrites the existing rows: the name of the context row (a renamed context is found by
     * its new name only) and the node row. If the context was never stored, nothing is written.
     */
    public void updateContext(ContextImpl contextImpl) {
        if (DEBUG) {
            Log.d(LOG_TAG, "updateContext contextImpl=" + contextImpl);
        }
        synchronized (this) {
            ContentValues contextValues = new ContentValues();
            contextValues.put(CONTEXT_NAME, contextImpl.getName());
            // With CONFLICT_REPLACE, if another row already holds the new name, SQLite deletes
            // that row so the change to the primary key can go through.
            mSQLiteDatabase.updateWithOnConflict(CONTEXT, contextValues, CONTEXT_UUID + "=?", new String[]{contextImpl.getId().toString()}, SQLiteDatabase.CONFLICT_REPLACE);
        }
        updateNode(contextImpl);
    }

    /**
     * Finds the context row through the name held in the stored node blob, so if loadNode returns
     * null nothing is deleted. The nested loadNode and deleteNode calls re-enter the monitor
     * already held, which Java monitors allow.
     */
    public void deleteContext(UUID contextId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "deleteContext contextId=" + contextId);
        }
        synchronized (this) {
            NodeImpl node = loadNode(contextId);
            if (node != null) {
                if (DEBUG) {
                    Log.d(LOG_TAG, "deleteContext: DELETE " + CONTEXT);
                }

                mSQLiteDatabase.delete(CONTEXT, CONTEXT_WHERE_CONTEXT, new String[] { node.getName() });
                deleteNode(contextId);
            }
        }
    }

    /**
     * Returns null for an unknown id or when NodeImpl.deserialize returns null for the blob.
     */
    NodeImpl loadNode(UUID nodeId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "loadNode nodeId=" + nodeId);
        }

        synchronized (this) {
            NodeImpl node = null;
            Cursor cursor = mSQLiteDatabase.rawQuery(NODE_LOAD_NODE, new String[]{nodeId.toString()});
            if (cursor.moveToFirst()) {
                if (DEBUG) {
                    Log.d(LOG_TAG, "loadNode: " + NODE_LOAD_NODE);
                }
                byte[] content = cursor.getBlob(0);
                cursor.close();

                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content);
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                node = NodeImpl.deserialize(dataInputStream);
            } else {
                cursor.close();
            }
            if (DEBUG) {
                Log.d(LOG_TAG, "loadNode node=" + node);
            }
            return node;
        }
    }

    /**
     * Serializes before locking, then checks and writes under one lock hold, so two calls with the
     * same id leave one row holding the latest bytes.
     */
    void storeNode(NodeImpl node) {
        if (DEBUG) {
            Log.d(LOG_TAG, "storeNode node=" + node);
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(DEFAULT_SIZE);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // A node that cannot be written whole is not stored, so no truncated record replaces the
        // row.
        if (!node.serialize(dataOutputStream)) {
            return;
        }
        synchronized (this) {
            Cursor cursor = mSQLiteDatabase.rawQuery(NODE_CHECK_NODE, new String[]{node.getId().toString()});
            if (cursor.moveToFirst()) {
                if (DEBUG) {
                    Log.d(LOG_TAG, "storeNode: " + NODE_CHECK_NODE);
                }
                ContentValues nodeValues = new ContentValues();
                nodeValues.put(NODE_CONTENT, byteArrayOutputStream.toByteArray());
                mSQLiteDatabase.update(NODE, nodeValues, NODE_WHERE_NODE, new String[]{node.getId().toString()});

            } else {
                if (DEBUG) {
                    Log.d(LOG_TAG, "storeNode: INSERT INTO " + NODE);
                }
                ContentValues nodeValues = new ContentValues();
                nodeValues.put(NODE_UUID, node.getId().toString());
                nodeValues.put(NODE_CONTENT, byteArrayOutputStream.toByteArray());
                mSQLiteDatabase.insert(NODE, null, nodeValues);
            }
            cursor.close();
        }
    }

    /**
     * Unlike storeNode it never inserts: when no row has the node's id the update matches nothing
     * and the node is not saved. A node that fails to serialize leaves the row untouched.
     */
    public void updateNode(NodeImpl node) {
        if (DEBUG) {
            Log.d(LOG_TAG, "updateNode node=" + node);
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(DEFAULT_SIZE);
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        if (!node.serialize(dataOutputStream)) {
            return;
        }

        ContentValues nodeValues = new ContentValues();
        nodeValues.put(NODE_CONTENT, byteArrayOutputStream.toByteArray());
        synchronized (this) {
            mSQLiteDatabase.update(NODE, nodeValues, NODE_WHERE_NODE, new String[]{node.getId().toString()});
        }
    }

    /**
     * An unknown id matches no rows and changes nothing.
     */
    public void deleteNode(UUID nodeId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "deleteNode nodeId=" + nodeId);
        }
        synchronized (this) {
            mSQLiteDatabase.delete(NODE, NODE_WHERE_NODE, new String[]{nodeId.toString()});
        }
    }
}
