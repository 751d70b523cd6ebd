/*
 * Keeps the signed-in identity of the user on an XMPP connection and restores it across restarts,
 * under one of three authentication authorities: an Evroren username and password, a Facebook
 * access token, or a generated device identity. configure must run first. It turns the service on,
 * picks the authority from stored preferences (migrating keys from an older preferences file), and
 * loads that authority's saved credentials into the shared fields. onConnect then signs in again
 * with those fields when isReconnectable allows it. signIn, signInSocialNetwork and
 * setAuthenticationAuthority switch the authority and credentials and write them back to the
 * AccountService preferences file. Presence, avatar and account attributes travel as Smack packets
 * on the same connection, and most public methods return a neutral value or do nothing while the
 * service is off.
 */
package org.evroren.device.android.evroren.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;
import org.evroren.device.android.evroren.AccountService;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.BaseServiceImpl;
import org.evroren.device.android.evroren.FacebookSocialNetwork;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.util.Utils;
import org.evroren.device.android.evroren.xmpp.support.ForgetPassword;

//
// Implementation: AccountServiceImpl
//

public class AccountServiceImpl extends BaseServiceImpl implements AccountService {
    private static final String LOG_TAG = "AccountServiceImpl";
    /**
     * Every Log.d call in this class, and the Log.e calls in the sign-in error paths, are guarded
     * by this flag, so with it false they produce no output.
     */
    private static final boolean DEBUG = false;

    /**
     * Service name taken from the base class table, indexed by the ordinal of the account service
     * id, so it follows the order of BaseServiceId.
     */
    public static final String EVROREN_SERVICE = SERVICE_NAMES[BaseServiceId.ACCOUNT_SERVICE_ID.ordinal()];

    /**
     * Legacy preferences file. This class only reads it as a fallback and copies any value it
     * finds into ACCOUNT_SERVICE_PREFERENCES; it never writes to it.
     */
    private static final String SHARED_PREFERENCES = "UserAccountService";
    private static final String SHARED_PREFERENCES_AUTHENTICATION_SOCIAL_NETWORK = "SignInSocialNetwork";
    private static final String SHARED_PREFERENCES_AUTHENTICATION_AUTHORITY = "AuthenticationAuthority";
    private static final String SHARED_PREFERENCES_SIGN_IN_AUTHORITY = "SignInAuthority";
    private static final String SHARED_PREFERENCES_NICKNAME = "Nickname";
    private static final String SHARED_PREFERENCES_USERNAME = "Username";
    private static final String SHARED_PREFERENCES_PASSWORD = "Password";
    private static final String SHARED_PREFERENCES_FACEBOOK_ACCESS_TOKEN = "AccessToken";
    private static final String SHARED_PREFERENCES_FACEBOOK_EXPIRE_AT = "ExpireAt";

    /**
     * Current preferences file. Every write in this class goes here, with separate username,
     * nickname and secret keys per authority so that switching authority does not lose the other
     * account's data.
     */
    private static final String ACCOUNT_SERVICE_PREFERENCES = "AccountService";
    private static final String ACCOUNT_SERVICE_PREFERENCES_AUTHENTICATION_AUTHORITY = "AuthenticationAuthority";

    private static final String ACCOUNT_SERVICE_PREFERENCES_EVROREN_USERNAME = "EvrorenUsername";
    private static final String ACCOUNT_SERVICE_PREFERENCES_EVROREN_NICKNAME = "EvrorenNickname";
    private static final String ACCOUNT_SERVICE_PREFERENCES_EVROREN_PASSWORD = "EvrorenPassword";
    private static final String ACCOUNT_SERVICE_PREFERENCES_EVROREN_REMEMBER_PASSWORD = "EvrorenRememberPassword";

    private static final String ACCOUNT_SERVICE_PREFERENCES_FACEBOOK_USERNAME = "FacebookUsername";
    private static final String ACCOUNT_SERVICE_PREFERENCES_FACEBOOK_NICKNAME = "FacebookNickname";
    private static final String ACCOUNT_SERVICE_PREFERENCES_FACEBOOK_ACCESS_TOKEN = "FacebookAccessToken";
    private static final String ACCOUNT_SERVICE_PREFERENCES_FACEBOOK_EXPIRE_AT = "FacebookExpireAt";

    private static final String ACCOUNT_SERVICE_PREFERENCES_DEVICE_USERNAME = "DeviceUsername";
    private static final String ACCOUNT_SERVICE_PREFERENCES_DEVICE_NICKNAME = "DeviceNickname";
    private static final String ACCOUNT_SERVICE_PREFERENCES_DEVICE_PASSWORD = "DevicePassword";

    /**
     * Stored as true on sign-out, and on destroy while not signed in. configure reads it with a
     * default of true, so a fresh install never auto-reconnects an Evroren or Facebook account.
     */
    private static final String ACCOUNT_SERVICE_PREFERENCES_SIGN_OUT = "SignOut";

    /**
     * Marks generated device usernames. onConnect builds them as this prefix plus a random UUID,
     * and only legacy usernames with this prefix are migrated as device usernames.
     */
    private static final String DEVICE_USERNAME_PREFIX = "device/";

    /**
     * Selects which credential fields are meaningful and which preference keys are read and
     * written; set by configure, signIn, signInSocialNetwork and setAuthenticationAuthority under
     * the object's monitor.
     */
    private AuthenticationAuthority mAuthenticationAuthority;
    /**
     * The three string fields hold the credentials of whichever authority is current. The password
     * is the Evroren password or the generated device secret, and stays unused for Facebook.
     */
    private String mUsername;
    private String mNickname;
    private String mPassword;
    private boolean mRememberPassword;
    /**
     * Mirrors the persisted sign-out flag. While true, isReconnectable refuses Evroren and
     * Facebook reconnects but still allows the device authority.
     */
    private boolean mSignOut;

    private String mFacebookAccessToken;
    /**
     * Absolute expiry in milliseconds since the epoch, computed as now plus the token lifetime in
     * seconds times 1000. isReconnectable and isAuthenticatedIn compare it with the current time.
     */
    private long mFacebookExpireAt;
    /**
     * Stays true until an avatar is found in the vCard or set locally. onSignIn uses it to decide
     * whether to import the Facebook picture.
     */
    private boolean mAnonymousAvatar = true;
    /**
     * Cached, scaled avatar. Once non-null, getAvatar returns it without querying the server
     * again.
     */
    private Bitmap mAvatar;
    /**
     * Volatile because presence is written by connection callbacks and read by callers without
     * holding the monitor.
     */
    private volatile AccountService.Presence mPresence;
    /**
     * Busy flag set only through isBusy; while true it overrides the reported and sent presence.
     */
    private volatile boolean mIsBusy = false;
    /**
     * Created once per service and reused for every Facebook call, so the access token set in
     * signInSocialNetwork or authenticateIn is the one used later by onSignIn.
     */
    private FacebookSocialNetwork mFacebookSocialNetwork = new FacebookSocialNetwork();

    //
    // Override BaseServiceImpl methods
    //

    /**
     * Create and initialize the Account service.
     *
     * @param evrorenImpl evroren implement object
     * @param connection XMPP connection
     */
    @SuppressWarnings("CommitPrefEdits")
    @SuppressLint("CommitPrefEdits")
    public AccountServiceImpl(EvrorenImpl evrorenImpl, Connection connection) {
        // Starts the service unconfigured and offline. The initial configuration only carries a
        // default authority (EVROREN), and configure must be called with a real configuration
        // before the service is usable.
        super(evrorenImpl, connection);

        if (DEBUG) {
            Log.d(LOG_TAG, "AccountServiceImpl: evrorenImpl=" + evrorenImpl + " connection=" + connection);
        }

        AccountServiceConfiguration accountServiceConfiguration = new AccountServiceConfiguration();

        // Left null on purpose of the check in configure: a configuration whose anonymousAvatar is
        // null is rejected there, so this placeholder can never mark the service as configured.
        accountServiceConfiguration.anonymousAvatar = null;
        accountServiceConfiguration.defaultAuthenticationAuthority = AuthenticationAuthority.EVROREN;

        setServiceConfiguration(accountServiceConfiguration);
        // Presence starts OFFLINE so that getPresence and setPresenceOnline behave correctly
        // before any sign-in.
        mPresence = Presence.OFFLINE;
    }

