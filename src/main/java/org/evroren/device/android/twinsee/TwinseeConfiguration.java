package org.evroren.device.android.twinsee;

import org.evroren.device.android.evroren.AccountService;
import org.evroren.device.android.evroren.Evroren;

/**
 * Evroren library specific configuration.
 */
public class TwinseeConfiguration extends Evroren.EvrorenConfiguration {
    /**
     * These identifiers are sent to the Evroren library as the application's identity and are
     * copied into the configuration fields below.
     */
    static final String APPLICATION_NAME = "twinsee";
    static final String APPLICATION_VERSION = "1.3.1";
    static final String CERTIFICATE_SERIAL_NUMBER = "67536d69";

    static final String APPLICATION_ID = "YOUR_APPLICATION_ID";
    static final String SERVICE_ID = "YOUR_SERVICE_ID";

    /**
     * The application's init() must already have run, since the anonymous avatar is read here for
     * both the account and roster services.
     */
    TwinseeConfiguration(TwinseeApplicationImpl application) {

        serviceId = SERVICE_ID;
        applicationId = APPLICATION_ID;
        applicationName = APPLICATION_NAME;
        applicationVersion = APPLICATION_VERSION;
        certificateSerialNumber = CERTIFICATE_SERIAL_NUMBER;

        // Setup default values for account service
        accountServiceConfiguration.serviceOn = true;
        accountServiceConfiguration.defaultAuthenticationAuthority = AccountService.AuthenticationAuthority.EVROREN;
        accountServiceConfiguration.anonymousAvatar = application.getAnonymousAvatar();

        // Setup default values for chat service
        chatServiceConfiguration.serviceOn = true;
        chatServiceConfiguration.hasNotification = true;
        // Tapping a chat notification opens RosterActivity.
        chatServiceConfiguration.notificationHandler = RosterActivity.class;
        chatServiceConfiguration.notificationMessage = application.getString(R.string.twinsee_application_notification_message);
        chatServiceConfiguration.notificationSmallIconId = R.drawable.twinsee_small;

        // Setup default values for PeerConnection service
        peerConnectionServiceConfiguration.serviceOn = true;
        // With this set, incoming peer connection calls are accepted by default.
        peerConnectionServiceConfiguration.acceptIncomingCalls = true;

        // Setup default values for roster service
        rosterServiceConfiguration.serviceOn = true;
        rosterServiceConfiguration.anonymousAvatar = application.getAnonymousAvatar();
    }
}
