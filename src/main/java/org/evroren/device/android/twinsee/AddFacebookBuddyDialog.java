/*
 * Configures a WebDialog for the Facebook app-requests page in touch display, carrying the invite
 * message from resources and the caller's access token. Each request parameter is set by name on
 * top of the base URL, and the response parameters declare how the request and to values are typed
 * for the completion listener.
 */
package org.evroren.device.android.twinsee;

import android.content.Context;

import org.evroren.device.android.evroren.AccountService;

public class AddFacebookBuddyDialog extends WebDialog {
	private static final String FACEBOOK_REQUESTS_BASE_URL = "https://m.facebook.com/dialog/apprequests?";
	private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String FACEBOOK_REQUESTS_REDIRECT_URI = "fbconnect://success";

	public AddFacebookBuddyDialog(Context context, String accessToken, OnCompleteListener onCompleteListener) {
		super(context, AccountService.AuthenticationAuthority.FACEBOOK, onCompleteListener);
		setBaseUrl(FACEBOOK_REQUESTS_BASE_URL);
		setRequestParameter("app_id", FACEBOOK_APP_ID);
		setRequestParameter("format", "json");
		setRequestParameter("message", context.getString(R.string.add_buddy_activity_invite_button_message));
		setRequestParameter("redirect_uri", FACEBOOK_REQUESTS_REDIRECT_URI);
		setRequestParameter("display", "touch");
		setRequestParameter("type", "user_agent");
		setRequestParameter("access_token", accessToken);
		setResponseParameter("request", ResponseParameterType.String);
		// Declared as a string array because AddBuddyActivity reads it with getStringArray and
		// passes it to the roster service.
		setResponseParameter("to", ResponseParameterType.StringArray);
		// Built from the same redirect URI as the redirect_uri request parameter plus "?", so
		// changing one without the other breaks the match.
		setCompletePrefix(FACEBOOK_REQUESTS_REDIRECT_URI + "?");
	}
}
