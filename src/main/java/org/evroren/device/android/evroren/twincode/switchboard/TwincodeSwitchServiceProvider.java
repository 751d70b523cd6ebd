/*
 * Stores serialized switch objects as BLOBs in one SQLite table that is keyed by the UUID's text
 * form. The lifecycle callbacks (onCreate, onUpgrade, onOpen) each keep the database handle they
 * are given and make sure the table exists. onUpgrade drops the table first, so every stored row
 * is lost. The load, store, update and delete methods all use that kept handle, so one of the
 * callbacks must have run before any of them is called. Database access is serialized on this
 * instance's monitor, while turning an object into bytes happens outside the lock.
 */
package org.evroren.device.android.evroren.twincode.switchboard;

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

public class TwincodeSwitchServiceProvider implements BaseServiceProvider {
	static final String LOG_TAG = "TwincodeSwitchServiceProvider";
	static final boolean DEBUG = false;

	public static final String TWINCODE_SWITCH = "twincodeSwitchTwincodeSwitch";
	public static final String TWINCODE_SWITCH_CONTENT = "content";
	public static final String TWINCODE_SWITCH_UUID = "uuid";

	/**
	 * The uuid column is the primary key, so there is at most one row per id, and each row holds
	 * the whole serialized object in content.
	 */
	private static final String TWINCODE_SWITCH_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TWINCODE_SWITCH
			+ " (uuid TEXT PRIMARY KEY, content BLOB);";

	private static final String TWINCODE_SWITCH_DROP_TABLE = "DROP TABLE IF EXISTS " + TWINCODE_SWITCH + ";";

	private static final String TWINCODE_SWITCH_LOAD_TWINCODE_SWITCH = "SELECT content FROM "
			+ TWINCODE_SWITCH + " WHERE uuid =?";
	/**
	 * This WHERE clause is shared by the existence check, update and delete, and is always bound
	 * to the id's toString() form.
	 */
	private static final String TWINCODE_SWITCH_WHERE_TWINCODE_SWITCH = TWINCODE_SWITCH_UUID + " =?";
	private static final String TWINCODE_SWITCH_CHECK_NODE = "SELECT " + TWINCODE_SWITCH_UUID + " FROM "
			+ TWINCODE_SWITCH + " WHERE " + TWINCODE_SWITCH_WHERE_TWINCODE_SWITCH;

	/**
	 * This is only the starting capacity of the output buffer; ByteArrayOutputStream grows past it
	 * when the serialized form is larger.
	 */
	public static final int DEFAULT_SIZE = 1024;

	/**
	 * This is assigned only by the lifecycle callbacks, so it stays null until one of them has
	 * run.
	 */
	private SQLiteDatabase mSQLiteDatabase;

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		if (DEBUG) {
			Log.d(LOG_TAG, "onCreate: sqLiteDatabase=" + sqLiteDatabase);
		}

		mSQLiteDatabase = sqLiteDatabase;
		mSQLiteDatabase.execSQL(TWINCODE_SWITCH_CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		if (DEBUG) {
			Log.d(LOG_TAG, "onUpgrade: sqLiteDatabase=" + sqLiteDatabase+ " oldVersion=" + oldVersion + " newVersion=" + newVersion);
		}

		mSQLiteDatabase = sqLiteDatabase;
		// The version numbers are not checked, so any upgrade drops the table and recreates it
		// empty.
		mSQLiteDatabase.execSQL(TWINCODE_SWITCH_DROP_TABLE);
		onCreate(mSQLiteDatabase);
	}

	@Override
	public void onOpen(SQLiteDatabase sqLiteDatabase) {
		if (DEBUG) {
			Log.d(LOG_TAG, "onOpen: sqLiteDatabase=" + sqLiteDatabase);
		}

		mSQLiteDatabase = sqLiteDatabase;
		// The table is created again on open with IF NOT EXISTS, so a missing table is restored
		// and an existing one is left as it is.
		mSQLiteDatabase.execSQL(TWINCODE_SWITCH_CREATE_TABLE);
	}

	//
	// Package specific Operation
	//