    /**
     * Configure the service by specifying the configuration parameters.  The configuration parameters must be valid.
     *
     * If the configuration is correct, the service is marked as configured (and ready to be used).
     *
     * @param baseServiceConfiguration configuration parameter to configure the service
     */
    @SuppressWarnings("CommitPrefEdits")
    @SuppressLint("CommitPrefEdits")
    @Override
    public synchronized void configure(BaseServiceConfiguration baseServiceConfiguration) {
        // Validates the configuration, turns the service on, then resolves the authentication
        // authority and loads its stored account. Rejected input (null, wrong type, or null
        // anonymousAvatar) only clears the configured flag and leaves the previous state otherwise
        // untouched.
        if (DEBUG) {
            Log.d(LOG_TAG, "configure: baseServiceConfiguration=" + baseServiceConfiguration);
        }

        if (baseServiceConfiguration == null
                || !(baseServiceConfiguration instanceof  AccountServiceConfiguration)) {
            setConfigured(false);
            return;
        }

        // Only anonymousAvatar, defaultNickname and defaultAuthenticationAuthority are copied into
        // a new object, so later changes to the caller's instance do not affect the service.
        AccountServiceConfiguration accountServiceConfiguration = new AccountServiceConfiguration();
        AccountServiceConfiguration lAccountServiceConfiguration = (AccountServiceConfiguration) baseServiceConfiguration;

        // The anonymous avatar is required because getAvatar returns it whenever no real avatar
        // can be obtained.
        if (lAccountServiceConfiguration.anonymousAvatar == null) {
            setConfigured(false);
            return;
        }

        accountServiceConfiguration.anonymousAvatar = lAccountServiceConfiguration.anonymousAvatar;
        accountServiceConfiguration.defaultNickname = lAccountServiceConfiguration.defaultNickname;
        accountServiceConfiguration.defaultAuthenticationAuthority = lAccountServiceConfiguration.defaultAuthenticationAuthority;
        setServiceConfiguration(accountServiceConfiguration);
        // The service is switched on before the stored account is loaded. The load below only
        // touches preferences and fields, so it does not depend on the connection.
        setServiceOn(true);
        setConfigured(true);

        SharedPreferences sharedPreferences = mEvrorenImpl.getSharedPreferences(ACCOUNT_SERVICE_PREFERENCES, Context.MODE_PRIVATE);
        boolean update = false;
        // A value of -1 means the current file has no authority yet, which triggers the legacy
        // migration below.
        int authenticationAuthority = sharedPreferences.getInt(ACCOUNT_SERVICE_PREFERENCES_AUTHENTICATION_AUTHORITY, -1);

        if (authenticationAuthority == -1) {
            update = true;

            if (DEBUG) {
                Log.d(LOG_TAG, "configure: update authentication authority");
            }

            // Legacy keys are tried in a fixed order: SignInAuthority first, then
            // SignInSocialNetwork, then AuthenticationAuthority. The first one present wins.
            SharedPreferences sharedPreferences1 = mEvrorenImpl.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

            authenticationAuthority = sharedPreferences1.getInt(SHARED_PREFERENCES_SIGN_IN_AUTHORITY, -1);

            if (authenticationAuthority == -1) {
                authenticationAuthority = sharedPreferences1.getInt(SHARED_PREFERENCES_AUTHENTICATION_SOCIAL_NETWORK, -1);

                if (authenticationAuthority == -1) {
                    authenticationAuthority = sharedPreferences1.getInt(SHARED_PREFERENCES_AUTHENTICATION_AUTHORITY, -1);
                }
            }
        }

        // Any stored index outside the enum range falls back to the configured default. For
        // example, a missing legacy value keeps -1 and becomes
        // value(defaultAuthenticationAuthority), which is then written back so the next configure
        // skips the migration.
        if (authenticationAuthority < 0 || authenticationAuthority >= AuthenticationAuthority.values().length) {
            update = true;
            authenticationAuthority = AuthenticationAuthority.value(accountServiceConfiguration.defaultAuthenticationAuthority);
        }

        // The authority index is written only when it was migrated or replaced, so a valid stored
        // value is never rewritten.
        if (update) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putInt(ACCOUNT_SERVICE_PREFERENCES_AUTHENTICATION_AUTHORITY, authenticationAuthority);
            editor.commit();
        }

        mAuthenticationAuthority = AuthenticationAuthority.value(authenticationAuthority);
        // Defaults to true when absent, so automatic reconnection requires an explicit earlier
        // sign-in that stored false.
        mSignOut = sharedPreferences.getBoolean(ACCOUNT_SERVICE_PREFERENCES_SIGN_OUT, true);
        // Set to AVAILABLE here, but getPresence still reports OFFLINE and resets the field
        // whenever isSignIn is false.
        mPresence = Presence.AVAILABLE;

