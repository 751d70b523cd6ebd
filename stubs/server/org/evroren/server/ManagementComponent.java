/*
 * Part of a plain stand-in for the Evroren XMPP server, not the real thing: the management
 * component (management.messaging.example). It records every request, answers
 * validate-configuration with the frame limits and excluded codecs, and acknowledges log events.
 */
package org.evroren.server;

import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Element;

class ManagementComponent implements Component {
    private static final String LOG_TAG = "ManagementComponent";
    private static final boolean DEBUG = false;

    static final String NAME = "management";
    static final String NAMESPACE = "urn:xmpp:evroren:management:1";
    static final String DATA_NAMESPACE = "urn:xmpp:evroren:data:1";

    static final String VALIDATE_CONFIGURATION = "evroren:management:validate-configuration";
    static final String ON_VALIDATE_CONFIGURATION = "evroren:management:on-validate-configuration";
    static final String LOG_EVENTS = "evroren:management:log_events";
    static final String ON_ERROR = "evroren:management:on-error";

    /**
     * The name of the element of one data entry; only its type attribute matters to the client.
     */
    static final String DATA_ELEMENT = "field";

    static final long MAX_FRAME_SIZE = 1280 * 720;
    static final long MAX_FRAME_RATE = 30;
    static final String EXCLUDE_CODECS = "";

    private static final AtomicLong sId = new AtomicLong();

    private final EvrorenServer mServer;

    ManagementComponent(EvrorenServer server) {
        mServer = server;
    }

    //
    // Implement Component methods
    //

    @Override
    public void iq(Session session, Element iq) {
        Element management = DirectoryComponent.request(session, iq, NAME, NAMESPACE);
        if (management == null) {
            return;
        }

        String action = Xml.attr(management, "action");
        String requestId = Xml.attr(management, "request-id");
        Element record = DirectoryComponent.record(management);
        if (DEBUG) {
            System.out.println(LOG_TAG + " iq: action=" + action + " requestId=" + requestId);
        }

        mServer.record(new EvrorenServer.Request(action, session.getFullJid(), record == null ? null : Xml.toXml(record)));
        session.send(Router.result(iq, iq.getAttribute("to"), null));

        if (record == null || !"record".equals(Xml.attr(record, "type"))) {
            reply(session, requestId, ON_ERROR, DirectoryComponent.error("bad-request", "x"));

        } else if (VALIDATE_CONFIGURATION.equals(action)) {
            Element evroren = DirectoryComponent.field(record, "evroren");
            Element version = evroren == null ? null : DirectoryComponent.field(evroren, "version");
            if (version == null || version.getTextContent().isEmpty()) {
                reply(session, requestId, ON_ERROR, DirectoryComponent.error("bad-request", "version"));
                return;
            }

            StringBuilder sb = new StringBuilder();
            DirectoryComponent.entry(sb, "max-received-frame-size", "long", Long.toString(MAX_FRAME_SIZE));
            DirectoryComponent.entry(sb, "max-received-frame-rate", "long", Long.toString(MAX_FRAME_RATE));
            DirectoryComponent.entry(sb, "max-sent-frame-size", "long", Long.toString(MAX_FRAME_SIZE));
            DirectoryComponent.entry(sb, "max-sent-frame-rate", "long", Long.toString(MAX_FRAME_RATE));
            DirectoryComponent.entry(sb, "exclude-codecs", "string", EXCLUDE_CODECS);
            reply(session, requestId, ON_VALIDATE_CONFIGURATION, sb.toString());

        } else if (!LOG_EVENTS.equals(action)) {
            reply(session, requestId, ON_ERROR, DirectoryComponent.error("feature-not-implemented", action));
        }
    }

    //
    // Private methods
    //

    /**
     * Sends the component's own set IQ with the answer action and the request's id.
     */
    private static void reply(Session session, String requestId, String action, String fields) {
        StringBuilder sb = new StringBuilder("<iq type='set'");
        Xml.attribute(sb, "id", "management" + sId.incrementAndGet());
        Xml.attribute(sb, "from", NAME + "." + EvrorenServer.DOMAIN);
        Xml.attribute(sb, "to", session.getFullJid());
        sb.append("><management xmlns='" + NAMESPACE + "'");
        Xml.attribute(sb, "request-id", requestId);
        Xml.attribute(sb, "action", action);
        // No whitespace between the elements: the client reads them with raw parser steps.
        sb.append("><x xmlns='" + DATA_NAMESPACE + "'><" + DATA_ELEMENT + " type='record'>");
        sb.append(fields);
        sb.append("</" + DATA_ELEMENT + "></x></management></iq>");
        session.send(sb.toString());
    }
}
