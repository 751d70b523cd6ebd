package org.evroren.device.android.evroren;

import java.util.concurrent.Executor;

/**
 * The Evroren library as a bound service: it is configured once, then gives access to its services
 * and to the executor on which every observer is called.
 */
public interface Evroren {

    /**
     * Configuration of the library: the application's identity and one configuration per service,
     * each created with its defaults so that an application sets only what it needs.
     */
    public static class EvrorenConfiguration {

        public String serviceId;
        public String applicationId;
        public String applicationName;
        public String applicationVersion;
        public String certificateSerialNumber;

        public AccountService.AccountServiceConfiguration accountServiceConfiguration = new AccountService.AccountServiceConfiguration();
        public ChatService.ChatServiceConfiguration chatServiceConfiguration = new ChatService.ChatServiceConfiguration();
        public ConnectivityService.ConnectivityServiceConfiguration connectivityServiceConfiguration = new ConnectivityService.ConnectivityServiceConfiguration();
        public DirectoryService.DirectoryServiceConfiguration directoryServiceConfiguration = new DirectoryService.DirectoryServiceConfiguration();
        public ManagementService.ManagementServiceConfiguration managementServiceConfiguration = new ManagementService.ManagementServiceConfiguration();
        public PeerConnectionService.PeerConnectionServiceConfiguration peerConnectionServiceConfiguration = new PeerConnectionService.PeerConnectionServiceConfiguration();
        public RepositoryService.RepositoryServiceConfiguration repositoryServiceConfiguration = new RepositoryService.RepositoryServiceConfiguration();
        public RosterService.RosterServiceConfiguration rosterServiceConfiguration = new RosterService.RosterServiceConfiguration();
        public TwincodeFactoryService.TwincodeFactoryServiceConfiguration twincodeFactoryServiceConfiguration = new TwincodeFactoryService.TwincodeFactoryServiceConfiguration();
        public TwincodeInboundService.TwincodeInboundServiceConfiguration twincodeInboundServiceConfiguration = new TwincodeInboundService.TwincodeInboundServiceConfiguration();
        public TwincodeOutboundService.TwincodeOutboundServiceConfiguration twincodeOutboundServiceConfiguration = new TwincodeOutboundService.TwincodeOutboundServiceConfiguration();
        public TwincodeSwitchService.TwincodeSwitchServiceConfiguration twincodeSwitchServiceConfiguration = new TwincodeSwitchService.TwincodeSwitchServiceConfiguration();

        public EvrorenConfiguration() {
        }
    }

    public boolean isConfigured();

    /**
     * Create and configure every service, then start connecting to the server.
     *
     * @return true when every service accepted its configuration
     */
    public boolean configure(EvrorenConfiguration evrorenConfiguration);

    /**
     * Disconnect, release the services and stop the library.
     */
    public void stop();

    public Executor getEvrorenExecutor();

    public AccountService getAccountService();

    public ChatService getChatService();

    public ConnectivityService getConnectivityService();

    public DirectoryService getDirectoryService();

    public ManagementService getManagementService();

    public PeerConnectionService getPeerConnectionService();

    public RepositoryService getRepositoryService();

    public RosterService getRosterService();

    public TwincodeFactoryService getTwincodeFactoryService();

    public TwincodeInboundService getTwincodeInboundService();

    public TwincodeOutboundService getTwincodeOutboundService();

    public TwincodeSwitchService getTwincodeSwitchService();
}
