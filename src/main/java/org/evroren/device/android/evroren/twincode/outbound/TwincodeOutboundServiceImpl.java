/*
 * Caches outbound twincodes and fetches them from a per-domain server address; each cached
 * twincode is a record keyed by UUID that holds a modification date, a System.nanoTime stamp and a
 * list of attributes. The same server address also receives deploy, undeploy, update and invoke
 * requests, all sent as IQ packets. A read tries the in-memory map first, then the SQLite-backed
 * provider, then the server. A cached hit answers observers at once, and if its stamp has expired
 * it also sends a refresh carrying the known modification date. Replies come through a packet
 * listener that is added on connect and removed on disconnect; it routes each action string to an
 * on- handler, which updates the map and provider and then notifies every observer on the Evroren
 * executor. The map is shared between caller threads and the packet thread, and every read or
 * write of it holds the service's monitor.
 */
package org.evroren.device.android.evroren.twincode.outbound;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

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
import org.evroren.device.android.evroren.TwincodeOutboundService;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.datatype.ArrayData;
import org.evroren.device.android.evroren.datatype.BitmapData;
import org.evroren.device.android.evroren.datatype.Data;
import org.evroren.device.android.evroren.datatype.LongData;
import org.evroren.device.android.evroren.datatype.PrimitiveData;
import org.evroren.device.android.evroren.datatype.StringData;
import org.evroren.device.android.evroren.twincode.TwincodePacketProvider;

//
// Implementation: TwincodeOutboundServiceImpl
//

public class TwincodeOutboundServiceImpl extends BaseServiceImpl implements TwincodeOutboundService {
    private static final String LOG_TAG = "TwincodeOutboundServiceImpl";
    private static final boolean DEBUG = false;

    /**
     * The service name is picked by the enum ordinal, so the order of SERVICE_NAMES must match the
     * order of BaseServiceId.
     */
    public static final String EVROREN_SERVICE = SERVICE_NAMES[BaseServiceId.TWINCODE_OUTBOUND_SERVICE_ID.ordinal()];

    private TwincodeOutboundServiceProvider mServiceProvider;
    /**
     * Built once as EVROREN_SERVICE + "." + domain. It is the "to" address of every request and
     * the suffix of every peer id.
     */
    private final String mServiceJid;
    /**
     * The in-memory cache, keyed by twincode id. Entries are added by lookups and server replies,
     * removed by undeploy, and all dropped on sign-out. Every access to the map itself is inside
     * synchronized(this).
     */
    private HashMap<UUID, TwincodeOutboundImpl> mTwincodeOutboundImpls;

    private PacketFilter mPacketFilter;
    private PacketListener mPacketListener;

    public TwincodeOutboundServiceImpl(EvrorenImpl evrorenImpl, Connection connection) {

        super(evrorenImpl, connection);

        final TwincodeOutboundServiceConfiguration twincodeOutboundServiceConfiguration = new TwincodeOutboundServiceConfiguration();
        setServiceConfiguration(twincodeOutboundServiceConfiguration);

        mServiceProvider = new TwincodeOutboundServiceProvider();
        mServiceJid = EVROREN_SERVICE + "." + mEvrorenImpl.getDomain();
        mTwincodeOutboundImpls = new HashMap<>();

        // The filter accepts only TwincodeOutboundServiceIQ packets, so the unchecked cast in the
        // listener cannot meet another packet type.
        mPacketFilter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {

                return packet instanceof TwincodeOutboundServiceIQ;
            }
        };

