/*
 * Defines the XML element name and namespace of the management IQ, plus the operation identifiers
 * and parameter keys that travel inside it: configuration validation and its reply, error reports,
 * and logged events with their fields. The constructor passes the name and namespace to the
 * superclass and fixes the version, so each instance carries the same identity, including the ones
 * the provider creates for parsing.
 */
package org.evroren.device.android.evroren.management;

import org.evroren.device.android.evroren.EvrorenIQ;

public class ManagementServiceIQ extends EvrorenIQ {

    //
    // Management Service IQ
    //

    public static final String EVROREN_NAME = "management";
    /**
     * Together with EVROREN_NAME, this is the pair the provider registers under, so changing
     * either one changes which incoming elements are parsed as this class.
     */
    public static final String EVROREN_NAME_SPACE = "urn:xmpp:evroren:management:1";

    public static final String VALIDATE_CONFIGURATION = "evroren:management:validate-configuration";
    public static final String VALIDATE_CONFIGURATION_EVROREN = "evroren";
    public static final String VALIDATE_CONFIGURATION_HARDWARE = "hardware";
    public static final String VALIDATE_CONFIGURATION_SOFTWARE = "software";
    public static final String VALIDATE_CONFIGURATION_EVROREN_VERSION = "version";

    public static final String ON_VALIDATE_CONFIGURATION = "evroren:management:on-validate-configuration";
    public static final String ON_VALIDATE_CONFIGURATION_MAX_RECEIVED_FRAME_RATE = "max-received-frame-rate";
    public static final String ON_VALIDATE_CONFIGURATION_MAX_RECEIVED_FRAME_SIZE = "max-received-frame-size";
    public static final String ON_VALIDATE_CONFIGURATION_MAX_SENT_FRAME_RATE = "max-sent-frame-rate";
    public static final String ON_VALIDATE_CONFIGURATION_MAX_SENT_FRAME_SIZE = "max-sent-frame-size";
    public static final String ON_VALIDATE_CONFIGURATION_EXCLUDE_CODECS = "exclude-codecs";

    public static final String ON_ERROR = "evroren:management:on-error";
    public static final String ON_ERROR_CODE = "code";
    public static final String ON_ERROR_PARAMETER = "parameter";

    public static final String LOG_EVENTS = "evroren:management:log_events";
    public static final String LOG_EVENTS_EVENTS = "events";
    public static final String EVENT_ID = "id";
    public static final String EVENT_TIMESTAMP = "timestamp";
    public static final String EVENT_ATTRIBUTES = "attributes";

    public ManagementServiceIQ() {
        super(EVROREN_NAME, EVROREN_NAME_SPACE);

        setVersion("1.4.3");
    }
}
