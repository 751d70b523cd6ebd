package org.evroren.device.android.evroren;

import java.util.List;
import java.util.UUID;

/**
 * Service to manipulate Twincode Factory objects.
 * </p>
 * The service allows to create new Twincode Factories in the repository and obtain their properties.  It is also possible
 * the update a Twincode object or remove it.
 * <p>
 * The service gives access to the following information:
 * <ul>
 * <li>The inbound Twincode configured on a twincode factory object,
 * <li>The outbound Twincode configured on a twincode factory object,
 * <li>The switch Twincode configured on a twincode factory object,
 * <li>The public visible attributes associated with the three twincode factory.
 * </ul>
 * </p>
 */
@SuppressWarnings("UnusedDeclaration")
public interface TwincodeFactoryService extends BaseService {
    /**
     * Passed with TWINCODE_FACTORY_SERVICE_ID to the base configuration in
     * TwincodeFactoryServiceConfiguration below, so a change here changes the version that
     * configuration carries.
     */
    public static final String VERSION = "1.5.1";

    /**
     * Twincode Factory:
     * <p>
     * A Twincode Factory manages the persistent information which is stored in the repository.
     * It gives access to the published information for the Twincode switch, inbound and outbound.
     * </p>
     */
    public interface TwincodeFactory extends Twincode {

        /**
         * The factory hands out the child twincodes as ids only. A caller that needs the switch,
         * inbound or outbound object has to fetch it by this id.
         */
        public UUID getTwincodeSwitchId();

        public UUID getTwincodeInboundId();

        public UUID getTwincodeOutboundId();
    }

    public static class TwincodeFactoryServiceConfiguration extends BaseServiceConfiguration {

        public TwincodeFactoryServiceConfiguration() {

            // The third argument is fixed to false, as in the outbound, switch and roster
            // configurations.
            super(BaseServiceId.TWINCODE_FACTORY_SERVICE_ID, TwincodeFactoryService.VERSION, false);
        }
    }

    /**
     * The TwincodeFactoryServiceObserver defines the delegate for the TwincodeFactoryService.
     *
     * When a given operation is executed by the TwincodeFactoryService, the manager
     * notifies the success of that operation through a separate method so that
     * we avoid race conditions.
     */
    public interface ServiceObserver extends BaseService.ServiceObserver {

        /**
         * Get the TwincodeFactory object and its associated Twincode attributes.
         *
         * @param requestId    the request Id.
         * @param twincodeFactory the Twincode Factory defining the link.
         */
        public void onGetTwincode(long requestId, TwincodeFactory twincodeFactory);

        /**
         * Called when the twincode factory is deleted.
         *
         * @param requestId the request Id
         * @param twincodeFactoryId the twincode id that is being deleted
         */
        public void onDeleteTwincode(long requestId, UUID twincodeFactoryId);

        /**
         * Callback invoked when the twincode factory has refreshed with server
         * This method is called to update the local cache.
         *
         * @param requestId the request Id
         * @param twincodeFactory the twincode factory to refresh.
         */
        public void onRefreshTwincode(long requestId, TwincodeFactory twincodeFactory);

        /**
         * Called when the Twincode attributes of the twincode factory have been updated.
         *
         * @param requestId         the request Id.
         * @param twincodeFactory the twincode factory that was updated.
         */
        public void onUpdateTwincode(long requestId, TwincodeFactory twincodeFactory);

        /**
         * The called when the twincode has been created.
         *
         * @param requestId    the request Id.
         * @param twincodeFactory the twincode factory that was created.
         */
        public void onCreateTwincode(long requestId, TwincodeFactory twincodeFactory);
    }

    /**
     * Evict the twincode from the cache.
     * <p>
     * This operation allows to cleanup the cache when a twincode is no longer useful.
     *
     * @param twincodeFactoryId the Twincode Factory for which a twincode must be evicted.
     */
    public void evictTwincode(UUID twincodeFactoryId);

    /**
     * Evict all the twincodes.
     * <p>
     * This may be called if the database is wiped out and recreated.
     */
    public void evictAll();

    /**
     * Create a new Twincode repository object with inbound and outbound twincodes.
     * <p>
     * A Twincode repository object consists of several items:
     * </p>
     * <p>
     * <ul>
     * <li>A twincode factory which is used to create children twincodes (inbound, outbound, switch)
     * <li>A twincode inbound attached to the factory and associated twincode attributes services,
     * relations and capabilities.  These are optional attributes passed through the creation process.
     * <li>A twincode outbound attached to the factory and associated twincode attributes services,
     * relations and capabilities.
     * <li>A twincode switch twincode attached to the factory.
     * </ul>
     * <p>
     * The <code>ServiceObserver.onCreateTwincode</code> is called with the <code>TwincodeFactoryService.TwincodeFactory</code> instance.
     *
     * @param requestId the request id for the operation to create the twincode.
     * @param attributes the list of attributes.
     */
    public void createTwincode(long requestId, List<AttributeNameValue> attributes);

    /**
     * Delete the Twincode Factory object and the associated factory, inbound and outbound twincodes.
     *
     * @param requestId         the request id for the operation to delete the twincode factory.
     * @param twincodeFactoryId the Twincode Factory object and twincodes to remove.
     */
    public void deleteTwincode(long requestId, UUID twincodeFactoryId);

    /**
     * Update the twincode factory and inbound and outbound twincodes with the new definitions.
     *
     * @param requestId          the request id for the operation to update the twincode factory/inbound/outbound.
     * @param twincodeFactoryId  the Twincode Factory object with the twincodes to update.
     * @param twincodeAttributes the list of attributes to update and their value.
     * @param deleteAttributes   the list of attributes to remove.
     */
    public void updateTwincode(long requestId, UUID twincodeFactoryId, List<AttributeNameValue> twincodeAttributes, List<String> deleteAttributes);

    /**
     * Get information about the Twincode Factory, inbound and outbound twincodes from the repository.  The factory, inbound or outbound twincode attributes
     * are not necessarily refreshed if they were already fetched.
     *
     * @param requestId         the request id for the operation to get the twincode factory.
     * @param twincodeFactoryId the Twincode Factory object and twincodes to get.
     */
    public void getTwincode(long requestId, UUID twincodeFactoryId);

    /**
     * Every callback has an empty body. An observer can extend this class and override only the
     * results it needs, and any callback it does not override is dropped without notice.
     */
    public static class DefaultServiceObserver extends BaseService.DefaultServiceObserver implements ServiceObserver {

        //
        // Default implementation of the TwincodeFactoryService ServiceObserver methods
        //

        @Override
        public void onGetTwincode(long requestId, TwincodeFactory twincodeFactory) {

        }

        /**
         * Receives only the UUID, not a TwincodeFactory object. An override that clears local
         * state must key it by the twincodeFactoryId given to deleteTwincode.
         */
        @Override
        public void onDeleteTwincode(long requestId, UUID twincodeFactoryId) {

        }

        /**
         * Kept separate from onGetTwincode. An override that caches factories should handle both,
         * because this is the callback meant to update that cache.
         */
        @Override
        public void onRefreshTwincode(long requestId, TwincodeFactory twincodeFactory) {
        }

        @Override
        public void onUpdateTwincode(long requestId, TwincodeFactory twincodeFactory) {
        }

        /**
         * Matched to createTwincode by requestId. createTwincode returns void, so the new factory
         * and its child ids are only known once this arrives.
         */
        @Override
        public void onCreateTwincode(long requestId, TwincodeFactory twincodeFactory) {
        }
    }
}
