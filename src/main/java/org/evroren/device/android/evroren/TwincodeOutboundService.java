package org.evroren.device.android.evroren;

import java.util.List;
import java.util.UUID;

/**
 * Service to manipulate twincode objects.
 * </p>
 * The service helps in creating and updating the twincode items.  In the evroren
 * architecture, a twincode defines the public information associated with a given
 * identity.  One of the main role of a twincode is to publish the means to establish
 * a direct P2P connection with the object.
 * <p>
 * The service gives access to twincode information by offering the following features:
 * <ul>
 * <li>The creation of twincode objects,
 * <li>The update of the twincode public permissions,
 * <li>The access to twincode capabilities.
 * </ul>
 *
 * The service offers to publish twincodes and manage their lifecycle.
 *
 */
public interface TwincodeOutboundService extends BaseService {
    /**
     * Passed with TWINCODE_OUTBOUND_SERVICE_ID to the base configuration below, so a change here
     * changes the version that configuration carries.
     */
    public static final String VERSION = "1.6.1";

    /**
     * This annotation covers only the configuration class; the rest of the interface is not
     * covered.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static class TwincodeOutboundServiceConfiguration extends BaseServiceConfiguration {

        public TwincodeOutboundServiceConfiguration() {

            // The third argument is false, as in the factory and switch configurations.
            super(BaseServiceId.TWINCODE_OUTBOUND_SERVICE_ID, TwincodeOutboundService.VERSION, false);
        }
    }

    /**
     * Twincode Outbound
     * <p>
     * The Twincode contains information that allows to establish a P2P connection.  It is one of the
     * three facets that are part of a twincode factory.  It is associated with a Twincode Inbound
     * which gives the identifier of the Peer connection that is listening to the Twincode Outbound
     * ICE SDPs.  The connection is managed through the <tt>PeerConnectionService</tt>.
     * </p>
     */
    public interface TwincodeOutbound extends Twincode {
    }

    /**
     * The TwincodeOutboundServiceObserver defines the delegate for the TwincodeOutboundService.
     *
     * When a given manager operation is executed by the TwincodeOutboundService, the manager
     * notifies the success of that operation through a separate method so that
     * we avoid race conditions.
     */
    public interface ServiceObserver extends BaseService.ServiceObserver {

        /**
         * Get the Twincode object and its associated attributes.
         *
         * @param requestId        the request Id.
         * @param twincodeOutbound the Twincode.
         */
        public void onGetTwincode(long requestId, TwincodeOutbound twincodeOutbound);

        /**
         * Callback invoked when the twincode outbound has refreshed with server
         * This method is called to update the local cache.
         *
         * @param requestId the request Id
         * @param twincodeOutbound the twincode to refresh.
         */
        public void onRefreshTwincode(long requestId, TwincodeOutbound twincodeOutbound);

        /**
         * Update the Twincode attributes and capabilities that are associated with the Twincode Outbound object.
         *
         * @param requestId        the request Id.
         * @param twincodeOutbound the Twincode Outbound object to update.
         */
        public void onUpdateTwincode(long requestId, TwincodeOutbound twincodeOutbound);

        /**
         * The called when the outbound twincode is deployed.
         *
         * @param requestId       the request Id.
         * @param twincodeOutboundId the twincode id that was deployed
         */
        public void onDeployTwincode(long requestId, UUID twincodeOutboundId);

        /**
         * The called when the outbound twincode is undeployed.
         *
         * @param requestId the request Id.
         * @param twincodeOutboundId   the twincode id that was undeployed.
         */
        public void onUndeployTwincode(long requestId, UUID twincodeOutboundId);

        /**
         * Callback invoked when we received a response from an invocation.
         *
         * @param requestId    the request Id.
         * @param invocationId the invocation id for the response.
         */
        public void onInvokeTwincode(long requestId, UUID invocationId);
    }

    /**
     * Evict the twincode from the cache.
     * <p>
     * This operation allows to cleanup the cache when a twincode is no longer useful.
     *
     * @param twincodeId the twincode to evict.
     */
    public void evictTwincode(UUID twincodeId);

