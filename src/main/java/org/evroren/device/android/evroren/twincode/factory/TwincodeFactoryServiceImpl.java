/*
 * Caches twincode factories in memory and in a local database and keeps them in step with a remote
 * XMPP service component. Public request methods build TwincodeFactoryServiceIQ SET packets
 * addressed to mServiceJid and send them. Replies arrive through the packet listener, which
 * dispatches on the action string to the private on* handlers; these update the map and the
 * database, then post observer callbacks. The map is guarded by synchronizing on this instance,
 * while database calls are made outside that lock. The listener is registered only between
 * onConnect and onDisconnect, and the request methods do nothing unless the service is on.
 */
package org.evroren.device.android.evroren.twincode.factory;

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
import org.evroren.device.android.evroren.TwincodeFactoryService;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.datatype.ArrayData;
import org.evroren.device.android.evroren.datatype.Data;
import org.evroren.device.android.evroren.datatype.PrimitiveData;
import org.evroren.device.android.evroren.datatype.StringData;
import org.evroren.device.android.evroren.twincode.TwincodePacketProvider;

/**
 * Keeps twincode factories in an in-memory map backed by the database through mServiceProvider,
 * and exchanges TwincodeFactoryServiceIQ packets with the server at mServiceJid. Every observer
 * callback is posted to the evroren executor, never run on the packet thread.
 */
public class TwincodeFactoryServiceImpl extends BaseServiceImpl implements TwincodeFactoryService {
    /**
     * Tag passed to assertNotReached in onGetTwincodeId.
     */
    private static final String LOG_TAG = "TwincodeFactoryServiceImpl";
    private static final boolean DEBUG = false;

    /**
     * Indexes SERVICE_NAMES by the ordinal of TWINCODE_FACTORY_SERVICE_ID, so that array must
     * follow the declaration order of BaseServiceId.
     */
    public static final String EVROREN_SERVICE = SERVICE_NAMES[BaseService.BaseServiceId.TWINCODE_FACTORY_SERVICE_ID.ordinal()];

    /**
     * Set once in the constructor and used as the destination of every request packet.
     */
    private final String mServiceJid;

    //
    // Members
    //
    
    private TwincodeFactoryServiceProvider mServiceProvider;
    /**
     * Maps each factory id to its cached object. Callers and the packet listener both read and
     * write it, and every access is made inside synchronized (this).
     */
    private HashMap<UUID, TwincodeFactoryImpl> mTwincodeFactoryImpls;
    /**
     * Built once in the constructor; it is passed together with mPacketListener in onConnect.
     */
    private PacketFilter mPacketFilter;
    /**
     * Added on each connect and removed on each disconnect, so replies are handled only while
     * connected.
     */
    private PacketListener mPacketListener;

