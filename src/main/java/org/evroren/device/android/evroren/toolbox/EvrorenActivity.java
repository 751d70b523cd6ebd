package org.evroren.device.android.evroren.toolbox;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;

/**
 * Services every Evroren activity offers: access to the application, local broadcast receivers
 * tied to the activity's life, and user-facing error, message and toast display.
 */
public interface EvrorenActivity {

    /**
     * Acknowledge of an error dialog.
     */
    public interface ErrorCallback {

        /**
         * Get the label of the dialog's positive button.
         *
         * @return the string resource id of the label.
         */
        public int getPositiveButtonId();

        /**
         * The user has pressed the positive button.
         *
         * @param dialog the dialog, already dismissed.
         */
        public void onClick(DialogInterface dialog);
    }

    /**
     * An error callback whose click does nothing. Override onClick to act on the acknowledge.
     */
    public class DefaultErrorCallback implements ErrorCallback {

        private final int mPositiveButtonId;

        public DefaultErrorCallback(int positiveButtonId) {

            mPositiveButtonId = positiveButtonId;
        }

        @Override
        public int getPositiveButtonId() {

            return mPositiveButtonId;
        }

        @Override
        public void onClick(DialogInterface dialog) {

        }
    }

    /**
     * Acknowledge of a message dialog.
     */
    public interface MessageCallback {

        /**
         * Get the label of the dialog's positive button.
         *
         * @return the string resource id of the label.
         */
        public int getPositiveButtonId();

        /**
         * The user has pressed the positive button.
         *
         * @param dialog the dialog, already dismissed.
         */
        public void onClick(DialogInterface dialog);
    }

    /**
     * A message callback whose click does nothing. Override onClick to act on the acknowledge.
     */
    public class DefaultMessageCallback implements MessageCallback {

        private final int mPositiveButtonId;

        public DefaultMessageCallback(int positiveButtonId) {

            mPositiveButtonId = positiveButtonId;
        }

        @Override
        public int getPositiveButtonId() {

            return mPositiveButtonId;
        }

        @Override
        public void onClick(DialogInterface dialog) {

        }
    }

    /**
     * Get the application instance.
     *
     * @return the application, which must implement EvrorenApplication.
     */
    public EvrorenApplication getEvrorenApplication();

    /**
     * Register a receiver with the application's LocalBroadcastManager. It stays registered until
     * the activity is destroyed.
     *
     * @param receiver the receiver.
     * @param intentFilter the actions it receives.
     */
    public void setLocalReceiver(BroadcastReceiver receiver, IntentFilter intentFilter);

    /**
     * Display an error in a modal dialog that only the positive button closes.
     *
     * @param message the error text.
     * @param callback the button label and the action on acknowledge.
     */
    public void error(String message, ErrorCallback callback);

    /**
     * Display a message in a modal dialog that only the positive button closes.
     *
     * @param message the message text.
     * @param callback the button label and the action on acknowledge.
     */
    public void message(String message, MessageCallback callback);

    /**
     * Display a short toast. Must be called on the UI thread.
     *
     * @param message the toast text.
     */
    public void toast(String message);
}
