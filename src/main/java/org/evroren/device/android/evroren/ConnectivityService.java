package org.evroren.device.android.evroren;

/**
 * Service to get information about the network/server connectivity.
 */
public interface ConnectivityService extends BaseService {

    /**
     * List of versions for this service.
     */
    public static final String VERSION = "1.0.1";

    /**
     * Service observer for extension to the BaseServiceObserver.
     */
    public interface ServiceObserver extends BaseService.ServiceObserver {
        /**
         * The network callbacks follow the device's network link. onConnect and onDisconnect
         * follow the server connection that isConnected reports.
         */
        void onNetworkConnect();

        void onNetworkDisconnect();

        void onConnect();

        void onDisconnect();
    }

    /**
     * Default implementation with empty callbacks.
     */
    public class DefaultServiceObserver extends BaseService.DefaultServiceObserver
            implements ServiceObserver {

        /**
         * The callbacks do nothing, so a subclass overrides only the events it needs.
         */
        public DefaultServiceObserver() {
        }

        //
        // Default Implementation of ServiceObserver
        //

        @Override
        public void onNetworkConnect() {
        }

        @Override
        public void onNetworkDisconnect() {
        }

        @Override
        public void onConnect() {
        }

        @Override
        public void onDisconnect() {
        }
    }

    public boolean isConnected();

    /**
     * This can be true while isConnected is false, because the network may be up before the server
     * is reached.
     */
    public boolean hasNetworkConnectivity();

    public class ConnectivityServiceConfiguration extends BaseService.BaseServiceConfiguration {

        public ConnectivityServiceConfiguration() {
            super(BaseService.BaseServiceId.CONNECTIVITY_SERVICE_ID, VERSION, true);
        }
    }
}
