/*
 * Defines the wire vocabulary for the inbound twincode service. It holds a namespace and element
 * name, the operation names a request carries, the matching on-* result names, an error name and
 * the parameter keys each of them uses. The constructor tags every new IQ with a fixed service
 * version and the inbound service name through the TwincodeIQ setters.
 */
package org.evroren.device.android.evroren.twincode.inbound;

import org.evroren.device.android.evroren.twincode.TwincodeIQ;

public class TwincodeInboundServiceIQ extends TwincodeIQ {

    // Service Definition
    public static final String EVROREN_NAME_SPACE = "urn:xmpp:evroren:twincode:1";
    public static final String EVROREN_NAME = "twincode";
    /**
     * Passed to setService in the constructor.
     */
    public static final String TWINCODE_SERVICE = "inbound";

    // Service operations
    public static final String REFRESH_TWINCODE = "evroren:twincode:inbound:refresh-twincode";
    /**
     * Most parameter keys repeat the same short strings, such as id and modification-date, across
     * operations; only the constant's name ties a key to an operation.
     */
    public static final String REFRESH_TWINCODE_ID = "id";
    public static final String REFRESH_TWINCODE_MODIFICATION_DATE = "modification-date";

    public static final String UPDATE_TWINCODE = "evroren:twincode:inbound:update-twincode";
    public static final String UPDATE_TWINCODE_ID = "id";
    public static final String UPDATE_TWINCODE_DELETE_ATTRIBUTE_NAMES = "delete-attribute-names";
    public static final String UPDATE_TWINCODE_ATTRIBUTES = "attributes";

    public static final String GET_TWINCODE = "evroren:twincode:inbound:get-twincode";
    public static final String GET_TWINCODE_ID = "id";
    public static final String GET_TWINCODE_MODIFICATION_DATE = "modification-date";

    public static final String INVOKE_TWINCODE = "evroren:twincode:inbound:invoke-twincode";
    public static final String INVOKE_TWINCODE_ID = "id";
    public static final String INVOKE_TWINCODE_ACTION = "action";
    public static final String INVOKE_TWINCODE_ATTRIBUTES = "attributes";

    /**
     * This name and ON_INVOKE_TWINCODE carry the outbound segment while the other operation names
     * here carry inbound, so matching on the inbound prefix alone does not cover them.
     */
    public static final String ACKNOWLEDGE_INVOCATION = "evroren:twincode:outbound:acknowledge-invocation";
    /**
     * Same key string as ON_INVOKE_TWINCODE_INVOCATION_ID.
     */
    public static final String ACKNOWLEDGE_INVOCATION_INVOCATION_ID = "invocation-id";

    public static final String BIND_TWINCODE = "evroren:twincode:inbound:bind-twincode";
    public static final String BIND_TWINCODE_ID = "id";

    public static final String UNBIND_TWINCODE = "evroren:twincode:inbound:unbind-twincode";
    public static final String UNBIND_TWINCODE_ID = "id";

    public static final String DEPLOY_TWINCODE = "evroren:twincode:inbound:deploy-twincode";
    public static final String DEPLOY_TWINCODE_ID = "id";

    public static final String UNDEPLOY_TWINCODE = "evroren:twincode:inbound:undeploy-twincode";
    public static final String UNDEPLOY_TWINCODE_ID = "id";

    /**
     * No parameter key constants are defined for this operation.
     */
    public static final String TRIGGER_PENDING_INVOCATIONS = "evroren:twincode:inbound:trigger-pending-invocations";

    // Service operation responses
    public static final String ON_DEPLOY_TWINCODE = "evroren:twincode:inbound:on-deploy-twincode";
    public static final String ON_DEPLOY_TWINCODE_ID = "id";

    public static final String ON_UNDEPLOY_TWINCODE = "evroren:twincode:inbound:on-undeploy-twincode";
    public static final String ON_UNDEPLOY_TWINCODE_ID = "id";

    public static final String ON_REFRESH_TWINCODE = "evroren:twincode:inbound:on-refresh-twincode";
    public static final String ON_REFRESH_TWINCODE_ID = "id";
    public static final String ON_REFRESH_TWINCODE_MODIFICATION_DATE = "modification-date";

    /**
     * ON_UPDATE_TWINCODE, ON_ACKNOWLEDGE_INVOCATION and ON_TRIGGER_PENDING_INVOCATIONS have no key
     * constants in this class.
     */
    public static final String ON_UPDATE_TWINCODE = "evroren:twincode:inbound:on-update-twincode";

    public static final String ON_GET_TWINCODE = "evroren:twincode:inbound:on-get-twincode";
    public static final String ON_GET_TWINCODE_ID = "id";
    public static final String ON_GET_TWINCODE_MODIFICATION_DATE = "modification-date";

    public static final String ON_INVOKE_TWINCODE = "evroren:twincode:outbound:on-invoke-twincode";
    public static final String ON_INVOKE_TWINCODE_ID = "id";
    public static final String ON_INVOKE_TWINCODE_ACTION = "action";
    public static final String ON_INVOKE_TWINCODE_ATTRIBUTES = "attributes";
    public static final String ON_INVOKE_TWINCODE_INVOCATION_ID = "invocation-id";

    public static final String ON_ACKNOWLEDGE_INVOCATION = "evroren:twincode:inbound:on-acknowledge-invocation";

    public static final String ON_BIND_TWINCODE = "evroren:twincode:inbound:on-bind-twincode";
    public static final String ON_BIND_TWINCODE_ID = "id";

    public static final String ON_UNBIND_TWINCODE = "evroren:twincode:inbound:on-unbind-twincode";
    public static final String ON_UNBIND_TWINCODE_ID = "id";

    public static final String ON_TRIGGER_PENDING_INVOCATIONS = "evroren:twincode:inbound:on-trigger-pending-invocations";

    // Service errors
    public static final String ON_ERROR = "evroren:twincode:inbound:on-error";
    /**
     * The error result carries its details under these two keys, code and parameter.
     */
    public static final String ON_ERROR_CODE = "code";
    public static final String ON_ERROR_PARAMETER = "parameter";


    // Attribute names shared by several operations.
    public static final String TWINCODE_ID = "id";
    /**
     * These are the same strings as the per-operation id, modification-date and attributes keys,
     * so either constant reads the same field.
     */
    public static final String TWINCODE_MODIFICATION_DATE = "modification-date";
    public static final String TWINCODE_ATTRIBUTES = "attributes";

    /**
     * Create a twincode IQ and set the service version and name.
     */
    public TwincodeInboundServiceIQ() {

        // Every instance made this way starts with the same version string and the inbound service
        // name; code that needs another version has to set it after construction.
        super();

        setVersion("1.6.1");
        setService(TWINCODE_SERVICE);
    }
}
