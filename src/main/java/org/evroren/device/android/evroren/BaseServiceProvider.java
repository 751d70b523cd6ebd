package org.evroren.device.android.evroren;

import android.database.sqlite.SQLiteDatabase;

/**
 * Interface of a service database provider.
 *
 * The callbacks mirror those of a SQLiteOpenHelper to handle database creation,
 * opening and upgrade.
 */
public interface BaseServiceProvider {

    //
    // Override SQLiteOpenHelper methods
    //

    public void onCreate(SQLiteDatabase db);

    public void onOpen(SQLiteDatabase db);

    /**
     * Receives both the old and the new schema version, so a provider can migrate one step at a
     * time between them.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

}
