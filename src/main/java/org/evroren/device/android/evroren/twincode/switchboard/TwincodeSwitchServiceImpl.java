/*
 * Sends twincode switch requests (get, refresh, deploy, undeploy, update) as SET IQ packets to a
 * service JID made of the service name and the domain, and handles the replies in a packet
 * listener that is added on connect and removed on disconnect. Replies are routed by their action
 * string to private handlers that update an in-memory map keyed by UUID, write through to the
 * provider's database and queue observer callbacks on the Evroren executor. The map is shared by
 * caller threads and the listener, so every read and write of it happens under this instance's
 * monitor. Cached entries carry a System.nanoTime timestamp. A reply that holds only an id and
 * modification date just renews the timestamp of a matching cached entry.
 */
package org.evroren.device.android.evroren.twincode.switchboard;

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
import org.evroren.device.android.evroren.TwincodeSwitchService;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.datatype.ArrayData;
import org.evroren.device.android.evroren.datatype.Data;
import org.evroren.device.android.evroren.datatype.PrimitiveData;
import org.evroren.device.android.evroren.datatype.StringData;
import org.evroren.device.android.evroren.twincode.TwincodePacketProvider;

/**
 * Client side of the twincode switch service. It sends requests as IQ packets to the service JID
 * and keeps an in-memory cache of twincodes keyed by id, backed by the service provider's
 * database. Cache access is guarded by this instance's monitor. Observers are always notified
 * through the Evroren executor, never directly from the packet listener.
 */
public class TwincodeSwitchServiceImpl extends BaseServiceImpl implements TwincodeSwitchService {
    private static final String LOG_TAG = "TwincodeSwitchServiceImpl";
    private static final boolean DEBUG = false;

    /**
     * Picks this service's name from SERVICE_NAMES by the ordinal of TWINCODE_SWITCH_SERVICE_ID;
     * the constructor appends "." and the domain to it to form mServiceJid.
     */
    public static final String EVROREN_SERVICE = SERVICE_NAMES[BaseService.BaseServiceId.TWINCODE_SWITCH_SERVICE_ID.ordinal()];

    private TwincodeSwitchServiceProvider mServiceProvider;
    private final String mServiceJid;

    /**
     * Cache of twincodes by id, filled from the database on a miss in getTwincode and from server
     * replies; cleared only on sign-out, so it outlives a disconnect.
     */
    private HashMap<UUID, TwincodeSwitchImpl> mTwincodeSwitchImpls;

    private PacketFilter mPacketFilter;
    private PacketListener mPacketListener;

