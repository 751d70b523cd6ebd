/*
 * Keeps a client-side cache of directory contexts and nodes in step with a remote directory
 * service that it talks to through XMPP IQ packets. Request methods answer from memory when they
 * can, then try the local database through DirectoryServiceProvider, and otherwise send a
 * DirectoryServiceIQ to the service JID. Replies come back through the packet listener registered
 * in onConnect, which routes each action to an on-* handler. A handler replaces the cached entry,
 * drops children that are no longer listed, writes to the database and notifies every observer on
 * the Evroren executor. Two maps guarded by the instance lock hold the shared state: context name
 * to id, and id to node, with contexts included.
 */
package org.evroren.device.android.evroren.directory;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.BaseServiceImpl;
import org.evroren.device.android.evroren.DirectoryService;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.datatype.ArrayData;
import org.evroren.device.android.evroren.datatype.Data;
import org.evroren.device.android.evroren.datatype.PrimitiveData;
import org.evroren.device.android.evroren.datatype.StringData;

/**
 * Lifecycle callbacks inherited from BaseServiceImpl set up and tear down the listener and the
 * caches. Each request method here that sends packets does nothing unless isServiceOn() is true.
 * The evict methods run whatever the service state.
 */
public class DirectoryServiceImpl extends BaseServiceImpl implements DirectoryService {
    private static final String LOG_TAG = "DirectoryServiceImpl";
    private static final boolean DEBUG = false;

    /**
     * Picked from the shared SERVICE_NAMES table by the DIRECTORY_SERVICE_ID ordinal. It is also
     * the first part of the service JID built in the constructor.
     */
    public static final String EVROREN_SERVICE = SERVICE_NAMES[BaseService.BaseServiceId.DIRECTORY_SERVICE_ID.ordinal()];
    /**
     * Accepts only DirectoryServiceIQ packets, so the cast at the top of processPacket cannot
     * fail.
     */
    private PacketFilter mPacketFilter;

    /**
     * The directory component's address: the service name, a dot, then the account domain. Every
     * outgoing directory IQ is addressed to it.
     */
    private final String mServiceJid;
    /**
     * The database side of the cache. It loads entries that are missing from memory, stores server
     * answers accepted by the handlers and deletes removed entries.
     */
    private DirectoryServiceProvider mServiceProvider;
    /**
     * Maps a context name to its id so that getOrAddContext can find a cached context by name.
     * Context handlers add entries, and the context delete paths and sign-out remove them. It is
     * only accessed inside synchronized (this).
     */
    private HashMap<String, UUID> mContextIds;
    /**
     * In-memory cache of nodes and contexts, keyed by id. A ContextImpl is stored here as a
     * NodeImpl and cast back when read. The map itself is only touched under the lock, but the
     * cached objects are restamped and edited outside it.
     */
    private HashMap<UUID, NodeImpl> mNodeImpls;

    /**
     * Handles every directory IQ the filter accepts. It is registered in onConnect and removed in
     * onDisconnect.
     */
    private PacketListener mPacketListener;