        // The listener dispatches on the action string of each reply. An action not listed here is
        // silently ignored, and the request id the server sent back is passed through unchanged.
        mPacketListener = new PacketListener() {
            @Override
            public void processPacket(final Packet packet) {

                final TwincodeOutboundServiceIQ twincodeOutboundServiceIQ = (TwincodeOutboundServiceIQ)packet;
                final String action = twincodeOutboundServiceIQ.getAction();
                final long requestId = twincodeOutboundServiceIQ.getRequestId();

                if ("evroren:twincode:outbound:on-error".equals(action)) {

                    final ErrorCode errorCode = twincodeOutboundServiceIQ.getErrorCodeValue("code");
                    final String errorParameter = twincodeOutboundServiceIQ.getStringValue("parameter");

                    // Each observer is notified in its own task on the Evroren executor, not on
                    // the packet thread. Every registered observer must be a
                    // TwincodeOutboundService.ServiceObserver, or the cast fails.
                    for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {

                        mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                            @Override
                            public void run() {

                                ((TwincodeOutboundService.ServiceObserver) serviceObserver).onError(requestId, errorCode, errorParameter);
                            }
                        });
                    }

                } else if ("evroren:twincode:outbound:on-get-twincode".equals(action)) {

                    // A reply with exactly two record fields carries only the id and modification
                    // date, with no attributes. It is treated as "unchanged" and only confirms the
                    // cached copy; any other size is parsed as a full twincode.
                    if (twincodeOutboundServiceIQ.recordDataSize() == 2) {

                        final UUID id = twincodeOutboundServiceIQ.getUUIDValue("id");
                        final long modificationDate = twincodeOutboundServiceIQ.getLongValue("modification-date");

                        onGetTwincodeId(id, modificationDate);

                    } else {

                        onGetTwincode(requestId, getTwincode(twincodeOutboundServiceIQ));
                    }

                } else if ("evroren:twincode:outbound:on-refresh-twincode".equals(action)) {

                    // Same two-field test as for get replies. A short reply confirms the cached
                    // entry, and a full one replaces it and is stored.
                    if (twincodeOutboundServiceIQ.recordDataSize() == 2) {

                        final UUID id = twincodeOutboundServiceIQ.getUUIDValue("id");
                        final long modificationDate = twincodeOutboundServiceIQ.getLongValue("modification-date");

                        onRefreshTwincodeId(id, modificationDate);

                    } else {

                        onRefreshTwincode(requestId, getTwincode(twincodeOutboundServiceIQ));
                    }

                } else if ("evroren:twincode:outbound:on-deploy-twincode".equals(action)) {

                    final UUID id = twincodeOutboundServiceIQ.getUUIDValue("id");

                    onDeployTwincode(requestId, id);

                } else if ("evroren:twincode:outbound:on-undeploy-twincode".equals(action)) {

                    final UUID id = twincodeOutboundServiceIQ.getUUIDValue("id");

                    onUndeployTwincode(requestId, id);

                } else if ("evroren:twincode:outbound:on-update-twincode".equals(action)) {

                    onUpdateTwincode(requestId, getTwincode(twincodeOutboundServiceIQ));

                } else if ("evroren:twincode:outbound:on-invoke-twincode".equals(action)) {

                    final UUID invocationId = twincodeOutboundServiceIQ.getUUIDValue("invocation-id");

                    onInvokeTwincode(requestId, invocationId);
                }
            }
        };
    }

    /**
     * Only a TwincodeOutboundServiceConfiguration marks the service configured. Any other type, or
     * null, leaves it unconfigured and starts no sync task.
     */
    public void configure(BaseServiceConfiguration baseServiceConfiguration) {

        if (baseServiceConfiguration != null && baseServiceConfiguration instanceof TwincodeOutboundServiceConfiguration) {

            final TwincodeOutboundService.TwincodeOutboundServiceConfiguration twincodeOutboundServiceConfiguration = new TwincodeOutboundService.TwincodeOutboundServiceConfiguration();
            setServiceConfiguration(twincodeOutboundServiceConfiguration);
            setServiceOn(baseServiceConfiguration.serviceOn);
            setConfigured(true);
            // The cache expiry timeout from the given configuration is what starts the periodic
            // sync.
            startSyncTask(baseServiceConfiguration.cacheExpireTimeout);

        } else {

            setConfigured(false);
        }
    }

    //
    // Override BaseServiceImpl methods
    //

    @Override
    public void onSignOut() {

        super.onSignOut();

        synchronized (this) {
            // Only the memory cache is cleared here; rows kept by mServiceProvider are not touched
            // by this method.
            mTwincodeOutboundImpls.clear();
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        TwincodePacketProvider.init();
    }

    @Override
    public void onConnect() {

        super.onConnect();

        // Replies are only received between onConnect and onDisconnect. A reply that arrives while
        // disconnected never reaches the on- handlers.
        mConnection.addPacketListener(mPacketListener, mPacketFilter);
    }

    @Override
    public void onDisconnect() {

        super.onDisconnect();

        // Removes exactly the listener instance that onConnect added, so each connect/disconnect
        // pair leaves no listener behind.
        mConnection.removePacketListener(mPacketListener);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        super.onCreate(db);
        // The provider creates its own tables after the base class, in the same database.
        mServiceProvider.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        super.onUpgrade(db, oldVersion, newVersion);

        mServiceProvider.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {

        mServiceProvider.onOpen(db);
    }

    //
    // Interface TwincodeOutboundService
    //

    public void getTwincode(final long requestId, final UUID twincodeOutboundId) {

        if (isServiceOn()) {
            TwincodeOutboundImpl twincodeOutboundImpl;

            // The lookup is done under the lock, but the database load below is outside it, so two
            // threads may both load the same id from disk.
            synchronized (this) {
                twincodeOutboundImpl = mTwincodeOutboundImpls.get(twincodeOutboundId);
            }

            if (twincodeOutboundImpl == null) {

                twincodeOutboundImpl = mServiceProvider.loadTwincode(twincodeOutboundId);
                if (twincodeOutboundImpl != null) {

                    // A second check under the lock: if another thread cached this id while we
                    // were loading, its instance is kept and ours is dropped. Every caller then
                    // holds the same object, whose timestamp is later updated in place.
                    synchronized (this) {
                        TwincodeOutboundImpl lTwincodeOutboundImpl = mTwincodeOutboundImpls.get(twincodeOutboundImpl.getId());

                        if (lTwincodeOutboundImpl != null ) {
                            twincodeOutboundImpl = lTwincodeOutboundImpl;
                        } else {
                            mTwincodeOutboundImpls.put(twincodeOutboundImpl.getId(), twincodeOutboundImpl);
                        }
                    }
                }
            }

            if (twincodeOutboundImpl != null) {
                // Observers get a ToTwincodeOutbound wrapper built around the cached entry, not
                // the entry itself.
                final TwincodeOutbound twincodeOutbound = new TwincodeOutboundImpl.ToTwincodeOutbound(twincodeOutboundImpl);

                for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {

                    mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                        @Override
                        public void run() {

                            ((TwincodeOutboundService.ServiceObserver) serviceObserver).onGetTwincode(requestId, twincodeOutbound);
                        }
                    });
                }
                // Observers have already been answered from the cache. An expired entry also
                // triggers a background refresh; when the server reply arrives, it either restamps
                // this entry or replaces it.
                if (isExpiredTimestamp(twincodeOutboundImpl.getTimestamp())) {

                    final TwincodeOutboundServiceIQ request = new TwincodeOutboundServiceIQ();
                    request.setPacketID(Packet.nextID());
                    request.setType(IQ.Type.SET);
                    request.setFrom(mEvrorenImpl.getFullJid());
                    request.setTo(mServiceJid);
                    // Request id 0 is set in the IQ because the caller was already answered above.
                    // The caller's requestId is still handed to sendPacket.
                    request.setRequestId(0);

                    request.setAction("evroren:twincode:outbound:refresh-twincode");
                    request.addUUIDValue("id", twincodeOutboundId);
                    // Sending the cached modification date lets the server answer with the short
                    // two-field reply when nothing has changed.
                    request.addLongValue("modification-date", twincodeOutboundImpl.getModificationDate());

                    sendPacket(requestId, request);
                }
            } else {

                // On a full miss in memory and on disk, nothing is reported now. The caller's
                // requestId goes in the IQ so the later on-get-twincode reply can be matched to
                // it.
                final TwincodeOutboundServiceIQ request = new TwincodeOutboundServiceIQ();
                request.setPacketID(Packet.nextID());
                request.setType(IQ.Type.SET);
                request.setFrom(mEvrorenImpl.getFullJid());
                request.setTo(mServiceJid);
                request.setRequestId(requestId);

                request.setAction("evroren:twincode:outbound:get-twincode");
                request.addUUIDValue("id", twincodeOutboundId);
                // A modification date of 0 is sent because no copy exists locally to compare
                // against.
                request.addLongValue("modification-date", 0);

                sendPacket(requestId, request);
            }
        }
    }

    /**
     * Fire and forget. The outcome reaches observers only through the on-deploy-twincode or
     * on-error reply, and nothing is sent while the service is off.
     */
    public void deployTwincode(final long requestId, final UUID twincodeOutboundId) {

        if (isServiceOn()) {
            final TwincodeOutboundServiceIQ request = new TwincodeOutboundServiceIQ();
            request.setPacketID(Packet.nextID());
            request.setType(IQ.Type.SET);
            request.setFrom(mEvrorenImpl.getFullJid());
            request.setTo(mServiceJid);
            request.setRequestId(requestId);

            request.setAction("evroren:twincode:outbound:deploy-twincode");
            request.addUUIDValue("id", twincodeOutboundId);

            sendPacket(requestId, request);
        }
    }

    /**
     * The cache entry is removed only when the on-undeploy-twincode reply arrives, not when the
     * request is sent.
     */
    public void undeployTwincode(final long requestId, final UUID twincodeOutboundId) {

        if (isServiceOn()) {
            final TwincodeOutboundServiceIQ request = new TwincodeOutboundServiceIQ();
            request.setPacketID(Packet.nextID());
            request.setType(IQ.Type.SET);
            request.setFrom(mEvrorenImpl.getFullJid());
            request.setTo(mServiceJid);
            request.setRequestId(requestId);

            request.setAction("evroren:twincode:outbound:undeploy-twincode");
            request.addUUIDValue("id", twincodeOutboundId);

            sendPacket(requestId, request);
        }
    }

    public void updateTwincode(final long requestId, final UUID twincodeOutboundId, List<AttributeNameValue> attributes, List<String> deleteAttributeNames) {

        if (isServiceOn()) {
            final TwincodeOutboundServiceIQ request = new TwincodeOutboundServiceIQ();
            request.setPacketID(Packet.nextID());
            request.setType(IQ.Type.SET);
            request.setFrom(mEvrorenImpl.getFullJid());
            request.setTo(mServiceJid);
            request.setRequestId(requestId);

            request.setAction("evroren:twincode:outbound:update-twincode");
            request.addUUIDValue("id", twincodeOutboundId);

            // An empty or null list adds no "attributes" element at all, rather than an empty
            // array; the same rule holds for the delete names below.
            if (attributes != null && attributes.size() > 0) {
                final ArrayData attributeFields = new ArrayData("attributes");

                attributeFields.addData(attributes);
                request.addData(attributeFields);
            }

            if (deleteAttributeNames != null && deleteAttributeNames.size() > 0) {
                final ArrayData attributeFields = new ArrayData("delete-attribute-names");

                for (String deleteAttributeName : deleteAttributeNames) {
                    // Each name to delete is sent as an unnamed string element inside the
                    // "delete-attribute-names" array.
                    final PrimitiveData<?> nameField = new StringData(null, deleteAttributeName);

                    attributeFields.addData(nameField);
                }

                request.addData(attributeFields);
            }


            // The cache is left untouched until the on-update-twincode reply returns the new full
            // twincode.
            sendPacket(requestId, request);
        }
    }

    public void invokeTwincode(final long requestId, final UUID twincodeOutboundId, final String action, List<AttributeNameValue> attributes) {

        if (isServiceOn()) {
            final TwincodeOutboundServiceIQ request = new TwincodeOutboundServiceIQ();
            request.setPacketID(Packet.nextID());
            request.setType(IQ.Type.SET);
            request.setFrom(mEvrorenImpl.getFullJid());
            request.setTo(mServiceJid);
            request.setRequestId(requestId);

            request.setAction("evroren:twincode:outbound:invoke-twincode");
            request.addUUIDValue("id", twincodeOutboundId);
            // The action string is sent as its own field, next to the id, ahead of the attribute
            // array.
            request.addStringValue("action", action);

            if (attributes != null && attributes.size() > 0) {
                final ArrayData attributeFields = new ArrayData("attributes");
                request.addData(attributeFields);

                for (AttributeNameValue attribute : attributes) {
                    PrimitiveData<?> attributeField;

                    // Only bitmap, long and string attributes are encoded; an attribute of any
                    // other subclass is skipped without error. Each value is cast to the type its
                    // subclass names, so a value that does not match throws ClassCastException.
                    if (attribute instanceof BaseService.AttributeNameBitmapValue) {
                        BaseService.AttributeNameBitmapValue lAttribute = (BaseService.AttributeNameBitmapValue) attribute;

                        attributeField = new BitmapData(lAttribute.name, (Bitmap) lAttribute.value);
                        attributeFields.addData(attributeField);

                    } else if (attribute instanceof BaseService.AttributeNameLongValue) {
                        BaseService.AttributeNameLongValue lAttribute = (BaseService.AttributeNameLongValue) attribute;

                        attributeField = new LongData(lAttribute.name, (Long) lAttribute.value);
                        attributeFields.addData(attributeField);

                    } else if (attribute instanceof BaseService.AttributeNameStringValue) {
                        BaseService.AttributeNameStringValue lAttribute = (BaseService.AttributeNameStringValue) attribute;

                        attributeField = new StringData(lAttribute.name, (String) lAttribute.value);
                        attributeFields.addData(attributeField);
                    }
                }
            }

            sendPacket(requestId, request);
        }
    }

    /**
     * For example, id 1234… becomes "1234…@" followed by mServiceJid. The result is built from the
     * id's toString, with no lookup and no check that the twincode exists.
     */
    public String getPeerId(UUID twincodeOutboundId) {

	return twincodeOutboundId + "@" + mServiceJid;
    }

    /**
     * The entry stays cached and getTwincode still returns it. Only its stamp is reset to 0, and
     * isExpiredTimestamp then decides from that stamp whether a refresh is sent.
     */
    public void evictTwincode(UUID twincodeOutboundId) {

        synchronized (this) {
            TwincodeOutboundImpl twincodeOutboundImpl = mTwincodeOutboundImpls.get(twincodeOutboundId);

            if (twincodeOutboundImpl != null) {
                twincodeOutboundImpl.setTimestamp(0);
            }
        }
    }

    public void evictAll() {

        // This uses the same System.nanoTime clock as the entry stamps, so every entry stamped
        // before this call can be compared against the cut-off.
        setExpireBefore(System.nanoTime());
    }

    //
    // Private methods
    //

    private TwincodeOutboundImpl getTwincode(TwincodeOutboundServiceIQ twincodeOutboundIQ) {

        // Builds a fresh TwincodeOutboundImpl from a reply. It never reuses the cached object, so
        // callers must put the result into the map themselves.
        final UUID id = twincodeOutboundIQ.getUUIDValue("id");
        final long modificationDate = twincodeOutboundIQ.getLongValue("modification-date");

        final List<AttributeNameValue> attributes = new ArrayList<AttributeNameValue>();
        final Data attributeFields = twincodeOutboundIQ.getData("attributes");

        if (attributeFields != null && attributeFields.isArrayData()) {
            final ArrayData attributeFieldList = (ArrayData) attributeFields;

            for (Data field : attributeFieldList.getValues()) {

                if( field.isPrimitiveData() ) {
                    PrimitiveData<?> primitiveData = (PrimitiveData<?>) field;

                    // Only string and bitmap primitives are kept; a primitive of any other type,
                    // such as long, is dropped. Void elements become name-only attributes, so a
                    // reply without an "attributes" array gives an empty list.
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

        // The stamp is System.nanoTime, a monotonic clock that is not wall time. It can only be
        // compared with other nanoTime values, such as those set in evictAll and in the Id
        // handlers.
        return new TwincodeOutboundImpl(id, modificationDate, System.nanoTime(), attributes);
    }

    private void onGetTwincode(final long requestId, final TwincodeOutboundImpl twincodeOutboundImpl) {

        synchronized (this) {
            // The reply replaces any cached entry for this id, which may be an instance other
            // callers still hold. It is then written to storage before observers are told.
            mTwincodeOutboundImpls.put(twincodeOutboundImpl.getId(), twincodeOutboundImpl);
        }

        mServiceProvider.storeTwincode(twincodeOutboundImpl);

        final TwincodeOutbound twincodeOutbound = new TwincodeOutboundImpl.ToTwincodeOutbound(twincodeOutboundImpl);

        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {

            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    ((TwincodeOutboundService.ServiceObserver) serviceObserver).onGetTwincode(requestId, twincodeOutbound);
                }
            });
        }
    }

    private void onGetTwincodeId(final UUID twincodeOutboundId, final long modificationDate) {
        mEvrorenImpl.getManagementServiceImpl().assertNotReached(LOG_TAG, "onGetTwincodeId:-1-: twincodeOutboundId=" + twincodeOutboundId);

        final TwincodeOutboundImpl twincodeOutboundImpl;
        synchronized (this) {
            twincodeOutboundImpl = mTwincodeOutboundImpls.get(twincodeOutboundId);
        }

        // The stamp is refreshed only if the cached date equals the date in the reply. If the
        // entry is missing or its date differs, nothing changes and it stays expired.
        if (twincodeOutboundImpl != null && twincodeOutboundImpl.getModificationDate() == modificationDate) {
            twincodeOutboundImpl.setTimestamp(System.nanoTime());
        }
    }

    private void onRefreshTwincode(final long requestId, final TwincodeOutboundImpl twincodeOutboundImpl) {

        synchronized (this) {
            // Same order as for get: first the map, then the store, then notification. Only the
            // observer callback differs.
            mTwincodeOutboundImpls.put(twincodeOutboundImpl.getId(), twincodeOutboundImpl);
        }

        mServiceProvider.storeTwincode(twincodeOutboundImpl);

        final TwincodeOutbound twincodeOutbound = new TwincodeOutboundImpl.ToTwincodeOutbound(twincodeOutboundImpl);

        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {

            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    ((TwincodeOutboundService.ServiceObserver) serviceObserver).onRefreshTwincode(requestId, twincodeOutbound);
                }
            });
        }
    }

    private void onRefreshTwincodeId(final UUID twincodeOutboundId, final long modificationDate) {

        final TwincodeOutboundImpl twincodeOutboundImpl;
        synchronized (this) {
            twincodeOutboundImpl = mTwincodeOutboundImpls.get(twincodeOutboundId);
        }

        // For example, cached date 500 and reply date 500 restamp the entry with the current
        // nanoTime; reply date 600 leaves the old stamp in place.
        if (twincodeOutboundImpl != null && twincodeOutboundImpl.getModificationDate() == modificationDate) {
            twincodeOutboundImpl.setTimestamp(System.nanoTime());
        }
    }

    private void onDeployTwincode(final long requestId, final UUID twincodeOutboundId) {

        // Deploy changes no local state; it only forwards the reply's id to observers.
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {

            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    ((TwincodeOutboundService.ServiceObserver) serviceObserver).onDeployTwincode(requestId, twincodeOutboundId);
                }
            });
        }
    }

    private void onUndeployTwincode(final long requestId, final UUID twincodeOutboundId) {

        synchronized (this) {
            // Only the in-memory entry is removed. The copy held by mServiceProvider is not
            // touched here, so a later getTwincode may load it from disk again.
            mTwincodeOutboundImpls.remove(twincodeOutboundId);
        }

        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {

            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    ((TwincodeOutboundService.ServiceObserver) serviceObserver).onUndeployTwincode(requestId, twincodeOutboundId);
                }
            });
        }
    }

    private void onUpdateTwincode(final long requestId, final TwincodeOutboundImpl twincodeOutboundImpl) {

        synchronized (this) {
            mTwincodeOutboundImpls.put(twincodeOutboundImpl.getId(), twincodeOutboundImpl);
        }

        // Unlike the get and refresh handlers, this one calls the provider's updateTwincode
        // instead of storeTwincode.
        mServiceProvider.updateTwincode(twincodeOutboundImpl);

        final TwincodeOutbound twincodeOutbound = new TwincodeOutboundImpl.ToTwincodeOutbound(twincodeOutboundImpl);

        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {

            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    ((TwincodeOutboundService.ServiceObserver) serviceObserver).onUpdateTwincode(requestId, twincodeOutbound);
                }
            });
        }
    }

    /**
     * The reply carries a server-side invocation id, not the twincode id. Observers match it to
     * their call through requestId.
     */
    private void onInvokeTwincode(final long requestId, final UUID invocationId) {

        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {

            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    ((TwincodeOutboundService.ServiceObserver) serviceObserver).onInvokeTwincode(requestId, invocationId);
                }
            });
        }
    }
}
