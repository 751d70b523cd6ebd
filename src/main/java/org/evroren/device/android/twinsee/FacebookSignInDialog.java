/*
 * Sets up a Facebook OAuth web dialog for signing in. The constructor tags it with the FACEBOOK
 * authority, sets the dialog URL's query parameters, declares which response values to read and
 * how to type them, and sets the redirect prefix that marks the flow complete.
 */
package org.evroren.device.android.twinsee;

import android.content.Context;

import org.evroren.device.android.evroren.AccountService;

public class FacebookSignInDialog extends WebDialog {
    private static final String APP_OAUTH_BASE_URL = "https://m.facebook.com/dialog/oauth?";
    private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    private static final String REDIRECT_URI = "fbconnect://success";

    public FacebookSignInDialog(Context context, WebDialog.OnCompleteListener listener) {
        super(context, AccountService.AuthenticationAuthority.FACEBOOK, listener);

        setBaseUrl(APP_OAUTH_BASE_URL);
        // "user_agent" asks for the client-side flow, where Facebook returns the access token in
        // the redirect URL's fragment.
        setRequestParameter("type", "user_agent");
        setRequestParameter("display", "touch");
        setRequestParameter("client_id", APP_ID);
        setRequestParameter("redirect_uri", REDIRECT_URI);

        // Declared response values are parsed by type: expires_in and error_code as Long, the
        // others as String.
        setResponseParameter("access_token", WebDialog.ResponseParameterType.String);
        setResponseParameter("error", WebDialog.ResponseParameterType.String);
        setResponseParameter("error_type", WebDialog.ResponseParameterType.String);
        setResponseParameter("error_msg", WebDialog.ResponseParameterType.String);
        setResponseParameter("error_description", WebDialog.ResponseParameterType.String);
        setResponseParameter("expires_in", WebDialog.ResponseParameterType.Long);
        setResponseParameter("error_code", WebDialog.ResponseParameterType.Long);

        // The redirect URI plus "#" matches the redirect carrying the fragment, which is where the
        // token or error values arrive.
        setCompletePrefix(REDIRECT_URI + "#");
    }
}
