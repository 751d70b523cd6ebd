/*
 * Sets up the app's process-wide state and gives its activities shared helpers. On startup,
 * onCreate() loads the default settings, runs init() to build the presence and error lookup tables
 * and the anonymous avatar, then builds a TwinseeConfiguration and starts a TwinseeContextImpl
 * with it. The mRunning flag records whether that context was started: stop() clears it and stops
 * the context, and restart() starts the context again only when the flag is clear. Activities call
 * tooltip(), onError(), onFailure() and the options-menu methods to get the same dialogs,
 * translated messages and navigation everywhere.
 */
package org.evroren.device.android.twinsee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import org.evroren.device.android.evroren.AccountService;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.RosterService;
import org.evroren.device.android.evroren.Evroren;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.toolbox.EvrorenActivity;
import org.evroren.device.android.evroren.util.Utils;
import org.evroren.device.android.twinsee.context.TwinseeContext;
import org.evroren.device.android.twinsee.context.TwinseeContextImpl;

public class TwinseeApplicationImpl extends Application implements TwinseeApplication {
    //
    // Private Fields
    //

    private static final String LOG_TAG = "TwinseeApplicationImpl";
    /**
     * While false, none of the guarded Log.d calls below run; set it to true to log each entry
     * point under LOG_TAG.
     */
    private static final boolean DEBUG = false;

    public static final float VIEW_WITH_PROGRESS_BAR_ALPHA = 0.5f;

    /**
     * Created once in onCreate() and never replaced; stop() and restart() reuse this same
     * instance.
     */
    private TwinseeContext mTwinseeContext;
    /**
     * Built in onCreate() after init(), because its constructor reads getAnonymousAvatar() and the
     * avatar must already exist.
     */
    private TwinseeConfiguration mTwinseeConfiguration;

    /**
     * onCreate() and restart() set this to true; stop() and setNotRunning() clear it. Volatile so a
     * write on one thread is seen by isRunning() callers on other threads.
     */
    private volatile boolean mRunning = false;

    /**
     * Sized by the length of RosterService.Buddy.Presence; init() fills four slots, and any
     * ordinal it does not assign holds null.
     */
    private Bitmap[] mPresenceIcons;
    private String[] mPresenceDescriptions;

    /**
     * Same scheme as the arrays above, but init() also fills the PENDING slot, so all five listed
     * presences resolve.
     */
    private Bitmap[] mBuddyPresenceIcons;
    private String[] mBuddyPresenceDescriptions;

    /**
     * Indexed by EvrorenException.ErrorCode ordinal; a code that init() does not assign keeps a
     * null entry.
     */
    private String[] mEvrorenErrorMessages;

    /**
     * Decoded and scaled once in init(), then shared by these getters and by both anonymousAvatar
     * fields of the configuration.
     */
    private Bitmap mAnonymousAvatar;

    //
    // Override TwinseeApplication methods
    //

