/*
 * Acts as the client for twincode requests: each public request method drops the call when the
 * service is off, and otherwise builds one SET IQ addressed to mServiceJid with the caller's
 * requestId, an action string and its values. Replies arrive through a packet listener that is
 * registered only between onConnect and onDisconnect. The listener dispatches on the reply's
 * action to private on* handlers. Those handlers may update the in-memory map and the database
 * provider, and then queue one runnable per observer on the evroren executor. getTwincode is the
 * only request that can be answered locally, from memory or the database, before anything is sent.
 * The map is the shared state: every read or write of it happens under synchronized(this), and
 * sign-out empties it.
 */
package org.evroren.device.android.evroren.twincode.inbound;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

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
import org.evroren.device.android.evroren.TwincodeInboundService;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.datatype.ArrayData;
import org.evroren.device.android.evroren.datatype.Data;
import org.evroren.device.android.evroren.datatype.PrimitiveData;
import org.evroren.device.android.evroren.datatype.StringData;
import org.evroren.device.android.evroren.twincode.TwincodePacketProvider;

/**
 * Client side of the inbound twincode service: sends requests as IQ packets, keeps an in-memory
 * and database cache of twincodes, and hands every server reply to observers on the evroren
 * executor.
 */
public class TwincodeInboundServiceImpl extends BaseServiceImpl implements TwincodeInboundService {
    private static final String LOG_TAG = "TwincodeInboundServiceImpl";
    /**
     * Logging runs only while this flag is true, so with false every Log.d block in this class is
     * skipped.
     */
    private static final boolean DEBUG = false;

    /**
     * The name is looked up by the ordinal of TWINCODE_INBOUND_SERVICE_ID, so the order of
     * SERVICE_NAMES must follow the order of that enum.
     */
    public static final String EVROREN_SERVICE = SERVICE_NAMES[BaseService.BaseServiceId.TWINCODE_INBOUND_SERVICE_ID.ordinal()];

    /**
     * Database side of the cache: loads, stores, updates and deletes twincodes, and receives the
     * SQLite create, upgrade and open calls forwarded below.
     */
    private TwincodeInboundServiceProvider mServiceProvider;
    private final String mServiceJid;
    /**
     * In-memory cache keyed by twincode id. Every access to the map is inside synchronized(this),
     * and getTwincode keeps at most one instance per id.
     */
    private HashMap<UUID, TwincodeInboundImpl> mTwincodeInboundImpls;
    /**
     * The filter and the listener are built once in the constructor and reused by onConnect and
     * onDisconnect, so the removal targets the same listener object that was added.
     */
    private PacketFilter mPacketFilter;
    private PacketListener mPacketListener;

    //
    // Override BaseServiceImpl methods
    //

    public TwincodeInboundServiceImpl(EvrorenImpl evrorenImpl, Connection connection) {

        super(evrorenImpl, connection);

        // A default configuration is in place until configure replaces it.
        setServiceConfiguration(new TwincodeInboundServiceConfiguration());

        mServiceProvider = new TwincodeInboundServiceProvider();
        // Requests are addressed to this service name under the XMPP domain.
        mServiceJid = EVROREN_SERVICE + "." + mEvrorenImpl.getDomain();
        mTwincodeInboundImpls = new HashMap<>();

        mPacketFilter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {

                // Only service IQs pass the filter, which makes the unchecked cast at the top of
                // processPacket hold.
                return packet instanceof TwincodeInboundServiceIQ;
            }
        };

