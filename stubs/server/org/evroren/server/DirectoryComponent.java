/*
 * Part of a plain stand-in for the Evroren XMPP server, not the real thing: the directory
 * component (directory.messaging.example). Every user (bare JID) has contexts found by name, each
 * the root of a tree of named nodes with a content id and attributes, all in memory.
 */
package org.evroren.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;

class DirectoryComponent implements Component {
    private static final String LOG_TAG = "DirectoryComponent";
    private static final boolean DEBUG = false;

    static final String NAME = "directory";
    static final String NAMESPACE = "urn:xmpp:evroren:directory:1";
    static final String DATA_NAMESPACE = "urn:xmpp:evroren:data:1";
    static final String PREFIX = "evroren:directory:";

    /**
     * Per bare JID: the contexts by name, and the contexts and nodes by id.
     */
    private final Map<String, Map<String, Node>> mContexts = new HashMap<String, Map<String, Node>>();
    private final Map<String, Map<String, Node>> mNodes = new HashMap<String, Map<String, Node>>();
    private long mModificationDate;

    //
    // Implement Component methods
    //

    @Override
    public void iq(Session session, Element iq) {
        Element directory = request(session, iq, NAME, NAMESPACE);
        if (directory == null) {
            return;
        }

        String action = Xml.attr(directory, "action");
        Element record = record(directory);
        if (DEBUG) {
            System.out.println(LOG_TAG + " iq: action=" + action + " from=" + session.getFullJid());
        }
        if (record == null || action == null) {
            reply(session, iq, PREFIX + "on-error", error("bad-request", "x"));
            return;
        }

        if (!mContexts.containsKey(session.getBareJid())) {
            mContexts.put(session.getBareJid(), new HashMap<String, Node>());
            mNodes.put(session.getBareJid(), new HashMap<String, Node>());
        }
        Map<String, Node> contexts = mContexts.get(session.getBareJid());
        Map<String, Node> nodes = mNodes.get(session.getBareJid());
        String id = value(record, "id");
        Node node = id == null ? null : nodes.get(id);

        if ((PREFIX + "get-or-add-context").equals(action)) {
            String name = value(record, "name");
            node = name == null ? null : contexts.get(name);
            if (node != null) {
                reply(session, iq, PREFIX + "on-get-context", node.toXml());

            } else if ("true".equals(value(record, "add-if-absent")) && name != null && !name.isEmpty()) {
                node = new Node(null, null, name, nextModificationDate());
                contexts.put(name, node);
                nodes.put(node.mId, node);
                reply(session, iq, PREFIX + "on-add-context", node.toXml());

            } else {
                reply(session, iq, PREFIX + "on-error", error("item-not-found", name));
            }

        } else if ((PREFIX + "get-or-add-node").equals(action)) {
            getOrAddNode(session, iq, record, nodes);

        } else if (node == null || node.isContext() != action.endsWith("-context")) {
            reply(session, iq, PREFIX + "on-error", error("item-not-found", id));

        } else if ((PREFIX + "refresh-context").equals(action) || (PREFIX + "get-node").equals(action) || (PREFIX + "refresh-node").equals(action)) {
            reply(session, iq, onAction(action), record, node.mId, node.mModificationDate, node.toXml());

        } else if ((PREFIX + "action:update-context").equals(action) || (PREFIX + "action:update-node").equals(action)) {
            String name = value(record, "name");
            List<String> path = values(record, "path");
            if (path != null && !path.isEmpty()) {
                name = path.get(path.size() - 1);
            }
            if (name != null && !name.isEmpty() && !name.equals(node.mName)) {
                // A new name must be free among the contexts or among the siblings.
                if (node.isContext() ? contexts.containsKey(name) : child(nodes, nodes.get(node.mParentId), name) != null) {
                    reply(session, iq, PREFIX + "on-error", error("bad-request", name));
                    return;
                }
                if (node.isContext()) {
                    contexts.remove(node.mName);
                    contexts.put(name, node);
                }
                node.mName = name;
            }
            if (value(record, "content-id") != null) {
                node.mContentId = value(record, "content-id");
            }
            updateAttributes(node.mAttributes, record);
            node.mModificationDate = nextModificationDate();
            reply(session, iq, onAction(action), node.toXml());

        } else if ((PREFIX + "delete-context").equals(action) || (PREFIX + "delete-node").equals(action)) {
            delete(nodes, node);
            if (node.isContext()) {
                contexts.remove(node.mName);
            } else {
                Node parent = nodes.get(node.mParentId);
                parent.mNodeIds.remove(node.mId);
                parent.mModificationDate = nextModificationDate();
            }
            StringBuilder sb = new StringBuilder();
            entry(sb, "id", "string", node.mId);
            reply(session, iq, onAction(action), sb.toString());

        } else {
            reply(session, iq, PREFIX + "on-error", error("feature-not-implemented", action));
        }
    }