	TwincodeSwitchImpl loadTwincode(UUID twincodeSwitchId) {
		if (DEBUG) {
			Log.d(LOG_TAG, "loadTwincode: twincodeSwitchId=" + twincodeSwitchId);
		}

		TwincodeSwitchImpl twincodeSwitchImpl;

		synchronized (this) {
			Cursor cursor = mSQLiteDatabase.rawQuery(TWINCODE_SWITCH_LOAD_TWINCODE_SWITCH,
					new String[]{twincodeSwitchId.toString()});
			// When no row matches, the method returns null rather than throwing.
			if (cursor.moveToFirst()) {
				byte[] content = cursor.getBlob(0);
				// The blob has already been copied into a byte array, so the cursor can be closed
				// before parsing starts.
				cursor.close();

				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content);
				DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
				twincodeSwitchImpl = TwincodeSwitchImpl.deserialize(dataInputStream);
			} else {
				cursor.close();
				twincodeSwitchImpl = null;
			}
		}
		if (DEBUG) {
			Log.d(LOG_TAG, "loadTwincode.return=" + twincodeSwitchImpl);
		}
		return twincodeSwitchImpl;
	}

	void storeTwincode(TwincodeSwitchImpl twincodeSwitchImpl) {
		if (DEBUG) {
			Log.d(LOG_TAG, "storeTwincode: twincodeSwitchImpl=" + twincodeSwitchImpl);
		}

		//
		// Insert or Update twincode switch
		//
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(DEFAULT_SIZE);
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		// If serialization reports failure, nothing is written and the caller gets no signal.
		if (!twincodeSwitchImpl.serialize(dataOutputStream)) {
			return;
		}

		synchronized (this) {
			// The existence check and the write run in the same synchronized block. Two store
			// calls on this instance therefore cannot both see the row as missing and both insert
			// it.
			Cursor cursor = mSQLiteDatabase.rawQuery(TWINCODE_SWITCH_CHECK_NODE,
					new String[]{twincodeSwitchImpl.getId().toString()});
			if (cursor.moveToFirst()) {
				//
				// Update twincode switch
				//
				ContentValues contentValues = new ContentValues();
				contentValues.put(TWINCODE_SWITCH_CONTENT, byteArrayOutputStream.toByteArray());
				mSQLiteDatabase.update(TWINCODE_SWITCH, contentValues, TWINCODE_SWITCH_WHERE_TWINCODE_SWITCH,
						new String[]{twincodeSwitchImpl.getId().toString()});
			} else {
				//
				// Insert twincode switch
				//
				ContentValues contentValues = new ContentValues();
				contentValues.put(TWINCODE_SWITCH_UUID, twincodeSwitchImpl.getId().toString());
				contentValues.put(TWINCODE_SWITCH_CONTENT, byteArrayOutputStream.toByteArray());
				mSQLiteDatabase.insert(TWINCODE_SWITCH, null, contentValues);
			}
			cursor.close();
		}
	}

	/**
	 * Unlike storeTwincode, this method never inserts. If no row has the id, the update affects
	 * zero rows and nothing happens.
	 */
	public void updateTwincode(TwincodeSwitchImpl twincodeSwitchImpl) {
		if (DEBUG) {
			Log.d(LOG_TAG, "updateTwincode: twincodeSwitchImpl=" + twincodeSwitchImpl);
		}

		//
		// Update twincode switch
		//
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(DEFAULT_SIZE);
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		if (!twincodeSwitchImpl.serialize(dataOutputStream)) {
			return;
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put(TWINCODE_SWITCH_CONTENT, byteArrayOutputStream.toByteArray());
		synchronized (this) {
			mSQLiteDatabase.update(TWINCODE_SWITCH, contentValues, TWINCODE_SWITCH_WHERE_TWINCODE_SWITCH,
					new String[]{twincodeSwitchImpl.getId().toString()});
		}
	}

	public void deleteTwincode(UUID twincodeSwitchId) {
		if (DEBUG) {
			Log.d(LOG_TAG, "deleteTwincode: twincodeSwitchId=" + twincodeSwitchId);
		}

		synchronized (this) {
			// Deleting an id that has no row changes nothing.
			mSQLiteDatabase.delete(TWINCODE_SWITCH, TWINCODE_SWITCH_WHERE_TWINCODE_SWITCH, new String[]{twincodeSwitchId.toString()});
		}
	}
}