    /**
     * Only sets up state: nothing is sent, and the listener is not attached until onConnect.
     */
    public DirectoryServiceImpl(EvrorenImpl evrorenImpl, Connection connection) {
        super(evrorenImpl, connection);

        setServiceConfiguration(new DirectoryService.DirectoryServiceConfiguration());
        mServiceProvider = new DirectoryServiceProvider();

        mServiceJid = EVROREN_SERVICE + "." + mEvrorenImpl.getDomain();
        mContextIds = new HashMap<>();
        mNodeImpls = new HashMap<>();

        mPacketFilter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {

                return packet instanceof DirectoryServiceIQ;
            }
        };
        // Runs for each directory IQ the connection delivers. It first acknowledges SET requests,
        // then branches on the action string. An action that matches no branch is acknowledged and
        // otherwise ignored.
        mPacketListener = new PacketListener() {

            @Override
            public void processPacket(Packet packet) {
                final DirectoryServiceIQ directoryServiceIQ = (DirectoryServiceIQ) packet;
                final IQ.Type type = directoryServiceIQ.getType();
                final String action = directoryServiceIQ.getAction();
                final long requestId = directoryServiceIQ.getRequestId();

                // A SET from the server gets an IQ result, sent with request id 0. It goes out
                // before any cache or database work, so the acknowledgement is not delayed by that
                // work.
                if (type == IQ.Type.SET) {
                    Packet iq = IQ.createResultIQ(directoryServiceIQ);
                    sendPacket(0L, iq);
                }

                // Errors leave the cache untouched. Each observer gets onError with the request
                // id, the error code and its parameter, through one runnable posted per observer
                // to the Evroren executor.
                if ("evroren:directory:on-error".equals(action)) {
                    final BaseService.ErrorCode errorCode = directoryServiceIQ.getErrorCodeValue("code");
                    final String errorParameter = directoryServiceIQ.getStringValue("parameter");

                    for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                        mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                ((DirectoryService.ServiceObserver) serviceObserver).onError(requestId, errorCode, errorParameter);
                            }
                        });
                    }

                } else if ("evroren:directory:on-get-context".equals(action)) {
                    // A record with exactly two values carries only id and modification-date, not
                    // a full context, so onGetContextId can at most restamp the cached entry. A
                    // record of any other size is parsed as a complete context.
                    if (directoryServiceIQ.recordDataSize() == 2) {
                        UUID id = directoryServiceIQ.getUUIDValue("id");
                        long modificationDate = directoryServiceIQ.getLongValue("modification-date");

                        onGetContextId(requestId, id, modificationDate);

                    } else {
                        // getContextImpl always builds an object here, but onGetContext drops it
                        // if isValidContext fails.
                        onGetContext(requestId, getContextImpl(directoryServiceIQ));
                    }
                } else if ("evroren:directory:on-refresh-context".equals(action)) {
                    // Same two-value test as the get reply. onRefreshContextId never calls
                    // observers, while the full-record path calls onRefreshContext on them.
                    if (directoryServiceIQ.recordDataSize() == 2) {
                        UUID id = directoryServiceIQ.getUUIDValue("id");
                        long modificationDate = directoryServiceIQ.getLongValue("modification-date");

                        onRefreshContextId(requestId, id, modificationDate);

                    } else {
                        onRefreshContext(requestId, getContextImpl(directoryServiceIQ));
                    }
                } else if ("evroren:directory:on-add-context".equals(action)) {

                    // Get, refresh, add and update replies all parse the full record the same way.
                    // The handlers differ only in the persistence call and the observer callback
                    // they use.
                    ContextImpl contextImpl = getContextImpl(directoryServiceIQ);
                    onAddContext(requestId, contextImpl);

                } else if ("evroren:directory:action:on-update-context".equals(action)) {

                    // Update replies use action names with an ':action:' segment, the same form
                    // used by the requests built in updateContext and updateNode.
                    ContextImpl contextImpl = getContextImpl(directoryServiceIQ);
                    onUpdateContext(requestId, contextImpl);

                } else if ("evroren:directory:on-delete-context".equals(action)) {

                    // A context delete reply carries only the id; no record is parsed.
                    UUID id = directoryServiceIQ.getUUIDValue("id");
                    onDeleteContext(requestId, id);

                } else if ("evroren:directory:on-get-node".equals(action)) {

                    // Node replies follow the same rule: id plus modification-date means only a
                    // timestamp check, and any other size is a full node.
                    if (directoryServiceIQ.recordDataSize() == 2) {
                        UUID id = directoryServiceIQ.getUUIDValue("id");
                        long modificationDate = directoryServiceIQ.getLongValue("modification-date");

                        onGetNodeId(requestId, id, modificationDate);

                    } else {
                        onGetNode(requestId, getNodeImpl(directoryServiceIQ));
                    }
                } else if ("evroren:directory:on-refresh-node".equals(action)) {
                    if (directoryServiceIQ.recordDataSize() == 2) {
                        UUID id = directoryServiceIQ.getUUIDValue("id");
                        long modificationDate = directoryServiceIQ.getLongValue("modification-date");

                        onRefreshNodeId(requestId, id, modificationDate);

                    } else {
                        onRefreshNode(requestId, getNodeImpl(directoryServiceIQ));
                    }
                } else if ("evroren:directory:on-delete-node".equals(action)) {

                    // getNodeId reads the same "id" field that the context delete branch reads
                    // directly.
                    onDeleteNode(requestId, getNodeId(directoryServiceIQ));

                } else if ("evroren:directory:on-add-node".equals(action)) {

                    onAddNode(requestId, getNodeImpl(directoryServiceIQ));

                } else if ("evroren:directory:action:on-update-node".equals(action)) {

                    onUpdateNode(requestId, getNodeImpl(directoryServiceIQ));

                }
            }
        };
    }

    //
    // Override BaseService Methods
    //

    @Override
    public void configure(BaseService.BaseServiceConfiguration baseServiceConfiguration) {
        // Only serviceOn and cacheExpireTimeout are read from the argument. The configuration
        // stored is a newly constructed DirectoryServiceConfiguration.
        if (baseServiceConfiguration != null && baseServiceConfiguration instanceof DirectoryService.DirectoryServiceConfiguration) {
            DirectoryService.DirectoryServiceConfiguration directoryServiceConfiguration = new DirectoryService.DirectoryServiceConfiguration();

            setServiceConfiguration(directoryServiceConfiguration);
            setServiceOn(baseServiceConfiguration.serviceOn);
            setConfigured(true);
            // Starts the inherited sync task with the argument's cacheExpireTimeout.
            startSyncTask(baseServiceConfiguration.cacheExpireTimeout);

        } else {
            // Any other argument, including null, marks the service unconfigured and leaves the
            // current configuration and on/off state as they were.
            setConfigured(false);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DirectoryServiceIQProvider.init();
    }

    @Override
    public void onConnect() {
        super.onConnect();

        // Add packet listener when the connection was established.
        mConnection.addPacketListener(mPacketListener, mPacketFilter);
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();

        // Remove packet listener on disconnection.
        mConnection.removePacketListener(mPacketListener);
    }

    @Override
    public void onSignOut() {
        super.onSignOut();

        // Both maps are cleared in one locked block, so no other thread sees a name that points to
        // an id already gone. This method leaves the database untouched.
        synchronized (this) {
            mContextIds.clear();
            mNodeImpls.clear();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);

        // Schema creation and upgrades go to the provider after the base class step.
        mServiceProvider.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);

        mServiceProvider.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Unlike the other two database hooks, this one does not call super; only the provider
        // gets the opened database.
        mServiceProvider.onOpen(db);
    }

    @Override
    public void getOrAddContext(final long requestId, final String name, boolean addIfAbsent) {
        // Looks up a context by name in three places: the name map with the node cache, then the
        // database, then the server. A hit is reported to observers at once. A miss sends
        // get-or-add-context, and the answer comes back as an IQ through the packet listener.
        if (isServiceOn()) {

            final ContextImpl contextImpl;
            UUID contextId;
            ContextImpl lContextImpl = null;

            // Get the contextIds and load the context from the cache.
            synchronized (this) {
                // A name can still map to an id whose cache entry is gone, for example after
                // onDeleteNode removed it. A null here therefore still falls through to the
                // database.
                contextId = mContextIds.get(name);
                if (contextId != null) {
                    lContextImpl = (ContextImpl) mNodeImpls.get(contextId);
                }
            }
            // The database read runs outside the lock, so other threads can use the cache during
            // the load.
            if (lContextImpl == null) {
                lContextImpl = mServiceProvider.loadContext(name);

                // Second synchronized block: the content could have changed while
                // the lock was released.
                if (lContextImpl != null) {
                    synchronized (this) {
                        // If another thread cached the same id during the load, its instance is
                        // kept and the loaded copy is dropped. All callers then share one object,
                        // whose timestamp and child list later handlers change.
                        final ContextImpl tmpNodeImpl = (ContextImpl) mNodeImpls.get(lContextImpl.getId());
                        if (tmpNodeImpl != null) {
                            lContextImpl = tmpNodeImpl;
                        } else {
                            mNodeImpls.put(lContextImpl.getId(), lContextImpl);
                            mContextIds.put(lContextImpl.getName(), lContextImpl.getId());
                        }
                    }
                }
            }
            contextImpl = lContextImpl;
            if (contextImpl != null) {
                // One ToContext view is built and shared by every observer callback for this
                // request.
                final DirectoryService.Context context = new ContextImpl.ToContext(contextImpl);
                for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                    mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            ((DirectoryService.ServiceObserver) serviceObserver).onGetContext(requestId, context);
                        }
                    });
                }

                // Send a refresh if we know this context but the timestamp is expired.
                if (isExpiredTimestamp(contextImpl.getTimestamp())) {
                    // A stale hit is still reported first. The refresh then sends the cached
                    // modification-date, and the reply is handled by onRefreshContext, or by
                    // onRefreshContextId when it carries only id and date.
                    DirectoryServiceIQ directoryServiceIQ = new DirectoryServiceIQ();
                    directoryServiceIQ.setPacketID(Packet.nextID());
                    directoryServiceIQ.setType(IQ.Type.SET);
                    directoryServiceIQ.setFrom(mEvrorenImpl.getFullJid());
                    directoryServiceIQ.setTo(mServiceJid);
                    // The packet carries request id 0, while sendPacket still receives the
                    // caller's requestId.
                    directoryServiceIQ.setRequestId(0L);
                    directoryServiceIQ.setAction("evroren:directory:refresh-context");
                    directoryServiceIQ.addUUIDValue("id", contextImpl.getId());
                    directoryServiceIQ.addLongValue("modification-date", contextImpl.getModificationDate());
                    sendPacket(requestId, directoryServiceIQ);
                }

            } else {
                DirectoryServiceIQ directoryServiceIQ = new DirectoryServiceIQ();
                directoryServiceIQ.setPacketID(Packet.nextID());
                directoryServiceIQ.setType(IQ.Type.SET);
                directoryServiceIQ.setFrom(mEvrorenImpl.getFullJid());
                directoryServiceIQ.setTo(mServiceJid);
                directoryServiceIQ.setAction("evroren:directory:get-or-add-context");
                directoryServiceIQ.setRequestId(requestId);
                directoryServiceIQ.addStringValue("name", name);
                // Sends modification-date 0 where a refresh sends the cached entry's date, because
                // this path has no cached entry to compare against.
                directoryServiceIQ.addLongValue("modification-date", 0L);
                // add-if-absent is passed on unchanged; this method itself never creates a
                // context.
                directoryServiceIQ.addBooleanValue("add-if-absent", addIfAbsent);
                sendPacket(requestId, directoryServiceIQ);
            }
        }
    }

    @Override
    public void deleteContext(long requestId, UUID contextId) {
        if (isServiceOn()) {
            // Removes the context locally before sending the request, in this order: database row,
            // then cache entry and its name mapping. It does not wait for the server.
            mServiceProvider.deleteContext(contextId);

            synchronized (this) {
                final ContextImpl contextImpl = (ContextImpl) mNodeImpls.remove(contextId);
                if (contextImpl != null) {
                    mContextIds.remove(contextImpl.getName());
                }
            }

            // Sent even when nothing was cached locally, since the request needs only the id.
            DirectoryServiceIQ directoryServiceIQ = new DirectoryServiceIQ();
            directoryServiceIQ.setPacketID(Packet.nextID());
            directoryServiceIQ.setType(IQ.Type.SET);
            directoryServiceIQ.setFrom(mEvrorenImpl.getFullJid());
            directoryServiceIQ.setTo(mServiceJid);
            directoryServiceIQ.setRequestId(requestId);
            directoryServiceIQ.setAction("evroren:directory:delete-context");
            directoryServiceIQ.addUUIDValue("id", contextId);
            sendPacket(requestId, directoryServiceIQ);
        }
    }

    @Override
    public void updateContext(long requestId, UUID contextId, String name, UUID contentId,
                              List<BaseService.AttributeNameValue> attributes, List<String> deleteAttributeNames) {
        if (isServiceOn()) {
            // Nothing changes locally here. The cache and database change only when the server's
            // update reply reaches onUpdateContext.
            DirectoryServiceIQ directoryServiceIQ = new DirectoryServiceIQ();
            directoryServiceIQ.setPacketID(Packet.nextID());
            directoryServiceIQ.setType(IQ.Type.SET);
            directoryServiceIQ.setFrom(mEvrorenImpl.getFullJid());
            directoryServiceIQ.setTo(mServiceJid);
            directoryServiceIQ.setRequestId(requestId);
            directoryServiceIQ.setAction("evroren:directory:action:update-context");
            directoryServiceIQ.addUUIDValue("id", contextId);
            directoryServiceIQ.addStringValue("name", name);
            // Optional fields are left out when they are null or empty. For example, a null
            // contentId with empty attribute lists sends only id and name. The name is sent even
            // when it is null.
            if (contentId != null) {
                directoryServiceIQ.addUUIDValue("content-id", contentId);
            }
            if (attributes != null && attributes.size() > 0) {
                ArrayData attributeFields = new ArrayData("attributes");
                attributeFields.addData(attributes);
                directoryServiceIQ.addData(attributeFields);
            }
            // Names to remove travel in their own array, separate from the attributes being set,
            // so one request can both set and delete attributes.
            if (deleteAttributeNames != null && deleteAttributeNames.size() > 0) {
                ArrayData attributeFields = new ArrayData("delete-attribute-names");
                for (String deleteAttributeName : deleteAttributeNames) {
                    PrimitiveData nameField = new StringData(null, deleteAttributeName);
                    attributeFields.addData(nameField);
                }
                directoryServiceIQ.addData(attributeFields);
            }
            sendPacket(requestId, directoryServiceIQ);
        }
    }

    @Override
    public void evictContext(UUID contextId) {
        // Contexts live in the same node cache, so evicting a context is the same as evicting the
        // node with that id.
        evictNode(contextId);
    }

    @Override
    public void getNode(final long requestId, UUID nodeId) {
        // Same three-step lookup as getOrAddContext, but keyed by id, so the name map is neither
        // read nor filled.
        if (isServiceOn()) {

            NodeImpl nodeImpl;
            NodeImpl lNodeImpl;

            // Load the node from the cache.
            synchronized (this) {
                lNodeImpl = mNodeImpls.get(nodeId);
            }
            if (lNodeImpl == null) {
                lNodeImpl = mServiceProvider.loadNode(nodeId);

                // Second synchronized block: the content could have changed while
                // the lock was released.
                if (lNodeImpl != null) {
                    synchronized (this) {
                        // Keeps an instance that a concurrent caller cached during the load, as in
                        // getOrAddContext.
                        final NodeImpl tmpNodeImpl = mNodeImpls.get(lNodeImpl.getId());
                        if (tmpNodeImpl != null) {
                            lNodeImpl = tmpNodeImpl;
                        } else {
                            mNodeImpls.put(lNodeImpl.getId(), lNodeImpl);
                        }
                    }
                }
            }
            nodeImpl = lNodeImpl;
            if (nodeImpl != null) {
                // A cache hit is reported to observers before any refresh is considered, so
                // observers may first see a stale node and then its refreshed version.
                final DirectoryService.Node node = new NodeImpl.ToNode(nodeImpl);
                for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                    mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            ((DirectoryService.ServiceObserver) serviceObserver).onGetNode(requestId, node);
                        }
                    });
                }

                // Send a refresh if we know this node but the timestamp is expired.
                if (isExpiredTimestamp(nodeImpl.getTimestamp())) {
                    DirectoryServiceIQ directoryServiceIQ = new DirectoryServiceIQ();
                    directoryServiceIQ.setPacketID(Packet.nextID());
                    directoryServiceIQ.setType(IQ.Type.SET);
                    directoryServiceIQ.setFrom(mEvrorenImpl.getFullJid());
                    directoryServiceIQ.setTo(mServiceJid);
                    // As for contexts, the refresh packet carries request id 0 and the cached
                    // modification-date.
                    directoryServiceIQ.setRequestId(0L);
                    directoryServiceIQ.setAction("evroren:directory:refresh-node");
                    directoryServiceIQ.addUUIDValue("id", nodeId);
                    directoryServiceIQ.addLongValue("modification-date", nodeImpl.getModificationDate());
                    sendPacket(requestId, directoryServiceIQ);
                }

            } else {
                // On a miss the request sends modification-date 0. A full answer is cached and
                // persisted by onGetNode.
                DirectoryServiceIQ directoryServiceIQ = new DirectoryServiceIQ();
                directoryServiceIQ.setPacketID(Packet.nextID());
                directoryServiceIQ.setType(IQ.Type.SET);
                directoryServiceIQ.setFrom(mEvrorenImpl.getFullJid());
                directoryServiceIQ.setTo(mServiceJid);
                directoryServiceIQ.setRequestId(requestId);
                directoryServiceIQ.setAction("evroren:directory:get-node");
                directoryServiceIQ.addUUIDValue("id", nodeId);
                directoryServiceIQ.addLongValue("modification-date", 0L);
                sendPacket(requestId, directoryServiceIQ);
            }
        }
    }

    @Override
    public void getOrAddNode(long requestId, String[] path, UUID contentId,
                             List<BaseService.AttributeNameValue> attributes, boolean addIfAbsent) {
        // Path-only variant: passing a null parent id makes the other overload leave out the
        // node-id field.
        getOrAddNode(requestId, null, path, contentId, attributes, addIfAbsent);
    }

    @Override
    public void getOrAddNode(long requestId, UUID parentNodeId, String[] path, UUID contentId,
                             List<BaseService.AttributeNameValue> attributes, boolean addIfAbsent) {
        // Sends get-or-add-node without checking the cache. The answer is handled by the listener
        // like any other node reply.
        if (isServiceOn()) {
            DirectoryServiceIQ directoryServiceIQ = new DirectoryServiceIQ();
            directoryServiceIQ.setPacketID(Packet.nextID());
            directoryServiceIQ.setType(IQ.Type.SET);
            directoryServiceIQ.setFrom(mEvrorenImpl.getFullJid());
            directoryServiceIQ.setTo(mServiceJid);
            directoryServiceIQ.setRequestId(requestId);
            directoryServiceIQ.setAction("evroren:directory:get-or-add-node");
            if (parentNodeId != null) {
                directoryServiceIQ.addUUIDValue("node-id", parentNodeId);
            }
            ArrayData nodeNameFields = new ArrayData("path");
            directoryServiceIQ.addData(nodeNameFields);
            // Null and empty segments are skipped, so {"a", "", null, "b"} sends the path a, b.
            // The path array itself must not be null here; a null array throws
            // NullPointerException in this loop.
            for (String name : path) {
                if (name != null && !name.isEmpty()) {
                    PrimitiveData nameField = new StringData(null, name);
                    nodeNameFields.addData(nameField);
                }
            }

            if (contentId != null) {
                directoryServiceIQ.addUUIDValue("content-id", contentId);
            }
            if (attributes != null && attributes.size() > 0) {
                ArrayData attributeFields = new ArrayData("attributes");
                attributeFields.addData(attributes);
                directoryServiceIQ.addData(attributeFields);
            }
            // add-if-absent is sent whether it is true or false.
            directoryServiceIQ.addBooleanValue("add-if-absent", addIfAbsent);
            sendPacket(requestId, directoryServiceIQ);
        }
    }

    @Override
    public void deleteNode(long requestId, UUID nodeId) {
        if (isServiceOn()) {

            // As with deleteContext, the database and the cache are cleared before the request
            // goes out.
            mServiceProvider.deleteNode(nodeId);

            NodeImpl nodeImpl;
            synchronized (this) {
                // Only this node is removed from the cache; its cached descendants stay until they
                // are deleted themselves.
                nodeImpl = mNodeImpls.remove(nodeId);
            }
            if (nodeImpl != null) {
                // Remove NodeImpl reference in the parent node.
                NodeImpl parentNodeImpl;

                synchronized (this) {
                    parentNodeImpl = mNodeImpls.get(nodeImpl.getParentId());
                }
                if (parentNodeImpl != null) {
                    // Drops the child id from the cached parent's list outside the lock. touchNode
                    // and the child diff in the handlers then no longer reach this node through
                    // the parent.
                    parentNodeImpl.deleteNodeId(nodeImpl.getId());
                }
            }
            DirectoryServiceIQ directoryServiceIQ = new DirectoryServiceIQ();
            directoryServiceIQ.setPacketID(Packet.nextID());
            directoryServiceIQ.setType(IQ.Type.SET);
            directoryServiceIQ.setFrom(mEvrorenImpl.getFullJid());
            directoryServiceIQ.setTo(mServiceJid);
            directoryServiceIQ.setRequestId(requestId);
            directoryServiceIQ.setAction("evroren:directory:delete-node");
            directoryServiceIQ.addUUIDValue("id", nodeId);
            sendPacket(requestId, directoryServiceIQ);
        }
    }

    @Override
    public void updateNode(long requestId, UUID nodeId, String[] path, UUID contentId,
                           List<BaseService.AttributeNameValue> attributes, List<String> deleteAttributeNames) {
        // Like updateContext, nothing changes locally until the reply reaches onUpdateNode. Here a
        // null path is accepted.
        if (isServiceOn()) {
            DirectoryServiceIQ directoryServiceIQ = new DirectoryServiceIQ();
            directoryServiceIQ.setPacketID(Packet.nextID());
            directoryServiceIQ.setType(IQ.Type.SET);
            directoryServiceIQ.setFrom(mEvrorenImpl.getFullJid());
            directoryServiceIQ.setTo(mServiceJid);
            directoryServiceIQ.setRequestId(requestId);
            directoryServiceIQ.setAction("evroren:directory:action:update-node");
            directoryServiceIQ.addUUIDValue("id", nodeId);
            // The path array is always attached, and it is empty when path is null or every
            // segment is null or empty.
            ArrayData nodeNameFields = new ArrayData("path");
            directoryServiceIQ.addData(nodeNameFields);
            if (path != null) {
                for (String name : path) {
                    if (name != null && !name.isEmpty()) {
                        PrimitiveData nameField = new StringData(null, name);
                        nodeNameFields.addData(nameField);
                    }
                }
            }
            if (contentId != null) {
                directoryServiceIQ.addUUIDValue("content-id", contentId);
            }
            if (attributes != null && attributes.size() > 0) {
                ArrayData attributeFields = new ArrayData("attributes");
                attributeFields.addData(attributes);
                directoryServiceIQ.addData(attributeFields);
            }
            if (deleteAttributeNames != null && deleteAttributeNames.size() > 0) {
                ArrayData attributeFields = new ArrayData("delete-attribute-names");
                for (String deleteAttributeName : deleteAttributeNames) {
                    PrimitiveData nameField = new StringData(null, deleteAttributeName);
                    attributeFields.addData(nameField);
                }
                directoryServiceIQ.addData(attributeFields);
            }
            sendPacket(requestId, directoryServiceIQ);
        }
    }

    @Override
    public void evictNode(UUID nodeId) {
        synchronized (this) {
            NodeImpl nodeImpl = mNodeImpls.get(nodeId);
            if (nodeImpl != null) {
                // Timestamp 0 replaces the nanoTime stamp while the entry stays cached. The next
                // getNode or getOrAddContext hit passes 0 to isExpiredTimestamp, which decides
                // whether a refresh is sent.
                nodeImpl.setTimestamp(0);
            }
        }
    }

    @Override
    public void evictAll() {
        // Hands off to the inherited resetExpireTimeout; no cache entry is touched here.
        resetExpireTimeout();
    }

    /**
     * Builds a ContextImpl from a full context record. node-ids and attributes default to empty
     * lists when the field is absent or is not an array.
     */
    private ContextImpl getContextImpl(DirectoryServiceIQ directoryServiceIQ) {

        final UUID id = directoryServiceIQ.getUUIDValue("id");
        final long modificationDate = directoryServiceIQ.getLongValue("modification-date");
        final String name = directoryServiceIQ.getStringValue("name");
        final UUID contentId = directoryServiceIQ.getUUIDValue("content-id");

        final List<UUID> nodeIds = new ArrayList<>();
        Data data = directoryServiceIQ.getData("node-ids");
        if (data != null && data.isArrayData()) {
            for (Data nodeField : ((ArrayData) data).getValues()) {
                if (nodeField.isPrimitiveData()) {
                    // Only primitive elements count. Each one must hold a UUID string, because
                    // UUID.fromString throws IllegalArgumentException on a malformed value, and
                    // that exception leaves the listener with the rest of the record unhandled.
                    String nodeId = (String) ((PrimitiveData) nodeField).getValue();
                    if (nodeId != null) {
                        nodeIds.add(UUID.fromString(nodeId));
                    }
                }
            }
        }

        List<BaseService.AttributeNameValue> attributes = new ArrayList<>();
        data = directoryServiceIQ.getData("attributes");
        if (data != null && data.isArrayData()) {
            for (Data attributeField : ((ArrayData) data).getValues()) {

                // Attributes keep the server's order. Primitives typed string or bitmap become the
                // matching attribute class, primitives of any other type are dropped, and void
                // entries become name-only attributes.
                if (attributeField.isPrimitiveData()) {
                    PrimitiveData primitiveData = (PrimitiveData) attributeField;
                    if ("string".equals(primitiveData.getType())) {
                        BaseService.AttributeNameStringValue attribute = new BaseService.AttributeNameStringValue(primitiveData.getName(), primitiveData.getStringValue());
                        attributes.add(attribute);

                    } else if ("bitmap".equals(primitiveData.getType())) {
                        BaseService.AttributeNameBitmapValue attribute = new BaseService.AttributeNameBitmapValue(primitiveData.getName(), primitiveData.getBitmapValue());
                        attributes.add(attribute);
                    }

                } else if (attributeField.isVoidData()) {
                    BaseService.AttributeNameVoidValue attribute = new BaseService.AttributeNameVoidValue(attributeField.getName());
                    attributes.add(attribute);
                }
            }
        }
        // The timestamp is the current System.nanoTime(), a value that means something only when
        // compared with other nanoTime readings in the same process.
        return new ContextImpl(id, modificationDate, System.nanoTime(), name, contentId, nodeIds, attributes);
    }

    /**
     * Parses a full node record the same way getContextImpl parses a context, adding context-id
     * and parent-id. onDeleteNode later uses parent-id to find the cached parent.
     */
    private NodeImpl getNodeImpl(DirectoryServiceIQ directoryServiceIQ) {

        final UUID id = directoryServiceIQ.getUUIDValue("id");
        final long modificationDate = directoryServiceIQ.getLongValue("modification-date");
        final UUID contextId = directoryServiceIQ.getUUIDValue("context-id");
        final UUID parentId = directoryServiceIQ.getUUIDValue("parent-id");
        final String name = directoryServiceIQ.getStringValue("name");
        final UUID contentId = directoryServiceIQ.getUUIDValue("content-id");

        List<UUID> nodeIds = new ArrayList<>();
        Data data = directoryServiceIQ.getData("node-ids");
        if (data != null && data.isArrayData()) {
            for (Data nodeField : ((ArrayData) data).getValues()) {
                if (nodeField.isPrimitiveData()) {
                    String nodeId = (String) ((PrimitiveData) nodeField).getValue();
                    if (nodeId != null) {
                        nodeIds.add(UUID.fromString(nodeId));
                    }
                }
            }
        }

        List<BaseService.AttributeNameValue> attributes = new ArrayList<>();
        data = directoryServiceIQ.getData("attributes");
        if (data != null && data.isArrayData()) {
            for (Data attributeField : ((ArrayData) data).getValues()) {
                if (attributeField.isPrimitiveData()) {
                    PrimitiveData primitiveData = (PrimitiveData) attributeField;
                    if ("string".equals(primitiveData.getType())) {
                        BaseService.AttributeNameStringValue attribute = new BaseService.AttributeNameStringValue(primitiveData.getName(), primitiveData.getStringValue());
                        attributes.add(attribute);

                    } else if ("bitmap".equals(primitiveData.getType())) {
                        BaseService.AttributeNameBitmapValue attribute = new BaseService.AttributeNameBitmapValue(primitiveData.getName(), primitiveData.getBitmapValue());
                        attributes.add(attribute);
                    }

                } else if (attributeField.isVoidData()) {
                    BaseService.AttributeNameVoidValue attribute = new BaseService.AttributeNameVoidValue(attributeField.getName());
                    attributes.add(attribute);
                }
            }
        }
        return new NodeImpl(id, modificationDate, System.nanoTime(), contextId, parentId, name, contentId, nodeIds, attributes);
    }

    private UUID getNodeId(DirectoryServiceIQ directoryServiceIQ) {

        return directoryServiceIQ.getUUIDValue("id");
    }

    private void onGetContext(final long requestId, ContextImpl contextImpl) {

        // An invalid context is reported through assertNotReached and dropped before the cache,
        // the database or observers are touched.
        if (!contextImpl.isValidContext()) {
            mEvrorenImpl.getManagementServiceImpl().assertNotReached(LOG_TAG, "onGetContext:-1-: contextId=" + contextImpl.getId());
            return;
        }

        ContextImpl lContextImpl;

        // Store in cache and add a mapping <name, id> as well.
        synchronized (this) {
            // put returns the previous entry, which the child diff below needs. The name is only
            // added, so if the id was cached under another name, that older name stays in
            // mContextIds.
            lContextImpl = (ContextImpl) mNodeImpls.put(contextImpl.getId(), contextImpl);
            mContextIds.put(contextImpl.getName(), contextImpl.getId());
        }

        //
        // If the modification-date has changed, delete the children that are
        // no longer listed so that the notifications will be sent.
        //
        if (lContextImpl != null) {
            // Children are compared only when the modification date differs. Example: cached
            // children [A, B, C] and new children [B, C, D] send A to onDeleteNode, which removes
            // it from the cache and database and notifies observers. D is not fetched here.
            if (lContextImpl.getModificationDate() != contextImpl.getModificationDate()) {
                List<UUID> deletedNodeIds = new ArrayList<>();
                for (UUID oldId : lContextImpl.getNodeIds()) {
                    if (!contextImpl.getNodeIds().contains(oldId)) {
                        deletedNodeIds.add(oldId);
                    }
                }

                for (UUID nodeId : deletedNodeIds) {
                    // Observers get these deletions with request id 0, not with the request id of
                    // the reply being handled.
                    onDeleteNode(0L, nodeId);
                }
            } else {

                // Unchanged: refresh the cache timestamps.
                touchNode(contextImpl.getId());
            }
        }

        // Store on the database.
        mServiceProvider.storeContext(contextImpl);

        // Notify the observers.
        final DirectoryService.Context context = new ContextImpl.ToContext(contextImpl);
        // Each observer is called on the Evroren executor, never on the packet thread. Callbacks
        // may run after this method returns and in any order relative to other callbacks.
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((DirectoryService.ServiceObserver) serviceObserver).onGetContext(requestId, context);
                }
            });
        }
    }

    private void onGetContextId(final long requestId, UUID contextId, long modificationDate) {

        // Reports this two-value get reply through assertNotReached, then still restamps the
        // cached entry if the dates match. No observer is notified on this path.
        mEvrorenImpl.getManagementServiceImpl().assertNotReached(LOG_TAG, "onGetContextId:-1-: contextId=" + contextId);

        // Get cached node.
        ContextImpl contextImpl;
        synchronized (this) {
            contextImpl = (ContextImpl) mNodeImpls.get(contextId);
        }

        // If we have it and the modification date is the same, touch it (no notification).
        if (contextImpl != null && contextImpl.getModificationDate() == modificationDate) {

            // touchNode restamps this context and, recursively, every cached descendant. When the
            // dates differ nothing happens, and the entry keeps its old timestamp.
            touchNode(contextId);
        }
    }

    /**
     * Same steps as onGetContext, except that observers receive onRefreshContext.
     */
    private void onRefreshContext(final long requestId, ContextImpl contextImpl) {

        if (!contextImpl.isValidContext()) {
            mEvrorenImpl.getManagementServiceImpl().assertNotReached(LOG_TAG, "onRefreshContext:-1-: contextId=" + contextImpl.getId());
            return;
        }

        ContextImpl lContextImpl;

        // Store in cache and add a mapping <name, id> as well.
        synchronized (this) {
            lContextImpl = (ContextImpl) mNodeImpls.put(contextImpl.getId(), contextImpl);
            mContextIds.put(contextImpl.getName(), contextImpl.getId());
        }

        //
        // If the modification-date has changed, delete the children that are
        // no longer listed so that the notifications will be sent.
        //
        if (lContextImpl != null) {
            if (lContextImpl.getModificationDate() != contextImpl.getModificationDate()) {
                List<UUID> deletedNodeIds = new ArrayList<>();
                for (UUID oldId : lContextImpl.getNodeIds()) {
                    if (!contextImpl.getNodeIds().contains(oldId)) {
                        deletedNodeIds.add(oldId);
                    }
                }

                for (UUID nodeId : deletedNodeIds) {
                    onDeleteNode(0L, nodeId);
                }
            } else {

                // Unchanged: refresh the cache timestamps.
                touchNode(contextImpl.getId());
            }
        }

        // Store on the database.
        mServiceProvider.storeContext(contextImpl);

        // Notify the observers.
        final DirectoryService.Context context = new ContextImpl.ToContext(contextImpl);
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((DirectoryService.ServiceObserver) serviceObserver).onRefreshContext(requestId, context);
                }
            });
        }
    }

    /**
     * Unlike onGetContextId, nothing is reported through assertNotReached. A matching date
     * restamps the cached tree, and a mismatch leaves it as it was.
     */
    private void onRefreshContextId(final long requestId, UUID contextId, long modificationDate) {

        // Get cached node.
        ContextImpl contextImpl;
        synchronized (this) {
            contextImpl = (ContextImpl) mNodeImpls.get(contextId);
        }

        // If we have it and the modification date is the same, touch it (no notification).
        if (contextImpl != null && contextImpl.getModificationDate() == modificationDate) {
            touchNode(contextId);
        }
    }

    /**
     * A previous cached entry under the same id is reported through assertNotReached. It is then
     * merged like a get reply: children are pruned if the date changed, and restamped if it did
     * not.
     */
    private void onAddContext(final long requestId, ContextImpl contextImpl) {

        if (!contextImpl.isValidContext()) {
            mEvrorenImpl.getManagementServiceImpl().assertNotReached(LOG_TAG, "onAddContext:-1-: contextId=" + contextImpl.getId());
            return;
        }

        ContextImpl lContextImpl;

        // Store in cache and add a mapping <name, id> as well.
        synchronized (this) {
            lContextImpl = (ContextImpl) mNodeImpls.put(contextImpl.getId(), contextImpl);
            mContextIds.put(contextImpl.getName(), contextImpl.getId());
        }
        if (lContextImpl != null) {
            mEvrorenImpl.getManagementServiceImpl().assertNotReached(LOG_TAG, "onAddContext:-2-: contextId=" + contextImpl.getId());

            if (lContextImpl.getModificationDate() != contextImpl.getModificationDate()) {
                List<UUID> deletedNodeIds = new ArrayList<>();
                for (UUID oldId : lContextImpl.getNodeIds()) {
                    if (!contextImpl.getNodeIds().contains(oldId)) {
                        deletedNodeIds.add(oldId);
                    }
                }

                for (UUID nodeId : deletedNodeIds) {
                    onDeleteNode(0L, nodeId);
                }
            } else {

                // Unchanged: refresh the cache timestamps.
                touchNode(contextImpl.getId());
            }
        }

        // Store on the database.
        mServiceProvider.storeContext(contextImpl);

        // Notify the observers.
        final DirectoryService.Context context = new ContextImpl.ToContext(contextImpl);
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((DirectoryService.ServiceObserver) serviceObserver).onAddContext(requestId, context);
                }
            });
        }
    }

    /**
     * Applies the server's delete reply in this order: database, then cache and name mapping, then
     * observers. After a local deleteContext the cache lookup finds nothing, yet observers are
     * still notified. Cached child nodes are not removed here.
     */
    private void onDeleteContext(final long requestId, final UUID contextId) {

        mServiceProvider.deleteContext(contextId);

        // Remove from cache together with its <name, id> mapping.
        synchronized (this) {
            final ContextImpl contextImpl = (ContextImpl) mNodeImpls.remove(contextId);
            if (contextImpl != null) {
                mContextIds.remove(contextImpl.getName());
            }
        }

        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((DirectoryService.ServiceObserver) serviceObserver).onDeleteContext(requestId, contextId);
                }
            });
        }
    }

    /**
     * Applies an updated context. The cache entry is replaced and its name mapping moved, children
     * are pruned as in onGetContext, and the row is written with updateContext rather than
     * storeContext.
     */
    private void onUpdateContext(final long requestId, final ContextImpl contextImpl) {

        if (!contextImpl.isValidContext()) {
            mEvrorenImpl.getManagementServiceImpl().assertNotReached(LOG_TAG, "onUpdateContext:-1-: contextId=" + contextImpl.getId());
            return;
        }
        ContextImpl lContextImpl;

        // Store in cache and add a mapping <name, id> as well.
        synchronized (this) {
            // put comes first so that the previous entry is available for the child diff below.
            lContextImpl = (ContextImpl) mNodeImpls.put(contextImpl.getId(), contextImpl);
            // Drop the previous name, so a renamed context is found by its new name only.
            mContextIds.values().remove(contextImpl.getId());
            mContextIds.put(contextImpl.getName(), contextImpl.getId());
        }

        //
        // If the modification-date has changed, delete the children that are
        // no longer listed so that the notifications will be sent.
        //
        if (lContextImpl != null) {
            if (lContextImpl.getModificationDate() != contextImpl.getModificationDate()) {
                List<UUID> deletedNodeIds = new ArrayList<>();
                for (UUID oldId : lContextImpl.getNodeIds()) {
                    if (!contextImpl.getNodeIds().contains(oldId)) {
                        deletedNodeIds.add(oldId);
                    }
                }

                for (UUID nodeId : deletedNodeIds) {
                    onDeleteNode(0L, nodeId);
                }
            } else {

                // Unchanged: refresh the cache timestamps.
                touchNode(contextImpl.getId());
            }
        }

        // Store on the database.
        mServiceProvider.updateContext(contextImpl);

        // Notify the observers.
        final DirectoryService.Context context = new ContextImpl.ToContext(contextImpl);
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((DirectoryService.ServiceObserver) serviceObserver).onUpdateContext(requestId, context);
                }
            });
        }
    }

    /**
     * Node version of onGetContext: validate with isValidNode, replace the cache entry, prune
     * children missing from the new list when the date changed, persist with storeNode, then
     * notify observers. Nodes have no name map, and this does not add the node to its parent's
     * child list.
     */
    private void onGetNode(final long requestId, NodeImpl nodeImpl) {

        if (!nodeImpl.isValidNode()) {
            mEvrorenImpl.getManagementServiceImpl().assertNotReached(LOG_TAG, "onGetNode:-1-: nodeId=" + nodeImpl.getId());
            return;
        }

        NodeImpl lNodeImpl;

        // Store in cache.
        synchronized (this) {
            lNodeImpl = mNodeImpls.put(nodeImpl.getId(), nodeImpl);
        }

        //
        // If the modification-date has changed, delete the children that are
        // no longer listed so that the notifications will be sent.
        //
        if (lNodeImpl != null) {
            if (lNodeImpl.getModificationDate() != nodeImpl.getModificationDate()) {
                List<UUID> deletedNodeIds = new ArrayList<>();
                for (UUID oldId : lNodeImpl.getNodeIds()) {
                    if (!nodeImpl.getNodeIds().contains(oldId)) {
                        deletedNodeIds.add(oldId);
                    }
                }

                for (UUID nodeId : deletedNodeIds) {
                    onDeleteNode(0L, nodeId);
                }
            } else {

                // Unchanged: refresh the cache timestamps.
                touchNode(nodeImpl.getId());
            }
        }

        // Store on the database.
        mServiceProvider.storeNode(nodeImpl);

        // Notify the observers.
        final DirectoryService.Node node = new NodeImpl.ToNode(nodeImpl);
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((DirectoryService.ServiceObserver) serviceObserver).onGetNode(requestId, node);
                }
            });
        }
    }

    /**
     * As in onGetContextId, this reply shape is reported through assertNotReached, yet a matching
     * cached node is still restamped. Observers are not called.
     */
    private void onGetNodeId(final long requestId, UUID nodeId, long modificationDate) {

        mEvrorenImpl.getManagementServiceImpl().assertNotReached(LOG_TAG, "onGetNodeId:-1-: nodeId=" + nodeId);

        // Get cached node.
        NodeImpl nodeImpl;
        synchronized (this) {
            nodeImpl = mNodeImpls.get(nodeId);
        }

        // If we have it and the modification date is the same, touch it (no notification).
        if (nodeImpl != null && nodeImpl.getModificationDate() == modificationDate) {

            touchNode(nodeId);
        }
    }

    /**
     * Same steps as onGetNode, with onRefreshNode as the observer callback.
     */
    private void onRefreshNode(final long requestId, NodeImpl nodeImpl) {

        if (!nodeImpl.isValidNode()) {
            mEvrorenImpl.getManagementServiceImpl().assertNotReached(LOG_TAG, "onRefreshNode:-1-: nodeId=" + nodeImpl.getId());
            return;
        }

        NodeImpl lNodeImpl;

        // Store in cache.
        synchronized (this) {
            lNodeImpl = mNodeImpls.put(nodeImpl.getId(), nodeImpl);
        }

        //
        // If the modification-date has changed, delete the children that are
        // no longer listed so that the notifications will be sent.
        //
        if (lNodeImpl != null) {
            if (lNodeImpl.getModificationDate() != nodeImpl.getModificationDate()) {
                List<UUID> deletedNodeIds = new ArrayList<>();
                for (UUID oldId : lNodeImpl.getNodeIds()) {
                    if (!nodeImpl.getNodeIds().contains(oldId)) {
                        deletedNodeIds.add(oldId);
                    }
                }

                for (UUID nodeId : deletedNodeIds) {
                    onDeleteNode(0L, nodeId);
                }
            } else {

                // Unchanged: refresh the cache timestamps.
                touchNode(nodeImpl.getId());
            }
        }

        // Store on the database.
        mServiceProvider.storeNode(nodeImpl);

        // Notify the observers.
        final DirectoryService.Node node = new NodeImpl.ToNode(nodeImpl);
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((DirectoryService.ServiceObserver) serviceObserver).onRefreshNode(requestId, node);
                }
            });
        }
    }

    /**
     * A two-value refresh reply is handled silently. A matching date restamps the node and its
     * cached descendants; any other date leaves the entry and its timestamp as they are.
     */
    private void onRefreshNodeId(final long requestId, UUID nodeId, long modificationDate) {

        // Get cached node.
        NodeImpl nodeImpl;
        synchronized (this) {
            nodeImpl = mNodeImpls.get(nodeId);
        }

        // If we have it and the modification date is the same, touch it (no notification).
        if (nodeImpl != null && nodeImpl.getModificationDate() == modificationDate) {
            touchNode(nodeId);
        }
    }

    /**
     * Node version of onAddContext: an existing entry under the same id is reported, then diffed
     * against the new node before storeNode and the onAddNode callbacks.
     */
    private void onAddNode(final long requestId, NodeImpl nodeImpl) {

        if (!nodeImpl.isValidNode()) {
            mEvrorenImpl.getManagementServiceImpl().assertNotReached(LOG_TAG, "onAddNode:-1-: nodeId=" + nodeImpl.getId());
            return;
        }

        NodeImpl lNodeImpl;

        // Update in cache.
        synchronized (this) {
            lNodeImpl = mNodeImpls.put(nodeImpl.getId(), nodeImpl);
        }

        //
        // If the modification-date has changed, delete the children that are
        // no longer listed so that the notifications will be sent.
        //
        if (lNodeImpl != null) {
            mEvrorenImpl.getManagementServiceImpl().assertNotReached(LOG_TAG, "onAddNode:-2-: nodeId=" + nodeImpl.getId());

            if (lNodeImpl.getModificationDate() != nodeImpl.getModificationDate()) {
                List<UUID> deletedNodeIds = new ArrayList<>();
                for (UUID oldId : lNodeImpl.getNodeIds()) {
                    if (!nodeImpl.getNodeIds().contains(oldId)) {
                        deletedNodeIds.add(oldId);
                    }
                }

                for (UUID nodeId : deletedNodeIds) {
                    onDeleteNode(0L, nodeId);
                }
            } else {

                // Unchanged: refresh the cache timestamps.
                touchNode(nodeImpl.getId());
            }
        }

        // Store on the database.
        mServiceProvider.storeNode(nodeImpl);

        // Notify the observers.
        final DirectoryService.Node node = new NodeImpl.ToNode(nodeImpl);
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((DirectoryService.ServiceObserver) serviceObserver).onAddNode(requestId, node);
                }
            });
        }
    }

    /**
     * Removes one node from the database and the cache, detaches it from its cached parent and
     * notifies observers. The handlers also call it with request id 0 for each child that a newer
     * parent record no longer lists. The removed node's cached descendants stay in the cache.
     */
    private void onDeleteNode(final long requestId, final UUID nodeId) {

        // The database delete runs whether or not the node is cached.
        mServiceProvider.deleteNode(nodeId);

        NodeImpl nodeImpl;

        // Update cache.
        synchronized (this) {
            // The parent link can be cleared only when the node was cached, because parent-id is
            // read from the removed object.
            nodeImpl = mNodeImpls.remove(nodeId);
        }
        if (nodeImpl != null) {

            // Remove NodeImpl reference in the parent node.
            NodeImpl parentNodeImpl;

            synchronized (this) {
                parentNodeImpl = mNodeImpls.get(nodeImpl.getParentId());
            }
            if (parentNodeImpl != null) {
                parentNodeImpl.deleteNodeId(nodeImpl.getId());
            }
        }

        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((DirectoryService.ServiceObserver) serviceObserver).onDeleteNode(requestId, nodeId);
                }
            });
        }
    }

    /**
     * Same flow as onGetNode, but it persists through updateNode and calls onUpdateNode on
     * observers. If parent-id changed, the node id is not moved between the parents' cached child
     * lists here.
     */
    private void onUpdateNode(final long requestId, NodeImpl nodeImpl) {

        if (!nodeImpl.isValidNode()) {
            mEvrorenImpl.getManagementServiceImpl().assertNotReached(LOG_TAG, "onUpdateNode:-1-: nodeId=" + nodeImpl.getId());
            return;
        }

        NodeImpl lNodeImpl;

        // Update in cache.
        synchronized (this) {
            lNodeImpl = mNodeImpls.put(nodeImpl.getId(), nodeImpl);
        }

        //
        // If the modification-date has changed, delete the children that are
        // no longer listed so that the notifications will be sent.
        //
        if (lNodeImpl != null) {
            if (lNodeImpl.getModificationDate() != nodeImpl.getModificationDate()) {
                List<UUID> deletedNodeIds = new ArrayList<>();
                for (UUID oldId : lNodeImpl.getNodeIds()) {
                    if (!nodeImpl.getNodeIds().contains(oldId)) {
                        deletedNodeIds.add(oldId);
                    }
                }

                for (UUID nodeId : deletedNodeIds) {
                    onDeleteNode(0L, nodeId);
                }
            } else {

                // Unchanged: refresh the cache timestamps.
                touchNode(nodeImpl.getId());
            }
        }

        // Store on the database.
        mServiceProvider.updateNode(nodeImpl);

        // Notify the observers.
        final DirectoryService.Node node = new NodeImpl.ToNode(nodeImpl);
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((DirectoryService.ServiceObserver) serviceObserver).onUpdateNode(requestId, node);
                }
            });
        }
    }

    /**
     * Sets the current nanoTime on a cached node, then recurses on each child id it lists. A child
     * that is not cached ends that branch. The lock is held only for each lookup. Example: for
     * context C with child N1, whose child is N2, touchNode(C) stamps C, then N1, then N2.
     */
    private void touchNode(UUID id) {

        // Get cached node and touch it, then its children.
        NodeImpl nodeImpl;
        synchronized (this) {
            nodeImpl = mNodeImpls.get(id);
        }
        if (nodeImpl != null) {
            nodeImpl.setTimestamp(System.nanoTime());
            // The child list is iterated outside the lock, and recursion depth grows with the
            // depth of the cached subtree.
            for (UUID nodeId : nodeImpl.getNodeIds()) {
                touchNode(nodeId);
            }
        }
    }
}
