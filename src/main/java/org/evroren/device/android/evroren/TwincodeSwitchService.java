package org.evroren.device.android.evroren;

import java.util.List;
import java.util.UUID;

/**
 * Service to manipulate Twincode for Switch objects.
 * </p>
 * The service allows to get the Twincode associated with some Switch and to update it.
 */
public interface TwincodeSwitchService extends BaseService {
    /**
     * Passed with TWINCODE_SWITCH_SERVICE_ID to the base configuration below, so a change here
     * changes the version that configuration carries.
     */
    public static final String VERSION = "1.5.1";

    @SuppressWarnings("UnusedDeclaration")
    public static class TwincodeSwitchServiceConfiguration extends BaseServiceConfiguration {

        public TwincodeSwitchServiceConfiguration() {

            // The third argument is false, as in the factory and outbound configurations.
            super(BaseServiceId.TWINCODE_SWITCH_SERVICE_ID, TwincodeSwitchService.VERSION, false);
        }
    }

    /**
     * Adds no members of its own; a switch twincode offers only what Twincode declares.
     */
    @SuppressWarnings("UnusedDeclaration")
    public interface TwincodeSwitch extends Twincode {
    }

    /**
     * Declared ahead of ServiceObserver, which is fine because member order does not matter in
     * Java. ServiceObserver here resolves to this file's interface, not
     * BaseService.ServiceObserver, so all five switch callbacks must be stubbed below.
     */
    public static class DefaultServiceObserver extends BaseService.DefaultServiceObserver implements ServiceObserver {

        //
        // Default implementation of the TwincodeSwitchService ServiceObserver methods
        //

        @Override
        public void onGetTwincode(long requestId, TwincodeSwitch twincodeSwitch) {

        }

        @Override
        public void onRefreshTwincode(long requestId, TwincodeSwitch twincodeSwitch) {
        }

        /**
         * An empty body means an update result is ignored unless a subclass overrides it, even
         * though updateTwincode itself returns nothing.
         */
        @Override
        public void onUpdateTwincode(long requestId, TwincodeSwitch twincodeSwitch) {
        }

        /**
         * Deploy and undeploy results carry only the id given to deployTwincode or
         * undeployTwincode, not a TwincodeSwitch object.
         */
        @Override
        public void onDeployTwincode(long requestId, UUID twincodeSwitchId) {

        }

        @Override
        public void onUndeployTwincode(long requestId, UUID twincodeSwitchId) {

        }
    }

    /**
     * The TwincodeSwitchServiceObserver defines the delegate for the TwincodeSwitchService.
     *
     * When a given operation is executed by the TwincodeSwitchService, the manager
     * notifies the success of that operation through a separate method so that
     * we avoid race conditions.
     *
     */
    public interface ServiceObserver extends BaseService.ServiceObserver {

        /**
         * Get the Twincode object and its associated attributes and capabilities.
         *
         * @param requestId      the request Id.
         * @param twincodeSwitch the Twincode.
         */
        public void onGetTwincode(long requestId, TwincodeSwitch twincodeSwitch);

        /**
         * Callback invoked when the twincode of the switch is refreshed with server
         * This method is called to update the local cache.
         *
         * @param requestId      the request Id
         * @param twincodeSwitch the twincode switch to refresh.
         */
        public void onRefreshTwincode(long requestId, TwincodeSwitch twincodeSwitch);

        /**
         * Update the Twincode attributes and capabilities that are associated with the Twincode Switch object.
         *
         * @param requestId      the request Id.
         * @param twincodeSwitch the Twincode Switch object to update.
         */
        public void onUpdateTwincode(long requestId, TwincodeSwitch twincodeSwitch);

        /**
         * The called when the switch twincode is deployed.
         *
         * @param requestId       the request Id.
         * @param twincodeSwitchId the twincode id that was deployed.
         */
        public void onDeployTwincode(long requestId, UUID twincodeSwitchId);

        /**
         * The called when the switch twincode is undeployed.
         *
         * @param requestId       the request Id.
         * @param twincodeSwitchId the twincode id that was undeployed.
         */
        public void onUndeployTwincode(long requestId, UUID twincodeSwitchId);
    }

    /**
     * Evict the twincode from the cache.
     * <p>
     * This operation allows to cleanup the cache when a twincode is no
     * longer useful.
     *
     * @param twincodeSwitchId the twincode switch to evict.
     */
    public void evictTwincode(UUID twincodeSwitchId);

    /**
     * Evict all the twincode from the cache.
     * <p>
     * This operation allows to cleanup the cache when a twincode is no
     * longer useful.
     */
    public void evictAll();

    /**
     * Get the Twincode Switch information from the repository.
     * <p>
     * The twincode must have been created and its actual content will be returned through the
     * callback.
     *
     * @param requestId       the request id for the operation that gets the switch twincode.
     * @param twincodeSwitchId the twincode id to get.
     */
    public void getTwincode(long requestId, UUID twincodeSwitchId);

    /**
     * Update the Twincode Switch.
     *
     * @param requestId          the request id for the operation to update the Twincode Switch.
     * @param twincodeSwitchId    the twincode switch object to update.
     * @param twincodeAttributes the list of attributes to update and their value.
     * @param deleteAttributes   the list of attributes to remove.
     */
    public void updateTwincode(long requestId, UUID twincodeSwitchId, List<AttributeNameValue> twincodeAttributes, List<String> deleteAttributes);

    /**
     * Set the twincode to the deployed state.
     *
     * @param requestId       the request id for the operation to deploy the twincode switch.
     * @param twincodeSwitchId the twincode id to deploy.
     */
    public void deployTwincode(long requestId, UUID twincodeSwitchId);

    /**
     * Set the twincode to the undeployed state.
     *
     * @param requestId       the request id for the operation to undeploy the twincode switch.
     * @param twincodeSwitchId the twincode id to undeploy.
     */
    public void undeployTwincode(long requestId, UUID twincodeSwitchId);
}
