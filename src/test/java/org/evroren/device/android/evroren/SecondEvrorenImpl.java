/*
 * Gives an EvrorenImpl storage apart from the default instance's within the same application:
 * preference and database names get the second- prefix, and the files directory is a sibling named
 * second-files, created on each call if it is missing.
 */
package org.evroren.device.android.evroren;

import android.content.SharedPreferences;

import java.io.File;

/**
 * EvrorenImpl with its own preferences, database and files, as on another device.
 */
public class SecondEvrorenImpl extends EvrorenImpl {

    private static final String PREFIX = "second-";

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {

        return super.getSharedPreferences(PREFIX + name, mode);
    }

    @Override
    public File getDatabasePath(String name) {

        return super.getDatabasePath(PREFIX + name);
    }

    @Override
    public File getFilesDir() {
        File filesDir = new File(super.getFilesDir().getParentFile(), PREFIX + "files");
        //noinspection ResultOfMethodCallIgnored
        filesDir.mkdirs();

        return filesDir;
    }
}