    //
    // Private methods
    //

    /**
     * Walks the path from the parent node (node-id, or else a context named by content-id), adding
     * the missing nodes when asked; the content id and attributes go to a node added last.
     */
    private void getOrAddNode(Session session, Element iq, Element record, Map<String, Node> nodes) {
        String parentId = value(record, "node-id");
        String contentId = value(record, "content-id");
        if (parentId == null && contentId != null && nodes.containsKey(contentId) && nodes.get(contentId).isContext()) {
            parentId = contentId;
            contentId = null;
        }
        Node node = parentId == null ? null : nodes.get(parentId);
        List<String> path = values(record, "path");
        if (node == null || path == null || path.isEmpty()) {
            reply(session, iq, PREFIX + "on-error", error(node == null ? "item-not-found" : "bad-request", node == null ? parentId : "path"));
            return;
        }

        boolean addIfAbsent = "true".equals(value(record, "add-if-absent"));
        boolean added = false;
        for (String name : path) {
            Node child = child(nodes, node, name);
            if (child == null) {
                if (!addIfAbsent) {
                    reply(session, iq, PREFIX + "on-error", error("item-not-found", name));
                    return;
                }
                child = new Node(node.isContext() ? node.mId : node.mContextId, node.mId, name, nextModificationDate());
                nodes.put(child.mId, child);
                node.mNodeIds.add(child.mId);
                node.mModificationDate = child.mModificationDate;
                added = true;
            }
            node = child;
        }

        if (added) {
            node.mContentId = contentId;
            updateAttributes(node.mAttributes, record);
            reply(session, iq, PREFIX + "on-add-node", node.toXml());
        } else {
            reply(session, iq, PREFIX + "on-get-node", node.toXml());
        }
    }

    private static Node child(Map<String, Node> nodes, Node parent, String name) {
        for (String id : parent.mNodeIds) {
            if (name.equals(nodes.get(id).mName)) {

                return nodes.get(id);
            }
        }

        return null;
    }

    /**
     * Removes a node and its subtree.
     */
    private static void delete(Map<String, Node> nodes, Node node) {
        for (String id : node.mNodeIds) {
            delete(nodes, nodes.get(id));
        }
        nodes.remove(node.mId);
    }

    /**
     * A server date that changes on every write.
     */
    private long nextModificationDate() {
        mModificationDate = Math.max(mModificationDate + 1, System.currentTimeMillis());

        return mModificationDate;
    }

    //
    // Data helpers, shared with the repository and twincode components
    //

    /**
     * The request element of a client's set or get IQ when it has this name and namespace. Else
     * null: the IQ is the client's answer to ours, or it has been refused with
     * feature-not-implemented.
     */
    static Element request(Session session, Element iq, String name, String namespace) {
        String type = Xml.attr(iq, "type");
        if (!"set".equals(type) && !"get".equals(type)) {

            return null;
        }

        Element request = Xml.firstChild(iq);
        if (request == null || !name.equals(request.getLocalName()) || !namespace.equals(request.getNamespaceURI())) {
            session.send(Router.error(iq, "cancel", "feature-not-implemented"));

            return null;
        }

        return request;
    }

    /**
     * The record of a request, the first child of its x element, or null.
     */
    static Element record(Element request) {
        Element x = Xml.child(request, "x");

        return x == null ? null : Xml.firstChild(x);
    }

    /**
     * "evroren:directory:action:update-node" gives "evroren:directory:action:on-update-node".
     */
    static String onAction(String action) {
        int colon = action.lastIndexOf(':');

        return action.substring(0, colon + 1) + "on-" + action.substring(colon + 1);
    }

    /**
     * Sends the result of a request: its element, namespace, service and request-id with the
     * answer action and a record of the fields; no whitespace between the elements, as the client
     * reads them with raw parser steps.
     */
    static void reply(Session session, Element iq, String action, String fields) {
        Element request = Xml.firstChild(iq);
        session.send(Router.result(iq, Xml.attr(iq, "to"), element(request.getLocalName(), request.getNamespaceURI(),
                Xml.attr(request, "service"), Xml.attr(request, "request-id"), action, fields)));
    }

