/*
 * Names the request and response types, field keys and namespace of the outbound twincode service.
 * Each of six operations (get, refresh, update, invoke, deploy, undeploy) has a request name and a
 * matching reply name with an "on-" prefix, plus keys for its fields. One shared error reply
 * carries a code and a parameter. The constructor tags every instance with a protocol version and
 * the "outbound" service through the TwincodeIQ base.
 */
package org.evroren.device.android.evroren.twincode.outbound;

import org.evroren.device.android.evroren.twincode.TwincodeIQ;

public class TwincodeOutboundServiceIQ extends TwincodeIQ {

    public static final String EVROREN_NAME_SPACE = "urn:xmpp:evroren:twincode:1";

    public static final String TWINCODE_SERVICE = "outbound";

    public static final String EVROREN_NAME = "twincode";

    public static final String TWINCODE_ID = "id";
    public static final String TWINCODE_MODIFICATION_DATE = "modification-date";
    public static final String TWINCODE_ATTRIBUTES = "attributes";

    /**
     * Request names follow "evroren:twincode:outbound:<operation>" and replies insert "on-" before
     * the operation. Keys such as "id" and "modification-date" are the same strings across
     * operations.
     */
    public static final String GET_TWINCODE = "evroren:twincode:outbound:get-twincode";
    public static final String ON_GET_TWINCODE = "evroren:twincode:outbound:on-get-twincode";
    public static final String GET_TWINCODE_ID = "id";
    public static final String GET_TWINCODE_MODIFICATION_DATE = "modification-date";
    public static final String ON_GET_TWINCODE_ID = "id";
    public static final String ON_GET_TWINCODE_MODIFICATION_DATE = "modification-date";

    public static final String REFRESH_TWINCODE = "evroren:twincode:outbound:refresh-twincode";
    public static final String ON_REFRESH_TWINCODE = "evroren:twincode:outbound:on-refresh-twincode";
    public static final String REFRESH_TWINCODE_ID = "id";
    public static final String REFRESH_TWINCODE_MODIFICATION_DATE = "modification-date";
    public static final String ON_REFRESH_TWINCODE_ID = "id";
    public static final String ON_REFRESH_TWINCODE_MODIFICATION_DATE = "modification-date";

    public static final String UPDATE_TWINCODE = "evroren:twincode:outbound:update-twincode";
    public static final String ON_UPDATE_TWINCODE = "evroren:twincode:outbound:on-update-twincode";
    public static final String UPDATE_TWINCODE_ID = "id";
    /**
     * Defined as an alias of TWINCODE_ATTRIBUTES so the update request and the twincode's own
     * attribute key remain the same string.
     */
    public static final String UPDATE_TWINCODE_ATTRIBUTES = TWINCODE_ATTRIBUTES;
    /**
     * Lets one update request remove attributes by name alongside those it sets.
     */
    public static final String UPDATE_TWINCODE_DELETE_ATTRIBUTE_NAMES = "delete-attribute-names";

    public static final String INVOKE_TWINCODE = "evroren:twincode:outbound:invoke-twincode";
    public static final String ON_INVOKE_TWINCODE = "evroren:twincode:outbound:on-invoke-twincode";
    public static final String INVOKE_TWINCODE_ID = "id";
    public static final String INVOKE_TWINCODE_ACTION = "action";
    public static final String INVOKE_TWINCODE_ATTRIBUTES = "attributes";
    /**
     * The invoke reply returns an invocation id instead of the twincode id that the other replies
     * echo.
     */
    public static final String ON_INVOKE_TWINCODE_INVOCATION_ID = "invocation-id";

    public static final String DEPLOY_TWINCODE = "evroren:twincode:outbound:deploy-twincode";
    public static final String ON_DEPLOY_TWINCODE = "evroren:twincode:outbound:on-deploy-twincode";
    public static final String DEPLOY_TWINCODE_ID = "id";
    public static final String ON_DEPLOY_TWINCODE_ID = "id";

    public static final String UNDEPLOY_TWINCODE = "evroren:twincode:outbound:undeploy-twincode";
    public static final String ON_UNDEPLOY_TWINCODE = "evroren:twincode:outbound:on-undeploy-twincode";
    public static final String UNDEPLOY_TWINCODE_ID = "id";
    public static final String ON_UNDEPLOY_TWINCODE_ID = "id";

    /**
     * Error reply shared by all operations of this service.
     */
    public static final String ON_ERROR = "evroren:twincode:outbound:on-error";
    public static final String ON_ERROR_CODE = "code";
    public static final String ON_ERROR_PARAMETER = "parameter";

    public TwincodeOutboundServiceIQ() {

        // An instance made with no arguments already carries the version and service name, so
        // senders need not set them.
        setVersion("1.6.1");
        setService(TWINCODE_SERVICE);
    }
}
