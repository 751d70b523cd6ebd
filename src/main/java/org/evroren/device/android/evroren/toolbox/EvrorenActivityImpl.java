/*
 * Gives a plain Activity the EvrorenActivity behaviour: each EvrorenActivity method forwards
 * unchanged to one EvrorenActivityHelper, and onDestroy lets that helper unregister its local
 * receivers.
 */
package org.evroren.device.android.evroren.toolbox;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * An Activity that is an EvrorenActivity. The receivers set through setLocalReceiver are
 * unregistered when it is destroyed.
 */
public class EvrorenActivityImpl extends Activity implements EvrorenActivity {

    /**
     * Built during field initialization with this; the helper constructor only stores the
     * reference, so no activity method runs this early.
     */
    private final EvrorenActivityHelper mHelper = new EvrorenActivityHelper(this);

    //
    // Override EvrorenActivity methods
    //

    @Override
    public EvrorenApplication getEvrorenApplication() {

        return mHelper.getEvrorenApplication();
    }

    @Override
    public void setLocalReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {

        mHelper.setLocalReceiver(receiver, intentFilter);
    }

    @Override
    public void error(String message, ErrorCallback callback) {

        mHelper.error(message, callback);
    }

    @Override
    public void message(String message, MessageCallback callback) {

        mHelper.message(message, callback);
    }

    @Override
    public void toast(String message) {

        mHelper.toast(message);
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onDestroy() {

        // The helper releases the receivers before the base class runs its own destruction.
        mHelper.onDestroy();
        super.onDestroy();
    }
}
