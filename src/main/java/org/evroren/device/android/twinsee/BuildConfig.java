package org.evroren.device.android.twinsee;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
