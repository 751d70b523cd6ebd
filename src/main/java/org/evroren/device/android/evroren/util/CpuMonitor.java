package org.evroren.device.android.evroren.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Measures the device's CPU load from /proc/stat: each sample gives the busy share of the time
 * spent since the previous sample.
 */
public class CpuMonitor {
    private static final String LOG_TAG = "CpuMonitor";
    private static final boolean DEBUG = false;

    private static final String STAT_FILE = "/proc/stat";

    private long mLastTotalTime;
    private long mLastIdleTime;
    private int mCpuCurrent;

    public CpuMonitor() {
    }

    /**
     * Reads the CPU counters and updates the current load. The first sample only sets the start;
     * a sample that cannot be read changes nothing.
     */
    public synchronized void sampleCpuUtilization() {
        if (DEBUG) {
            Log.d(LOG_TAG, "sampleCpuUtilization");
        }

        long totalTime = 0;
        long idleTime = 0;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(STAT_FILE));
            try {
                // "cpu  user nice system idle iowait irq softirq steal ..."
                String[] fields = reader.readLine().trim().split("\\s+");
                for (int i = 1; i < fields.length; i++) {
                    totalTime += Long.parseLong(fields[i]);
                }
                idleTime = Long.parseLong(fields[4]);
                if (fields.length > 5) {
                    idleTime += Long.parseLong(fields[5]);
                }
            } finally {
                reader.close();
            }

        } catch (IOException | RuntimeException exception) {
            if (DEBUG) {
                Log.d(LOG_TAG, "sampleCpuUtilization: " + exception);
            }

            return;
        }

        long deltaTotal = totalTime - mLastTotalTime;
        if (mLastTotalTime != 0 && deltaTotal > 0) {
            mCpuCurrent = (int) (100 * (deltaTotal - (idleTime - mLastIdleTime)) / deltaTotal);
        }
        mLastTotalTime = totalTime;
        mLastIdleTime = idleTime;
    }

    /**
     * The load in percent between the last two samples, 0 before two samples were taken.
     */
    public synchronized int getCpuCurrent() {

        return mCpuCurrent;
    }
}