        // Loads the username, nickname and secret of the chosen authority into the shared fields.
        // These are the values onConnect later uses to sign in again.
        switch (mAuthenticationAuthority) {
            case EVROREN:
                getEvrorenAuthorityAccountInformation();
                break;

            case FACEBOOK:
                getFacebookAuthorityAccountInformation();
                break;

            case DEVICE:
                getDeviceAuthorityAccountInformation();
                break;

            default:
                Log.e(LOG_TAG, "configure: authenticationAuthority=" + mAuthenticationAuthority);
                break;
        }
    }

    /**
     * Method called when the XMPP connection is established: sign in again with the saved credentials.
     */
    @Override
    public void onConnect() {
        // Re-authenticates on every new connection when isReconnectable allows it. On success the
        // presence is lifted to available and mEvrorenImpl.onSignIn is called; each failure
        // disconnects and returns early without calling onSignIn.
        if (DEBUG) {
            Log.d(LOG_TAG, "onConnect");
        }

        super.onConnect();

        // If the account is not reconnectable (signed out, missing credentials or expired token),
        // the connection stays unauthenticated and nothing else happens here.
        if (isReconnectable()) {
            switch (mAuthenticationAuthority) {
                case EVROREN:
                    try {
                        mConnection.login(mEvrorenImpl.toBareJid(mUsername), mPassword, mEvrorenImpl.getResource());

                    } catch (Exception lException) {
                        Log.e(LOG_TAG, "login exception=" + lException);

                        // Clearing the stored credentials in memory makes isReconnectable return
                        // false afterwards, so a later connection does not retry the same rejected
                        // login.
                        mUsername = null;
                        mPassword = null;
                        mEvrorenImpl.disconnect();
                        return;
                    }
                    break;

                case FACEBOOK:
                    try {
                        mConnection.oAuth2SignIn(mEvrorenImpl.toBareJid(mUsername), mFacebookAccessToken, mEvrorenImpl.getResource());
                    } catch (Exception lException) {
                        Log.e(LOG_TAG, "oAuth2SignIn exception=" + lException);

                        // Only the username is cleared, which is enough to make isReconnectable
                        // false for Facebook; the token and expiry are kept.
                        mUsername = null;
                        mEvrorenImpl.disconnect();
                        return;
                    }
                    break;

                case DEVICE: {
                    boolean update = false;
                    // The first device sign-in generates the identity: a username like the device
                    // prefix followed by a random UUID.
                    if (mUsername == null) {
                        update = true;
                        mUsername = DEVICE_USERNAME_PREFIX + UUID.randomUUID().toString();
                    }

                    String username = mEvrorenImpl.toBareJid(mUsername);
                    // The device secret concatenates a random UUID, the ANDROID_ID and, when
                    // available, Build.SERIAL, then hashes the result with Smack's
                    // StringUtils.hash. The random part makes it differ on each generation.
                    if (mPassword == null) {
                        update = true;

                        StringBuilder password = new StringBuilder();

                        password.append(UUID.randomUUID().toString());
                        String androidId = Settings.Secure.getString(mEvrorenImpl.getContentResolver(), Settings.Secure.ANDROID_ID);
                        password.append(androidId);

                        String serial = Build.SERIAL;
                        if (serial != null) {
                            password.append(serial);
                        }

                        // Kept only in memory until the sign-in below succeeds; the preferences
                        // are written only in the update branch after deviceSignIn returns.
                        mPassword = StringUtils.hash(password.toString());
                    }

                    try {
                        mConnection.deviceSignIn(username, mPassword, mEvrorenImpl.getResource());

                    } catch (Exception lException) {
                        Log.e(LOG_TAG, "login exception=" + lException);

                        mEvrorenImpl.disconnect();
                        return;
                    }

                    // Runs only when a username or password was generated in this call.
                    // Credentials loaded from preferences are not rewritten.
                    if (update) {
                        AccountServiceConfiguration accountServiceConfiguration = (AccountServiceConfiguration) getServiceConfiguration();
                        if (accountServiceConfiguration.defaultNickname != null) {
                            mNickname = accountServiceConfiguration.defaultNickname;
                        } else {
                            mNickname = Build.MODEL;
                        }

                        // Writes the authority, username, nickname and password together under the
                        // monitor, so readers of these fields never see a half-updated device
                        // account.
                        synchronized (this) {
                            SharedPreferences sharedPreferences = mEvrorenImpl.getSharedPreferences(ACCOUNT_SERVICE_PREFERENCES, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();

                            editor.putInt(ACCOUNT_SERVICE_PREFERENCES_AUTHENTICATION_AUTHORITY, AuthenticationAuthority.value(mAuthenticationAuthority));
                            editor.putString(ACCOUNT_SERVICE_PREFERENCES_DEVICE_USERNAME, mUsername);
                            editor.putString(ACCOUNT_SERVICE_PREFERENCES_DEVICE_NICKNAME, mNickname);
                            editor.putString(ACCOUNT_SERVICE_PREFERENCES_DEVICE_PASSWORD, mPassword);
                            editor.commit();
                        }
                    }
                    break;
                }
            }

            // setPresenceOnline keeps a BUSY or DND choice and only turns OFFLINE into AVAILABLE.
            setPresenceOnline();
            mEvrorenImpl.onSignIn();
        }
    }

    /**
     * Method called when the XMPP connection is shutdown.
     */
    @Override
    public void onDisconnect() {
        // Marks the user offline when the connection drops. A failure to update presence is only
        // logged, so disconnect handling always completes.
        if (DEBUG) {
            Log.d(LOG_TAG, "onDisconnect");
        }

        super.onDisconnect();

        // getPresence already reports OFFLINE when not signed in and sets the field, in which case
        // setPresence is skipped.
        if (getPresence() != Presence.OFFLINE) {
            try {
                setPresence(Presence.OFFLINE);

            } catch (EvrorenException lException) {
                Log.e(LOG_TAG, "onDisconnect exception=" + lException);
            }
        }
    }

    /**
     * After a Facebook sign-in, fills any empty first name, last name or email on the account
     * server from the Facebook profile and imports the Facebook picture if the account has no
     * avatar. Observers are then notified whatever the authority; errors in the Facebook step are
     * reported to the management service instead of being thrown.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onSignIn() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onSignIn");
        }

        super.onSignIn();

        // When we signin with a facebook account, try to collect the account information from the social network
        // in the case it is missing (see if we can complete with some information from the social network account).
        if (mAuthenticationAuthority == AuthenticationAuthority.FACEBOOK) {
            try {
                Map<AccountAttribute, String> attributes = new HashMap<>();
                boolean update = false;

                String firstname = getAccountAttribute(AccountAttribute.FIRSTNAME);
                if (firstname == null || firstname.isEmpty()) {
                    String facebookFirstname = mFacebookSocialNetwork.getFirstname();
                    if (facebookFirstname != null) {
                        update = true;
                        attributes.put(AccountAttribute.FIRSTNAME, facebookFirstname);
                    }
                }

                String lastname = getAccountAttribute(AccountAttribute.LASTNAME);
                if (lastname == null || lastname.isEmpty()) {
                    String facebookLastname = mFacebookSocialNetwork.getLastname();
                    if (facebookLastname != null) {
                        update = true;
                        attributes.put(AccountAttribute.LASTNAME, facebookLastname);
                    }
                }

                String email = getAccountAttribute(AccountAttribute.EMAIL);
                if (email == null || email.isEmpty()) {
                    String facebookEmail = mFacebookSocialNetwork.getEmail();
                    if (facebookEmail != null) {
                        update = true;
                        attributes.put(AccountAttribute.EMAIL, facebookEmail);
                    }
                }

                if (update) {
                    setAccountAttributes(attributes);
                }

                // Called for its side effect: loading the vCard sets mAnonymousAvatar to false
                // when a server avatar exists, and isAnonymousAvatar below depends on that.
                getAvatar();
                if (isAnonymousAvatar()) {
                    Bitmap facebookAvatar = mFacebookSocialNetwork.getAvatar();
                    if (facebookAvatar != null) {
                        setAvatar(facebookAvatar);
                    }
                }

            } catch (EvrorenException exception) {
                // Any failure here, such as an attribute fetch, stops the remaining Facebook steps
                // but not the observer notification below.
                mEvrorenImpl.getManagementService().sendProblemReport(LOG_TAG, exception);
            }
        }

        // Every registered observer is cast to AccountService.ServiceObserver, so observers of
        // this service must implement that interface.
        for (BaseService.ServiceObserver observer : getServiceObservers()) {
            ((AccountService.ServiceObserver) observer).onSignIn();
        }
    }

    /**
     * Only forwards the event to the base class and then to each observer; it does not change the
     * stored sign-out flag (signOut does that).
     */
    @Override
    public void onSignOut() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onSignOut");
        }

        super.onSignOut();

        for (BaseService.ServiceObserver observer : getServiceObservers()) {
            ((AccountService.ServiceObserver) observer).onSignOut();
        }
    }

    /**
     * Stop the Account service and release the resources.
     */
    @Override
    public void onDestroy() {
        // If the service is destroyed while not signed in, the sign-out flag is persisted as true.
        // The next configure then will not auto-reconnect an Evroren or Facebook account.
        if (DEBUG) {
            Log.d(LOG_TAG, "onDestroy");
        }

        super.onDestroy();

        if (!isSignIn()) {
            mSignOut = true;
            SharedPreferences sharedPreferences = mEvrorenImpl.getSharedPreferences(ACCOUNT_SERVICE_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putBoolean(ACCOUNT_SERVICE_PREFERENCES_SIGN_OUT, mSignOut);
            editor.commit();
        }
    }

    //
    // Override AccountService methods
    //

    /**
     * Get the bare JID of the user that was authenticated.
     *
     * @return the bare JID of the current user.
     */
    @Override
    public String getBareJid() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getBareJid");
        }

        // Delegates to mEvrorenImpl; only the service-off case is handled here.
        return !isServiceOn() ? null : mEvrorenImpl.getBareJid();
    }

    /**
     * Get the username used by the user during the signIn operation.
     *
     * @return the username associated with the current user.
     */
    @Override
    public String getUsername() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getUsername");
        }

        // Reads under the monitor so the value is consistent with the authority fields updated
        // together in signIn and the load methods.
        if (!isServiceOn()) {
            return null;

        } else synchronized (this) {
            return mUsername;
        }
    }

    /**
     * Get the nickname associated with the identity of the user.
     *
     * @return the nickname associated with the current user.
     */
    @Override
    public String getNickname() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getNickname");
        }

        if (!isServiceOn()) {
            return null;

        } else synchronized (this) {
            return mNickname;
        }
    }

    /**
     * Set a nickname for the identity of the user and save it for the current authentication authority.
     *
     * @param nickname the new nickname.
     */
    @Override
    @SuppressWarnings("CommitPrefEdits")
    @SuppressLint("CommitPrefEdits")
    public void setNickname(String nickname) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setNickname: nickname=" + nickname);
        }

        // Updates the in-memory nickname and stores it under the key of the current authority
        // only, so each authority keeps its own nickname. Nothing is sent to the account server.
        if (isServiceOn()) {
            synchronized (this) {
                mNickname = nickname;

                SharedPreferences sharedPreferences = mEvrorenImpl.getSharedPreferences(ACCOUNT_SERVICE_PREFERENCES, Context.MODE_PRIVATE);

                switch (mAuthenticationAuthority) {
                    case EVROREN: {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(ACCOUNT_SERVICE_PREFERENCES_EVROREN_NICKNAME, mNickname);
                        editor.commit();
                        break;
                    }

                    case FACEBOOK: {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(ACCOUNT_SERVICE_PREFERENCES_FACEBOOK_NICKNAME, mNickname);
                        editor.commit();
                        break;
                    }

                    case DEVICE: {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(ACCOUNT_SERVICE_PREFERENCES_DEVICE_NICKNAME, mNickname);
                        editor.commit();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Change the authentication authority.
     * <p>
     * When set {@code true}, the user is authenticated by the device identity
     * (an automatically generated username and password).
     * <p>
     * When set {@code false}, the saved Evroren account is used, or the saved
     * Facebook account when there is no Evroren account.
     * <p>
     * Changing the authority signs the user out.
     *
     * @param deviceAuthority true if the authentication authority must be the Device,
     *                        false otherwise.
     */
    @Override
    public void setDeviceAuthority(boolean deviceAuthority) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setDeviceAuthority: deviceAuthority=" + deviceAuthority);
        }

        // Acts only on an actual change: true switches away from a non-device authority, and false
        // switches away from DEVICE. For example, calling it with false while on EVROREN does
        // nothing.
        if (isServiceOn() && (deviceAuthority ? mAuthenticationAuthority != AuthenticationAuthority.DEVICE
                : mAuthenticationAuthority == AuthenticationAuthority.DEVICE)) {

            setAuthenticationAuthority(deviceAuthority);
        }
    }

    /**
     * Returns the current authentication authority of the user.
     *
     * @return the current AuthenticationAuthority, or null when the service is not on
     */
    @Override
    public AuthenticationAuthority getAuthenticationAuthority() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getAuthenticationAuthority");
        }

        if (!isServiceOn()) {
            return null;

        } else synchronized (this) {
            return mAuthenticationAuthority;
        }
    }

    /**
     * @return the user password in case the authentication authority is
     * a Evroren account, null otherwise.
     */
    @Override
    public String getPassword() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getPassword");
        }

        // Only the Evroren password is exposed; for DEVICE the generated secret stays internal and
        // null is returned.
        String password = null;
        if (isServiceOn()) {
            synchronized (this) {
                switch (mAuthenticationAuthority) {
                    case EVROREN:
                        password = mPassword;
                        break;

                    default:
                        break;
                }
            }
        }

        return password;
    }

    /**
     * Returns the facebook access token, which is used for the
     * authentication in Facebook.
     *
     * @return current facebook access token, or null when the authentication authority is not Facebook
     */
    @Override
    public String getAccessToken() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getAccessToken");
        }

        String accessToken = null;
        if (isServiceOn()) {
            synchronized (this) {
                switch (mAuthenticationAuthority) {
                    case FACEBOOK:
                        accessToken = mFacebookAccessToken;
                        break;

                    default:
                        break;
                }
            }
        }

        return accessToken;
    }

    /**
     * Returns whether the password is remembered: always true for the device account,
     * the user's choice for the Evroren account, false otherwise.
     *
     * @return true if the password is remembered, false otherwise
     */
    @Override
    public boolean getRememberPassword() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getRememberPassword");
        }

        boolean rememberPassword = false;
        if (isServiceOn()) {
            synchronized (this) {
                switch (mAuthenticationAuthority) {
                    case DEVICE:
                        rememberPassword = true;
                        break;

                    case EVROREN:
                        rememberPassword = mRememberPassword;
                        break;

                    default:
                        break;
                }
            }
        }

        return rememberPassword;
    }

    /**
     * Gets the current user presence information.
     *
     * @return the current presence information for the user.
     */
    @Override
    public Presence getPresence() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getPresence");
        }

        // Precedence: service off gives OFFLINE, then the busy flag gives BUSY, then the stored
        // presence.
        if (!isServiceOn()) {
            return Presence.OFFLINE;

        } else if (mIsBusy) {
            return  Presence.BUSY;

        } else {
            // Since we only have one resource, we can keep the current presence and update
            // it to OFFLINE when we are disconnected.
            if (!isSignIn()) {
                mPresence = Presence.OFFLINE;
            }
            return mPresence;
        }
    }

    /**
     * Update the current user presence information.
     *
     * @param presence the current presence information for the user.
     */
    @Override
    public void setPresence(AccountService.Presence presence) throws EvrorenException {
        if (DEBUG) {
            Log.d(LOG_TAG, "setPresence: presence=" + presence);
        }

        // An OFFLINE request while already OFFLINE is ignored. Any other change is stored first
        // and then sent by updatePresence, with its failures wrapped in EvrorenException.
        if (isServiceOn() && !(mPresence == Presence.OFFLINE && presence == Presence.OFFLINE)) {
            mPresence = presence;

            try {
                updatePresence();

            } catch (Exception lException) {
                throw new EvrorenException(lException);
            }
        }
    }

    /**
     * Get the avatar associated with the current user from our vCard.
     *
     * @return the current user's avatar
     */
    @Override
    public Bitmap getAvatar() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getAvatar");
        }

        // Returns the cached avatar when present. Otherwise, when authenticated, it loads the
        // vCard, decodes and scales its image, and caches either that image or the anonymous
        // avatar.
        if (!isServiceOn()) {
            return null;
        }

        AccountServiceConfiguration accountServiceConfiguration = (AccountServiceConfiguration) getServiceConfiguration();

        synchronized (this) {
            if (mAvatar != null) {
                return mAvatar;
            }

            // The anonymous avatar is returned without being cached here, so a later call after
            // authentication still loads the vCard.
            if (!mConnection.isAuthenticated()) {
                return accountServiceConfiguration.anonymousAvatar;
            }

            byte[] avatarData;
            VCard vCard = new VCard();

            try {
                vCard.load(mConnection);

            } catch (Exception lException) {
                Log.e(LOG_TAG, "Load VCard failed!");
                // A failed vCard load is not cached either, so the next call retries the server.
                return accountServiceConfiguration.anonymousAvatar;
            }

            avatarData = vCard.getAvatar();

            // Only a vCard that carries image bytes clears mAnonymousAvatar. A vCard without them
            // caches the anonymous avatar and leaves the flag as it was.
            if (avatarData != null) {
                mAnonymousAvatar = false;
                Bitmap imageBitmap = BitmapFactory.decodeByteArray(avatarData, 0, avatarData.length);
                mAvatar = Utils.scaleAvatar(imageBitmap);

            } else {
                // Caching the anonymous avatar stops later calls from querying the server; only
                // setAvatar replaces it.
                mAvatar = accountServiceConfiguration.anonymousAvatar;
            }
            return mAvatar;
        }
    }

    /**
     * Update our vCard to set the avatar of the current user (sent in PNG format).
     *
     * @param avatar the current user's avatar
     */
    @Override
    public void setAvatar(Bitmap avatar) throws EvrorenException {
        if (DEBUG) {
            Log.d(LOG_TAG, "setAvatar: avatar=" + avatar);
        }

        // Updates the local cache first with a scaled copy, then uploads the unscaled bitmap. The
        // local avatar is therefore already changed even when sending the vCard fails.
        if (isServiceOn()) {

            synchronized (this) {
                mAnonymousAvatar = false;
                mAvatar = Utils.scaleAvatar(avatar);
            }

            try {
                VCard vCard = new VCard();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                // PNG is lossless, so Android ignores the quality argument of 0 for this format.
                avatar.compress(Bitmap.CompressFormat.PNG, 0, stream);
                vCard.setAvatar(stream.toByteArray());
                vCard.setFrom(getBareJid());
                vCard.setType(IQ.Type.SET);

                // Sent without waiting for a reply, so only errors raised while sending surface as
                // EvrorenException; a server rejection is not detected here.
                mConnection.sendPacket(vCard);

            } catch (Exception lException) {
                throw new EvrorenException(lException);
            }
        }
    }

    /**
     * Retrieve from the account server the current value of the
     * account attribute designated by the attribute key.
     *
     * @param attribute The attribute to read
     * @return the value of this attribute.
     */
    @Override
    public String getAccountAttribute(AccountService.AccountAttribute attribute) throws EvrorenException {
        if (DEBUG) {
            Log.d(LOG_TAG, "getAccountAttribute: attribute=" + attribute);
        }

        // Returns null while the service is off; any Smack failure, including not being
        // authenticated, is wrapped in EvrorenException.
        if (!isServiceOn()) {
            return null;
        }

        try {
            return mConnection.getAccountManager().getAccountAttribute(AccountAttribute.toString(attribute));

        } catch (Exception lException) {
            throw new EvrorenException(lException);
        }
    }

    /**
     * Change the account attributes on the account server.
     * <p>
     * When the password attribute is changed, the saved password is updated as well.
     *
     * @param attributes List of key/value pairs corresponding to the attribute to update
     */
    @Override
    public void setAccountAttributes(Map<AccountService.AccountAttribute, String> attributes) throws EvrorenException {
        if (DEBUG) {
            Log.d(LOG_TAG, "setAccountAttributes: attributes=" + attributes);
        }

        if (isServiceOn()) {
            // Keys are converted with AccountAttribute.toString and values escaped for XML before
            // being placed in a registration SET.
            Map<String, String> lAttributes = new HashMap<>();

            for (AccountAttribute attribute : attributes.keySet()) {
                // Smack writes the values into the XML unescaped.
                lAttributes.put(AccountAttribute.toString(attribute), StringUtils.escapeForXML(attributes.get(attribute)));
            }

            try {
                Registration registration = new Registration();
                registration.setType(IQ.Type.SET);
                registration.setTo(mConnection.getServiceName());
                // The server needs the account's node name. parseName takes the part before '@' of
                // the full user JID, for example 'abc' from 'abc@host/res'.
                lAttributes.put("username", StringUtils.parseName(mConnection.getUser()));
                registration.setAttributes(lAttributes);
                // The collector is created before sending so the reply, matched by packet id,
                // cannot arrive before anyone listens. It waits up to Smack's packet reply timeout
                // and is cancelled afterwards.
                PacketCollector collector = mConnection.createPacketCollector(new PacketIDFilter(registration.getPacketID()));
                mConnection.sendPacket(registration);
                IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
                collector.cancel();
                // A missing reply and an IQ error both become XMPPException, then EvrorenException
                // through the catch below, so the password step is skipped on failure.
                if (result == null || result.getType() == IQ.Type.ERROR) {
                    throw result == null ? new XMPPException("No response from server.") : new XMPPException(result.getError());
                }

                // Reads the unescaped value from the caller's map, so the saved password matches
                // what the user typed.
                String password = attributes.get(AccountAttribute.PASSWORD);

                if (password != null) {
                    setPassword(password);
                }

            } catch (Exception lException) {
                throw new EvrorenException(lException);
            }
        }
    }

    /**
     * Returns true if the user is connected and authenticated on the Evroren server.
     *
     * @return true if the user is authenticated and connected to the Evroren server,
     * false otherwise.
     */
    @Override
    public boolean isSignIn() {
        if (DEBUG) {
            Log.d(LOG_TAG, "isSignIn");
        }

        // All three must hold; a connected but unauthenticated session counts as not signed in.
        return isServiceOn() && mEvrorenImpl.isConnected() && mConnection.isAuthenticated();
    }

    /**
     * Returns true if the user's session can be restored on connection:
     * <ul>
     * <li>Device account: always.</li>
     * <li>Facebook account: the user did not sign out, a username is known and the access token is not expired.</li>
     * <li>Evroren account: the user did not sign out and the username and password are known.</li>
     * </ul>
     *
     * @return true if the account is reconnectable, false otherwise.
     */
    @Override
    public boolean isReconnectable() {
        if (DEBUG) {
            Log.d(LOG_TAG, "isReconnectable");
        }

        boolean result = false;

        // Decides whether onConnect may sign in automatically. DEVICE is always reconnectable
        // because onConnect can generate missing credentials.
        if (isServiceOn()) {
            synchronized (this) {
                switch (mAuthenticationAuthority) {
                    case EVROREN:
                        if (!mSignOut && mUsername != null && mPassword != null) {
                            result = true;
                        }
                        break;

                    case FACEBOOK:
                        // Strict comparison: an expiry equal to or before now refuses
                        // reconnection. getFacebookAuthorityAccountInformation sets a missing
                        // expiry to the load time, which makes this false.
                        if (!mSignOut && mUsername != null && System.currentTimeMillis() < mFacebookExpireAt) {
                            result = true;
                        }
                        break;

                    case DEVICE:
                        result = true;
                        break;
                }
            }
        }

        return result;
    }

    /**
     * Attempts to signin to the XMPP server using the specified credentials.
     * <p>
     * When an error occurs, the observers' onSignInError method is called.
     *
     * @param username   the username of the user who wants to authenticate to the server
     * @param password   the user password to authenticate to the server
     * @param rememberPassword true if we remember the password, or false if we forget
     */
    @Override
    public void signIn(final String username, final String password, boolean rememberPassword) {
        if (DEBUG) {
            Log.d(LOG_TAG, "signIn: username=" + username);
        }

        // Logs in first and updates state only afterwards, so a failed attempt leaves the stored
        // account unchanged. Failures are not thrown; they reach observers through onSignInError.
        if (isServiceOn()) {
            // Switching to a different username signs the previous session out first, without the
            // behaviour that onSignOut(true) selects; the same username skips this.
            if (username != null && !username.equals(mUsername)) {
                mEvrorenImpl.onSignOut(false);
            }

            try {
                mConnection.login(mEvrorenImpl.toBareJid(username), password, mEvrorenImpl.getResource());
                // The nickname comes from the account server, falling back to the username when it
                // is null or empty, e.g. username 'abc' with no server nickname gives nickname
                // 'abc'.
                String newNickname = getAccountAttribute(AccountAttribute.NICKNAME);
                if (newNickname == null || newNickname.isEmpty()) {
                    newNickname = username;
                }

                // Switches the authority to EVROREN and persists all fields in one commit,
                // including SignOut false, so the next configure reconnects automatically.
                synchronized (this) {
                    mAuthenticationAuthority = AuthenticationAuthority.EVROREN;
                    mUsername = username;
                    mNickname = newNickname;
                    mPassword = password;
                    mRememberPassword = rememberPassword;
                    mSignOut = false;

                    SharedPreferences sharedPreferences = mEvrorenImpl.getSharedPreferences(ACCOUNT_SERVICE_PREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putInt(ACCOUNT_SERVICE_PREFERENCES_AUTHENTICATION_AUTHORITY, AuthenticationAuthority.value(mAuthenticationAuthority));
                    editor.putString(ACCOUNT_SERVICE_PREFERENCES_EVROREN_USERNAME, mUsername);
                    editor.putString(ACCOUNT_SERVICE_PREFERENCES_EVROREN_NICKNAME, mNickname);
                    editor.putBoolean(ACCOUNT_SERVICE_PREFERENCES_EVROREN_REMEMBER_PASSWORD, mRememberPassword);
                    // Without remember-password the stored password is set to null, removing any
                    // earlier saved value, while the in-memory copy still allows reconnects during
                    // this run.
                    if (mRememberPassword) {
                        editor.putString(ACCOUNT_SERVICE_PREFERENCES_EVROREN_PASSWORD, mPassword);

                    } else {
                        editor.putString(ACCOUNT_SERVICE_PREFERENCES_EVROREN_PASSWORD, null);
                    }
                    editor.putBoolean(ACCOUNT_SERVICE_PREFERENCES_SIGN_OUT, mSignOut);
                    editor.commit();
                }

                setPresenceOnline();
                mEvrorenImpl.onSignIn();

            } catch (Exception lException) {
                if (DEBUG) {
                    Log.e(LOG_TAG, "signIn: SMACK exception=" + lException.toString());
                }
                // Any exception, from login, the nickname fetch or the preferences, is reported
                // only as onSignInError with no details.
                for (BaseService.ServiceObserver observer : getServiceObservers()) {
                    ((AccountService.ServiceObserver) observer).onSignInError();
                }
            }
        }
    }

    /**
     * Attempts to signin with a social network account using the access token
     * obtained from the social network.
     * <ul>
     * <li>Facebook: a bearer token and its validity in seconds.</li>
     * </ul>
     * <p>
     * When an error occurs, the observers' onSignInError method is called.
     *
     * @param socialNetwork AuthenticationAuthority of the social network
     * @param token         the access token
     * @param time          the validity of the token in seconds
     */
    @Override
    public void signInSocialNetwork(AuthenticationAuthority socialNetwork, final String token, long time) {
        if (DEBUG) {
            Log.d(LOG_TAG, "signInSocialNetwork: socialNetwork=" + socialNetwork + " time=" + time);
        }

        // Only FACEBOOK performs a sign-in: the token is given to the Facebook client, the profile
        // is fetched, and the returned username is used with an OAuth2 sign-in. Other authorities
        // skip the switch but still run the two calls after it.
        if (isServiceOn()) {
            try {
                String username;

                switch (socialNetwork) {
                    case FACEBOOK:
                        mFacebookSocialNetwork.setAccessToken(token, time);

                        // Runs before getUsername, and the username used for the XMPP sign-in is
                        // read only after this call.
                        mFacebookSocialNetwork.getMe();

                        username = mFacebookSocialNetwork.getUsername();
                        mConnection.oAuth2SignIn(mEvrorenImpl.toBareJid(username), token, mEvrorenImpl.getResource());

                        String newNickname = getAccountAttribute(AccountAttribute.NICKNAME);
                        if (newNickname == null || newNickname.isEmpty()) {
                            // Strips the 'facebook.com/' prefix from the username for the
                            // nickname, e.g. 'facebook.com/abc' becomes 'abc'. The username is
                            // assumed to carry that prefix.
                            newNickname = username.substring("facebook.com/".length());
                        }

                        synchronized (this) {
                            mAuthenticationAuthority = AuthenticationAuthority.FACEBOOK;
                            mUsername = username;
                            mNickname = newNickname;
                            mFacebookAccessToken = token;
                            // Converts the lifetime from seconds to an absolute time in
                            // milliseconds: time 3600 gives now plus 3,600,000 ms.
                            mFacebookExpireAt = System.currentTimeMillis() + 1000L * time;
                            mSignOut = false;

                            SharedPreferences sharedPreferences = mEvrorenImpl.getSharedPreferences(ACCOUNT_SERVICE_PREFERENCES, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();

                            editor.putInt(ACCOUNT_SERVICE_PREFERENCES_AUTHENTICATION_AUTHORITY, AuthenticationAuthority.value(mAuthenticationAuthority));
                            editor.putString(ACCOUNT_SERVICE_PREFERENCES_FACEBOOK_USERNAME, mUsername);
                            editor.putString(ACCOUNT_SERVICE_PREFERENCES_FACEBOOK_NICKNAME, mNickname);
                            editor.putString(ACCOUNT_SERVICE_PREFERENCES_FACEBOOK_ACCESS_TOKEN, mFacebookAccessToken);
                            editor.putLong(ACCOUNT_SERVICE_PREFERENCES_FACEBOOK_EXPIRE_AT, mFacebookExpireAt);
                            editor.putBoolean(ACCOUNT_SERVICE_PREFERENCES_SIGN_OUT, mSignOut);
                            editor.commit();
                        }
                        break;

                    default:
                        break;
                }

                // Reached only when no exception occurred, so presence and the global sign-in
                // event follow a successful OAuth2 sign-in.
                setPresenceOnline();
                mEvrorenImpl.onSignIn();

            } catch (Exception lException) {
                if (DEBUG) {
                    Log.e(LOG_TAG, "signIn: SMACK exception=" + lException.toString());
                }
                for (BaseService.ServiceObserver observer : getServiceObservers()) {
                    ((AccountService.ServiceObserver) observer).onSignInError();
                }
            }
        }
    }

    /**
     * Returns whether the user holds a valid (not expired) access token for the social network.
     *
     * @param socialNetwork AuthenticationAuthority of the social network
     * @return true if the user is authenticated into the authentication authority,
     * false otherwise.
     */
    @Override
    public boolean isAuthenticatedIn(AuthenticationAuthority socialNetwork) {
        boolean result = false;

        // Checks only the locally held token and expiry, without contacting Facebook; any
        // authority other than FACEBOOK gives false.
        if (isServiceOn()) {
            switch (socialNetwork) {
                case FACEBOOK:
                    if (mFacebookAccessToken != null && mFacebookExpireAt > System.currentTimeMillis()) {
                        result = true;
                    }
                    break;

                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Record the access token obtained from the authentication authority,
     * without signing in.
     *
     * @param authenticationAuthority AuthenticationAuthority of the authentication authority
     * @param token           the access token
     * @param time            the validity of the token in seconds
     */
    @Override
    public void authenticateIn(AuthenticationAuthority authenticationAuthority, String token, long time)
            throws EvrorenException {

        if (DEBUG) {
            Log.d(LOG_TAG, "authenticateIn: authenticationAuthority=" + authenticationAuthority + " time=" + time);
        }

        // Stores the token in the Facebook client and in memory only. It neither persists it nor
        // changes the authority, so it does not survive a restart on its own.
        if (isServiceOn()) {
            try {
                switch (authenticationAuthority) {

                    case FACEBOOK:
                        mFacebookSocialNetwork.setAccessToken(token, time);

                        // Same expiry computation as signInSocialNetwork: now plus time seconds,
                        // in milliseconds.
                        synchronized (this) {
                            mFacebookAccessToken = token;
                            mFacebookExpireAt = System.currentTimeMillis() + 1000L * time;
                        }
                        break;

                    default:
                        break;
                }
            } catch (Exception lException) {
                throw new EvrorenException(lException);
            }
        }
    }

    /**
     * Set the presence offline and sign the user out.
     */
    @Override
    public void signOut() {
        if (DEBUG) {
            Log.d(LOG_TAG, "signOut");
        }

        if (isServiceOn()) {
            // The presence and persisted sign-out flag are set before mEvrorenImpl.onSignOut runs,
            // so any reconnection attempted during sign-out sees isReconnectable as false.
            synchronized (this) {
                mPresence = Presence.OFFLINE;
                mSignOut = true;
                mEvrorenImpl.getSharedPreferences(ACCOUNT_SERVICE_PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(ACCOUNT_SERVICE_PREFERENCES_SIGN_OUT, mSignOut).commit();
            }

            // Called outside the monitor, so callbacks triggered by the sign-out can take the lock
            // without waiting on this method.
            mEvrorenImpl.onSignOut(true);
        }
    }

    /**
     * Create a new account on the account server.
     *
     * @param username   identifier of the new user account
     * @param password   password of the new user account
     * @param attributes account attributes with their values
     */
    @Override
    public void signUp(final String username, final String password, Map<String, String> attributes)
            throws EvrorenException {

        if (DEBUG) {
            Log.d(LOG_TAG, "signUp: username=" + username + " attributes=" + attributes);

        }

        // Creates the account only; it does not sign in or store anything locally.
        if (isServiceOn()) {
            try {
                // Smack writes the values into the XML unescaped.
                Map<String, String> lAttributes = new HashMap<>();
                for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                    lAttributes.put(attribute.getKey(), StringUtils.escapeForXML(attribute.getValue()));
                }
                // The username is escaped as an XMPP node and the password and attribute values
                // for XML, so the values sent differ from the raw input when they contain special
                // characters.
                mConnection.getAccountManager().createAccount(StringUtils.escapeNode(username), StringUtils.escapeForXML(password), lAttributes);

            } catch (Exception lException) {
                throw new EvrorenException(lException);
            }
        }
    }

    /**
     * Remove this user account from the account server and sign out.
     */
    @Override
    public void deleteAccount() throws EvrorenException {
        if (DEBUG) {
            Log.d(LOG_TAG, "deleteAccount");
        }

        if (isServiceOn()) {
            try {
                // signOut runs only after the server confirms deletion; if deletion throws, the
                // user stays signed in.
                mConnection.getAccountManager().deleteAccount();
                signOut();

            } catch (Exception lException) {
                throw new EvrorenException(lException);
            }
        }
    }

    /**
     * Send a forgotten password request for the user to the server.
     */
    @Override
    public void forgetPassword(String username) throws EvrorenException {
        if (DEBUG) {
            Log.d(LOG_TAG, "forgetPassword: username=" + username);
        }

        // Sent even while the service is off, and without waiting for a reply, so only send errors
        // reach the caller.
        try {
            mConnection.sendPacket(new ForgetPassword(username));

        } catch (Exception lException) {
            throw new EvrorenException(lException);
        }
    }

    /***
     * User configured to busy : set presence to busy.
     * Method exists only in implementation class.
     *
     * @param isBusy
     */
    public void isBusy(boolean isBusy) {
        // Volatile write, then an immediate presence update; no exception is wrapped here, unlike
        // setPresence.
        mIsBusy = isBusy;

        updatePresence();
    }

    //
    // Private Methods
    //

    private void setPresenceOnline() {
        // Only an OFFLINE presence is raised to AVAILABLE, so a BUSY or DND choice made before a
        // reconnect is kept.
        if (mPresence == Presence.OFFLINE) {
            mPresence = Presence.AVAILABLE;
        }
    }

    private void updatePresence() {
        if (DEBUG) {
            Log.d(LOG_TAG, "updatePresence");
        }

        // Builds an available presence and maps the service presence onto it: AVAILABLE to mode
        // available, BUSY to away, DND to dnd, OFFLINE to type unavailable.
        org.jivesoftware.smack.packet.Presence packet = new org.jivesoftware.smack.packet.Presence(org.jivesoftware.smack.packet.Presence.Type.available);

        switch (mPresence) {
            case AVAILABLE:
                packet.setMode(org.jivesoftware.smack.packet.Presence.Mode.available);
                break;

            case BUSY:
                packet.setMode(org.jivesoftware.smack.packet.Presence.Mode.away);
                break;

            case DND:
                packet.setMode(org.jivesoftware.smack.packet.Presence.Mode.dnd);
                break;

            case OFFLINE:
                packet.setType(org.jivesoftware.smack.packet.Presence.Type.unavailable);
                break;
        }
        // The busy flag forces mode away after the switch, overriding whatever mode the stored
        // presence chose.
        if (mIsBusy) {
            packet.setMode(org.jivesoftware.smack.packet.Presence.Mode.away);
        }

        // Only a signed-in session sends the packet; otherwise the new presence is only kept
        // locally in mPresence.
        if (isSignIn()) {
            mConnection.sendPacket(packet);
        }
    }

    private boolean isAnonymousAvatar() {
        if (DEBUG) {
            Log.d(LOG_TAG, "isAnonymousAvatar");
        }

        // Read under the monitor because getAvatar and setAvatar update the flag while holding it.
        synchronized (this) {
            return mAnonymousAvatar;
        }
    }

    // synchronized
    private void setPassword(String password) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setPassword");
        }

        // Applies only to the Evroren authority: the in-memory password always changes there, and
        // the stored copy only when remember-password is on.
        synchronized (this) {
            if (mAuthenticationAuthority == AuthenticationAuthority.EVROREN) {
                mPassword = password;

                if (mRememberPassword) {
                    SharedPreferences sharedPreferences = mEvrorenImpl.getSharedPreferences(ACCOUNT_SERVICE_PREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putString(ACCOUNT_SERVICE_PREFERENCES_EVROREN_PASSWORD, password);
                    editor.commit();
                }
            }
        }
    }

    // synchronized
    @SuppressWarnings("deprecation")
    @SuppressLint("CommitPrefEdits")
    private void getDeviceAuthorityAccountInformation() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getDeviceAuthorityAccountInformation");
        }

        synchronized (this) {
            // Loads the device account, preferring the current file and copying each value found
            // only in the legacy file into it. Nickname and password are loaded only when a
            // username is known.
            SharedPreferences sharedPreferences = mEvrorenImpl.getSharedPreferences(ACCOUNT_SERVICE_PREFERENCES, Context.MODE_PRIVATE);

            mUsername = sharedPreferences.getString(ACCOUNT_SERVICE_PREFERENCES_DEVICE_USERNAME, null);
            if (mUsername == null) {
                SharedPreferences sharedPreferences1 = mEvrorenImpl.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

                mUsername = sharedPreferences1.getString(SHARED_PREFERENCES_USERNAME, null);

                // The legacy username is kept in mUsername either way, but it is written as the
                // device username only when it starts with the device prefix.
                if (mUsername != null && mUsername.startsWith(DEVICE_USERNAME_PREFIX)) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putString(ACCOUNT_SERVICE_PREFERENCES_DEVICE_USERNAME, mUsername);
                    editor.commit();
                }
            }

            // When no username exists, the previous nickname and password fields are left
            // unchanged.
            if (mUsername != null) {
                mNickname = sharedPreferences.getString(ACCOUNT_SERVICE_PREFERENCES_DEVICE_NICKNAME, null);
                if (mNickname == null) {
                    SharedPreferences sharedPreferences1 = mEvrorenImpl.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

                    mNickname = sharedPreferences1.getString(SHARED_PREFERENCES_NICKNAME, null);

                    if (mNickname != null) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putString(ACCOUNT_SERVICE_PREFERENCES_DEVICE_NICKNAME, mNickname);
                        editor.commit();
                    }
                }

                mPassword = sharedPreferences.getString(ACCOUNT_SERVICE_PREFERENCES_DEVICE_PASSWORD, null);
                if (mPassword == null) {
                    SharedPreferences sharedPreferences1 = mEvrorenImpl.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

                    mPassword = sharedPreferences1.getString(SHARED_PREFERENCES_PASSWORD, null);

                    if (mPassword != null) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putString(ACCOUNT_SERVICE_PREFERENCES_DEVICE_PASSWORD, mPassword);
                        editor.commit();
                    }
                }
            }

            if (DEBUG) {
                Log.d(LOG_TAG, "getDeviceAuthorityAccountInformation: mUsername=" + mUsername + " mNickname=" + mNickname);
            }
        }
    }

    // synchronized
    @SuppressWarnings("deprecation")
    @SuppressLint("CommitPrefEdits")
    private void getFacebookAuthorityAccountInformation() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getFacebookAuthorityAccountInformation");
        }

        // Same migration pattern as the device load, for the Facebook username, nickname, access
        // token and expiry.
        synchronized (this) {
            SharedPreferences sharedPreferences = mEvrorenImpl.getSharedPreferences(ACCOUNT_SERVICE_PREFERENCES, Context.MODE_PRIVATE);

            mUsername = sharedPreferences.getString(ACCOUNT_SERVICE_PREFERENCES_FACEBOOK_USERNAME, null);

            if (mUsername == null) {
                SharedPreferences sharedPreferences1 = mEvrorenImpl.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
                mUsername = sharedPreferences1.getString(SHARED_PREFERENCES_USERNAME, null);
                if (mUsername != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putString(ACCOUNT_SERVICE_PREFERENCES_FACEBOOK_USERNAME, mUsername);
                    editor.commit();
                }
            }

            if (mUsername != null) {
                mNickname = sharedPreferences.getString(ACCOUNT_SERVICE_PREFERENCES_FACEBOOK_NICKNAME, null);
                if (mNickname == null) {
                    SharedPreferences sharedPreferences1 = mEvrorenImpl.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
                    mNickname = sharedPreferences1.getString(SHARED_PREFERENCES_NICKNAME, null);
                    if (mNickname != null) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putString(ACCOUNT_SERVICE_PREFERENCES_FACEBOOK_NICKNAME, mNickname);
                        editor.commit();
                    }
                }

                mFacebookAccessToken = sharedPreferences.getString(ACCOUNT_SERVICE_PREFERENCES_FACEBOOK_ACCESS_TOKEN, null);
                if (mFacebookAccessToken == null) {
                    SharedPreferences sharedPreferences1 = mEvrorenImpl.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
                    mFacebookAccessToken = sharedPreferences1.getString(SHARED_PREFERENCES_FACEBOOK_ACCESS_TOKEN, null);

                    if (mFacebookAccessToken != null) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putString(ACCOUNT_SERVICE_PREFERENCES_FACEBOOK_ACCESS_TOKEN, mFacebookAccessToken);
                        editor.commit();
                    }
                }

                // -1 marks a missing expiry in both files; a real value is copied forward from the
                // legacy file.
                mFacebookExpireAt = sharedPreferences.getLong(ACCOUNT_SERVICE_PREFERENCES_FACEBOOK_EXPIRE_AT, -1L);
                if (mFacebookExpireAt == -1L) {
                    SharedPreferences sharedPreferences1 = mEvrorenImpl.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
                    mFacebookExpireAt = sharedPreferences1.getLong(SHARED_PREFERENCES_FACEBOOK_EXPIRE_AT, -1L);

                    if (mFacebookExpireAt != -1L) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putLong(ACCOUNT_SERVICE_PREFERENCES_FACEBOOK_EXPIRE_AT, mFacebookExpireAt);
                        editor.commit();
                    }
                }

                // With no stored expiry the token is treated as already expired: the expiry
                // becomes the load time, so isReconnectable and isAuthenticatedIn return false
                // afterwards.
                if (mFacebookExpireAt == -1L) {
                    mFacebookExpireAt = System.currentTimeMillis();
                }
            }

            if (DEBUG) {
                Log.d(LOG_TAG, "getFacebookAuthorityAccountInformation: mUsername=" + mUsername + " mNickname=" + mNickname + " mFacebookExpireAt=" + mFacebookExpireAt);
            }
        }
    }

    // synchronized
    @SuppressWarnings("deprecation")
    @SuppressLint("CommitPrefEdits")
    private void getEvrorenAuthorityAccountInformation() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getEvrorenAuthorityAccountInformation");
        }

        // Same migration pattern, for the Evroren username, nickname and password.
        synchronized (this) {
            SharedPreferences sharedPreferences = mEvrorenImpl.getSharedPreferences(ACCOUNT_SERVICE_PREFERENCES, Context.MODE_PRIVATE);

            mUsername = sharedPreferences.getString(ACCOUNT_SERVICE_PREFERENCES_EVROREN_USERNAME, null);

            if (mUsername == null) {
                SharedPreferences sharedPreferences1 = mEvrorenImpl.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
                mUsername = sharedPreferences1.getString(SHARED_PREFERENCES_USERNAME, null);

                if (mUsername != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putString(ACCOUNT_SERVICE_PREFERENCES_EVROREN_USERNAME, mUsername);
                    editor.commit();
                }
            }

            if (mUsername != null) {
                mNickname = sharedPreferences.getString(ACCOUNT_SERVICE_PREFERENCES_EVROREN_NICKNAME, null);
                if (mNickname == null) {
                    SharedPreferences sharedPreferences1 = mEvrorenImpl.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
                    mNickname = sharedPreferences1.getString(SHARED_PREFERENCES_NICKNAME, null);
                    if (mNickname != null) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putString(ACCOUNT_SERVICE_PREFERENCES_EVROREN_NICKNAME, mNickname);
                        editor.commit();
                    }
                }

                mPassword = sharedPreferences.getString(ACCOUNT_SERVICE_PREFERENCES_EVROREN_PASSWORD, null);
                if (mPassword == null) {
                    SharedPreferences sharedPreferences1 = mEvrorenImpl.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
                    mPassword = sharedPreferences1.getString(SHARED_PREFERENCES_PASSWORD, null);
                    if (mPassword != null) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putString(ACCOUNT_SERVICE_PREFERENCES_EVROREN_PASSWORD, mPassword);
                        editor.commit();
                    }
                }
                // Remember-password defaults to true when never stored.
                mRememberPassword = sharedPreferences.getBoolean(ACCOUNT_SERVICE_PREFERENCES_EVROREN_REMEMBER_PASSWORD, true);
            }

            if (DEBUG) {
                Log.d(LOG_TAG, "getEvrorenAuthorityAccountInformation: mUsername=" + mUsername + " mNickname=" + mNickname + " mRememberPassword=" + mRememberPassword);
            }
        }
    }

    @SuppressWarnings("CommitPrefEdits")
    @SuppressLint("CommitPrefEdits")
    private void setAuthenticationAuthority(boolean deviceAuthority) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setAuthenticationAuthority: deviceAuthority=" + deviceAuthority);
        }

        // Selects the new authority and loads its stored account, then always signs out with true,
        // so the user must sign in again under the new authority.
        if (deviceAuthority) {
            synchronized (this) {
                mAuthenticationAuthority = AuthenticationAuthority.DEVICE;

                SharedPreferences sharedPreferences = mEvrorenImpl.getSharedPreferences(ACCOUNT_SERVICE_PREFERENCES, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putInt(ACCOUNT_SERVICE_PREFERENCES_AUTHENTICATION_AUTHORITY, AuthenticationAuthority.value(mAuthenticationAuthority));
                editor.commit();
            }
            getDeviceAuthorityAccountInformation();

        } else {
            // For a non-device authority, a stored Evroren account is preferred. Its load
            // overwrites mUsername, which is then tested to decide the choice.
            getEvrorenAuthorityAccountInformation();

            if (mUsername != null) {
                synchronized (this) {
                    mAuthenticationAuthority = AuthenticationAuthority.EVROREN;

                    SharedPreferences sharedPreferences = mEvrorenImpl.getSharedPreferences(ACCOUNT_SERVICE_PREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    editor.putInt(ACCOUNT_SERVICE_PREFERENCES_AUTHENTICATION_AUTHORITY, AuthenticationAuthority.value(mAuthenticationAuthority));
                    editor.commit();
                }
            } else {
                // Without an Evroren username, a stored Facebook account is tried next; its load
                // also overwrites mUsername.
                getFacebookAuthorityAccountInformation();

                if (mUsername != null) {
                    synchronized (this) {
                        mAuthenticationAuthority = AuthenticationAuthority.FACEBOOK;

                        SharedPreferences sharedPreferences = mEvrorenImpl.getSharedPreferences(ACCOUNT_SERVICE_PREFERENCES, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putInt(ACCOUNT_SERVICE_PREFERENCES_AUTHENTICATION_AUTHORITY, AuthenticationAuthority.value(mAuthenticationAuthority));
                        editor.commit();
                    }
                } else {
                    // With neither account stored, EVROREN is chosen with no username, so
                    // isReconnectable returns false until signIn is called.
                    synchronized (this) {
                        mAuthenticationAuthority = AuthenticationAuthority.EVROREN;

                        SharedPreferences sharedPreferences = mEvrorenImpl.getSharedPreferences(ACCOUNT_SERVICE_PREFERENCES, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putInt(ACCOUNT_SERVICE_PREFERENCES_AUTHENTICATION_AUTHORITY, AuthenticationAuthority.value(mAuthenticationAuthority));
                        editor.commit();
                    }
                }
            }
        }

        // Runs on every path and outside the monitor, after the authority has been persisted.
        mEvrorenImpl.onSignOut(true);
    }

    public FacebookSocialNetwork getFacebookSocialNetwork() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getFacebookSocialNetwork");
        }

        // Gives direct access to the shared Facebook client, including the token set by
        // signInSocialNetwork or authenticateIn.
        return mFacebookSocialNetwork;
    }

    public String getFacebookAccessToken() {

        if (DEBUG) {
            Log.d(LOG_TAG, "getFacebookAccessToken");
        }

        // Unlike getAccessToken, this returns the token whatever the current authority is, without
        // checking the service state or taking the monitor.
        return mFacebookAccessToken;
    }
}
