/*
 * Holds the element name, namespace and string constants of the directory protocol carried in XMPP
 * IQ packets. Each group starts with an action name, followed by the parameter names that action
 * uses. Action names come in plain and "on-" prefixed forms, for example get-node and on-get-node.
 * The NODE_* names list the fields of a node record. Every instance is built with this element
 * name and namespace, which ties it to the provider registered under the same pair.
 */
package org.evroren.device.android.evroren.directory;

import org.evroren.device.android.evroren.EvrorenIQ;

public class DirectoryServiceIQ extends EvrorenIQ {

    /**
     * The element name, which is also embedded in the namespace below.
     */
    public static final String EVROREN_NAME = "directory";
    /**
     * This gives "urn:xmpp:evroren:directory:1". The provider registers under this same element
     * name and namespace, so both must change together.
     */
    public static final String EVROREN_NAME_SPACE = "urn:xmpp:evroren:" + EVROREN_NAME + ":1";

    /**
     * Each parameter constant belongs to the action just above it, so several share a value such
     * as "id" or "modification-date". The value alone does not tell which action a parameter came
     * from.
     */
    public static final String GET_NODE = "evroren:directory:get-node";
    public static final String GET_NODE_ID = "id";
    public static final String GET_NODE_MODIFICATION_DATE = "modification-date";

    public static final String REFRESH_NODE = "evroren:directory:refresh-node";
    public static final String REFRESH_NODE_ID = "id";
    public static final String REFRESH_NODE_MODIFICATION_DATE = "modification-date";

    public static final String REFRESH_CONTEXT = "evroren:directory:refresh-context";
    public static final String REFRESH_CONTEXT_ID = "id";
    public static final String REFRESH_CONTEXT_MODIFICATION_DATE = "modification-date";

    public static final String GET_OR_ADD_NODE = "evroren:directory:get-or-add-node";
    public static final String GET_OR_ADD_NODE_CONTENT_ID = "content-id";
    public static final String GET_OR_ADD_NODE_PATH = "path";
    public static final String GET_OR_ADD_NODE_NODE_ID = "node-id";
    public static final String GET_OR_ADD_NODE_ATTRIBUTES = "attributes";
    public static final String GET_OR_ADD_NODE_ADD_IF_ABSENT = "add-if-absent";

    public static final String GET_OR_ADD_CONTEXT = "evroren:directory:get-or-add-context";
    public static final String GET_OR_ADD_CONTEXT_NAME = "name";
    public static final String GET_OR_ADD_CONTEXT_MODIFICATION_DATE = "modification-date";
    public static final String GET_OR_ADD_CONTEXT_ADD_IF_ABSENT = "add-if-absent";

    public static final String DELETE_NODE = "evroren:directory:delete-node";
    public static final String DELETE_NODE_ID = "id";

    public static final String DELETE_CONTEXT = "evroren:directory:delete-context";
    public static final String DELETE_CONTEXT_ID = "id";

    /**
     * The error action carries two fields, code and parameter.
     */
    public static final String ON_ERROR = "evroren:directory:on-error";
    public static final String ON_ERROR_CODE = "code";
    public static final String ON_ERROR_PARAMETER = "parameter";

    public static final String ON_GET_NODE = "evroren:directory:on-get-node";
    public static final String ON_GET_NODE_ID = "id";
    public static final String ON_GET_NODE_MODIFICATION_DATE = "modification-date";

    public static final String ON_REFRESH_NODE = "evroren:directory:on-refresh-node";
    public static final String ON_REFRESH_NODE_ID = "id";
    public static final String ON_REFRESH_NODE_MODIFICATION_DATE = "modification-date";

    public static final String ON_ADD_NODE = "evroren:directory:on-add-node";
    /**
     * The update names and their "on-" forms contain an extra "action:" segment that the other
     * names lack. Code that builds or matches them should use these constants rather than
     * composing the string from the common prefix.
     */
    public static final String ON_UPDATE_NODE = "evroren:directory:action:on-update-node";
    public static final String ON_DELETE_NODE = "evroren:directory:on-delete-node";
    public static final String ON_DELETE_NODE_ID = "id";

    public static final String ON_REFRESH_CONTEXT = "evroren:directory:on-refresh-context";
    public static final String ON_REFRESH_CONTEXT_ID = "id";
    public static final String ON_REFRESH_CONTEXT_MODIFICATION_DATE = "modification-date";

    public static final String ON_ADD_CONTEXT = "evroren:directory:on-add-context";
    public static final String ON_UPDATE_CONTEXT = "evroren:directory:action:on-update-context";
    public static final String ON_GET_CONTEXT = "evroren:directory:on-get-context";
    public static final String ON_GET_CONTEXT_ID = "id";
    public static final String ON_GET_CONTEXT_MODIFICATION_DATE = "modification-date";

    public static final String ON_DELETE_CONTEXT = "evroren:directory:on-delete-context";
    public static final String ON_DELETE_CONTEXT_ID = "id";

    public static final String UPDATE_NODE = "evroren:directory:action:update-node";
    public static final String UPDATE_NODE_ID = "id";
    public static final String UPDATE_NODE_CONTENT_ID = "content-id";
    public static final String UPDATE_NODE_PATH = "path";
    public static final String UPDATE_NODE_ATTRIBUTES = "attributes";
    public static final String UPDATE_NODE_DELETE_ATTRIBUTE_NAMES = "delete-attribute-names";

    public static final String UPDATE_CONTEXT = "evroren:directory:action:update-context";
    public static final String UPDATE_CONTEXT_ID = "id";
    public static final String UPDATE_CONTEXT_CONTENT_ID = "content-id";
    public static final String UPDATE_CONTEXT_NAME = "name";
    public static final String UPDATE_CONTEXT_ATTRIBUTES = "attributes";
    public static final String UPDATE_CONTEXT_DELETE_ATTRIBUTE_NAMES = "delete-attribute-names";

    /**
     * These mirror the node fields that ContextImpl.toString prints. The exception is timestamp,
     * which has no name here.
     */
    public static final String NODE_ID = "id";
    public static final String NODE_CONTENT_ID = "content-id";
    public static final String NODE_MODIFICATION_DATE = "modification-date";
    public static final String NODE_CONTEXT_ID = "context-id";
    public static final String NODE_PARENT_ID = "parent-id";
    public static final String NODE_NAME = "name";
    public static final String NODE_NODE_IDS = "node-ids";
    public static final String NODE_ATTRIBUTES = "attributes";

    public DirectoryServiceIQ() {

        // Setting the name and namespace here means the instances DirectoryServiceIQProvider
        // creates for parsing carry the same pair it is registered under.
        super(EVROREN_NAME, EVROREN_NAME_SPACE);
        // Each instance is stamped with this version string through EvrorenIQ.setVersion.
        setVersion("1.6.4");
    }
}
