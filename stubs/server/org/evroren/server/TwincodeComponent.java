/*
 * Part of a plain stand-in for the Evroren XMPP server, not the real thing: the twincode component,
 * one object served at twincode-factory, twincode-inbound, twincode-outbound and
 * twincode-switch.messaging.example (the request's service attribute names the facet). A factory
 * is created with its inbound, outbound and switch twincodes; an invocation of a deployed outbound
 * twincode is kept as pending for the factory's inbound twincode, pushed to the session bound to it
 * (at once, or on trigger) until it is acknowledged. The outbound twincodes are read and invoked by
 * every user; the other twincodes belong to their creator. All in memory.
 */
package org.evroren.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;

class TwincodeComponent implements Component {
    private static final String LOG_TAG = "TwincodeComponent";
    private static final boolean DEBUG = false;

    static final String[] NAMES = { "twincode-factory", "twincode-inbound", "twincode-outbound", "twincode-switch" };
    static final String NAMESPACE = "urn:xmpp:evroren:twincode:1";
    static final String PREFIX = "evroren:twincode:";

    static final String FACTORY = "factory";
    static final String INBOUND = "inbound";
    static final String OUTBOUND = "outbound";
    static final String SWITCH = "switch";

    /**
     * The pushed invocation carries the outbound prefix under the inbound service, as the client
     * reads it.
     */
    static final String ON_INVOKE_TWINCODE = PREFIX + OUTBOUND + ":on-invoke-twincode";

    /**
     * The requests of each facet, by the last part of their action.
     */
    private static final Map<String, List<String>> VERBS = new HashMap<String, List<String>>();

    static {
        VERBS.put(FACTORY, Arrays.asList("create-twincode", "get-twincode", "refresh-twincode", "update-twincode", "delete-twincode"));
        VERBS.put(INBOUND, Arrays.asList("get-twincode", "refresh-twincode", "update-twincode", "deploy-twincode", "undeploy-twincode",
                "bind-twincode", "unbind-twincode", "acknowledge-invocation", "trigger-pending-invocations"));
        VERBS.put(OUTBOUND, Arrays.asList("get-twincode", "refresh-twincode", "update-twincode", "deploy-twincode", "undeploy-twincode",
                "invoke-twincode"));
        VERBS.put(SWITCH, Arrays.asList("get-twincode", "refresh-twincode", "update-twincode", "deploy-twincode", "undeploy-twincode"));
    }

    private final Map<String, Twincode> mTwincodes = new HashMap<String, Twincode>();
    /**
     * The session bound to each inbound twincode, and the invocations not yet acknowledged.
     */
    private final Map<String, Session> mBindings = new HashMap<String, Session>();
    private final Map<String, Invocation> mInvocations = new LinkedHashMap<String, Invocation>();
    private long mModificationDate;
    private long mPushId;

    /**
     * Serves one component under the names of the four facets.
     */
    static void register(Map<String, Component> components) {
        TwincodeComponent twincodeComponent = new TwincodeComponent();
        for (String name : NAMES) {
            components.put(name, twincodeComponent);
        }
    }

    //
    // Implement Component methods
    //

