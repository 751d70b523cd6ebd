package org.evroren.device.android.evroren;

import java.util.List;
import java.util.UUID;

/**
 * Service to manage the inbound twincodes.
 * <p>
 * The inbound twincode is the facet of a twincode factory that receives the invocations made on
 * the associated outbound twincode. Once bound, the invocations are delivered to this device and
 * must be acknowledged.
 * </p>
 */
public interface TwincodeInboundService extends BaseService {
    /**
     * Passed with TWINCODE_INBOUND_SERVICE_ID to the base configuration below.
     */
    public static final String VERSION = "1.6.1";

    public static class TwincodeInboundServiceConfiguration extends BaseServiceConfiguration {

        public TwincodeInboundServiceConfiguration() {

            super(BaseServiceId.TWINCODE_INBOUND_SERVICE_ID, TwincodeInboundService.VERSION, false);
        }
    }

    /**
     * Twincode Inbound
     * <p>
     * The facet of a twincode factory that receives the invocations of its outbound twincode.
     * </p>
     */
    public interface TwincodeInbound extends Twincode {
    }

    /**
     * The delegate of the TwincodeInboundService: each operation reports its result through its
     * own method.
     */
    public interface ServiceObserver extends BaseService.ServiceObserver {

        /**
         * Get the Twincode Inbound object and its attributes.
         *
         * @param requestId       the request Id.
         * @param twincodeInbound the Twincode Inbound.
         */
        public void onGetTwincode(long requestId, TwincodeInbound twincodeInbound);

        /**
         * Called when the cached twincode inbound was refreshed from the server.
         *
         * @param requestId       the request Id (0 for a background refresh).
         * @param twincodeInbound the refreshed twincode.
         */
        public void onRefreshTwincode(long requestId, TwincodeInbound twincodeInbound);

        /**
         * Called when the twincode inbound attributes were updated.
         *
         * @param requestId       the request Id.
         * @param twincodeInbound the updated twincode.
         */
        public void onUpdateTwincode(long requestId, TwincodeInbound twincodeInbound);

        /**
         * Called when the inbound twincode is deployed.
         *
         * @param requestId         the request Id.
         * @param twincodeInboundId the twincode id that was deployed.
         */
        public void onDeployTwincode(long requestId, UUID twincodeInboundId);

        /**
         * Called when the inbound twincode is undeployed.
         *
         * @param requestId         the request Id.
         * @param twincodeInboundId the twincode id that was undeployed.
         */
        public void onUndeployTwincode(long requestId, UUID twincodeInboundId);

        /**
         * Called when the inbound twincode is bound to this device.
         *
         * @param requestId         the request Id.
         * @param twincodeInboundId the twincode id that was bound.
         */
        public void onBindTwincode(long requestId, UUID twincodeInboundId);

        /**
         * Called when the inbound twincode is no longer bound to this device.
         *
         * @param requestId         the request Id.
         * @param twincodeInboundId the twincode id that was unbound.
         */
        public void onUnbindTwincode(long requestId, UUID twincodeInboundId);

        /**
         * Called when an invocation of the twincode is received.
         *
         * @param requestId         the request Id.
         * @param invocationId      the invocation id to acknowledge.
         * @param twincodeInboundId the invoked inbound twincode.
         * @param action            the invocation action.
         * @param attributes        the invocation attributes.
         */
        public void onInvokeTwincode(long requestId, UUID invocationId, UUID twincodeInboundId, String action, List<AttributeNameValue> attributes);

        /**
         * Called when an invocation was acknowledged.
         *
         * @param requestId the request Id.
         */
        public void onAcknowledgeInvocation(long requestId);

        /**
         * Called once the pending invocations were delivered.
         *
         * @param requestId the request Id.
         */
        public void onTriggerPendingInvocations(long requestId);
    }

    /**
     * Evict the twincode from the cache.
     *
     * @param twincodeInboundId the twincode to evict.
     */
    public void evictTwincode(UUID twincodeInboundId);

    /**
     * Evict all the twincodes from the cache.
     */
    public void evictAll();

    /**
     * Get the Twincode Inbound information; the result comes through onGetTwincode.
     *
     * @param requestId         the request id.
     * @param twincodeInboundId the twincode id to get.
     */
    public void getTwincode(long requestId, UUID twincodeInboundId);

    /**
     * Update the Twincode Inbound attributes: the given attributes are set, the named ones
     * removed.
     *
     * @param requestId         the request id.
     * @param twincodeInboundId the twincode to update.
     * @param attributes        the attributes to set.
     * @param deleteAttributes  the names of the attributes to remove.
     */
    public void updateTwincode(long requestId, UUID twincodeInboundId, List<AttributeNameValue> attributes, List<String> deleteAttributes);

    /**
     * Set the twincode to the deployed state.
     *
     * @param requestId         the request Id.
     * @param twincodeInboundId a twincode inbound id.
     */
    public void deployTwincode(long requestId, UUID twincodeInboundId);

    /**
     * Set the twincode to the undeployed state.
     *
     * @param requestId         the request Id.
     * @param twincodeInboundId a twincode inbound id.
     */
    public void undeployTwincode(long requestId, UUID twincodeInboundId);

    /**
     * Bind the twincode to this device so that its invocations are delivered here.
     *
     * @param requestId         the request Id.
     * @param twincodeInboundId a twincode inbound id.
     */
    public void bindTwincode(long requestId, UUID twincodeInboundId);

    /**
     * Stop delivering the invocations of the twincode to this device.
     *
     * @param requestId         the request Id.
     * @param twincodeInboundId a twincode inbound id.
     */
    public void unbindTwincode(long requestId, UUID twincodeInboundId);

    /**
     * Acknowledge a received invocation so that it is no longer pending.
     *
     * @param requestId    the request Id.
     * @param invocationId the invocation id given to onInvokeTwincode.
     */
    public void acknowledgeInvocation(long requestId, UUID invocationId);

    /**
     * Ask for the invocations not yet acknowledged to be delivered again.
     *
     * @param requestId the request Id.
     */
    public void triggerPendingInvocations(long requestId);
}