    @Override
    public Application getApplication() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getApplication");
        }

        return this;
    }

    public TwinseeContext getTwinseeContext() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getTwinseeContext");
        }

        // Null until onCreate() has run.
        return mTwinseeContext;
    }

    public boolean isRunning() {
        if (DEBUG) {
            Log.d(LOG_TAG, "isRunning");
        }

        return mRunning;
    }

    public void setNotRunning() {
        if (DEBUG) {
            Log.d(LOG_TAG, "setNotRunning");
        }

        // Clears only the flag and leaves the context alone, so the next restart() will call
        // start(this) on the same context again.
        mRunning = false;
    }

    public void stop() {
        if (DEBUG) {
            Log.d(LOG_TAG, "stop");
        }

        // The flag is cleared before the context is stopped, so isRunning() already reports false
        // while stop() is still running.
        mRunning = false;
        mTwinseeContext.stop();
    }

    public void restart() {
        if (DEBUG) {
            Log.d(LOG_TAG, "restart");
        }

        // The guard keeps repeated restart() calls from starting an already running context twice;
        // only the first call after stop() or setNotRunning() starts it.
        if (!mRunning) {
            mRunning = true;
            mTwinseeContext.start(this);
        }
    }

    @Override
    public Bitmap getPresenceIcon(AccountService.Presence presence) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getPresenceIcon: presence=" + presence);
        }

        // The lookup is by enum ordinal, so the array slot must match the enum's current order; a
        // slot that init() never assigned returns null.
        return mPresenceIcons[presence.ordinal()];
    }

    @Override
    public String getPresenceDescription(AccountService.Presence presence) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getPresenceDescription: presence=" + presence);
        }

        return mPresenceDescriptions[presence.ordinal()];
    }

    @Override
    public Bitmap getBuddyPresenceIcon(RosterService.Buddy.Presence presence) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getBuddyPresenceIcon: presence=" + presence);
        }

        return mBuddyPresenceIcons[presence.ordinal()];
    }

    @Override
    public String getBuddyPresenceDescription(RosterService.Buddy.Presence presence) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getBuddyPresenceDescription: presence=" + presence);
        }

        // For example, PENDING returns the string from buddy_presence_pending, because init()
        // assigned that slot.
        return mBuddyPresenceDescriptions[presence.ordinal()];
    }

    @Override
    public Bitmap getAnonymousAvatar() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getAnonymousAvatar");
        }

        return mAnonymousAvatar;
    }

    @Override
    public String errorToString(BaseService.ErrorCode errorCode) {
        if (DEBUG) {
            Log.d(LOG_TAG, "errorToString");
        }

        int messageId;
        // default sits in the same group as the failure cases, so every code except
        // SERVICE_UNAVAILABLE, including codes added to the enum later, yields the
        // operation-failure message.
        switch (errorCode) {
            default:
            case BAD_REQUEST:
            case FEATURE_NOT_IMPLEMENTED:
            case ITEM_NOT_FOUND:
            case LIBRARY_TOO_OLD:
            case SERVER_ERROR:
                messageId = R.string.twinsee_application_operation_failure;
                break;

            case SERVICE_UNAVAILABLE:
                messageId = R.string.twinsee_application_not_connected;
                break;
        }

        // The message is read from resources on each call, so it follows the current locale.
        return getString(messageId);
    }

    public String exceptionToString(EvrorenException exception) {
        if (DEBUG) {
            Log.d(LOG_TAG, "exceptionToString");
        }
        //
        // Get a translated error message from the EvrorenException.
        //

        String message;
        // A null exception still gives the user a message: the generic operation failure.
        if (exception == null) {
            message = getString(R.string.twinsee_application_operation_failure);

        } else {
            int messageId;
            // For example, SERVER_TIMEOUT yields the server_timeout string, and any code not
            // listed falls to default and yields operation failure.
            switch (exception.getErrorCode()) {
                case CANCELED_OPERATION:
                    messageId = R.string.twinsee_application_canceled_operation;
                    break;
                case NO_NETWORK_CONNECTIVITY:
                    messageId = R.string.twinsee_application_no_network_connectivity;
                    break;
                case NO_SERVICE:
                    messageId = R.string.twinsee_application_no_service;
                    break;
                case NOT_AUTHORIZED_OPERATION:
                    messageId = R.string.twinsee_application_not_authorized_operation;
                    break;
                case NOT_CONNECTED:
                    messageId = R.string.twinsee_application_not_connected;
                    break;
                case NOT_SIGNED_IN:
                    messageId = R.string.twinsee_application_not_signed_in;
                    break;
                case OPERATION_FAILURE:
                    messageId = R.string.twinsee_application_operation_failure;
                    break;
                case SERVER_TIMEOUT:
                    messageId = R.string.twinsee_application_server_timeout;
                    break;
                case WEBRTC_FAILURE:
                    messageId = R.string.twinsee_application_webrtc_failure;
                    break;
                case WRONG_CONFIGURATION:
                    messageId = R.string.twinsee_application_wrong_configuration;
                    break;
                default:
                    messageId = R.string.twinsee_application_operation_failure;
                    break;
            }
            message = getString(messageId);
        }

        return message;
    }

    public void tooltip(final Activity activity, int buttonId, final int tooltipMessageId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "tooltip");
        }

        // The view with buttonId must exist in the activity's current layout and must be an
        // ImageButton; otherwise the cast or the setOnClickListener call fails.
        ImageButton button = (ImageButton) activity.findViewById(buttonId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The message id is resolved on each click, and the clicked view is passed to
                // Tooltip so that it can anchor there.
                Tooltip tooltip = new Tooltip(activity, view, activity.getString(tooltipMessageId));
                tooltip.show();
            }
        });
    }

    /**
     * The activity must be a EvrorenActivity because of the cast below. A null message is derived
     * from errorCode. A null callback becomes an OK button that finishes the activity.
     */
    public void onError(final Activity activity, BaseService.ErrorCode errorCode, String errorMessage, EvrorenActivity.ErrorCallback errorCallback) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onError");
        }

        // Without a message, the text comes from errorToString(), so SERVICE_UNAVAILABLE reads as
        // not connected and other codes read as operation failure.
        if (errorMessage == null) {

            errorMessage = this.errorToString(errorCode);
        }

        if (errorCallback == null) {

            errorCallback = new EvrorenActivity.DefaultErrorCallback(R.string.twinsee_application_ok_button_label) {

                public void onClick(DialogInterface dialog) {

                    // The default action closes the activity that reported the error.
                    activity.finish();
                }
            };
        }

        ((EvrorenActivity) activity).error(errorMessage, errorCallback);
    }

    /**
     * Uses the same dialog path as onError(), but always supplies its own callback, so confirming
     * the dialog always finishes the activity. The activity must be an EvrorenActivity.
     */
    public void onFailure(final Activity activity, EvrorenException exception) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onFailure");
        }

        // A null exception is accepted and produces the generic operation-failure text.
        String errorMessage = exceptionToString(exception);

        EvrorenActivity.ErrorCallback errorCallback = new EvrorenActivity.DefaultErrorCallback(R.string.twinsee_application_ok_button_label) {

            public void onClick(DialogInterface dialog) {

                activity.finish();
            }
        };

        ((EvrorenActivity) activity).error(errorMessage, errorCallback);
    }

    public boolean onCreateOptionsMenu(Activity activity, Menu menu) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onCreateOptionsMenu");
        }

        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.twinsee_activity_menu, menu);

        // Returning true makes Android show the inflated menu.
        return true;
    }

    public boolean onOptionsItemSelected(final Activity activity, MenuItem item) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onOptionsItemSelected");
        }

        // One Intent is built per call; only the matching case sets its target class and starts
        // it.
        Intent intent = new Intent();
        switch (item.getItemId()) {
            case R.id.twinsee_activity_menuitem_settings:
                intent.setClass(activity, SettingsActivity.class);
                activity.startActivity(intent);
                break;

            case R.id.twinsee_activity_menuitem_about:
                intent.setClass(activity, AboutActivity.class);
                activity.startActivity(intent);
                break;

            case R.id.twinsee_activity_menuitem_feedback:
                intent.setClass(activity, FeedbackActivity.class);
                activity.startActivity(intent);
                break;

            case R.id.twinsee_activity_menuitem_faq:
                // Passes the path of a raw-resource page under the extra key, so that
                // WebViewActivity can load the FAQ; the help case uses the same key with another
                // page.
                intent.putExtra("org.evroren.device.android.evroren.Url", "file:///android_res/raw/faq.html");
                intent.setClass(activity, WebViewActivity.class);
                activity.startActivity(intent);
                break;

            case R.id.twinsee_activity_menuitem_help:
                intent.putExtra("org.evroren.device.android.evroren.Url", "file:///android_res/raw/help.html");
                intent.setClass(activity, WebViewActivity.class);
                activity.startActivity(intent);
                break;

            case R.id.twinsee_activity_menuitem_problem_report:
                intent.setClass(activity, ProblemReportActivity.class);
                activity.startActivity(intent);
                break;

            // The Up button in the action bar closes the current activity rather than launching a
            // new one.
            case android.R.id.home:
                activity.finish();
                break;
        }

        // Returns true for every item id, even ids not listed in the switch.
        return true;
    }

    //
    // Override Application methods
    //

    @Override
    public void onCreate() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onCreate");
        }
        // Framework setup comes first; the calls below need a working Context for resources and
        // preferences.
        super.onCreate();

        // The SDK reads the settings (the chat ringtone) before the Settings screen is first shown.
        PreferenceManager.setDefaultValues(this, R.xml.settings_activity_fragment, false);

        // Must run before the configuration is built, because TwinseeConfiguration copies
        // getAnonymousAvatar() into two service configurations.
        init();

        mTwinseeConfiguration = new TwinseeConfiguration(this);

        //
        // Create and start the TwinseeContext
        //
        mTwinseeContext = new TwinseeContextImpl(mTwinseeConfiguration);
        // The flag is set before start(this), so code running during start already sees
        // isRunning() as true and a restart() call does nothing.
        mRunning = true;
        mTwinseeContext.start(this);

    }

    /**
     * Returns the TwinseeConfiguration built in onCreate(), typed as the library's base
     * configuration; it is null before onCreate().
     */
    public Evroren.EvrorenConfiguration getEvrorenConfiguration() {

        if (DEBUG) {
            Log.d(LOG_TAG, "getEvrorenConfiguration");
        }

        return this.mTwinseeConfiguration;
    }

    //
    // Private methods
    //

    private void init() {
        if (DEBUG) {
            Log.d(LOG_TAG, "init");
        }
        //
        // Statically build and store icon and string mapping to various states.
        //

        mPresenceIcons = new Bitmap[org.evroren.device.android.evroren.RosterService.Buddy.Presence.values().length];
        // Each table is filled by enum ordinal, so reordering an enum still works here, but a
        // newly added constant gets a null slot until a line is added for it.
        mPresenceIcons[org.evroren.device.android.evroren.RosterService.Buddy.Presence.AVAILABLE.ordinal()] = BitmapFactory.decodeResource(getResources(), R.drawable.presence_available);
        mPresenceIcons[org.evroren.device.android.evroren.RosterService.Buddy.Presence.BUSY.ordinal()] = BitmapFactory.decodeResource(getResources(), R.drawable.presence_busy);
        mPresenceIcons[org.evroren.device.android.evroren.RosterService.Buddy.Presence.DND.ordinal()] = BitmapFactory.decodeResource(getResources(), R.drawable.presence_dnd);
        mPresenceIcons[org.evroren.device.android.evroren.RosterService.Buddy.Presence.OFFLINE.ordinal()] = BitmapFactory.decodeResource(getResources(), R.drawable.presence_unavailable);

        // Reuses the same presence strings as the buddy table, but leaves out PENDING.
        mPresenceDescriptions = new String[org.evroren.device.android.evroren.RosterService.Buddy.Presence.values().length];
        mPresenceDescriptions[org.evroren.device.android.evroren.RosterService.Buddy.Presence.AVAILABLE.ordinal()] = getString(R.string.buddy_presence_available);
        mPresenceDescriptions[org.evroren.device.android.evroren.RosterService.Buddy.Presence.BUSY.ordinal()] = getString(R.string.buddy_presence_busy);
        mPresenceDescriptions[org.evroren.device.android.evroren.RosterService.Buddy.Presence.DND.ordinal()] = getString(R.string.buddy_presence_do_not_disturb);
        mPresenceDescriptions[org.evroren.device.android.evroren.RosterService.Buddy.Presence.OFFLINE.ordinal()] = getString(R.string.buddy_presence_offline);

        // Each decodeResource call decodes a new Bitmap, so these icons are separate objects from
        // the identical ones above.
        mBuddyPresenceIcons = new Bitmap[org.evroren.device.android.evroren.RosterService.Buddy.Presence.values().length];
        mBuddyPresenceIcons[org.evroren.device.android.evroren.RosterService.Buddy.Presence.AVAILABLE.ordinal()] = BitmapFactory.decodeResource(getResources(), R.drawable.presence_available);
        mBuddyPresenceIcons[org.evroren.device.android.evroren.RosterService.Buddy.Presence.BUSY.ordinal()] = BitmapFactory.decodeResource(getResources(), R.drawable.presence_busy);
        mBuddyPresenceIcons[org.evroren.device.android.evroren.RosterService.Buddy.Presence.DND.ordinal()] = BitmapFactory.decodeResource(getResources(), R.drawable.presence_dnd);
        mBuddyPresenceIcons[org.evroren.device.android.evroren.RosterService.Buddy.Presence.OFFLINE.ordinal()] = BitmapFactory.decodeResource(getResources(), R.drawable.presence_unavailable);
        mBuddyPresenceIcons[org.evroren.device.android.evroren.RosterService.Buddy.Presence.PENDING.ordinal()] = BitmapFactory.decodeResource(getResources(), R.drawable.presence_pending);

        // Sized from the imported RosterService, which is the same enum the fully qualified name
        // refers to.
        mBuddyPresenceDescriptions = new String[RosterService.Buddy.Presence.values().length];
        mBuddyPresenceDescriptions[org.evroren.device.android.evroren.RosterService.Buddy.Presence.AVAILABLE.ordinal()] = getString(R.string.buddy_presence_available);
        mBuddyPresenceDescriptions[org.evroren.device.android.evroren.RosterService.Buddy.Presence.BUSY.ordinal()] = getString(R.string.buddy_presence_busy);
        mBuddyPresenceDescriptions[org.evroren.device.android.evroren.RosterService.Buddy.Presence.DND.ordinal()] = getString(R.string.buddy_presence_do_not_disturb);
        mBuddyPresenceDescriptions[org.evroren.device.android.evroren.RosterService.Buddy.Presence.OFFLINE.ordinal()] = getString(R.string.buddy_presence_offline);
        mBuddyPresenceDescriptions[org.evroren.device.android.evroren.RosterService.Buddy.Presence.PENDING.ordinal()] = getString(R.string.buddy_presence_pending);

        // Covers the ten codes that exceptionToString() also names, each with the same string
        // resource.
        mEvrorenErrorMessages = new String[EvrorenException.ErrorCode.values().length];
        mEvrorenErrorMessages[EvrorenException.ErrorCode.CANCELED_OPERATION.ordinal()] = getString(R.string.twinsee_application_canceled_operation);
        mEvrorenErrorMessages[EvrorenException.ErrorCode.NO_NETWORK_CONNECTIVITY.ordinal()] = getString(R.string.twinsee_application_no_network_connectivity);
        mEvrorenErrorMessages[EvrorenException.ErrorCode.NO_SERVICE.ordinal()] = getString(R.string.twinsee_application_no_service);
        mEvrorenErrorMessages[EvrorenException.ErrorCode.NOT_AUTHORIZED_OPERATION.ordinal()] = getString(R.string.twinsee_application_not_authorized_operation);
        mEvrorenErrorMessages[EvrorenException.ErrorCode.NOT_CONNECTED.ordinal()] = getString(R.string.twinsee_application_not_connected);
        mEvrorenErrorMessages[EvrorenException.ErrorCode.OPERATION_FAILURE.ordinal()] = getString(R.string.twinsee_application_operation_failure);
        mEvrorenErrorMessages[EvrorenException.ErrorCode.SERVER_TIMEOUT.ordinal()] = getString(R.string.twinsee_application_server_timeout);
        mEvrorenErrorMessages[EvrorenException.ErrorCode.NOT_SIGNED_IN.ordinal()] = getString(R.string.twinsee_application_not_signed_in);
        mEvrorenErrorMessages[EvrorenException.ErrorCode.WEBRTC_FAILURE.ordinal()] = getString(R.string.twinsee_application_webrtc_failure);
        mEvrorenErrorMessages[EvrorenException.ErrorCode.WRONG_CONFIGURATION.ordinal()] = getString(R.string.twinsee_application_wrong_configuration);

        // Scaled once at startup, so every caller of getAnonymousAvatar() gets the same Bitmap
        // instance.
        mAnonymousAvatar = Utils.scaleAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.anonymous));
    }

    private void fatalError(String message) {
        if (DEBUG) {
            Log.d(LOG_TAG, "fatalError: message=" + message);
        }

        // The dialog is built on the Application context rather than on an activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Html.fromHtml(message));
        // The dialog cannot be cancelled, so the user can leave it only through the OK button,
        // which stops the context.
        builder.setCancelable(false);

        EvrorenActivity.ErrorCallback errorCallback = new EvrorenActivity.ErrorCallback() {
            @Override
            public int getPositiveButtonId() {

                return R.string.twinsee_application_ok_button_label;
            }

            public void onClick(DialogInterface dialog) {

                // stop() clears mRunning and stops the shared context, so a later restart() is
                // needed to start it again.
                TwinseeApplicationImpl.this.stop();
            }
        };

        // The button's label and action both come from errorCallback, so the dialog follows the
        // same ErrorCallback contract as the activity error dialogs.
        builder.setPositiveButton(errorCallback.getPositiveButtonId(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                errorCallback.onClick(dialog);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