    /**
     * Evict all the twincode from the cache.
     * <p>
     * This operation allows to cleanup the cache when a twincode is no longer useful.
     */
    public void evictAll();

    /**
     * Get the Twincode Outbound information from the repository.
     * <p>
     * The twincode must have been created and its actual content will be returned through the
     * callback.
     *
     * @param requestId    the request id for the operation that gets the outbound twincode.
     * @param twincodeOutboundId the twincode id to get.
     */
    public void getTwincode(long requestId, UUID twincodeOutboundId);

    /**
     * Update the Twincode Outbound.
     * <p>
     * The twincode must have been created and its attributes will be updated or
     * created depending on their current existence or not.  The twincode capabilities is
     * also updated.
     *
     * @param requestId          the request id for the operation.
     * @param twincodeOutboundId           the Twincode Outbound object to update.
     * @param twincodeAttributes the list of attributes to update and their value.
     * @param deleteAttributes   the list of attributes to remove.
     */
    public void updateTwincode(long requestId, UUID twincodeOutboundId, List<AttributeNameValue> twincodeAttributes, List<String> deleteAttributes);

    /**
     * Get the peer identifier (full node id) of the incoming call associated with this outbound twincode.
     * This operation is synchronous.
     *
     * @param twincodeOutboundId an twincode outbound id.
     * @return the peer identifier (full node id) associated with the twincode outbound id.
     */
    public String getPeerId(UUID twincodeOutboundId);

    /**
     * Set the twincode to the deployed state.
     *
     * @param requestId       the request Id.
     * @param twincodeOutboundId  a twincode outbound id.
     */
    public void deployTwincode(long requestId, UUID twincodeOutboundId);

    /**
     * Set the twincode to the undeployed state.
     *
     * @param requestId       the request Id.
     * @param twincodeOutboundId  a twincode outbound id.
     */
    public void undeployTwincode(long requestId, UUID twincodeOutboundId);

    /**
     * Invoke the Twincode Outbound object.
     *
     * @param requestId      the request id for the operation that invoke the twincode.
     * @param twincodeId     the twincode id to invoke.
     * @param action         the invocation action to realize.
     * @param twincodeAttributes the attributes to be sent in the invocation.
     */
    public void invokeTwincode(long requestId, UUID twincodeId, String action, List<AttributeNameValue> twincodeAttributes);

    /**
     * Every callback has an empty body, so a subclass overrides only the results it needs. A
     * result with no override is dropped without notice, including the reply to invokeTwincode.
     */
    public static class DefaultServiceObserver extends BaseService.DefaultServiceObserver implements ServiceObserver {

        //
        // Default implementation of the TwincodeOutboundService ServiceObserver methods
        //

        @Override
        public void onGetTwincode(long requestId, TwincodeOutbound twincodeOutbound) {

        }

        /**
         * Kept separate from onGetTwincode. An override that caches outbound twincodes must handle
         * both, since refresh is the callback meant to update that cache.
         */
        @Override
        public void onRefreshTwincode(long requestId, TwincodeOutbound twincodeOutbound) {
        }

        @Override
        public void onUpdateTwincode(long requestId, TwincodeOutbound twincodeOutbound) {

        }

        /**
         * Deploy and undeploy results carry only the id that was passed to deployTwincode or
         * undeployTwincode, not a TwincodeOutbound object, so an override has to look the twincode
         * up itself.
         */
        @Override
        public void onDeployTwincode(long requestId, UUID twincodeOutboundId) {

        }

        @Override
        public void onUndeployTwincode(long requestId, UUID twincodeOutboundId) {

        }

        /**
         * The UUID here is an invocation id, not the twincodeId given to invokeTwincode. To know
         * which twincode was invoked, an override must match requestId against its own record of
         * that call.
         */
        @Override
        public void onInvokeTwincode(long requestId, UUID invocationId) {
        }
    }

}