    @Override
    public void iq(Session session, Element iq) {
        Element twincode = DirectoryComponent.request(session, iq, "twincode", NAMESPACE);
        if (twincode == null) {
            return;
        }
        String facet = Xml.attr(twincode, "service");
        if (!VERBS.containsKey(facet)) {
            session.send(Router.error(iq, "cancel", "feature-not-implemented"));
            return;
        }

        String action = Xml.attr(twincode, "action");
        Element record = DirectoryComponent.record(twincode);
        String verb = action == null ? null : action.substring(action.lastIndexOf(':') + 1);
        String onError = PREFIX + facet + ":on-error";
        if (DEBUG) {
            System.out.println(LOG_TAG + " iq: facet=" + facet + " action=" + action + " from=" + session.getFullJid());
        }
        if (record == null || !VERBS.get(facet).contains(verb)) {
            DirectoryComponent.reply(session, iq, onError, DirectoryComponent.error(record == null ? "bad-request" : "feature-not-implemented", action));
            return;
        }

        // Answers take the facet's prefix: "evroren:twincode:inbound:on-acknowledge-invocation".
        String onAction = PREFIX + facet + ":on-" + verb;
        String owner = session.getBareJid();
        String id = DirectoryComponent.value(record, "id");
        StringBuilder sb = new StringBuilder();

        if ("create-twincode".equals(verb)) {
            long modificationDate = nextModificationDate();
            Twincode factory = new Twincode(FACTORY, owner, null, modificationDate);
            factory.mInboundId = add(new Twincode(INBOUND, owner, factory.mId, modificationDate));
            factory.mOutboundId = add(new Twincode(OUTBOUND, owner, factory.mId, modificationDate));
            factory.mSwitchId = add(new Twincode(SWITCH, owner, factory.mId, modificationDate));
            add(factory);
            for (String facetId : new String[] { factory.mId, factory.mInboundId, factory.mOutboundId, factory.mSwitchId }) {
                DirectoryComponent.updateAttributes(mTwincodes.get(facetId).mAttributes, record);
            }
            DirectoryComponent.reply(session, iq, onAction, factory.toXml());

        } else if ("acknowledge-invocation".equals(verb)) {
            String invocationId = DirectoryComponent.value(record, "invocation-id");
            Invocation invocation = invocationId == null ? null : mInvocations.get(invocationId);
            if (invocation == null || !mTwincodes.get(invocation.mInboundId).mOwner.equals(owner)) {
                DirectoryComponent.reply(session, iq, onError, DirectoryComponent.error("item-not-found", invocationId));
                return;
            }
            mInvocations.remove(invocationId);
            DirectoryComponent.reply(session, iq, onAction, "");

        } else if ("trigger-pending-invocations".equals(verb)) {
            // The pending invocations of the inbound twincodes bound to this JID go to this session.
            for (Invocation invocation : mInvocations.values()) {
                Session bound = mBindings.get(invocation.mInboundId);
                if (bound != null && session.getFullJid().equals(bound.getFullJid())) {
                    mBindings.put(invocation.mInboundId, session);
                    push(session, invocation);
                }
            }
            DirectoryComponent.reply(session, iq, onAction, "");

        } else if (id == null || !mTwincodes.containsKey(id) || !facet.equals(mTwincodes.get(id).mFacet) || !mTwincodes.get(id).mOwner.equals(owner)
                && !(OUTBOUND.equals(facet) && ("get-twincode".equals(verb) || "refresh-twincode".equals(verb) || "invoke-twincode".equals(verb)))) {
            DirectoryComponent.reply(session, iq, onError, DirectoryComponent.error("item-not-found", id));

        } else if ("get-twincode".equals(verb) || "refresh-twincode".equals(verb)) {
            DirectoryComponent.reply(session, iq, onAction, record, id, mTwincodes.get(id).mModificationDate, mTwincodes.get(id).toXml());

        } else if ("update-twincode".equals(verb)) {
            Twincode found = mTwincodes.get(id);
            found.mModificationDate = nextModificationDate();
            DirectoryComponent.updateAttributes(found.mAttributes, record);
            if (FACTORY.equals(facet)) {
                // The factory's update goes to its inbound and outbound twincodes too.
                for (String facetId : new String[] { found.mInboundId, found.mOutboundId }) {
                    mTwincodes.get(facetId).mModificationDate = found.mModificationDate;
                    DirectoryComponent.updateAttributes(mTwincodes.get(facetId).mAttributes, record);
                }
            }
            DirectoryComponent.reply(session, iq, onAction, found.toXml());

        } else if ("invoke-twincode".equals(verb)) {
            Twincode outbound = mTwincodes.get(id);
            Twincode factory = mTwincodes.get(outbound.mFactoryId);
            if (!outbound.mDeployed || factory == null) {
                DirectoryComponent.reply(session, iq, onError, DirectoryComponent.error("item-not-found", id));
                return;
            }
            Element attributes = DirectoryComponent.field(record, "attributes");
            Invocation invocation = new Invocation(factory.mInboundId, DirectoryComponent.value(record, "action"), attributes == null ? "" : Xml.innerXml(attributes));
            mInvocations.put(invocation.mId, invocation);
            DirectoryComponent.entry(sb, "id", "string", id);
            DirectoryComponent.entry(sb, "invocation-id", "string", invocation.mId);
            DirectoryComponent.reply(session, iq, onAction, sb.toString());

            Session bound = mBindings.get(invocation.mInboundId);
            if (bound != null) {
                push(bound, invocation);
            }

        } else {
            // deploy, undeploy, bind, unbind and delete answer with the id.
            Twincode found = mTwincodes.get(id);
            if ("deploy-twincode".equals(verb) || "undeploy-twincode".equals(verb)) {
                found.mDeployed = "deploy-twincode".equals(verb);

            } else if ("bind-twincode".equals(verb)) {
                mBindings.put(id, session);

            } else if ("unbind-twincode".equals(verb)) {
                mBindings.remove(id);

            } else if ("delete-twincode".equals(verb)) {
                for (String facetId : new String[] { found.mInboundId, found.mOutboundId, found.mSwitchId, found.mId }) {
                    mTwincodes.remove(facetId);
                }
                mBindings.remove(found.mInboundId);
                mInvocations.values().removeIf(invocation -> invocation.mInboundId.equals(found.mInboundId));
            }
            DirectoryComponent.entry(sb, "id", "string", id);
            DirectoryComponent.reply(session, iq, onAction, sb.toString());
        }
    }