    public TwincodeFactoryServiceImpl(EvrorenImpl evrorenImpl, Connection connection) {
        super(evrorenImpl, connection);

        // Installs a default configuration, so the service has one before configure is called.
        setServiceConfiguration(new TwincodeFactoryService.TwincodeFactoryServiceConfiguration());
        mServiceProvider = new TwincodeFactoryServiceProvider();
        // The JID is the service name followed by the XMPP domain, so requests go to that service
        // component and not to a user.
        mServiceJid = EVROREN_SERVICE + "." + mEvrorenImpl.getDomain();
        mTwincodeFactoryImpls = new HashMap<>();

        // Filter to get only TwincodeFactoryIQ packets.
        mPacketFilter = new PacketFilter() {

            @Override
            public boolean accept(Packet packet) {
                // Checks only the packet type; the action inside the packet is examined by the
                // listener.
                return packet instanceof TwincodeFactoryServiceIQ;
            }
        };

        // Listen for a TwincodeFactoryIQ packet and notify the operation.
        mPacketListener = new PacketListener() {

            @Override
            public void processPacket(Packet packet) {

                // The cast holds because mPacketFilter admits only TwincodeFactoryServiceIQ
                // packets.
                TwincodeFactoryServiceIQ twincodeFactoryServiceIQ = (TwincodeFactoryServiceIQ) packet;
                final String action = twincodeFactoryServiceIQ.getAction();
                final long requestId = twincodeFactoryServiceIQ.getRequestId();
                // The error code and parameter are read once and captured by every runnable posted
                // below, so each observer receives the same values.
                if ("evroren:twincode:factory:on-error".equals(action)) {
                    final BaseService.ErrorCode errorCode = twincodeFactoryServiceIQ.getErrorCodeValue("code");
                    final String errorParameter = twincodeFactoryServiceIQ.getStringValue("parameter");

                    for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                        mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                ((TwincodeFactoryService.ServiceObserver) serviceObserver)
                                        .onError(requestId, errorCode, errorParameter);
                            }
                        });
                    }
                } else if ("evroren:twincode:factory:on-get-twincode".equals(action)) {
                    // A record of exactly two values is read only for id and modification-date and
                    // treated as a short answer that renews the cached entry. Any other size is
                    // parsed as a full factory by getTwincode(IQ).
                    if (twincodeFactoryServiceIQ.recordDataSize() == 2) {
                        UUID id = twincodeFactoryServiceIQ.getUUIDValue("id");
                        long modificationDate = twincodeFactoryServiceIQ.getLongValue("modification-date");
                        onGetTwincodeId(id, modificationDate);
                    } else {
                        onGetTwincode(requestId, getTwincode(twincodeFactoryServiceIQ));
                    }
                } else if ("evroren:twincode:factory:on-refresh-twincode".equals(action)) {
                    // Uses the same size test as the get branch. The short form only renews the
                    // timestamp, and no observer is called for it.
                    if (twincodeFactoryServiceIQ.recordDataSize() == 2) {
                        UUID id = twincodeFactoryServiceIQ.getUUIDValue("id");
                        long modificationDate = twincodeFactoryServiceIQ.getLongValue("modification-date");
                        onRefreshTwincodeId(id, modificationDate);
                    } else {
                        onRefreshTwincode(requestId, getTwincode(twincodeFactoryServiceIQ));
                    }
                } else if ("evroren:twincode:factory:on-create-twincode".equals(action)) {
                    // Create replies are always parsed as a full factory, with no size test.
                    onCreateTwincode(requestId, getTwincode(twincodeFactoryServiceIQ));
                } else if ("evroren:twincode:factory:on-delete-twincode".equals(action)) {
                    // Delete replies are read only for the id.
                    UUID id = twincodeFactoryServiceIQ.getUUIDValue("id");
                    onDeleteTwincode(requestId, id);
                } else if ("evroren:twincode:factory:on-update-twincode".equals(action)) {
                    // Update replies are parsed in full like create. An action that matches none
                    // of these branches is ignored without any callback.
                    onUpdateTwincode(requestId, getTwincode(twincodeFactoryServiceIQ));
                }
            }
        };
    }

    //
    // Overriden Methods
    //

    @Override
    public void configure(BaseService.BaseServiceConfiguration baseServiceConfiguration) {
        // If the configuration is invalid, we have a problem.
        if (baseServiceConfiguration == null || !(baseServiceConfiguration instanceof TwincodeFactoryService.TwincodeFactoryServiceConfiguration)) {
            // A null or foreign configuration marks the service unconfigured and returns early.
            // The current settings, the on/off state and the sync task stay as they were.
            setConfigured(false);

            return;
        }
        // The stored configuration is a fresh default object, not the argument. Only serviceOn and
        // cacheExpireTimeout are taken from the argument.
        TwincodeFactoryService.TwincodeFactoryServiceConfiguration twincodeFactoryServiceConfiguration = new TwincodeFactoryService.TwincodeFactoryServiceConfiguration();
        setServiceConfiguration(twincodeFactoryServiceConfiguration);
        setServiceOn(baseServiceConfiguration.serviceOn);
        setConfigured(true);
        // Runs only after an accepted configuration has been marked configured.
        startSyncTask(baseServiceConfiguration.cacheExpireTimeout);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs at creation, before onConnect can register the listener.
        TwincodePacketProvider.init();
    }

    @Override
    public void onConnect() {
        super.onConnect();

        // The filter keeps unrelated packets away from mPacketListener.
        mConnection.addPacketListener(mPacketListener, mPacketFilter);
    }
    
    @Override
    public void onDisconnect() {
        super.onDisconnect();

        // Once removed, replies that arrive after a disconnect no longer reach the cache or the
        // observers.
        mConnection.removePacketListener(mPacketListener);
    }

    @Override
    public void onSignOut() {
        super.onSignOut();
    	// Only the in-memory map is cleared; rows kept by mServiceProvider stay in the database.
    	synchronized (this) {
    	    mTwincodeFactoryImpls.clear();
    	}
    }

    //
    // Override SQLiteOpenHelper Methods
    //
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        
        // The provider creates its own tables after the base class has done its work.
        mServiceProvider.onCreate(db);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        
        // Schema upgrades are handed to the provider with the same version numbers.
        mServiceProvider.onUpgrade(db, oldVersion, newVersion);
    }
    
    @Override
    public void onOpen(SQLiteDatabase db) {
        mServiceProvider.onOpen(db);
    }
    
    //
    // Others Methods
    //

    @Override
    public void getTwincode(final long requestId, UUID twincodeFactoryId) {
        // When the service is off, the method returns without sending a packet or calling an
        // observer, so this requestId never gets an answer.
        if (!isServiceOn()) {

            return;
        }

        // The cache is checked first, then the database, and the server only when both miss.
        TwincodeFactoryImpl twincodeFactoryImpl;
        // Check to see if the twincode is in on the cache.
        synchronized (this) {
            twincodeFactoryImpl = mTwincodeFactoryImpls.get(twincodeFactoryId);
        }
        if (twincodeFactoryImpl == null) {

            // Check if the twincode can be loaded from the database.
            twincodeFactoryImpl = mServiceProvider.loadTwincode(twincodeFactoryId);
            if (twincodeFactoryImpl != null) {
                synchronized (this) {
                    // Another thread may have stored the same id while the lock was released. The
                    // entry already in the map wins, so only one object per id is kept and
                    // returned.
                    TwincodeFactoryImpl lTwincodeFactoryImpl = mTwincodeFactoryImpls.get(twincodeFactoryImpl.getId());
                    if (lTwincodeFactoryImpl != null) {
                        twincodeFactoryImpl = lTwincodeFactoryImpl;
                    } else {
                        mTwincodeFactoryImpls.put(twincodeFactoryImpl.getId(), twincodeFactoryImpl);
                    }
                }
            }
        }
        if (twincodeFactoryImpl != null) {
            // Observers receive a ToTwincodeFactory wrapper built from the cached object.
            final TwincodeFactoryService.TwincodeFactory twincodeFactory = new TwincodeFactoryImpl.ToTwincodeFactory(twincodeFactoryImpl);

            // Invoke the observers with the twincode factory we have from the cache or the database.
            for(final BaseService.ServiceObserver serviceObserver: getServiceObservers()) {
                mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                    public void run() {
                        ((TwincodeFactoryService.ServiceObserver) serviceObserver).onGetTwincode(requestId, twincodeFactory);
                    }
                });
            }

            // Ask to refresh the twincode only when the timestamp has expired.
            if (!isExpiredTimestamp(twincodeFactoryImpl.getTimestamp())) {

                return;
            }
            TwincodeFactoryServiceIQ request = new TwincodeFactoryServiceIQ();
            request.setPacketID(Packet.nextID());
            request.setType(IQ.Type.SET);
            request.setFrom(mEvrorenImpl.getFullJid());
            request.setTo(mServiceJid);
            // The packet carries request id 0 because the caller's request was already answered
            // from the cache, while sendPacket still receives the caller's requestId.
            request.setRequestId(0L);
            request.setAction("evroren:twincode:factory:refresh-twincode");
            request.addUUIDValue("id", twincodeFactoryId);
            // The local modification date is sent. For example, with a cached date of 1000, a
            // two-value on-refresh-twincode reply carrying 1000 renews the timestamp in
            // onRefreshTwincodeId, while a reply carrying 1200 is ignored there.
            request.addLongValue("modification-date", twincodeFactoryImpl.getModificationDate());

            sendPacket(requestId, request);

        } else {

            // No local copy exists, so a full get-twincode request is sent under the caller's
            // requestId.
            TwincodeFactoryServiceIQ request = new TwincodeFactoryServiceIQ();
            request.setPacketID(Packet.nextID());
            request.setType(IQ.Type.SET);
            request.setFrom(mEvrorenImpl.getFullJid());
            request.setTo(mServiceJid);
            request.setRequestId(requestId);
            request.setAction("evroren:twincode:factory:get-twincode");
            request.addUUIDValue("id", twincodeFactoryId);
            // 0 is sent as the modification date because there is no local version to compare
            // with.
            request.addLongValue("modification-date", 0L);

            sendPacket(requestId, request);
        }
    }

    @Override
    public void createTwincode(long requestId, List<BaseService.AttributeNameValue> attributes) {
        if (!isServiceOn()) {

            return;
        }

        TwincodeFactoryServiceIQ request = new TwincodeFactoryServiceIQ();
        request.setPacketID(Packet.nextID());
        request.setType(IQ.Type.SET);
        request.setFrom(mEvrorenImpl.getFullJid());
        request.setTo(mServiceJid);
        request.setRequestId(requestId);
        request.setAction("evroren:twincode:factory:create-twincode");

        // A null or empty list adds no attributes element to the packet.
        if (attributes != null && attributes.size() > 0) {
            ArrayData attributeFields = new ArrayData("attributes");

            attributeFields.addData(attributes);
            request.addData(attributeFields);
        }

        sendPacket(requestId, request);
    }

    @Override
    public void deleteTwincode(long requestId, UUID twincodeFactoryId) {
        if (!isServiceOn()) {

            return;
        }

        // The local row and the cache entry are removed before the request is sent, so they are
        // gone even if the server answers with an error. onDeleteTwincode removes them again when
        // the reply arrives.
        mServiceProvider.deleteTwincode(twincodeFactoryId);

        synchronized (this) {
            mTwincodeFactoryImpls.remove(twincodeFactoryId);
        }

        TwincodeFactoryServiceIQ request = new TwincodeFactoryServiceIQ();
        request.setPacketID(Packet.nextID());
        request.setType(IQ.Type.SET);
        request.setFrom(mEvrorenImpl.getFullJid());
        request.setTo(mServiceJid);
        request.setRequestId(requestId);
        request.setAction("evroren:twincode:factory:delete-twincode");
        request.addUUIDValue("id", twincodeFactoryId);

        sendPacket(requestId, request);
    }

    @Override
    public void updateTwincode(long requestId, UUID twincodeFactoryId, List<BaseService.AttributeNameValue> attributes, List<String> deleteAttributeNames) {
        if (!isServiceOn()) {

            return;
        }

        // The cache is not touched here; it changes only when the on-update-twincode reply is
        // handled.
        TwincodeFactoryServiceIQ request = new TwincodeFactoryServiceIQ();
        request.setPacketID(Packet.nextID());
        request.setType(IQ.Type.SET);
        request.setFrom(mEvrorenImpl.getFullJid());
        request.setTo(mServiceJid);
        request.setRequestId(requestId);
        request.setAction("evroren:twincode:factory:update-twincode");
        request.addUUIDValue("id", twincodeFactoryId);
        if (attributes != null && attributes.size() > 0) {
            ArrayData attributeFields = new ArrayData("attributes");

            attributeFields.addData(attributes);
            request.addData(attributeFields);
        }

        // The attributes array and the delete-attribute-names array are optional and independent;
        // each is added only when its list is non-empty.
        if (deleteAttributeNames != null && deleteAttributeNames.size() > 0) {
            ArrayData attributeFields = new ArrayData("delete-attribute-names");

            for (String deleteAttributeName : deleteAttributeNames) {
                // Each name becomes a StringData with a null name inside the
                // delete-attribute-names array.
                PrimitiveData<?> nameField = new StringData(null, deleteAttributeName);
                attributeFields.addData(nameField);
            }
            request.addData(attributeFields);
        }

        sendPacket(requestId, request);
    }

    @Override
    public void evictTwincode(UUID twincodeFactoryId) {
        synchronized (this) {
            // An unknown id is ignored.
            TwincodeFactoryImpl twincodeFactoryImpl = mTwincodeFactoryImpls.get(twincodeFactoryId);
            if (twincodeFactoryImpl != null) {
                // The entry stays in the map with timestamp 0. The next getTwincode still answers
                // from the cache, then passes 0 to isExpiredTimestamp to decide whether to send a
                // refresh.
                twincodeFactoryImpl.setTimestamp(0L);
            }
        }
    }

    // Reset the expiration timeout used to revalidate the cached entries.
    @Override
    public void evictAll() {
        resetExpireTimeout();
    }

    /**
     * Builds a new TwincodeFactoryImpl from a full reply; it does not modify any cached object.
     */
    private TwincodeFactoryImpl getTwincode(TwincodeFactoryServiceIQ twincodeFactoryServiceIQ) {
        UUID id = twincodeFactoryServiceIQ.getUUIDValue("id");
        long modificationDate = twincodeFactoryServiceIQ.getLongValue("modification-date");
        UUID twincodeInboundId = twincodeFactoryServiceIQ.getUUIDValue("twincode-inbound-id");
        UUID twincodeOutboundId = twincodeFactoryServiceIQ.getUUIDValue("twincode-outbound-id");
        UUID twincodeSwitchId = twincodeFactoryServiceIQ.getUUIDValue("twincode-switch-id");
        List<BaseService.AttributeNameValue> attributes = new ArrayList<>();

        Data attributeFields = twincodeFactoryServiceIQ.getData("attributes");
        // A missing or non-array attributes element gives an empty list. Only "string" and
        // "bitmap" primitives and void entries are kept; any other primitive type or nested data
        // is skipped.
        if (attributeFields != null && attributeFields.isArrayData()) {
            for (Data field : ((ArrayData) attributeFields).getValues()) {
                if (field.isPrimitiveData()) {
                    PrimitiveData<?> primitiveData = (PrimitiveData<?>) field;
                    if ("string".equals(primitiveData.getType())) {
                        attributes.add(new BaseService.AttributeNameStringValue(primitiveData.getName(), primitiveData.getStringValue()));
                    } else if ("bitmap".equals(primitiveData.getType())) {
                        attributes.add(new BaseService.AttributeNameBitmapValue(primitiveData.getName(), primitiveData.getBitmapValue()));
                    }
                } else if (field.isVoidData()) {
                    attributes.add(new BaseService.AttributeNameVoidValue(field.getName()));
                }
            }
        }

        // The timestamp is System.nanoTime at parse time, a monotonic clock, so expiry is measured
        // from when the reply was received.
        return new TwincodeFactoryImpl(id, modificationDate, System.nanoTime(), twincodeInboundId, twincodeOutboundId,
                twincodeSwitchId, attributes);
    }

    /**
     * Replaces any cached entry for the id, writes it to the database, then posts onGetTwincode to
     * every observer.
     */
    private void onGetTwincode(final long requestId, TwincodeFactoryImpl twincodeFactoryImpl) {
        synchronized (this) {
            mTwincodeFactoryImpls.put(twincodeFactoryImpl.getId(), twincodeFactoryImpl);
        }
        mServiceProvider.storeTwincode(twincodeFactoryImpl);
        final TwincodeFactoryService.TwincodeFactory twincodeFactory = new TwincodeFactoryImpl.ToTwincodeFactory(twincodeFactoryImpl);

        // Invoke the observers that the twincode was fetched.
        for(final BaseService.ServiceObserver serviceObserver: getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                public void run() {
                    ((TwincodeFactoryService.ServiceObserver) serviceObserver).onGetTwincode(requestId, twincodeFactory);
                }
            });
        }
    }

    private void onGetTwincodeId(UUID twincodeFactoryId, long modificationDate) {
        // Reports through the management service that this path was reached, then carries on and
        // still renews a matching entry.
        mEvrorenImpl.getManagementServiceImpl().assertNotReached(LOG_TAG, "onGetTwincodeId:-1-: twincodeFactoryId=" + twincodeFactoryId);

        TwincodeFactoryImpl twincodeFactoryImpl;
        synchronized (this) {
            twincodeFactoryImpl = mTwincodeFactoryImpls.get(twincodeFactoryId);
        }
        // The timestamp is renewed only when the entry is cached and its modification date equals
        // the reply's; otherwise nothing changes and no observer is told.
        if (twincodeFactoryImpl != null && twincodeFactoryImpl.getModificationDate() == modificationDate) {
            twincodeFactoryImpl.setTimestamp(System.nanoTime());
        }
    }

    /**
     * Same steps as onGetTwincode, but observers receive onRefreshTwincode.
     */
    private void onRefreshTwincode(final long requestId, TwincodeFactoryImpl twincodeFactoryImpl) {
        synchronized (this) {
            mTwincodeFactoryImpls.put(twincodeFactoryImpl.getId(), twincodeFactoryImpl);
        }
        mServiceProvider.storeTwincode(twincodeFactoryImpl);
        final TwincodeFactoryService.TwincodeFactory twincodeFactory = new TwincodeFactoryImpl.ToTwincodeFactory(twincodeFactoryImpl);

        // Invoke the observers that the twincode was refreshed.
        for(final BaseService.ServiceObserver serviceObserver: getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                public void run() {
                    ((TwincodeFactoryService.ServiceObserver) serviceObserver).onRefreshTwincode(requestId, twincodeFactory);
                }
            });
        }
    }

    private void onRefreshTwincodeId(UUID twincodeFactoryId, long modificationDate) {
        TwincodeFactoryImpl twincodeFactoryImpl;
        synchronized (this) {
            twincodeFactoryImpl = mTwincodeFactoryImpls.get(twincodeFactoryId);
        }
        // When the dates differ, the entry keeps its old timestamp, so if it had expired the next
        // getTwincode sends another refresh.
        if (twincodeFactoryImpl != null && twincodeFactoryImpl.getModificationDate() == modificationDate) {
            twincodeFactoryImpl.setTimestamp(System.nanoTime());
        }
    }

    /**
     * Caches and stores the newly created factory before observers hear of it, so a getTwincode
     * made from their callback can find it locally.
     */
    private void onCreateTwincode(final long requestId, TwincodeFactoryImpl twincodeFactoryImpl) {
        synchronized (this) {
            mTwincodeFactoryImpls.put(twincodeFactoryImpl.getId(), twincodeFactoryImpl);
        }
        mServiceProvider.storeTwincode(twincodeFactoryImpl);
        final TwincodeFactoryService.TwincodeFactory twincodeFactory = new TwincodeFactoryImpl.ToTwincodeFactory(twincodeFactoryImpl);

        // Invoke the observers that the twincode was created successfully.
        for(final BaseService.ServiceObserver serviceObserver: getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                public void run() {
                    ((TwincodeFactoryService.ServiceObserver) serviceObserver).onCreateTwincode(requestId, twincodeFactory);
                }
            });
        }
    }

    /**
     * Repeats the local removal done in deleteTwincode, so a delete reply also clears an entry
     * cached after the request was sent.
     */
    private void onDeleteTwincode(final long requestId, final UUID twincodeFactoryId) {
        mServiceProvider.deleteTwincode(twincodeFactoryId);
        synchronized (this) {
            mTwincodeFactoryImpls.remove(twincodeFactoryId);
        }

        // Invoke the observers that the twincode was deleted.
        for(final BaseService.ServiceObserver serviceObserver: getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                public void run() {
                    ((TwincodeFactoryService.ServiceObserver) serviceObserver).onDeleteTwincode(requestId, twincodeFactoryId);
                }
            });
        }
    }

    private void onUpdateTwincode(final long requestId, TwincodeFactoryImpl twincodeFactoryImpl) {
        synchronized (this) {
            mTwincodeFactoryImpls.put(twincodeFactoryImpl.getId(), twincodeFactoryImpl);
        }
        // Uses the provider's updateTwincode rather than storeTwincode for the database write,
        // after the cached entry has been replaced.
        mServiceProvider.updateTwincode(twincodeFactoryImpl);
        final TwincodeFactoryService.TwincodeFactory twincodeFactory = new TwincodeFactoryImpl.ToTwincodeFactory(twincodeFactoryImpl);

        // Invoke the observers that the twincode was updated.
        for(final BaseService.ServiceObserver serviceObserver: getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                public void run() {
                    ((TwincodeFactoryService.ServiceObserver) serviceObserver).onUpdateTwincode(requestId, twincodeFactory);
                }
            });
        }
    }
}
