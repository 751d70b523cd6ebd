package org.evroren.device.android.evroren;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * Account service of the evroren framework: sign in, sign up and sign out, the account attributes,
 * the avatar and the user's own presence.
 */
public interface AccountService extends BaseService {

    /**
     * List of versions for this service.
     */
    public static final String VERSION = "1.0.0";

    /**
     * Presence of the user. The ordinal is used as an index by the application, so OFFLINE stays
     * last.
     */
    public enum Presence {
        AVAILABLE,
        BUSY,
        DND,
        OFFLINE;

        /**
         * An out-of-range index gives OFFLINE.
         */
        public static Presence presence(int index) {

            return ((index < 0) || (index >= values().length)) ? Presence.OFFLINE : values()[index];
        }
    }

    /**
     * Who authenticates the user. The value is persisted as the ordinal, so the order is fixed.
     */
    public enum AuthenticationAuthority {
        EVROREN,
        FACEBOOK,
        DEVICE;

        public static int value(AuthenticationAuthority authenticationAuthority) {

            return authenticationAuthority.ordinal();
        }

        public static AuthenticationAuthority value(int value) {

            return values()[value];
        }
    }

    /**
     * Attributes of the account kept by the account server.
     */
    public enum AccountAttribute {
        FIRSTNAME,
        LASTNAME,
        EMAIL,
        NICKNAME,
        PASSWORD;

        /**
         * The field name of the attribute in the account server's registration form.
         */
        public static String toString(AccountAttribute accountAttribute) {

            switch (accountAttribute) {
                case FIRSTNAME:
                    return "first";

                case LASTNAME:
                    return "last";

                case EMAIL:
                    return "email";

                case NICKNAME:
                    return "nick";

                case PASSWORD:
                    return "password";
            }

            return null;
        }
    }

    public class AccountServiceConfiguration extends BaseService.BaseServiceConfiguration {

        public Bitmap anonymousAvatar;
        public String defaultNickname;
        public AuthenticationAuthority defaultAuthenticationAuthority;

        public AccountServiceConfiguration() {

            super(BaseService.BaseServiceId.ACCOUNT_SERVICE_ID, VERSION, false);
        }
    }

    /**
     * Service observer for extension to the BaseServiceObserver.
     */
    public interface ServiceObserver extends BaseService.ServiceObserver {

        void onSignIn();

        void onSignInError();

        void onSignOut();
    }

    /**
     * Default implementation with empty callbacks.
     */
    public class DefaultServiceObserver extends BaseService.DefaultServiceObserver implements ServiceObserver {

        @Override
        public void onSignIn() {
        }

        @Override
        public void onSignInError() {
        }

        @Override
        public void onSignOut() {
        }
    }

    public String getBareJid();

    public String getUsername();

    public String getNickname();

    public void setNickname(String nickname);

    public void setDeviceAuthority(boolean deviceAuthority);

    public AuthenticationAuthority getAuthenticationAuthority();

    public String getPassword();

    public String getAccessToken();

    public boolean getRememberPassword();

    public Presence getPresence();

    public void setPresence(Presence presence) throws EvrorenException;

    public Bitmap getAvatar();

    public void setAvatar(Bitmap avatar) throws EvrorenException;

    public String getAccountAttribute(AccountAttribute attribute) throws EvrorenException;

    public void setAccountAttributes(Map<AccountAttribute, String> attributes) throws EvrorenException;

    public boolean isSignIn();

    public boolean isReconnectable();

    /**
     * The result is reported to the observers: onSignIn or onSignInError.
     */
    public void signIn(String username, String password, boolean rememberPassword);

    public void signInSocialNetwork(AuthenticationAuthority socialNetwork, String token, long time);

    public boolean isAuthenticatedIn(AuthenticationAuthority socialNetwork);

    public void authenticateIn(AuthenticationAuthority authenticationAuthority, String token, long time) throws EvrorenException;

    public void signOut();

    public void signUp(String username, String password, Map<String, String> attributes) throws EvrorenException;

    public void deleteAccount() throws EvrorenException;

    public void forgetPassword(String username) throws EvrorenException;
}