    //
    // Private methods
    //

    private String add(Twincode twincode) {
        mTwincodes.put(twincode.mId, twincode);

        return twincode.mId;
    }

    /**
     * Sends an invocation to a session as a set from the inbound service, with request-id 0.
     */
    private void push(Session session, Invocation invocation) {
        StringBuilder fields = new StringBuilder();
        DirectoryComponent.entry(fields, "id", "string", invocation.mInboundId);
        DirectoryComponent.entry(fields, "invocation-id", "string", invocation.mId);
        DirectoryComponent.entry(fields, "action", "string", invocation.mAction);
        fields.append("<field name='attributes' type='array'>").append(invocation.mAttributes).append("</field>");

        StringBuilder sb = new StringBuilder("<iq type='set'");
        Xml.attribute(sb, "id", "twincode" + (++mPushId));
        Xml.attribute(sb, "from", NAMES[1] + "." + EvrorenServer.DOMAIN);
        Xml.attribute(sb, "to", session.getFullJid());
        sb.append('>').append(DirectoryComponent.element("twincode", NAMESPACE, INBOUND, "0", ON_INVOKE_TWINCODE, fields.toString()));
        sb.append("</iq>");
        session.send(sb.toString());
    }

    private long nextModificationDate() {
        mModificationDate = Math.max(mModificationDate + 1, System.currentTimeMillis());

        return mModificationDate;
    }

    //
    // Inner classes
    //

    private static class Twincode {
        final String mId = UUID.randomUUID().toString();
        final String mFacet;
        final String mOwner;
        final String mFactoryId;
        long mModificationDate;
        final Map<String, String> mAttributes = new LinkedHashMap<String, String>();
        boolean mDeployed = true;
        // Of a factory only.
        String mInboundId;
        String mOutboundId;
        String mSwitchId;

        Twincode(String facet, String owner, String factoryId, long modificationDate) {
            mFacet = facet;
            mOwner = owner;
            mFactoryId = factoryId;
            mModificationDate = modificationDate;
        }

        /**
         * Always with attributes, even none, so that a full reply never looks like the short one.
         */
        String toXml() {
            StringBuilder sb = new StringBuilder();
            DirectoryComponent.entry(sb, "id", "string", mId);
            DirectoryComponent.entry(sb, "modification-date", "long", Long.toString(mModificationDate));
            if (FACTORY.equals(mFacet)) {
                DirectoryComponent.entry(sb, "twincode-inbound-id", "string", mInboundId);
                DirectoryComponent.entry(sb, "twincode-outbound-id", "string", mOutboundId);
                DirectoryComponent.entry(sb, "twincode-switch-id", "string", mSwitchId);
            }
            DirectoryComponent.attributes(sb, mAttributes);

            return sb.toString();
        }
    }

    private static class Invocation {
        final String mId = UUID.randomUUID().toString();
        final String mInboundId;
        final String mAction;
        /**
         * The entries of the invoke request's attributes, as they came.
         */
        final String mAttributes;

        Invocation(String inboundId, String action, String attributes) {
            mInboundId = inboundId;
            mAction = action;
            mAttributes = attributes;
        }
    }
}