    /**
     * The short reply (id and modification-date) when the request's modification-date is the
     * stored one, else the full one.
     */
    static void reply(Session session, Element iq, String action, Element record, String id, long modificationDate, String fields) {
        if (Long.toString(modificationDate).equals(value(record, "modification-date"))) {
            StringBuilder sb = new StringBuilder();
            entry(sb, "id", "string", id);
            entry(sb, "modification-date", "long", Long.toString(modificationDate));
            fields = sb.toString();
        }
        reply(session, iq, action, fields);
    }

    static String element(String name, String namespace, String service, String requestId, String action, String fields) {
        StringBuilder sb = new StringBuilder("<" + name);
        Xml.attribute(sb, "xmlns", namespace);
        Xml.attribute(sb, "service", service);
        Xml.attribute(sb, "request-id", requestId);
        Xml.attribute(sb, "action", action);
        sb.append("><x xmlns='" + DATA_NAMESPACE + "'><field type='record'>").append(fields);
        sb.append("</field></x></").append(name).append('>');

        return sb.toString();
    }

    static String error(String code, String parameter) {
        StringBuilder sb = new StringBuilder();
        entry(sb, "code", "string", code);
        entry(sb, "parameter", "string", parameter);

        return sb.toString();
    }

    /**
     * Writes one entry: <field name='N' type='T'>escaped value</field>, without name when null.
     */
    static void entry(StringBuilder sb, String name, String type, String value) {
        sb.append("<field");
        Xml.attribute(sb, "name", name);
        Xml.attribute(sb, "type", type);
        sb.append('>').append(Xml.escape(value)).append("</field>");
    }

    /**
     * The record's entry with this name, or null.
     */
    static Element field(Element record, String name) {
        for (Element child : Xml.children(record)) {
            if (name.equals(Xml.attr(child, "name"))) {

                return child;
            }
        }

        return null;
    }

    static String value(Element record, String name) {
        Element field = field(record, name);

        return field == null ? null : field.getTextContent();
    }

    /**
     * The texts of the entries of the record's array with this name, or null.
     */
    static List<String> values(Element record, String name) {
        Element field = field(record, name);
        if (field == null) {

            return null;
        }

        List<String> values = new ArrayList<String>();
        for (Element entry : Xml.children(field)) {
            values.add(entry.getTextContent());
        }

        return values;
    }

    /**
     * Sets the named entries of "attributes" (kept as they came) and removes those named in
     * "delete-attribute-names".
     */
    static void updateAttributes(Map<String, String> attributes, Element record) {
        Element field = field(record, "attributes");
        if (field != null) {
            for (Element attribute : Xml.children(field)) {
                attributes.put(Xml.attr(attribute, "name"), Xml.toXml(attribute));
            }
        }
        List<String> deleteAttributeNames = values(record, "delete-attribute-names");
        if (deleteAttributeNames != null) {
            attributes.keySet().removeAll(deleteAttributeNames);
        }
    }

    static void attributes(StringBuilder sb, Map<String, String> attributes) {
        sb.append("<field name='attributes' type='array'>");
        for (String attribute : attributes.values()) {
            sb.append(attribute);
        }
        sb.append("</field>");
    }

    //
    // Inner classes
    //

    /**
     * A context (no context id, no parent id) or a node.
     */
    private static class Node {
        final String mId = UUID.randomUUID().toString();
        final String mContextId;
        final String mParentId;
        String mName;
        String mContentId;
        final List<String> mNodeIds = new ArrayList<String>();
        final Map<String, String> mAttributes = new LinkedHashMap<String, String>();
        long mModificationDate;

        Node(String contextId, String parentId, String name, long modificationDate) {
            mContextId = contextId;
            mParentId = parentId;
            mName = name;
            mModificationDate = modificationDate;
        }

        boolean isContext() {

            return mContextId == null;
        }

        String toXml() {
            StringBuilder sb = new StringBuilder();
            entry(sb, "id", "string", mId);
            entry(sb, "modification-date", "long", Long.toString(mModificationDate));
            if (!isContext()) {
                entry(sb, "context-id", "string", mContextId);
                entry(sb, "parent-id", "string", mParentId);
            }
            entry(sb, "name", "string", mName);
            if (mContentId != null) {
                entry(sb, "content-id", "string", mContentId);
            }
            sb.append("<field name='node-ids' type='array'>");
            for (String id : mNodeIds) {
                entry(sb, null, "string", id);
            }
            sb.append("</field>");
            attributes(sb, mAttributes);

            return sb.toString();
        }
    }
}
