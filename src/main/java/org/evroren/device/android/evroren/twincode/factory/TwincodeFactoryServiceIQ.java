/*
 * Message for the twincode factory service. It uses the same element name and namespace as
 * TwincodeIQ, tagged with service "factory" and version 1.5.1. TwincodePacketProvider builds this
 * class when the service attribute equals TWINCODE_SERVICE. The constants pair each operation name
 * (create, update, get, refresh, delete) with an on- counterpart, add an on-error name, and list
 * the parameter keys those operations use, such as id, attributes and modification-date.
 */
package org.evroren.device.android.evroren.twincode.factory;

import org.evroren.device.android.evroren.EvrorenIQ;

public class TwincodeFactoryServiceIQ extends EvrorenIQ {

    /**
     * These must match TwincodeIQ's values, because the provider is registered under TwincodeIQ's
     * pair and still parses into this class.
     */
    static public final String EVROREN_NAME_SPACE = "urn:xmpp:evroren:twincode:1";
    static public final String EVROREN_NAME = "twincode";

    /**
     * TwincodePacketProvider.parseIQ compares this with the incoming service attribute. Changing
     * it stops factory packets from being parsed into this class.
     */
    static public final String TWINCODE_SERVICE = "factory";

    static public final String TWINCODE_TWINCODE_INBOUND_ID = "twincode-inbound-id";
    static public final String TWINCODE_TWINCODE_OUTBOUND_ID = "twincode-outbound-id";
    static public final String TWINCODE_TWINCODE_SWITCH_ID = "twincode-switch-id";

    static public final String CREATE_TWINCODE = "evroren:twincode:factory:create-twincode";
    static public final String CREATE_TWINCODE_ATTRIBUTES = "attributes";
    static public final String ON_CREATE_TWINCODE = "evroren:twincode:factory:on-create-twincode";

    static public final String UPDATE_TWINCODE = "evroren:twincode:factory:update-twincode";
    /**
     * Several keys here hold the same string as keys for other operations, for example "id" and
     * "attributes", so they name the same parameter in each operation.
     */
    static public final String UPDATE_TWINCODE_ID = "id";
    static public final String UPDATE_TWINCODE_ATTRIBUTES = "attributes";
    static public final String UPDATE_TWINCODE_DELETE_ATTRIBUTE_NAMES = "delete-attribute-names";
    static public final String ON_UPDATE_TWINCODE = "evroren:twincode:factory:on-update-twincode";

    static public final String GET_TWINCODE = "evroren:twincode:factory:get-twincode";
    static public final String GET_TWINCODE_ID = "id";
    static public final String GET_TWINCODE_MODIFICATION_DATE = "modification-date";
    static public final String ON_GET_TWINCODE = "evroren:twincode:factory:on-get-twincode";
    static public final String ON_GET_TWINCODE_ID = "id";
    static public final String ON_GET_TWINCODE_MODIFICATION_DATE = "modification-date";

    static public final String REFRESH_TWINCODE = "evroren:twincode:factory:refresh-twincode";
    static public final String REFRESH_TWINCODE_ID = "id";
    static public final String REFRESH_TWINCODE_MODIFICATION_DATE = "modification-date";
    static public final String ON_REFRESH_TWINCODE = "evroren:twincode:factory:on-refresh-twincode";
    static public final String ON_REFRESH_TWINCODE_ID = "id";
    static public final String ON_REFRESH_TWINCODE_MODIFICATION_DATE = "modification-date";

    static public final String DELETE_TWINCODE = "evroren:twincode:factory:delete-twincode";
    static public final String DELETE_TWINCODE_ID = "id";
    static public final String ON_DELETE_TWINCODE = "evroren:twincode:factory:on-delete-twincode";
    static public final String ON_DELETE_TWINCODE_ID = "id";

    static public final String TWINCODE_MODIFICATION_DATE = "modification-date";
    static public final String TWINCODE_ID = "id";
    static public final String TWINCODE_ATTRIBUTES = "attributes";

    static public final String ON_ERROR = "evroren:twincode:factory:on-error";
    static public final String ON_ERROR_CODE = "code";
    static public final String ON_ERROR_PARAMETER = "parameter";

    public TwincodeFactoryServiceIQ() {

        super(EVROREN_NAME, EVROREN_NAME_SPACE);

        // Set in the constructor, so the provider's fresh instance already carries this version
        // and service before its parseIQ runs.
        setVersion("1.5.1");
        setService(TWINCODE_SERVICE);
    }
}
