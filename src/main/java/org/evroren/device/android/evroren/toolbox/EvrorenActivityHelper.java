/*
 * Holds one Activity and carries out the EvrorenActivity calls for it. It casts the activity's
 * application, registers local broadcast receivers and remembers them, and shows toasts and
 * one-button alert dialogs. error and message both go through the private dialog method, and each
 * wraps its callback so a button click passes only the dialog on. The owning activity must call
 * onDestroy while it is being destroyed, or the remembered receivers are never unregistered.
 */
package org.evroren.device.android.evroren.toolbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The EvrorenActivity behaviour shared by EvrorenActivityImpl and
 * EvrorenExpandableListActivityImpl, which differ only in their Activity base class.
 */
class EvrorenActivityHelper {
    private static final String LOG_TAG = "EvrorenActivityHelper";
    private static final boolean DEBUG = false;

    /**
     * The activity is the context for dialogs and toasts, and the source of the application
     * object.
     */
    private final Activity mActivity;
    /**
     * Every receiver registered through setLocalReceiver, in order, so onDestroy can unregister
     * each one; a receiver registered twice is listed twice.
     */
    private final ArrayList<BroadcastReceiver> mLocalReceivers = new ArrayList<BroadcastReceiver>();

    EvrorenActivityHelper(Activity activity) {

        mActivity = activity;
    }

    EvrorenApplication getEvrorenApplication() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getEvrorenApplication");
        }

        // The cast throws ClassCastException when the application class is not an
        // EvrorenApplication.
        return (EvrorenApplication) mActivity.getApplication();
    }

    void setLocalReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setLocalReceiver: receiver=" + receiver);
        }

        // The manager is looked up on the application rather than the activity, the same way
        // onDestroy looks it up.
        LocalBroadcastManager.getInstance(mActivity.getApplication()).registerReceiver(receiver, intentFilter);
        // The receiver is remembered only after registerReceiver returns without throwing.
        mLocalReceivers.add(receiver);
    }

    void onDestroy() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onDestroy");
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mActivity.getApplication());
        for (BroadcastReceiver receiver : mLocalReceivers) {
            localBroadcastManager.unregisterReceiver(receiver);
        }
        // Clearing the list means a second onDestroy call unregisters nothing again.
        mLocalReceivers.clear();
    }

    void error(String message, final EvrorenActivity.ErrorCallback callback) {
        if (DEBUG) {
            Log.d(LOG_TAG, "error: message=" + message);
        }

        // The listener's int button id is dropped; the callback receives only the dialog.
        dialog(message, callback.getPositiveButtonId(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                callback.onClick(dialog);
            }
        });
    }

    void message(String message, final EvrorenActivity.MessageCallback callback) {
        if (DEBUG) {
            Log.d(LOG_TAG, "message: message=" + message);
        }

        dialog(message, callback.getPositiveButtonId(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                callback.onClick(dialog);
            }
        });
    }

    void toast(String message) {
        if (DEBUG) {
            Log.d(LOG_TAG, "toast: message=" + message);
        }

        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
    }

    //
    // Private methods
    //

    private void dialog(String message, int positiveButtonId, DialogInterface.OnClickListener listener) {
        // Not cancelable: the callbacks often finish the activity, so the button is the only way
        // out.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(message);
        builder.setCancelable(false);
        // positiveButtonId is a string resource id, turned into the button text through the
        // activity.
        builder.setPositiveButton(mActivity.getString(positiveButtonId), listener);
        builder.create().show();
    }
}
