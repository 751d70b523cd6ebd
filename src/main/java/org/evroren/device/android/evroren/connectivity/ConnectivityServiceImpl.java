/*
 * Watches the device's network link through Android connectivity broadcasts and the server
 * connection through the lifecycle callbacks of the base class. Each change reaches every
 * registered observer as its own task on the Evroren executor. onCreate seeds the last known link
 * state and registers the receiver; onNetworkChange compares each broadcast with that state, so
 * only real flips reach the observers and EvrorenImpl. onDestroy unregisters the receiver, so it
 * must follow onCreate.
 */
package org.evroren.device.android.evroren.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.jivesoftware.smack.Connection;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.BaseServiceImpl;
import org.evroren.device.android.evroren.ConnectivityService;
import org.evroren.device.android.evroren.EvrorenImpl;

//
// Implementation: ConnectivityServiceImpl
//

/**
 * Follows the device's network link and the server connection, and reports both to the observers.
 * A change of the network link also tells EvrorenImpl to connect or disconnect.
 */
public class ConnectivityServiceImpl extends BaseServiceImpl implements ConnectivityService {
    private static final String LOG_TAG = "ConnectivityServiceImpl";
    private static final boolean DEBUG = false;

    private BroadcastReceiver mNetworkReceiver;
    /**
     * Link state last reported, seeded in onCreate; onNetworkChange reads and rewrites it so that
     * broadcasts which change nothing are dropped.
     */
    private volatile boolean mNetworkConnected;

    public ConnectivityServiceImpl(EvrorenImpl evrorenImpl, Connection connection) {
        super(evrorenImpl, connection);

        if (DEBUG) {
            Log.d(LOG_TAG, "ConnectivityServiceImpl: evrorenImpl=" + evrorenImpl + " connection=" + connection);
        }

        setServiceConfiguration(new ConnectivityServiceConfiguration());
    }

    //
    // Override BaseServiceImpl methods
    //

    @Override
    public void configure(BaseServiceConfiguration baseServiceConfiguration) {
        if (DEBUG) {
            Log.d(LOG_TAG, "configure: baseServiceConfiguration=" + baseServiceConfiguration);
        }

        // Any other configuration type, or null, marks the service unconfigured and keeps the
        // previous configuration object.
        if (baseServiceConfiguration == null || !(baseServiceConfiguration instanceof ConnectivityServiceConfiguration)) {
            setConfigured(false);
            return;
        }

        // Only serviceOn is taken, copied into a fresh object, so later changes to the caller's
        // object do not reach this service.
        ConnectivityServiceConfiguration connectivityServiceConfiguration = new ConnectivityServiceConfiguration();
        connectivityServiceConfiguration.serviceOn = baseServiceConfiguration.serviceOn;
        setServiceConfiguration(connectivityServiceConfiguration);
        setServiceOn(baseServiceConfiguration.serviceOn);
        setConfigured(true);
    }

    @Override
    public void onCreate() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onCreate");
        }

        super.onCreate();

        // Seeded before registering so that a broadcast reporting the current state, such as one
        // arriving right after registration, is dropped as no change.
        mNetworkConnected = hasNetworkConnectivity();
        mNetworkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onNetworkChange();
            }
        };
        mEvrorenImpl.registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onDestroy");
        }

        super.onDestroy();

        // Android refuses to unregister a receiver that was never registered, so onCreate must
        // have run before this.
        mEvrorenImpl.unregisterReceiver(mNetworkReceiver);
    }

    @Override
    public void onConnect() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onConnect");
        }

        super.onConnect();

        // Every registered observer must implement ConnectivityService.ServiceObserver, since each
        // one is cast to it inside its task.
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((ConnectivityService.ServiceObserver) serviceObserver).onConnect();
                }
            });
        }
    }

    @Override
    public void onDisconnect() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onDisconnect");
        }

        super.onDisconnect();

        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((ConnectivityService.ServiceObserver) serviceObserver).onDisconnect();
                }
            });
        }
    }

    //
    // Implement ConnectivityService methods
    //

    @Override
    public boolean isConnected() {
        if (DEBUG) {
            Log.d(LOG_TAG, "isConnected");
        }

        return mConnection.isConnected();
    }

    @Override
    public boolean hasNetworkConnectivity() {
        if (DEBUG) {
            Log.d(LOG_TAG, "hasNetworkConnectivity");
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) mEvrorenImpl.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // getActiveNetworkInfo gives null when there is no default network; that counts as no
        // connectivity, as does a network that is present but not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    //
    // Private methods
    //

    /**
     * The broadcast comes for any change of the network state; only a change of the link being up
     * is reported.
     */
    private void onNetworkChange() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onNetworkChange");
        }

        // Example: the field is false and a broadcast arrives with the link up; this gives true,
        // the field becomes true and onNetworkConnect goes out. A second broadcast with the link
        // still up returns here.
        final boolean networkConnected = hasNetworkConnectivity();
        if (networkConnected == mNetworkConnected) {
            return;
        }
        mNetworkConnected = networkConnected;

        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Uses the captured local, not the field, so each task reports the state of
                    // its own change even if the link flips again before the task runs.
                    if (networkConnected) {
                        ((ConnectivityService.ServiceObserver) serviceObserver).onNetworkConnect();
                    } else {
                        ((ConnectivityService.ServiceObserver) serviceObserver).onNetworkDisconnect();
                    }
                }
            });
        }

        // EvrorenImpl is called directly on the broadcast thread, after the observer tasks are
        // queued but without waiting for them to run.
        if (networkConnected) {
            mEvrorenImpl.onNetworkConnect();
        } else {
            mEvrorenImpl.onNetworkDisconnect();
        }
    }
}
