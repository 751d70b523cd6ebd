/*
 * Names the operations of the twincode switch service and the parameter keys each one uses, as
 * string constants that share the "evroren:twincode:switch:" prefix, on top of TwincodeIQ. Get,
 * refresh, deploy, update and undeploy each have a request name and a matching "on-" response
 * name, and a general on-error reply carries a parameter and a code. The constructor gives every
 * instance the version string and the "switch" service name through the setters inherited from
 * TwincodeIQ.
 */
package org.evroren.device.android.evroren.twincode.switchboard;

import org.evroren.device.android.evroren.twincode.TwincodeIQ;

public class TwincodeSwitchServiceIQ extends TwincodeIQ {

    //
    // Evroren name space
    //

    public static final String EVROREN_NAME = "twincode";

    public static final String EVROREN_NAME_SPACE = "urn:xmpp:evroren:twincode:1";

    /**
     * This value is passed to setService in the constructor and also appears after "twincode:" in
     * every operation name below.
     */
    public static final String TWINCODE_SERVICE = "switch";

    //
    // get-twincode
    //

    public static final String GET_TWINCODE = "evroren:twincode:switch:get-twincode";

    /**
     * Get, refresh and their responses all use the same two key names, for the twincode id and its
     * modification date.
     */
    public static final String GET_TWINCODE_ID = "id";

    public static final String GET_TWINCODE_MODIFICATION_DATE = "modification-date";

    //
    // on-get-twincode
    //

    public static final String ON_GET_TWINCODE = "evroren:twincode:switch:on-get-twincode";

    public static final String ON_GET_TWINCODE_ID = "id";

    public static final String ON_GET_TWINCODE_MODIFICATION_DATE = "modification-date";

    //
    // refresh-twincode
    //

    public static final String REFRESH_TWINCODE = "evroren:twincode:switch:refresh-twincode";

    public static final String REFRESH_TWINCODE_ID = "id";

    public static final String REFRESH_TWINCODE_MODIFICATION_DATE = "modification-date";

    //
    // on-refresh-twincode
    //

    public static final String ON_REFRESH_TWINCODE = "evroren:twincode:switch:on-refresh-twincode";

    public static final String ON_REFRESH_TWINCODE_ID = "id";

    public static final String ON_REFRESH_TWINCODE_MODIFICATION_DATE = "modification-date";

    //
    // twincode
    //

    public static final String TWINCODE_ATTRIBUTES = "attributes";

    /**
     * Keys of a twincode entry: its id, its modification date and its attribute list.
     */
    public static final String TWINCODE_ID = "id";

    public static final String TWINCODE_MODIFICATION_DATE = "modification-date";

    //
    // deploy-twincode
    //

    public static final String DEPLOY_TWINCODE = "evroren:twincode:switch:deploy-twincode";

    public static final String DEPLOY_TWINCODE_ID = "id";

    //
    // on-deploy-twincode
    //

    public static final String ON_DEPLOY_TWINCODE = "evroren:twincode:switch:on-deploy-twincode";

    public static final String ON_DEPLOY_TWINCODE_ID = "id";

    //
    // update-twincode
    //

    public static final String UPDATE_TWINCODE = "evroren:twincode:switch:update-twincode";

    public static final String UPDATE_TWINCODE_ID = "id";

    public static final String UPDATE_TWINCODE_ATTRIBUTES = "attributes";

    /**
     * Along with the id, an update request has one key for attributes to set and one for attribute
     * names to remove.
     */
    public static final String UPDATE_TWINCODE_DELETE_ATTRIBUTE_NAMES = "delete-attribute-names";

    //
    // on-update-twincode
    //

    public static final String ON_UPDATE_TWINCODE = "evroren:twincode:switch:on-update-twincode";

    //
    // undeploy-twincode
    //

    public static final String UNDEPLOY_TWINCODE = "evroren:twincode:switch:undeploy-twincode";

    /**
     * Undeploy and its response carry only the id.
     */
    public static final String UNDEPLOY_TWINCODE_ID = "id";

    //
    // on-undeploy-twincode
    //

    public static final String ON_UNDEPLOY_TWINCODE = "evroren:twincode:switch:on-undeploy-twincode";

    public static final String ON_UNDEPLOY_TWINCODE_ID = "id";

    //
    // on-error
    //

    public static final String ON_ERROR = "evroren:twincode:switch:on-error";

    /**
     * Keys of the error reply: the parameter it concerns and an error code.
     */
    public static final String ON_ERROR_PARAMETER = "parameter";

    public static final String ON_ERROR_CODE = "code";

    //
    // Constructors
    //

    public TwincodeSwitchServiceIQ() {

        // Every new instance starts with this version and the switch service name already set.
        this.setVersion("1.5.1");
        this.setService(TwincodeSwitchServiceIQ.TWINCODE_SERVICE);
    }
}