    public TwincodeSwitchServiceImpl(EvrorenImpl evrorenImpl, Connection connection) {
        super(evrorenImpl, connection);

        TwincodeSwitchServiceConfiguration configuration = new TwincodeSwitchServiceConfiguration();
        setServiceConfiguration(configuration);

        mServiceProvider = new TwincodeSwitchServiceProvider();
        mServiceJid = EVROREN_SERVICE + "." + mEvrorenImpl.getDomain();

        mTwincodeSwitchImpls = new HashMap<>();

        // Accepts only TwincodeSwitchServiceIQ packets, which is what makes the unchecked cast in
        // the listener below hold.
        mPacketFilter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return packet instanceof TwincodeSwitchServiceIQ;
            }
        };

        // Dispatches each reply on its action string; actions not matched by any branch are
        // ignored without error.
        mPacketListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                TwincodeSwitchServiceIQ twincodeSwitchServiceIQ = (TwincodeSwitchServiceIQ) packet;
                String action = twincodeSwitchServiceIQ.getAction();
                final long requestId = twincodeSwitchServiceIQ.getRequestId();
                if ("evroren:twincode:switch:on-error".equals(action)) {
                    // The error code and parameter are read inside the loop, once per observer,
                    // and each observer gets its own queued Runnable; with no observers nothing is
                    // read or queued.
                    for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                        final ErrorCode errorCode = twincodeSwitchServiceIQ.getErrorCodeValue("code");
                        final String errorParameter = twincodeSwitchServiceIQ.getStringValue("parameter");
                        mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                ((TwincodeSwitchService.ServiceObserver)serviceObserver).onError(requestId, errorCode, errorParameter);
                            }
                        });
                    }

                } else if ("evroren:twincode:switch:on-get-twincode".equals(action)) {
                    // Two record fields means the reply carries only id and modification-date; any
                    // other count is parsed as a full twincode with attributes by
                    // getTwincode(TwincodeSwitchServiceIQ).
                    if (twincodeSwitchServiceIQ.recordDataSize() == 2) {
                        // Reply with (id, modification-date) values without the complete twincode attributes.
                        UUID id = twincodeSwitchServiceIQ.getUUIDValue("id");
                        long modificationDate = twincodeSwitchServiceIQ.getLongValue("modification-date");

                        onGetTwincodeId(id, modificationDate);

                    } else {
                        // Reply with the full twincode (with attributes).
                        onGetTwincode(requestId, getTwincode(twincodeSwitchServiceIQ));
                    }

                } else if ("evroren:twincode:switch:on-refresh-twincode".equals(action)) {
                    // Refresh replies take the same two shapes as get replies: the short form
                    // renews a cached timestamp, the full form replaces the entry and notifies
                    // observers.
                    if (twincodeSwitchServiceIQ.recordDataSize() == 2) {
                        // Reply with (id, modification-date) values without the complete twincode attributes.
                        UUID id = twincodeSwitchServiceIQ.getUUIDValue("id");
                        long modificationDate = twincodeSwitchServiceIQ.getLongValue("modification-date");

                        onRefreshTwincodeId(id, modificationDate);

                    } else {
                        // Reply with the full twincode (with attributes).
                        onRefreshTwincode(requestId, getTwincode(twincodeSwitchServiceIQ));
                    }

                } else if ("evroren:twincode:switch:on-refresh-twincode".equals(action)) {
                    if (twincodeSwitchServiceIQ.recordDataSize() == 2) {
                        // Reply with (id, modification-date) values without the complete twincode attributes.
                        UUID id = twincodeSwitchServiceIQ.getUUIDValue("id");
                        long modificationDate = twincodeSwitchServiceIQ.getLongValue("modification-date");

                        onRefreshTwincodeId(id, modificationDate);

                    } else {
                        // Reply with the full twincode (with attributes).
                        onRefreshTwincode(requestId, getTwincode(twincodeSwitchServiceIQ));
                    }
                } else if ("evroren:twincode:switch:on-deploy-twincode".equals(action)) {
                    // Deploy replies carry only the id; the cache is left as is and observers are
                    // told.
                    UUID id = twincodeSwitchServiceIQ.getUUIDValue("id");

                    onDeployTwincode(requestId, id);

                } else if ("evroren:twincode:switch:on-undeploy-twincode".equals(action)) {
                    UUID id = twincodeSwitchServiceIQ.getUUIDValue("id");

                    onUndeployTwincode(requestId, id);

                } else if ("evroren:twincode:switch:on-update-twincode".equals(action)) {
                    // Update replies always carry the full twincode, so there is no short-form
                    // branch here.
                    onUpdateTwincode(requestId, getTwincode(twincodeSwitchServiceIQ));
                }
            }
        };
    }

    @Override
    public void configure(BaseServiceConfiguration baseServiceConfiguration) {
        // A null or wrongly typed configuration marks the service unconfigured and returns before
        // the sync task is started.
        if (baseServiceConfiguration == null || !(baseServiceConfiguration instanceof TwincodeSwitchServiceConfiguration)) {
            setConfigured(false);
            
            return;
        }

        // A fresh TwincodeSwitchServiceConfiguration is installed, while serviceOn and
        // cacheExpireTimeout are taken from the argument; the timeout is what the sync task is
        // started with.
        TwincodeSwitchServiceConfiguration twincodeSwitchServiceConfiguration = new TwincodeSwitchServiceConfiguration();
        setServiceConfiguration(twincodeSwitchServiceConfiguration);
        setServiceOn(baseServiceConfiguration.serviceOn);
        setConfigured(true);

        startSyncTask(baseServiceConfiguration.cacheExpireTimeout);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        TwincodePacketProvider.init();
    }

    @Override
    public void onConnect() {
        super.onConnect();

        // Replies are only processed between onConnect and onDisconnect; requests sent while
        // disconnected get no handling here.
        mConnection.addPacketListener(mPacketListener, mPacketFilter);
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();

        mConnection.removePacketListener(mPacketListener);
    }

    @Override
    public void onSignOut() {
        super.onSignOut();

        // The map is cleared under the monitor because the listener may be writing it at the same
        // time; the database copies are not touched.
        synchronized (this) {
            mTwincodeSwitchImpls.clear();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);

        // Table creation and upgrade are passed on to the provider after the base class has done
        // its own part.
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

    /**
     * Looks in memory first, then in the database, and only asks the server when neither has the
     * id. When the service is off it returns without any observer callback or packet.
     */
    @Override
    public void getTwincode(final long requestId, UUID twincodeSwitchId) {
        if (!isServiceOn()) {
            return;
        }

        TwincodeSwitchImpl twincodeSwitchImpl;
        synchronized (this) {
            twincodeSwitchImpl = mTwincodeSwitchImpls.get(twincodeSwitchId);
        }

        if (twincodeSwitchImpl == null) {
            twincodeSwitchImpl = mServiceProvider.loadTwincode(twincodeSwitchId);
            if (twincodeSwitchImpl != null) {
                synchronized (this) {
                    // Re-checks under the lock because the listener or another caller may have put
                    // the same id in the map while the database was read; the instance already
                    // there wins, so all callers share one object per id.
                    TwincodeSwitchImpl lTwincodeSwitchImpl = mTwincodeSwitchImpls.get(twincodeSwitchImpl.getId());
                    if (lTwincodeSwitchImpl != null) {
                        twincodeSwitchImpl = lTwincodeSwitchImpl;
                    } else {
                        mTwincodeSwitchImpls.put(twincodeSwitchImpl.getId(), twincodeSwitchImpl);
                    }
                }
            }
        }

        if (twincodeSwitchImpl != null) {
            // One read-only wrapper is built and shared by every observer's Runnable.
            final TwincodeSwitch twincodeSwitch = new TwincodeSwitchImpl.ToTwincodeSwitch(twincodeSwitchImpl);
            for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        ((TwincodeSwitchService.ServiceObserver)serviceObserver).onGetTwincode(requestId, twincodeSwitch);
                    }
                });
            }

            // Check if the cached twincode is still valid, if not send the packet refresh-twincode.
            if (isExpiredTimestamp(twincodeSwitchImpl.getTimestamp())) {
                TwincodeSwitchServiceIQ request = new TwincodeSwitchServiceIQ();
                request.setPacketID(Packet.nextID());
                request.setType(IQ.Type.SET);
                request.setFrom(mEvrorenImpl.getFullJid());
                request.setTo(mServiceJid);
                request.setRequestId(0); // Special request
                request.setAction("evroren:twincode:switch:refresh-twincode");
                request.addUUIDValue("id", twincodeSwitchId);
                request.addLongValue("modification-date", twincodeSwitchImpl.getModificationDate());
                sendPacket(requestId, request);
            }
            // Returning here means a hit in memory or in the database never sends get-twincode.
            return;
        }

        TwincodeSwitchServiceIQ request = new TwincodeSwitchServiceIQ();
        request.setPacketID(Packet.nextID());
        request.setType(IQ.Type.SET);
        request.setFrom(mEvrorenImpl.getFullJid());
        request.setTo(mServiceJid);
        request.setRequestId(requestId);
        request.setAction("evroren:twincode:switch:get-twincode");
        request.addUUIDValue("id", twincodeSwitchId);
        // A modification date of 0 is sent since there is no local copy to compare against.
        request.addLongValue("modification-date", 0);
        sendPacket(requestId, request);
    }

    @Override
    public void deployTwincode(long requestId, UUID twincodeSwitchId) {
        if (!isServiceOn()) {
            return;
        }

        TwincodeSwitchServiceIQ request = new TwincodeSwitchServiceIQ();
        request.setPacketID(Packet.nextID());
        request.setType(IQ.Type.SET);
        request.setFrom(mEvrorenImpl.getFullJid());
        request.setTo(mServiceJid);
        request.setRequestId(requestId);
        request.setAction("evroren:twincode:switch:deploy-twincode");
        request.addUUIDValue("id", twincodeSwitchId);
        sendPacket(requestId, request);
    }

    @Override
    public void undeployTwincode(long requestId, UUID twincodeSwitchId) {
        if (!isServiceOn()) {
            return;
        }

        TwincodeSwitchServiceIQ request = new TwincodeSwitchServiceIQ();
        request.setPacketID(Packet.nextID());
        request.setType(IQ.Type.SET);
        request.setFrom(mEvrorenImpl.getFullJid());
        request.setTo(mServiceJid);
        request.setRequestId(requestId);
        request.setAction("evroren:twincode:switch:undeploy-twincode");
        request.addUUIDValue("id", twincodeSwitchId);
        sendPacket(requestId, request);
    }

    @Override
    public void updateTwincode(long requestId, UUID twincodeSwitchId, List<AttributeNameValue> attributes, List<String> deleteAttributeNames) {
        if (!isServiceOn()) {
            return;
        }

        TwincodeSwitchServiceIQ request = new TwincodeSwitchServiceIQ();
        request.setPacketID(Packet.nextID());
        request.setType(IQ.Type.SET);
        request.setFrom(mEvrorenImpl.getFullJid());
        request.setTo(mServiceJid);
        request.setRequestId(requestId);
        request.setAction("evroren:twincode:switch:update-twincode");
        request.addUUIDValue("id", twincodeSwitchId);

        // A null or empty list leaves out the "attributes" field entirely rather than sending an
        // empty array; the same holds for the delete names below.
        if (attributes != null && attributes.size() > 0) {
            ArrayData attributeFields = new ArrayData("attributes");
            attributeFields.addData(attributes);
            request.addData(attributeFields);
        }

        if (deleteAttributeNames != null && deleteAttributeNames.size() > 0) {
            ArrayData attributeFields = new ArrayData("delete-attribute-names");

            for (String deleteAttributeName : deleteAttributeNames) {
                // Each name to delete goes in as an unnamed string element of the
                // "delete-attribute-names" array, one element per name, in list order.
                PrimitiveData<?> nameField = new StringData(null, deleteAttributeName);
                attributeFields.addData(nameField);
            }

            request.addData(attributeFields);
        }

        sendPacket(requestId, request);
    }

    @Override
    public void evictTwincode(UUID twincodeSwitchId) {
        synchronized (this) {
            TwincodeSwitchImpl twincodeSwitchImpl = mTwincodeSwitchImpls.get(twincodeSwitchId);
            if (twincodeSwitchImpl != null) {
                twincodeSwitchImpl.setTimestamp(0);
            }
        }
    }

    @Override
    public void evictAll() {
        // Marks everything stamped before the current nanoTime as expired through setExpireBefore,
        // without touching the map or the database.
        setExpireBefore(System.nanoTime());
    }

    /**
     * Builds a new TwincodeSwitchImpl from a full reply. A missing or non-array "attributes" field
     * gives an empty attribute list.
     */
    private TwincodeSwitchImpl getTwincode(TwincodeSwitchServiceIQ twincodeSwitchIQ) {

        UUID id = twincodeSwitchIQ.getUUIDValue("id");
        long modificationDate = twincodeSwitchIQ.getLongValue("modification-date");

        List<AttributeNameValue> attributes = new ArrayList<>();
        Data attributeFields = twincodeSwitchIQ.getData("attributes");

        if (attributeFields != null && attributeFields.isArrayData()) {
            for (Data field : ((ArrayData)attributeFields).getValues()) {
                // String and bitmap primitives and void fields become attributes; primitives of
                // any other type and other data kinds are skipped.
                if (field.isPrimitiveData()) {
                    PrimitiveData<?> primitiveData = (PrimitiveData<?>)field;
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

        // The timestamp is the current nanoTime, so a twincode just received counts as fresh.
        return new TwincodeSwitchImpl(id, modificationDate, System.nanoTime(), attributes);
    }

    /**
     * The new object replaces the cached one in every case. If the old one equals it, only the
     * timestamp path runs, and there is no database write and no observer callback; otherwise it
     * is stored and each observer gets onGetTwincode.
     */
    private void onGetTwincode(final long requestId, final TwincodeSwitchImpl twincodeSwitchImpl) {
        // Update our cache.
        TwincodeSwitchImpl lTwincodeSwitchImpl;
        synchronized (this) {
            lTwincodeSwitchImpl = mTwincodeSwitchImpls.get(twincodeSwitchImpl.getId());
            mTwincodeSwitchImpls.put(twincodeSwitchImpl.getId(), twincodeSwitchImpl);
        }

        if (lTwincodeSwitchImpl != null && lTwincodeSwitchImpl.equals(twincodeSwitchImpl)) {
            onGetTwincodeId(twincodeSwitchImpl.getId(), twincodeSwitchImpl.getModificationDate());
        } else {
            mServiceProvider.storeTwincode(twincodeSwitchImpl);

            final TwincodeSwitch twincodeSwitch = new TwincodeSwitchImpl.ToTwincodeSwitch(twincodeSwitchImpl);
            for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        ((TwincodeSwitchService.ServiceObserver)serviceObserver).onGetTwincode(requestId, twincodeSwitch);
                    }
                });
            }
        }
    }

    /**
     * Renews the timestamp only when the id is cached and its modification date matches the
     * reply's. For example, a cached date of 5 and a reply of 5 renew it, while a reply of 6
     * leaves the entry as it was. An unknown id is ignored. The timestamp is set outside the lock
     * on the shared object.
     */
    private void onGetTwincodeId(UUID twincodeSwitchId, long modificationDate) {
        TwincodeSwitchImpl twincodeSwitchImpl;
        synchronized (this) {
            twincodeSwitchImpl = mTwincodeSwitchImpls.get(twincodeSwitchId);
        }

        if (twincodeSwitchImpl != null && twincodeSwitchImpl.getModificationDate() == modificationDate) {
            twincodeSwitchImpl.setTimestamp(System.nanoTime());
        }
    }

    /**
     * Unlike onGetTwincode there is no equality check: the entry is always replaced, stored and
     * reported through onRefreshTwincode.
     */
    private void onRefreshTwincode(final long requestId, final TwincodeSwitchImpl twincodeSwitchImpl) {
        // Update our cache.
        synchronized (this) {
            mTwincodeSwitchImpls.put(twincodeSwitchImpl.getId(), twincodeSwitchImpl);
        }

        mServiceProvider.storeTwincode(twincodeSwitchImpl);

        final TwincodeSwitch twincodeSwitch = new TwincodeSwitchImpl.ToTwincodeSwitch(twincodeSwitchImpl);
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((TwincodeSwitchService.ServiceObserver)serviceObserver).onRefreshTwincode(requestId, twincodeSwitch);
                }
            });
        }
    }

    /**
     * Same rule as onGetTwincodeId: only a cached entry with a matching modification date gets a
     * new timestamp.
     */
    private void onRefreshTwincodeId(UUID twincodeSwitchId, long modificationDate) {
        TwincodeSwitchImpl twincodeSwitchImpl;
        synchronized (this) {
            twincodeSwitchImpl = mTwincodeSwitchImpls.get(twincodeSwitchId);
        }

        if (twincodeSwitchImpl != null && twincodeSwitchImpl.getModificationDate() == modificationDate) {
            twincodeSwitchImpl.setTimestamp(System.nanoTime());
        }
    }

    /**
     * Deploy needs no cache change, so this only queues onDeployTwincode for each observer.
     */
    private void onDeployTwincode(final long requestId, final UUID twincodeSwitchId) {
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((TwincodeSwitchService.ServiceObserver)serviceObserver).onDeployTwincode(requestId, twincodeSwitchId);
                }
            });
        }
    }

    /**
     * The map entry is removed before the callbacks are queued, so an observer that calls
     * getTwincode from its callback finds no copy in memory.
     */
    private void onUndeployTwincode(final long requestId, final UUID twincodeSwitchId) {
        synchronized (this) {
            mTwincodeSwitchImpls.remove(twincodeSwitchId);
        }

        mServiceProvider.deleteTwincode(twincodeSwitchId);

        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    ((TwincodeSwitchService.ServiceObserver)serviceObserver).onUndeployTwincode(requestId, twincodeSwitchId);
                }
            });
        }
    }

    /**
     * Mirrors onGetTwincode but writes through with updateTwincode and reports onUpdateTwincode.
     * When the new object equals the cached one, only the timestamp is renewed and observers are
     * not called.
     */
    private void onUpdateTwincode(final long requestId, final TwincodeSwitchImpl twincodeSwitchImpl) {
        // Update our cache.
        TwincodeSwitchImpl lTwincodeSwitchImpl;
        synchronized (this) {
            lTwincodeSwitchImpl = mTwincodeSwitchImpls.get(twincodeSwitchImpl.getId());
            mTwincodeSwitchImpls.put(twincodeSwitchImpl.getId(), twincodeSwitchImpl);
        }

        if (lTwincodeSwitchImpl != null && lTwincodeSwitchImpl.equals(twincodeSwitchImpl)) {
            onGetTwincodeId(twincodeSwitchImpl.getId(), twincodeSwitchImpl.getModificationDate());
        } else {
            mServiceProvider.updateTwincode(twincodeSwitchImpl);

            final TwincodeSwitch twincodeSwitch = new TwincodeSwitchImpl.ToTwincodeSwitch(twincodeSwitchImpl);
            for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        ((TwincodeSwitchService.ServiceObserver)serviceObserver).onUpdateTwincode(requestId, twincodeSwitch);
                    }
                });
            }
        }
    }

}
