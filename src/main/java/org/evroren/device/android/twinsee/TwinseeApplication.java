package org.evroren.device.android.twinsee;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.MenuItem;

import org.evroren.device.android.evroren.AccountService;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.RosterService;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.toolbox.EvrorenActivity;
import org.evroren.device.android.evroren.toolbox.EvrorenApplication;
import org.evroren.device.android.twinsee.context.TwinseeContext;

//
// Interface: TwinseeApplication
//

public interface TwinseeApplication extends EvrorenApplication {
    /**
     * Intent action and extra keys shared by whoever builds a call intent and whoever reads it.
     * Changing a value breaks any intent built with the old one. The values use the
     * org.evroren.device.android.evroren prefix, not this package's.
     */
    public static final String INTENT_PEER_CONNECTION_INCOMING_CALL = "org.evroren.device.android.evroren.IncomingCall";
    /**
     * Must stay distinct from INTENT_PEER_CONNECTION_INCOMING_CALL so a receiver can tell the call
     * direction apart.
     */
    public static final String INTENT_PEER_CONNECTION_OUTGOING_CALL = "org.evroren.device.android.evroren.OutgoingCall";
    /**
     * Extra keys carried by the call intents for the peer connection id, the peer name and the
     * peer id.
     */
    public static final String INTENT_PEER_CONNECTION_ID = "org.evroren.device.android.evroren.PeerConnectionId";
    public static final String INTENT_PEER_CONNECTION_PEER_NAME = "org.evroren.device.android.evroren.PeerName";
    public static final String INTENT_PEER_CONNECTION_PEER_ID = "org.evroren.device.android.evroren.PeerId";

    /**
     * Get the application instance.
     *
     * @return the application instance.
     */
    public Application getApplication();

    /**
     * Create the application menu when the user displays the options menu for the activity.
     *
     * @param activity the current activity.
     * @param menu the menu to populate.
     * @return true to continue other menu creation and display.
     */
    public boolean onCreateOptionsMenu(Activity activity, Menu menu);

    /**
     * Handle a menu selection when the user as selected an option in the application menu.
     *
     * @param activity the current activity.
     * @param menuItem the menu item selected.
     * @return true to selection has been handled, false if other menu processing should be given
     * a chance.
     */
    public boolean onOptionsItemSelected(Activity activity, MenuItem menuItem);

    /**
     * Handle an error somewhere in the Twinsee Application. Display the error in a popup dialog.
     *
     * @param activity the current activity.
     * @param errorCode error code
     * @param errorParameter error parameters or null
     * @param callback callback to notify user acknowledge
     */
    public void onError(Activity activity, BaseService.ErrorCode errorCode, String errorParameter, EvrorenActivity.ErrorCallback callback);

    /**
     * Handle a failure that happened somewhere in the Twinsee Application.
     *
     *@param activity the current activity.
     * @param exception the error.
     */
    public void onFailure(Activity activity, EvrorenException exception);

    /**
     * Get the Twinsee context instance.
     *
     * @return the Twinsee context instance.
     */
    public TwinseeContext getTwinseeContext();

    /**
     * Some images to help representing an anonymous peer or group.
     *
     * @return the default peer image (peer image is not available).
     */
    public Bitmap getAnonymousAvatar();

    /**
     * Get the description of a roster buddy presence.
     *
     * @param presence the roster buddy presence.
     * @return the specific presence description.
     */
    public String getBuddyPresenceDescription(RosterService.Buddy.Presence presence);

    /**
     * Get the icon that corresponds to the roster buddy presence.
     *
     * @param presence the presence.
     * @return the associated icon.
     */
    public Bitmap getBuddyPresenceIcon(RosterService.Buddy.Presence presence);

    /**
     * Get the description of a presence.
     *
     * @param presence the account presence.
     * @return the specific presence description.
     */
    public String getPresenceDescription(AccountService.Presence presence);

    /**
     * Get the icon that corresponds to the account presence.
     *
     * @param presence the presence.
     * @return the associated icon.
     */
    public Bitmap getPresenceIcon(AccountService.Presence presence);

    /**
     * Application-level form of TwinseeActivity.tooltip, taking the activity whose layout holds
     * viewId.
     */
    public void tooltip(final Activity activity, final int viewId, final int resourceId);

    /**
     * Translate a Evroren exception to a user readable.
     *
     * @param exception the error to display.
     * @return the corresponding readable error.
     */
    public String exceptionToString(EvrorenException exception);

    /**
     * Translate an error to a user readable.
     *
     * @param errorCode error code to display.
     * @return the corresponding readable error.
     */
    public String errorToString(BaseService.ErrorCode errorCode);
}