        mPacketListener = new PacketListener() {

            @Override
            public void processPacket(final Packet packet) {

                // The action selects the handler, and requestId ties the reply to the caller's
                // request. An action that matches no branch below is dropped without any callback.
                final TwincodeInboundServiceIQ twincodeInboundServiceIQ = (TwincodeInboundServiceIQ)packet;
                final String action = twincodeInboundServiceIQ.getAction();
                final long requestId = twincodeInboundServiceIQ.getRequestId();

                // An error reply returns right after its callbacks are queued, so it never reaches
                // the action branches below.
                if ("evroren:twincode:inbound:on-error".equals(action)) {

                    // The code and parameter are read once and captured by every observer's
                    // runnable.
                    final ErrorCode errorCode = twincodeInboundServiceIQ.getErrorCodeValue("code");
                    final String errorParameter = twincodeInboundServiceIQ.getStringValue("parameter");

                    for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                        final Runnable runnable = new Runnable() {
                            @Override
                            public void run() {

                                ((TwincodeInboundService.ServiceObserver)serviceObserver).onError(requestId, errorCode, errorParameter);
                            }
                        };
                        // Callbacks run on the evroren executor, not on the thread that delivered
                        // the packet.
                        mEvrorenImpl.getEvrorenExecutor().execute(runnable);
                    }
                    return;
                }

                if ("evroren:twincode:inbound:on-get-twincode".equals(action)) {

                    // A reply with only the id and the modification date means the cached twincode is unchanged
                    if (twincodeInboundServiceIQ.recordDataSize() == 2) {
                        final UUID id = twincodeInboundServiceIQ.getUUIDValue("id");
                        final long modificationDate = twincodeInboundServiceIQ.getLongValue("modification-date");

                        // No observer is called on this short path; only the cached entry's
                        // timestamp can change.
                        onGetTwincodeId(id, modificationDate);
                    } else {
                        // Any larger record is a full twincode. It is parsed with a fresh
                        // timestamp, then cached, stored and passed to observers.
                        onGetTwincode(requestId, getTwincode(twincodeInboundServiceIQ));
                    }

                } else if ("evroren:twincode:inbound:on-refresh-twincode".equals(action)) {

                    // The same two-field rule as above applies to the answer to the background
                    // refresh that getTwincode sends with the cached modification date.
                    if (twincodeInboundServiceIQ.recordDataSize() == 2) {
                        final UUID id = twincodeInboundServiceIQ.getUUIDValue("id");
                        final long modificationDate = twincodeInboundServiceIQ.getLongValue("modification-date");

                        onRefreshTwincodeId(id, modificationDate);
                    } else {
                        onRefreshTwincode(requestId, getTwincode(twincodeInboundServiceIQ));
                    }

                } else if ("evroren:twincode:inbound:on-deploy-twincode".equals(action)) {

                    final UUID id = twincodeInboundServiceIQ.getUUIDValue("id");

                    // Deploy, bind and unbind replies carry only the id and leave the cache
                    // untouched, while undeploy also drops the cached and stored copy.
                    onDeployTwincode(requestId, id);

                } else if ("evroren:twincode:inbound:on-undeploy-twincode".equals(action)) {

                    final UUID id = twincodeInboundServiceIQ.getUUIDValue("id");

                    onUndeployTwincode(requestId, id);

                } else if ("evroren:twincode:inbound:on-update-twincode".equals(action)) {

                    onUpdateTwincode(requestId, getTwincode(twincodeInboundServiceIQ));

                } else if ("evroren:twincode:inbound:on-bind-twincode".equals(action)) {

                    final UUID id = twincodeInboundServiceIQ.getUUIDValue("id");

                    onBindTwincode(requestId, id);

                } else if ("evroren:twincode:inbound:on-unbind-twincode".equals(action)) {

                    final UUID id = twincodeInboundServiceIQ.getUUIDValue("id");

                    onUnbindTwincode(requestId, id);

                } else if ("evroren:twincode:outbound:on-invoke-twincode".equals(action)) {

                    // Invocation events carry the outbound prefix in their action even though this
                    // inbound listener receives them.
                    final UUID id = twincodeInboundServiceIQ.getUUIDValue("id");
                    final UUID invocationId = twincodeInboundServiceIQ.getUUIDValue("invocation-id");
                    // Named lAction to keep it apart from the reply's own action field, which
                    // chose this branch.
                    final String lAction = twincodeInboundServiceIQ.getStringValue("action");
                    final List<AttributeNameValue> attributes = new ArrayList<>();
                    final Data attributeFields = twincodeInboundServiceIQ.getData("attributes");

                    // Attributes are optional. Without an array, observers receive an empty list,
                    // never null.
                    if (attributeFields != null && attributeFields.isArrayData()) {
                        final ArrayData arrayData = (ArrayData)attributeFields;

                        final List<Data> attributeValues = arrayData.getValues();
                        for (Data field : attributeValues) {
                            if (field.isPrimitiveData()) {
                                final PrimitiveData<?> primitiveData = (PrimitiveData<?>)field;

                                // Only string and bitmap primitives become attributes; a primitive
                                // of any other type is skipped. The list keeps the order of the
                                // array.
                                if ("string".equals(primitiveData.getType())) {
                                    attributes.add(new AttributeNameStringValue(primitiveData.getName(), primitiveData.getStringValue()));
                                } else if ("bitmap".equals(primitiveData.getType())) {
                                    attributes.add(new AttributeNameBitmapValue(primitiveData.getName(), primitiveData.getBitmapValue()));
                                }
                            } else if (field.isVoidData()) {
                                // A void entry keeps only the attribute name.
                                attributes.add(new AttributeNameVoidValue(field.getName()));
                            }
                        }
                    }

                    onInvokeTwincode(requestId, invocationId, id, lAction, attributes);

                } else if ("evroren:twincode:inbound:on-acknowledge-invocation".equals(action)) {

                    // Only the requestId is read from this reply.
                    onAcknowledgeInvocation(requestId);

                } else if ("evroren:twincode:inbound:on-trigger-pending-invocations".equals(action)) {

                    onTriggerPendingInvocations(requestId);
                }
            }
        };
    }

    @Override
    public void configure(BaseServiceConfiguration baseServiceConfiguration) {
        if (DEBUG) {
            Log.d(LOG_TAG, "configure: baseServiceConfiguration=" + baseServiceConfiguration);
        }

        // A null or foreign configuration marks the service unconfigured and changes nothing else,
        // neither the on state nor the sync task.
        if (baseServiceConfiguration == null
                || !(baseServiceConfiguration instanceof TwincodeInboundServiceConfiguration)) {

            setConfigured(false);

        } else {

            // A fresh default configuration is installed instead of the argument. Only serviceOn
            // and cacheExpireTimeout are taken from the argument.
            TwincodeInboundServiceConfiguration twincodeInboundServiceConfiguration = new TwincodeInboundServiceConfiguration();

            setServiceConfiguration(twincodeInboundServiceConfiguration);

            setServiceOn(baseServiceConfiguration.serviceOn);
            setConfigured(true);
            // The sync task is started with the cache expiry timeout after the on state and the
            // configured flag have been set.
            startSyncTask(baseServiceConfiguration.cacheExpireTimeout);
        }
    }

    @Override
    public void onCreate() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onCreate");
        }

        super.onCreate();

        // register the twincode packet providers
        TwincodePacketProvider.init();
    }

    @Override
    public void onConnect() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onConnect");
        }

        super.onConnect();

        // Replies are received only while this registration is in place, and it must stay paired
        // with the removal in onDisconnect.
        mConnection.addPacketListener(mPacketListener, mPacketFilter);
    }

    @Override
    public void onDisconnect() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onDisconnect");
        }

        super.onDisconnect();

        // Once the listener is removed, no reply reaches the handlers until the next onConnect
        // registers it again.
        mConnection.removePacketListener(mPacketListener);
    }

    @Override
    public void onSignOut() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onSignOut");
        }

        super.onSignOut();

        // Only the in-memory cache is cleared here. This method does not touch the database.
        synchronized (this) {
            mTwincodeInboundImpls.clear();
        }
    }

    //
    // Database methods
    //

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onCreate: SQLiteDatabase=" + db);
        }

        super.onCreate(db);
        // The provider creates or upgrades its tables after the base class has done its part.
        mServiceProvider.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onUpgrade: SQLLiteDatabase=" + db + " oldVersion=" + oldVersion + " newVersion=" + newVersion);
        }

        super.onUpgrade(db, oldVersion, newVersion);
        mServiceProvider.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        mServiceProvider.onOpen(db);
    }

    //
    // Implement TwincodeInboundService methods
    //

    @Override
    public void getTwincode(final long requestId, final UUID twincodeInboundId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getTwincode: requestId=" + requestId + " twincodeInboundId=" + twincodeInboundId);
        }

        // With the service off the request is dropped: nothing is sent and no observer is called.
        // Every request method below follows the same rule.
        if (!isServiceOn()) {
            return;
        }

        TwincodeInboundImpl twincodeInboundImpl;
        synchronized (this) {
            // Lookup order is memory first, then the database, then the server.
            twincodeInboundImpl = mTwincodeInboundImpls.get(twincodeInboundId);
        }

        if (twincodeInboundImpl == null) {

            // The database load runs outside the lock, so other threads are not held up by disk
            // access.
            twincodeInboundImpl = mServiceProvider.loadTwincode(twincodeInboundId);
            if (twincodeInboundImpl != null) {

                synchronized (this) {

                    // Another thread may have cached the same id while the load ran. The existing
                    // entry wins, so all callers keep sharing one instance.
                    TwincodeInboundImpl lTwincodeInboundImpl = mTwincodeInboundImpls.get(twincodeInboundImpl.getId());
                    if (lTwincodeInboundImpl != null) {
                        twincodeInboundImpl = lTwincodeInboundImpl;

                    } else {
                        mTwincodeInboundImpls.put(twincodeInboundImpl.getId(), twincodeInboundImpl);
                    }
                }
            }
        }
        if (twincodeInboundImpl != null) {

            // Observers get a TwincodeInbound built from the cached entry through
            // ToTwincodeInbound.
            final TwincodeInbound twincodeInbound = new TwincodeInboundImpl.ToTwincodeInbound(twincodeInboundImpl);
            // Each observer gets its own runnable on the evroren executor, so callbacks never run
            // on the packet thread; every registered observer must be a
            // TwincodeInboundService.ServiceObserver for the cast to hold.
            for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        ((TwincodeInboundService.ServiceObserver)serviceObserver).onGetTwincode(requestId, twincodeInbound);
                    }
                };
                mEvrorenImpl.getEvrorenExecutor().execute(runnable);
            }

            // The cached twincode is returned first and refreshed in the background when it has expired
            if (isExpiredTimestamp(twincodeInboundImpl.getTimestamp())) {
                final TwincodeInboundServiceIQ iq = new TwincodeInboundServiceIQ();

                iq.setPacketID(Packet.nextID());
                iq.setType(IQ.Type.SET);
                iq.setFrom(mEvrorenImpl.getFullJid());
                iq.setTo(mServiceJid);
                // The refresh IQ carries request id 0 while sendPacket still receives the caller's
                // requestId. The cached modification date is sent so that a two-field reply of id
                // and date can confirm it, which onRefreshTwincodeId handles.
                iq.setRequestId(0);
                iq.setAction("evroren:twincode:inbound:refresh-twincode");
                iq.addUUIDValue("id", twincodeInboundId);
                iq.addLongValue("modification-date", twincodeInboundImpl.getModificationDate());

                sendPacket(requestId, iq);
            }

            // A cache hit never falls through to the get-twincode request below, whether or not a
            // refresh was sent.
            return;
        }

        final TwincodeInboundServiceIQ iq = new TwincodeInboundServiceIQ();

        iq.setPacketID(Packet.nextID());
        iq.setType(IQ.Type.SET);
        iq.setFrom(mEvrorenImpl.getFullJid());
        iq.setTo(mServiceJid);
        iq.setRequestId(requestId);
        iq.setAction("evroren:twincode:inbound:get-twincode");
        iq.addUUIDValue("id", twincodeInboundId);
        // Nothing is cached for this id, so 0 is sent as the modification date. The reply is
        // handled under on-get-twincode, and a full record there fills the cache.
        iq.addLongValue("modification-date", 0);

        sendPacket(requestId, iq);
    }

    @Override
    public void deployTwincode(long requestId, UUID twincodeInboundId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "deployTwincode: requestId=" + requestId + " twincodeInboundId=" + twincodeInboundId);
        }

        if (!isServiceOn()) {
            return;
        }

        // Like the other request methods below, this builds and sends a single SET IQ. The outcome
        // arrives later through the packet listener, not as a return value.
        final TwincodeInboundServiceIQ iq = new TwincodeInboundServiceIQ();

        iq.setPacketID(Packet.nextID());
        iq.setType(IQ.Type.SET);
        iq.setFrom(mEvrorenImpl.getFullJid());
        iq.setTo(mServiceJid);
        iq.setRequestId(requestId);
        iq.setAction("evroren:twincode:inbound:deploy-twincode");
        iq.addUUIDValue("id", twincodeInboundId);

        sendPacket(requestId, iq);
    }

    @Override
    public void undeployTwincode(long requestId, UUID twincodeInboundId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "undeployTwincode: requestId=" + requestId + " twincodeInboundId=" + twincodeInboundId);
        }

        if (!isServiceOn()) {
            return;
        }

        final TwincodeInboundServiceIQ iq = new TwincodeInboundServiceIQ();

        iq.setPacketID(Packet.nextID());
        iq.setType(IQ.Type.SET);
        iq.setFrom(mEvrorenImpl.getFullJid());
        iq.setTo(mServiceJid);
        iq.setRequestId(requestId);
        iq.setAction("evroren:twincode:inbound:undeploy-twincode");
        iq.addUUIDValue("id", twincodeInboundId);

        sendPacket(requestId, iq);
    }

    @Override
    public void updateTwincode(final long requestId, final UUID twincodeInboundId, final List<AttributeNameValue> attributes, final List<String> deleteAttributeNames) {
        if (DEBUG) {
            Log.d(LOG_TAG, "updateTwincode: requestId=" + requestId + " twincodeInboundId=" + twincodeInboundId + " attributes=" + attributes + " deleteAttributeNames=" + deleteAttributeNames);
        }

        if (!isServiceOn()) {
            return;
        }

        final TwincodeInboundServiceIQ iq = new TwincodeInboundServiceIQ();

        iq.setPacketID(Packet.nextID());
        iq.setType(IQ.Type.SET);
        iq.setFrom(mEvrorenImpl.getFullJid());
        iq.setTo(mServiceJid);
        iq.setRequestId(requestId);
        iq.setAction("evroren:twincode:inbound:update-twincode");
        iq.addUUIDValue("id", twincodeInboundId);
        // A null or empty list is left out of the IQ entirely rather than sent as an empty array.
        if (attributes != null && attributes.size() > 0) {
            ArrayData attributeFields = new ArrayData("attributes");
            attributeFields.addData(attributes);
            iq.addData(attributeFields);
        }
        if (deleteAttributeNames != null && deleteAttributeNames.size() > 0) {
            ArrayData attributeFields = new ArrayData("delete-attribute-names");
            for (String deleteAttributeName : deleteAttributeNames) {
                // Each name is added as a string with a null name. For example, names a and b give
                // a delete-attribute-names array holding two string values, a then b.
                PrimitiveData<?> nameField = new StringData(null, deleteAttributeName);
                attributeFields.addData(nameField);
            }
            iq.addData(attributeFields);
        }

        sendPacket(requestId, iq);
    }

    @Override
    public void bindTwincode(long requestId, UUID twincodeInboundId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "bindTwincode: requestId=" + requestId + " twincodeInboundId=" + twincodeInboundId);
        }

        if (!isServiceOn()) {
            return;
        }

        final TwincodeInboundServiceIQ iq = new TwincodeInboundServiceIQ();

        iq.setPacketID(Packet.nextID());
        iq.setType(IQ.Type.SET);
        iq.setFrom(mEvrorenImpl.getFullJid());
        iq.setTo(mServiceJid);
        iq.setRequestId(requestId);
        iq.setAction("evroren:twincode:inbound:bind-twincode");
        iq.addUUIDValue("id", twincodeInboundId);

        sendPacket(requestId, iq);
    }

    @Override
    public void unbindTwincode(long requestId, UUID twincodeInboundId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "unbindTwincode: requestId=" + requestId + " twincodeInboundId=" + twincodeInboundId);
        }

        if (!isServiceOn()) {
            return;
        }

        final TwincodeInboundServiceIQ iq = new TwincodeInboundServiceIQ();

        iq.setPacketID(Packet.nextID());
        iq.setType(IQ.Type.SET);
        iq.setFrom(mEvrorenImpl.getFullJid());
        iq.setTo(mServiceJid);
        iq.setRequestId(requestId);
        iq.setAction("evroren:twincode:inbound:unbind-twincode");
        iq.addUUIDValue("id", twincodeInboundId);

        sendPacket(requestId, iq);
    }

    @Override
    public void acknowledgeInvocation(final long requestId, final UUID invocationId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "acknowledgeInvocation: requestId=" + requestId + " invocationId=" + invocationId);
        }

        if (!isServiceOn()) {
            return;
        }

        final TwincodeInboundServiceIQ iq = new TwincodeInboundServiceIQ();

        iq.setPacketID(Packet.nextID());
        iq.setType(IQ.Type.SET);
        iq.setFrom(mEvrorenImpl.getFullJid());
        iq.setTo(mServiceJid);
        iq.setRequestId(requestId);
        // The request uses the outbound action prefix, and the listener matches its reply as
        // on-acknowledge-invocation under the inbound prefix.
        iq.setAction("evroren:twincode:outbound:acknowledge-invocation");
        iq.addUUIDValue("invocation-id", invocationId);

        sendPacket(requestId, iq);
    }

    @Override
    public void triggerPendingInvocations(final long requestId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "triggerPendingInvocations: requestId=" + requestId);
        }

        if (!isServiceOn()) {
            return;
        }

        final TwincodeInboundServiceIQ iq = new TwincodeInboundServiceIQ();

        iq.setPacketID(Packet.nextID());
        iq.setType(IQ.Type.SET);
        iq.setFrom(mEvrorenImpl.getFullJid());
        iq.setTo(mServiceJid);
        iq.setRequestId(requestId);
        // The IQ carries no twincode id, only the action and the requestId.
        iq.setAction("evroren:twincode:inbound:trigger-pending-invocations");

        sendPacket(requestId, iq);
    }

    @Override
    public void evictTwincode(final UUID twincodeInboundId) {
        // Eviction only sets the timestamp to 0 and keeps the entry, so the next getTwincode still
        // answers from memory and then asks isExpiredTimestamp whether to send a refresh. An id
        // that is not in memory is ignored.
        synchronized (this) {
            final TwincodeInboundImpl twincodeInboundImpl = mTwincodeInboundImpls.get(twincodeInboundId);
            if (twincodeInboundImpl != null) {
                twincodeInboundImpl.setTimestamp(0L);
            }
        }
    }

    @Override
    public void evictAll() {
        if (DEBUG) {
            Log.d(LOG_TAG, "evictAll");
        }

        // No map entry is touched here; the current nanoTime is handed to setExpireBefore.
        setExpireBefore(System.nanoTime());
    }

    //
    // Private methods
    //

    private TwincodeInboundImpl getTwincode(TwincodeInboundServiceIQ twincodeInboundIQ) {

        // Builds a cache entry from a full reply, and is shared by the get, refresh and update
        // replies. The attribute parsing matches the one in the invocation branch of the listener.
        final UUID id = twincodeInboundIQ.getUUIDValue("id");
        final long modificationDate = twincodeInboundIQ.getLongValue("modification-date");
        final List<AttributeNameValue> attributes = new ArrayList<>();
        final Data attributeFields = twincodeInboundIQ.getData("attributes");

        if (attributeFields != null && attributeFields.isArrayData()) {
            final ArrayData arrayData = (ArrayData)attributeFields;

            final List<Data> attributeValues = arrayData.getValues();
            for (Data field : attributeValues) {
                if (field.isPrimitiveData()) {
                    final PrimitiveData<?> primitiveData = (PrimitiveData<?>)field;

                    if ("string".equals(primitiveData.getType())) {
                        attributes.add(new AttributeNameStringValue(primitiveData.getName(), primitiveData.getStringValue()));
                    } else if ("bitmap".equals(primitiveData.getType())) {
                        attributes.add(new AttributeNameBitmapValue(primitiveData.getName(), primitiveData.getBitmapValue()));
                    }
                } else if (field.isVoidData()) {
                    attributes.add(new AttributeNameVoidValue(field.getName()));
                }
            }
        }

        // The timestamp is nanoTime at parse time, so freshness counts from receipt. nanoTime
        // values only compare within one process run and have no relation to modification-date.
        return new TwincodeInboundImpl(id, modificationDate, System.nanoTime(), attributes);
    }

    private void onGetTwincode(final long requestId, final TwincodeInboundImpl twincodeInboundImpl) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onGetTwincode: requestId=" + requestId + " twincodeInboundImpl=" + twincodeInboundImpl);
        }

        synchronized (this) {
            // The reply replaces any cached entry for this id, including one that another caller
            // still holds.
            mTwincodeInboundImpls.put(twincodeInboundImpl.getId(), twincodeInboundImpl);
        }

        // Storing happens before the runnables are queued, so a callback that reads the cache or
        // the database already sees the new copy.
        mServiceProvider.storeTwincode(twincodeInboundImpl);

        final TwincodeInbound twincodeInbound = new TwincodeInboundImpl.ToTwincodeInbound(twincodeInboundImpl);
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    ((TwincodeInboundService.ServiceObserver)serviceObserver).onGetTwincode(requestId, twincodeInbound);
                }
            };
            mEvrorenImpl.getEvrorenExecutor().execute(runnable);
        }
    }

    private void onGetTwincodeId(final UUID twincodeInboundId, final long modificationDate) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onGetTwincodeId: twincodeInboundId=" + twincodeInboundId + " modificationDate=" + modificationDate);
        }

        // The management service's assertNotReached is called with the id before the same
        // two-field handling as onRefreshTwincodeId runs.
        mEvrorenImpl.getManagementServiceImpl().assertNotReached(LOG_TAG, "onGetTwincodeId:-1-: twincodeInboundId=" + twincodeInboundId);

        TwincodeInboundImpl twincodeInboundImpl;
        synchronized (this) {
            twincodeInboundImpl = mTwincodeInboundImpls.get(twincodeInboundId);
        }

        if (twincodeInboundImpl != null && twincodeInboundImpl.getModificationDate() == modificationDate) {
            // Only a matching modification date renews the timestamp. A mismatch, or an id missing
            // from memory, leaves the cache as it is.
            twincodeInboundImpl.setTimestamp(System.nanoTime());
        }
    }

    private void onRefreshTwincode(final long requestId, final TwincodeInboundImpl twincodeInboundImpl) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onRefreshTwincode: requestId=" + requestId + " twincodeInboundImpl=" + twincodeInboundImpl);
        }

        synchronized (this) {
            mTwincodeInboundImpls.put(twincodeInboundImpl.getId(), twincodeInboundImpl);
        }

        // Same steps as onGetTwincode, except that observers are called through onRefreshTwincode
        // instead of onGetTwincode.
        mServiceProvider.storeTwincode(twincodeInboundImpl);

        final TwincodeInbound twincodeInbound = new TwincodeInboundImpl.ToTwincodeInbound(twincodeInboundImpl);
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    ((TwincodeInboundService.ServiceObserver)serviceObserver).onRefreshTwincode(requestId, twincodeInbound);
                }
            };
            mEvrorenImpl.getEvrorenExecutor().execute(runnable);
        }
    }

    private void onRefreshTwincodeId(UUID twincodeInboundId, long modificationDate) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onRefreshTwincodeId: twincodeInboundId=" + twincodeInboundId + " modificationDate=" + modificationDate);
        }

        TwincodeInboundImpl twincodeInboundImpl;
        synchronized (this) {
            twincodeInboundImpl = mTwincodeInboundImpls.get(twincodeInboundId);
        }

        // Example: cached date 42 and reply date 42 renew the timestamp to now, while reply date
        // 43 against cached 42 changes nothing, so the entry stays expired.
        if (twincodeInboundImpl != null && twincodeInboundImpl.getModificationDate() == modificationDate) {
            twincodeInboundImpl.setTimestamp(System.nanoTime());
        }
    }

    private void onDeployTwincode(final long requestId, final UUID twincodeInboundId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onDeployTwincode: requestId=" + requestId + " twincodeInboundId=" + twincodeInboundId);
        }

        // No cache or database change is made; the id is only forwarded to observers.
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    ((TwincodeInboundService.ServiceObserver)serviceObserver).onDeployTwincode(requestId, twincodeInboundId);
                }
            };
            mEvrorenImpl.getEvrorenExecutor().execute(runnable);
        }
    }

    private void onUndeployTwincode(final long requestId, final UUID twincodeInboundId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onUndeployTwincode: requestId=" + requestId + " twincodeInboundId=" + twincodeInboundId);
        }

        synchronized (this) {
            // Both the memory and database copies are removed before observers are notified, so a
            // later getTwincode for this id goes to the server.
            mTwincodeInboundImpls.remove(twincodeInboundId);
        }
        mServiceProvider.deleteTwincode(twincodeInboundId);

        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    ((TwincodeInboundService.ServiceObserver)serviceObserver).onUndeployTwincode(requestId, twincodeInboundId);
                }
            };
            mEvrorenImpl.getEvrorenExecutor().execute(runnable);
        }
    }

    private void onUpdateTwincode(final long requestId, final TwincodeInboundImpl twincodeInboundImpl) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onUpdateTwincode: requestId=" + requestId + " twincodeInboundImpl=" + twincodeInboundImpl);
        }

        synchronized (this) {
            mTwincodeInboundImpls.put(twincodeInboundImpl.getId(), twincodeInboundImpl);
        }

        // Uses the provider's updateTwincode, whereas the get and refresh handlers use
        // storeTwincode.
        mServiceProvider.updateTwincode(twincodeInboundImpl);

        final TwincodeInbound twincodeInbound = new TwincodeInboundImpl.ToTwincodeInbound(twincodeInboundImpl);
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    ((TwincodeInboundService.ServiceObserver)serviceObserver).onUpdateTwincode(requestId, twincodeInbound);
                }
            };
            mEvrorenImpl.getEvrorenExecutor().execute(runnable);
        }
    }

    private void onBindTwincode(final long requestId, final UUID twincodeInboundId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onBindTwincode: requestId=" + requestId + " twincodeInboundId=" + twincodeInboundId);
        }

        // Bind results are forwarded without touching the cache.
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    ((TwincodeInboundService.ServiceObserver)serviceObserver).onBindTwincode(requestId, twincodeInboundId);
                }
            };
            mEvrorenImpl.getEvrorenExecutor().execute(runnable);
        }
    }

    private void onUnbindTwincode(final long requestId, final UUID twincodeInboundId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onUnbindTwincode: requestId=" + requestId + " twincodeInboundId=" + twincodeInboundId);
        }

        // Unbind results are forwarded without touching the cache.
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    ((TwincodeInboundService.ServiceObserver)serviceObserver).onUnbindTwincode(requestId, twincodeInboundId);
                }
            };
            mEvrorenImpl.getEvrorenExecutor().execute(runnable);
        }
    }

    private void onInvokeTwincode(final long requestId, final UUID invocationId, final UUID twincodeInboundId, final String action, final List<AttributeNameValue> attributes) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onInvokeTwincode: requestId=" + requestId + " invocationId=" + invocationId + " twincodeInboundId=" + twincodeInboundId + " action=" + action + " attributes=" + attributes);
        }

        // The attribute list built in the listener is passed as is to every observer, so all of
        // them share one list instance.
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    ((TwincodeInboundService.ServiceObserver)serviceObserver).onInvokeTwincode(requestId, invocationId, twincodeInboundId, action, attributes);
                }
            };
            mEvrorenImpl.getEvrorenExecutor().execute(runnable);
        }
    }

    private void onAcknowledgeInvocation(final long requestId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onAcknowledgeInvocation: requestId=" + requestId);
        }

        // Only the requestId comes back, and it is forwarded unchanged.
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    ((TwincodeInboundService.ServiceObserver)serviceObserver).onAcknowledgeInvocation(requestId);
                }
            };
            mEvrorenImpl.getEvrorenExecutor().execute(runnable);
        }
    }

    private void onTriggerPendingInvocations(final long requestId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onTriggerPendingInvocations: requestId=" + requestId);
        }

        // Same forwarding pattern as the handlers above: one runnable per observer on the evroren
        // executor.
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    ((TwincodeInboundService.ServiceObserver)serviceObserver).onTriggerPendingInvocations(requestId);
                }
            };
            mEvrorenImpl.getEvrorenExecutor().execute(runnable);
        }
    }
}
