/*
 * Keeps repository objects and file objects in step with a server-side repository service,
 * answering calls from an in-memory cache, then from a local store (mServiceProvider), and
 * otherwise by sending a RepositoryServiceIQ request that carries the caller's request id. Replies
 * arrive through a packet listener that dispatches on the action string, updates the cache and the
 * store, and then calls every observer on the Evroren executor. File contents move in chunks.
 * Creating a file object copies the source file to a path derived from the object id and then
 * uploads it, with each server acknowledgment triggering the next chunk. Getting a file object
 * downloads into that same path, with each received chunk triggering the request for the next.
 * Replies reach these handlers only while the listener is registered, between onConnect and
 * onDisconnect.
 */
package org.evroren.device.android.evroren.repository;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.BaseServiceImpl;
import org.evroren.device.android.evroren.RepositoryService;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.datatype.ArrayData;
import org.evroren.device.android.evroren.datatype.CDATAData;
import org.evroren.device.android.evroren.datatype.Data;
import org.evroren.device.android.evroren.datatype.PrimitiveData;
import org.evroren.device.android.evroren.datatype.RecordData;
import org.evroren.device.android.evroren.datatype.StringData;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

//
// Implementation: RepositoryServiceImpl
//

public class RepositoryServiceImpl extends BaseServiceImpl implements RepositoryService {
    private static final String LOG_TAG = "RepositoryServiceImpl";
    /**
     * Every Log.d call is guarded by this compile-time constant. With false, the compiler drops
     * those blocks entirely.
     */
    private static final boolean DEBUG = false;

    /**
     * The name comes from SERVICE_NAMES at the ordinal of REPOSITORY_SERVICE_ID, so reordering
     * that enum changes the name. The name is also the first part of mServiceJid.
     */
    public static final String EVROREN_SERVICE = RepositoryServiceImpl.SERVICE_NAMES[BaseService.BaseServiceId.REPOSITORY_SERVICE_ID.ordinal()];

    /**
     * Calls to the store are made outside the synchronized blocks, so the cache and the store can
     * briefly disagree while a reply is being handled.
     */
    private RepositoryServiceProvider mServiceProvider;
    /**
     * Every request in this class is addressed here. The value is built once in the constructor
     * from the domain known at that time.
     */
    private final String mServiceJid;
    /**
     * Cache of objects keyed by id and guarded by the lock on this. Entries are added on store
     * loads and on get, create and update replies. Entries are removed by deleteObject and by
     * on-delete-object replies.
     */
    private HashMap<UUID, ObjectImpl> mObjectImpls;
    /**
     * Cache of file objects keyed by id, guarded like mObjectImpls. Each entry has its file path
     * set when it is parsed or loaded, and download and upload progress is tracked on these
     * instances.
     */
    private HashMap<UUID, FileObjectImpl> mFileObjectImpls;
    /**
     * Maps the request id of each create-file-object request still waiting for its reply to the
     * source path that was sent as its cookie. onCreateFileObject removes the entry whether or not
     * the reply matches.
     */
    private final HashMap<Long, String> mPendingFilePathNames;
    /**
     * A single parser serves all deserialize calls, which lock on it. If parser creation fails in
     * the constructor, the field stays null.
     */
    private XmlPullParser mParser;

    /**
     * Lets through only packets that were already parsed as RepositoryServiceIQ. Every other
     * packet on the connection is ignored by this service.
     */
    private PacketFilter mPacketFilter;
    private PacketListener mPacketListener;

    /**
     * The constructor only builds state. The listener is attached later, in onConnect.
     */
    public RepositoryServiceImpl(EvrorenImpl evrorenImpl, Connection connection) {
        super(evrorenImpl, connection);

        // Gives the service a default configuration until configure is called.
        setServiceConfiguration(new RepositoryService.RepositoryServiceConfiguration());

        mServiceProvider = new RepositoryServiceProvider();
        // With service name S and domain D, requests go to "S.D".
        mServiceJid = EVROREN_SERVICE + "." + mEvrorenImpl.getDomain();
        mObjectImpls = new HashMap<UUID, ObjectImpl>();
        mFileObjectImpls = new HashMap<UUID, FileObjectImpl>();
        mPendingFilePathNames = new HashMap<Long, String>();
        mPacketFilter = new PacketFilter() {

            @Override
            public boolean accept(Packet packet) {

                return packet instanceof RepositoryServiceIQ;
            }
        };

        // Runs on the thread on which the connection delivers packets. Handlers called from here
        // do store and file I/O on that thread, and only observer callbacks are moved to the
        // executor. An action that matches no branch is ignored.
        mPacketListener = new PacketListener() {

            @Override
            public void processPacket(Packet packet) {

                RepositoryServiceIQ repositoryServiceIQ = (RepositoryServiceIQ) packet;
                String action = repositoryServiceIQ.getAction();
                // The request id echoes the one passed to sendPacket, so observers can match each
                // reply to their call.
                final long requestId = repositoryServiceIQ.getRequestId();
                // An error reply carries a code and a parameter, and both are forwarded unchanged
                // to every observer.
                if ("evroren:repository:on-error".equals(action)) {
                    final ErrorCode errorCode = repositoryServiceIQ.getErrorCodeValue("code");
                    final String errorParameter = repositoryServiceIQ.getStringValue("parameter");

                    for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                        // Observers are called on the Evroren executor, never on the packet
                        // thread, each through its own task.
                        mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                            @Override
                            public void run() {

                                ((RepositoryService.ServiceObserver) serviceObserver).onError(requestId, errorCode, errorParameter);
                            }
                        });
                    }

                } else if ("evroren:repository:on-get-object".equals(action)) {
                    // A reply with exactly two record entries is read as just an id and a
                    // modification date. It only renews the cache timestamp of a matching entry
                    // and tells no observer. Any other size is parsed as a full object.
                    if (repositoryServiceIQ.recordDataSize() == 2) {
                        UUID id = repositoryServiceIQ.getUUIDValue("id");
                        long modificationDate = repositoryServiceIQ.getLongValue("modification-date");

                        onGetObjectId(id, modificationDate);

                    } else {
                        ObjectImpl objectImpl = getObject(repositoryServiceIQ);

                        onGetObject(requestId, objectImpl);
                    }
                } else if ("evroren:repository:on-get-typed-object-ids".equals(action)) {
                    // Each record in the "typed-object-ids" array needs an object-id and a
                    // schema-id that both parse as UUIDs, and a record that fails either is
                    // dropped without error. A missing array still sends an empty list to
                    // observers.
                    List<TypedObjectId> typedObjectIds = new ArrayList<TypedObjectId>();

                    Data data = repositoryServiceIQ.getData("typed-object-ids");
                    if (data != null && data.isArrayData()) {
                        ArrayData arrayData = (ArrayData) data;
                        for (Data value : arrayData.getValues()) {
                            if (value.isRecordData()) {
                                RecordData recordData = (RecordData) value;
                                UUID objectId = null;
                                // The local variable data is reused for each field of the record,
                                // which replaces the array it held before. The loop is not
                                // affected, because it already iterates arrayData.
                                data = recordData.getData("object-id");
                                if (data.isPrimitiveData()) {
                                    PrimitiveData<String> primitiveData = (PrimitiveData<String>) data;
                                    String stringId = primitiveData.getValue();
                                    if (stringId != null) {
                                        try {
                                            // UUID.fromString throws on a malformed string. The
                                            // catch leaves objectId null, so the record is
                                            // skipped.
                                            objectId = UUID.fromString(stringId);

                                        } catch (Exception exception) {
                                            // ignore
                                        }
                                    }
                                }
                                UUID schemaId = null;
                                data = recordData.getData("schema-id");
                                if (data.isPrimitiveData()) {
                                    PrimitiveData<String> primitiveData = (PrimitiveData<String>) data;
                                    String stringId = primitiveData.getValue();
                                    if (stringId != null) {
                                        try {
                                            schemaId = UUID.fromString(stringId);

                                        } catch (Exception exception) {
                                            // ignore
                                        }
                                    }
                                }
                                // Only records with both ids become entries, so the list can be
                                // shorter than the array it came from.
                                if (objectId != null && schemaId != null) {
                                    typedObjectIds.add(new TypedObjectId(objectId, schemaId));
                                }
                            }
                        }
                    }

                    // These ids go straight to observers. The object cache is not touched, because
                    // the reply carries no object content.
                    onGetTypedObjectIds(requestId, typedObjectIds);

                } else if ("evroren:repository:on-create-object".equals(action)) {
                    // A create reply carries the full object, which is parsed the same way as a
                    // get reply.
                    ObjectImpl objectImpl = getObject(repositoryServiceIQ);

                    onCreateObject(requestId, objectImpl);

                } else if ("evroren:repository:on-delete-object".equals(action)) {
                    UUID id = repositoryServiceIQ.getUUIDValue("id");

                    onDeleteObject(requestId, id);

                } else if ("evroren:repository:on-update-object".equals(action)) {
                    ObjectImpl objectImpl = getObject(repositoryServiceIQ);

                    onUpdateObject(requestId, objectImpl);

                } else if ("evroren:repository:on-get-file-object".equals(action)) {
                    // The same two-entry rule as for objects. The short form only renews the
                    // timestamp of a cached file object with the same modification date.
                    if (repositoryServiceIQ.recordDataSize() == 2) {
                        UUID id = repositoryServiceIQ.getUUIDValue("id");
                        long modificationDate = repositoryServiceIQ.getLongValue("modification-date");

                        onGetFileObjectId(id, modificationDate);

                    } else {
                        FileObjectImpl fileObjectImpl = getFileObject(repositoryServiceIQ);

                        onGetFileObject(requestId, fileObjectImpl);
                    }
                } else if ("evroren:repository:on-create-file-object".equals(action)) {
                    FileObjectImpl fileObjectImpl = getFileObject(repositoryServiceIQ);
                    // The cookie echoes the path that createFileObject sent. onCreateFileObject
                    // checks it against the pending entry for this request id.
                    String cookie = repositoryServiceIQ.getStringValue("cookie");

                    onCreateFileObject(requestId, fileObjectImpl, cookie);

                } else if ("evroren:repository:on-delete-file-object".equals(action)) {
                    final UUID id = repositoryServiceIQ.getUUIDValue("id");

                    onDeleteFileObject(requestId, id);

                } else if ("evroren:repository:on-download-file-chunk".equals(action)) {
                    final UUID id = repositoryServiceIQ.getUUIDValue("id");
                    final long chunkIndex = repositoryServiceIQ.getLongValue("chunk-index");
                    // The chunk content is base64 text, which downloadFileObject decodes before
                    // writing it.
                    final String chunkContent = repositoryServiceIQ.getStringValue("chunk-content");

                    onDownloadFileChunk(requestId, id, chunkIndex, chunkContent);

                } else if ("evroren:repository:on-upload-file-chunk".equals(action)) {
                    UUID id = repositoryServiceIQ.getUUIDValue("id");
                    long chunkIndex = repositoryServiceIQ.getLongValue("chunk-index");
                    // nextChunkIndex is compared only with the reset and done markers. In all
                    // other cases the next chunk is worked out from chunkIndex.
                    long nextChunkIndex = repositoryServiceIQ.getLongValue("next-chunk-index");

                    onUploadFileChunk(requestId, id, chunkIndex, nextChunkIndex);
                }
            }
        };

        // Parser setup failure is logged only. mParser then stays null for deserialize.
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

            factory.setNamespaceAware(true);
            mParser = factory.newPullParser();
            // Namespace processing is enabled on both the factory and the parser.
            mParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);

        } catch (XmlPullParserException exception) {

            Log.e(LOG_TAG, "start exception=" + exception);
        }
    }

    /**
     * Any configuration of the repository type stores a new default
     * RepositoryServiceConfiguration. Only serviceOn and cacheExpireTimeout are taken from the
     * argument. A null argument or a configuration of another type marks the service unconfigured
     * and changes nothing else.
     */
    @Override
    public void configure(BaseService.BaseServiceConfiguration baseServiceConfiguration) {
        if (DEBUG) {
            Log.d(LOG_TAG, "configure: baseServiceConfiguration=" + baseServiceConfiguration);
        }

        if (baseServiceConfiguration != null && (baseServiceConfiguration instanceof RepositoryService.RepositoryServiceConfiguration)) {
            RepositoryService.RepositoryServiceConfiguration repositoryServiceConfiguration = new RepositoryService.RepositoryServiceConfiguration();
            setServiceConfiguration(repositoryServiceConfiguration);
            setServiceOn(baseServiceConfiguration.serviceOn);
            setConfigured(true);

            // The argument's cache expiry timeout is handed to startSyncTask, but only on the
            // configured path.
            startSyncTask(baseServiceConfiguration.cacheExpireTimeout);

        } else {
            setConfigured(false);
        }
    }

    //
    // Override AbstractService methods
    //

    @Override
    public void onCreate() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onCreate");
        }

        super.onCreate();

        RepositoryServiceIQProvider.init();
    }

    @Override
    public void onConnect() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onConnect");
        }

        super.onConnect();

        // The listener is added after the base class connects. From then on, repository replies on
        // this connection reach the handlers below.
        mConnection.addPacketListener(mPacketListener, mPacketFilter);
    }

    @Override
    public void onDisconnect() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onDisconnect");
        }

        super.onDisconnect();

        // After removal, replies to requests still in flight are no longer handled. Pending create
        // entries stay in mPendingFilePathNames.
        mConnection.removePacketListener(mPacketListener);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onCreate: db=" + db);
        }

        super.onCreate(db);

        // The store gets the database after the base class has done its own creation step.
        mServiceProvider.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onUpgrade: db=" + db + " oldVersion=" + oldVersion + " newVersion=" + newVersion);
        }

        super.onUpgrade(db, oldVersion, newVersion);

        // The upgrade is handed to the store with both version numbers, after the base class
        // upgrade.
        mServiceProvider.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onOpen: db=" + db);
        }

        // The open database is passed to the store for its later loads and stores.
        mServiceProvider.onOpen(db);
    }

    //
    // Implement the RepositoryService methods
    //

    @Override
    public void getObject(final long requestId, UUID objectId, UUID schemaId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getObject: requestId=" + requestId + " objectId=" + objectId+ " schemaId=" + schemaId);
        }

        // Lookup order is cache, then store, then server. An object loaded from the store goes
        // into the cache. If another thread inserted one in the meantime, put returns that earlier
        // entry and this call uses it, even though the map now holds the loaded one.
        ObjectImpl objectImpl;
        synchronized (this) {
            objectImpl = mObjectImpls.get(objectId);
        }
        if (objectImpl == null) {
            objectImpl = mServiceProvider.loadObject(objectId);
            if (objectImpl != null) {
                synchronized (this) {
                    ObjectImpl lObjectImpl = mObjectImpls.put(objectImpl.getId(), objectImpl);
                    if (lObjectImpl != null) {
                        objectImpl = lObjectImpl;
                    }
                }
            }
        }

        if (objectImpl != null) {
            // A known object whose schema differs from the requested one is reported as
            // ITEM_NOT_FOUND, with the object id as parameter. No server request is sent. A null
            // schemaId also takes this path, because equals returns false.
            if (!objectImpl.getSchemaId().equals(schemaId)) {

                final String parameter = objectImpl.getId().toString();

                for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                    mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                        @Override
                        public void run() {

                            ((RepositoryService.ServiceObserver) serviceObserver).onError(requestId, ErrorCode.ITEM_NOT_FOUND, parameter);
                        }
                    });
                }

                return;
            }

            // The modification date is read before notifying, for use in the refresh request.
            long modificationDate = objectImpl.getModificationDate();

            final Object object = new ObjectImpl.ToObject(objectImpl);

            // Observers get the cached copy at once, even when it is stale and a refresh follows
            // below.
            for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                    @Override
                    public void run() {

                        ((RepositoryService.ServiceObserver) serviceObserver).onGetObject(requestId, object);
                    }
                });
            }

            // compare with current timestamp and expire duration
            if (objectImpl.getTimestamp() >= getExpireBefore() && (System.nanoTime() - objectImpl.getTimestamp()) < getExpireAfterWrite()) {
                // The copy counts as fresh only if its timestamp is not before getExpireBefore()
                // and fewer than getExpireAfterWrite() nanoseconds have passed since it was set.
                // For example, with an expire-after-write of 10^10 ns, an entry stamped 4 s ago
                // returns here, and one stamped 12 s ago goes on to a refresh.
                return;
            }

            // The stale path sends refresh-object with the cached modification date. The path
            // below sends get-object with a date of 0, because nothing is held locally to compare.
            RepositoryServiceIQ request = new RepositoryServiceIQ();
            request.setPacketID(Packet.nextID());
            request.setType(IQ.Type.SET);
            request.setFrom(mEvrorenImpl.getFullJid());
            request.setTo(mServiceJid);
            request.setRequestId(requestId);
            request.setAction("evroren:repository:refresh-object");

            request.addUUIDValue("id", objectId);
            request.addUUIDValue("schema-id", schemaId);
            request.addLongValue("modification-date", modificationDate);

            sendPacket(requestId, request);

        } else {
            // Neither the cache nor the store knows the id, so nothing is sent to observers until
            // the reply is handled in onGetObject.
            RepositoryServiceIQ request = new RepositoryServiceIQ();
            request.setPacketID(Packet.nextID());
            request.setType(IQ.Type.SET);
            request.setFrom(mEvrorenImpl.getFullJid());
            request.setTo(mServiceJid);
            request.setRequestId(requestId);
            request.setAction("evroren:repository:get-object");

            request.addUUIDValue("id", objectId);
            request.addUUIDValue("schema-id", schemaId);
            request.addLongValue("modification-date", 0);

            sendPacket(requestId, request);
        }
    }

    @Override
    public void getTypedObjectIds(final long requestId, UUID key, List<UUID> schemaIds) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getTypedObjectIds: requestId=" + requestId + " key=" + key + " schemaIds=" + schemaIds);
        }

        // Scans the cache for objects with the given key whose schema is in schemaIds. Any match
        // answers the call from the cache alone, even if other matching objects exist only in the
        // store or on the server.
        final List<TypedObjectId> typedObjectIds = new ArrayList<TypedObjectId>();
        synchronized (this) {
            for (ObjectImpl objectImpl : mObjectImpls.values()) {
                if (key.equals(objectImpl.getKey()) && schemaIds.contains(objectImpl.getSchemaId())) {
                    typedObjectIds.add(new TypedObjectId(objectImpl.getId(), objectImpl.getSchemaId()));
                }
            }
        }
        if (!typedObjectIds.isEmpty()) {
            for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                    @Override
                    public void run() {

                        ((RepositoryService.ServiceObserver) serviceObserver).onGetTypedObjectIds(requestId, typedObjectIds);
                    }
                });
            }

            return;
        }

        // Reached only when the cache had no match. Store results are merged into the cache, with
        // the same put semantics as in getObject, and their ids are collected.
        List<ObjectImpl> objectImpls = mServiceProvider.loadObjects(key, schemaIds);

        synchronized (this) {
            for (ObjectImpl objectImpl : objectImpls) {
                ObjectImpl lObjectImpl = mObjectImpls.put(objectImpl.getId(), objectImpl);
                if (lObjectImpl != null) {
                    objectImpl = lObjectImpl;
                }
                typedObjectIds.add(new TypedObjectId(objectImpl.getId(), objectImpl.getSchemaId()));
            }
        }
        // The server is asked only when neither the cache nor the store found anything. Its
        // on-get-typed-object-ids reply goes straight to observers.
        if (typedObjectIds.isEmpty()) {
            RepositoryServiceIQ request = new RepositoryServiceIQ();
            request.setPacketID(Packet.nextID());
            request.setType(IQ.Type.SET);
            request.setFrom(mEvrorenImpl.getFullJid());
            request.setTo(mServiceJid);
            request.setRequestId(requestId);
            request.setAction("evroren:repository:get-typed-object-ids");

            request.addUUIDValue("key", key);
            // The schema ids travel as an array named "schema-ids", and each element is an unnamed
            // StringData holding the UUID text.
            ArrayData arrayData = new ArrayData("schema-ids");
            request.addData(arrayData);
            for (final UUID schemaId : schemaIds) {
                arrayData.addData(new StringData(null, schemaId.toString()));
            }

            sendPacket(requestId, request);

        } else {
            for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                    @Override
                    public void run() {

                        ((RepositoryService.ServiceObserver) serviceObserver).onGetTypedObjectIds(requestId, typedObjectIds);
                    }
                });
            }
        }
    }

    @Override
    public void createObject(final long requestId, AccessRights accessRights, UUID schemaId, int schemaVersion, String content, boolean immutable, UUID key, String serializer, List<String> exclusiveContents) {
        if (DEBUG) {
            Log.d(LOG_TAG, "createObject: requestId=" + requestId + " accessRights=" + accessRights + " schemaId=" + schemaId + " schemaVersion=" + schemaVersion + " serializer=" + serializer + " immutable=" + immutable + " key=" + key + " content=" + content + " exclusiveContents=" + exclusiveContents);
        }

        // When the service is off, the call returns with no request and no observer callback. The
        // object enters the cache only when the on-create-object reply arrives.
        if (isServiceOn()) {
            RepositoryServiceIQ request = new RepositoryServiceIQ();
            request.setPacketID(Packet.nextID());
            request.setType(IQ.Type.SET);
            request.setFrom(mEvrorenImpl.getFullJid());
            request.setTo(mServiceJid);
            request.setRequestId(requestId);
            request.setAction("evroren:repository:create-object");

            // Each known access right maps to its RepositoryServiceIQ constant. The default branch
            // sends no access-rights field.
            switch (accessRights) {
                case PRIVATE:
                    request.addLongValue("access-rights", RepositoryServiceIQ.CREATE_OBJECT_ACCESS_RIGHTS_PRIVATE);
                    break;
                case PUBLIC:
                    request.addLongValue("access-rights", RepositoryServiceIQ.CREATE_OBJECT_ACCESS_RIGHTS_PUBLIC);
                    break;
                case EXCLUSIVE:
                    request.addLongValue("access-rights", RepositoryServiceIQ.CREATE_OBJECT_ACCESS_RIGHTS_EXCLUSIVE);
                    break;
                default:
                    break;
            }
            request.addUUIDValue("schema-id", schemaId);
            request.addLongValue("schema-version", schemaVersion);
            request.addStringValue("serializer", serializer);
            request.addBooleanValue("immutable", immutable);

            // The key is optional and is left out of the request when null.
            if (key != null) {
                request.addUUIDValue("key", key);
            }
            // The content goes as CDATA, so markup characters in it need no escaping.
            request.addData(new CDATAData("content", content));
            // The exclusive-contents array is always present and is empty when the list is null.
            ArrayData arrayData = new ArrayData("exclusive-contents");
            request.addData(arrayData);
            if (exclusiveContents != null) {
                for (String exclusiveContent : exclusiveContents) {
                    arrayData.addData(new CDATAData(null, exclusiveContent));
                }
            }

            sendPacket(requestId, request);
        }
    }

    @Override
    public void updateObject(long requestId, UUID objectId, UUID schemaId, int schemaVersion, String content, boolean immutable, UUID key, String serializer, List<String> exclusiveContents) {
        if (DEBUG) {
            Log.d(LOG_TAG, "updateObject: requestId=" + requestId + " objectId=" + objectId + " schemaId=" + schemaId + " schemaVersion=" + schemaVersion + " serializer=" + serializer + " immutable=" + immutable + " key=" + key + " content=" + content + " exclusiveContents=" + exclusiveContents);
        }

        // This request has the same shape as create, plus the object id and minus access rights.
        // The cache and the store change only when the on-update-object reply arrives.
        if (isServiceOn()) {
            RepositoryServiceIQ request = new RepositoryServiceIQ();
            request.setPacketID(Packet.nextID());
            request.setType(IQ.Type.SET);
            request.setFrom(mEvrorenImpl.getFullJid());
            request.setTo(mServiceJid);
            request.setRequestId(requestId);
            request.setAction("evroren:repository:update-object");

            request.addUUIDValue("id", objectId);
            request.addUUIDValue("schema-id", schemaId);
            request.addLongValue("schema-version", schemaVersion);
            request.addStringValue("serializer", serializer);
            request.addBooleanValue("immutable", immutable);
            if (key != null) {
                request.addUUIDValue("key", key);
            }
            request.addData(new CDATAData("content", content));
            ArrayData arrayData = new ArrayData("exclusive-contents");
            request.addData(arrayData);
            if (exclusiveContents != null) {
                for (String exclusiveContent : exclusiveContents) {
                    arrayData.addData(new CDATAData(null, exclusiveContent));
                }
            }

            sendPacket(requestId, request);
        }
    }

    @Override
    public void deleteObject(long requestId, UUID objectId, UUID schemaId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "deleteObject: requestId=" + requestId + " objectId=" + objectId + " schemaId=" + schemaId);
        }

        if (isServiceOn()) {
            // The cache entry is dropped before the request goes out, so the next getObject misses
            // the cache. The store keeps the row until the on-delete-object reply deletes it.
            synchronized (this) {
                mObjectImpls.remove(objectId);
            }

            RepositoryServiceIQ request = new RepositoryServiceIQ();
            request.setPacketID(Packet.nextID());
            request.setType(IQ.Type.SET);
            request.setFrom(mEvrorenImpl.getFullJid());
            request.setTo(mServiceJid);
            request.setRequestId(requestId);
            request.setAction("evroren:repository:delete-object");

            request.addUUIDValue("id", objectId);
            request.addUUIDValue("schema-id", schemaId);

            sendPacket(requestId, request);
        }
    }

    @Override
    public void getFileObject(final long requestId, UUID fileObjectId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getFileObject: requestId=" + requestId + " fileObjectId=" + fileObjectId);
        }

        // Uses the private lookup, which falls back to the store and sets the file path on a
        // loaded entry.
        FileObjectImpl fileObjectImpl = getFileObject(fileObjectId);
        if (fileObjectImpl != null) {
            // A fully downloaded file is answered locally. Unlike objects, it gets no freshness
            // check and no server contact.
            if (fileObjectImpl.getDownloaded() == FileObjectImpl.DOWNLOAD_DONE) {
                final FileObject fileObject = new FileObjectImpl.ToFileObject(fileObjectImpl);

                for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                    mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                        @Override
                        public void run() {

                            ((RepositoryService.ServiceObserver) serviceObserver).onGetFileObject(requestId, fileObject);
                        }
                    });
                }

                return;
            }

            // Progress that is incomplete or absent starts a resume, with chunk index -1.
            // Observers hear onGetFileObject only after the last chunk is written.
            downloadFileObject(requestId, fileObjectImpl, -1, null);

        } else {
            // The file object is unknown locally. The reply is parsed in onGetFileObject, which
            // then starts the download.
            RepositoryServiceIQ request = new RepositoryServiceIQ();
            request.setPacketID(Packet.nextID());
            request.setType(IQ.Type.SET);
            request.setFrom(mEvrorenImpl.getFullJid());
            request.setTo(mServiceJid);
            request.setRequestId(requestId);
            request.setAction("evroren:repository:get-file-object");

            request.addUUIDValue("id", fileObjectId);
            request.addLongValue("modification-date", 0);

            sendPacket(requestId, request);
        }
    }

    @Override
    public void createFileObject(final long requestId, final String pathName, boolean immutable) {
        if (DEBUG) {
            Log.d(LOG_TAG, "createFileObject: requestId=" + requestId + " pathName=" + pathName + " immutable=" + immutable);
        }

        // The MIME type comes from the text after the last dot, so "photo.jpg" gives "jpg". With
        // no dot, or an extension MimeTypeMap does not know, fileType stays null and the request
        // is rejected below.
        String fileType = null;
        int pos = pathName.lastIndexOf(".");
        if (pos >= 0) {
            String ext = pathName.substring(pos + 1);
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            fileType = mime.getMimeTypeFromExtension(ext);
        }
        File file = new File(pathName);
        // File.length returns 0 for a missing file as well as an empty one, so both are rejected
        // as BAD_REQUEST.
        long fileSize = file.length();
        String fileSignature = null;
        try {
            // The SHA-1 digest of the whole file is computed by reading it in blocks of 1024
            // bytes.
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            final InputStream fileInputStream = new FileInputStream(file);
            final byte[] buffer = new byte[1024];
            int size;
            while ((size = fileInputStream.read(buffer)) != -1) {
                messageDigest.update(buffer, 0, size);
            }
            final byte[] messageDigestBytes = messageDigest.digest();
            final StringBuffer messageDigestSb = new StringBuffer("");
            for (int i = 0; i < messageDigestBytes.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1,
                // which leaves two digits per byte including a leading zero. For example, byte
                // 0x0A gives 10 + 256 = 266, then "10a", then "0a".
                messageDigestSb.append(Integer.toString((messageDigestBytes[i] & 0xFF) + 0x100, 16).substring(1));
            }
            fileSignature = messageDigestSb.toString();
            fileInputStream.close();

        } catch (Exception exception) {
            // Any failure while reading or hashing leaves fileSignature null, and the check below
            // turns that into BAD_REQUEST.
            Log.e(LOG_TAG, "createFileObject: requestId=" + requestId + " pathName=" + pathName + " immutable=" + immutable + " exception=" + exception);
        }

        // A rejected file is reported with its path as the error parameter, and no request is
        // sent.
        if (fileType == null || fileSize == 0 || fileSignature == null) {
            for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                    @Override
                    public void run() {

                        ((RepositoryService.ServiceObserver) serviceObserver).onError(requestId, ErrorCode.BAD_REQUEST, pathName);
                    }
                });
            }

            return;
        }

        RepositoryServiceIQ request = new RepositoryServiceIQ();
        request.setPacketID(Packet.nextID());
        request.setType(IQ.Type.SET);
        request.setFrom(mEvrorenImpl.getFullJid());
        request.setTo(mServiceJid);
        request.setRequestId(requestId);
        request.setAction("evroren:repository:create-file-object");

        // The local path is sent as the cookie, and the reply's cookie must equal it for the copy
        // and upload to go ahead.
        request.addStringValue("cookie", pathName);
        request.addBooleanValue("immutable", immutable);
        request.addStringValue("file-type", fileType);
        request.addLongValue("file-size", fileSize);
        request.addStringValue("file-signature", fileSignature);

        // The pending entry is recorded before sending, so a fast reply cannot arrive before its
        // entry exists.
        synchronized (this) {
            mPendingFilePathNames.put(requestId, pathName);
        }

        sendPacket(requestId, request);
    }

    @Override
    public void deleteFileObject(final long requestId, UUID fileObjectId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "deleteFileObject: requestId=" + requestId + " fileObjectId=" + fileObjectId);
        }

        if (isServiceOn()) {
            // The local copy is deleted from disk first, and the result of delete is ignored. The
            // store row is removed only when the on-delete-file-object reply arrives.
            FileObjectImpl fileObjectImpl = getFileObject(fileObjectId);
            if (fileObjectImpl != null) {
                String pathName = fileObjectImpl.getFilePathName();
                File file = new File(pathName);
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }

            synchronized (this) {
                mFileObjectImpls.remove(fileObjectId);
            }

            RepositoryServiceIQ request = new RepositoryServiceIQ();
            request.setPacketID(Packet.nextID());
            request.setType(IQ.Type.SET);
            request.setFrom(mEvrorenImpl.getFullJid());
            request.setTo(mServiceJid);
            request.setRequestId(requestId);
            request.setAction("evroren:repository:delete-file-object");

            request.addUUIDValue("id", fileObjectId);

            sendPacket(requestId, request);
        }
    }

    @Override
    public String serialize(String serializer, List<BaseService.AttributeNameValue> attributes) {
        if (DEBUG) {
            Log.d(LOG_TAG, "serialize: serializer=" + serializer + " attributes=" + attributes);
        }

        // The attributes are wrapped in an unnamed ArrayData and written out as XML text.
        // deserialize reads this form back.
        ArrayData arrayData = new ArrayData();
        arrayData.addData(attributes);
        StringBuilder stringBuilder = new StringBuilder();
        arrayData.toXml(stringBuilder);

        return stringBuilder.toString();
    }

    @Override
    public List<BaseService.AttributeNameValue> deserialize(String serializer, String content) {
        if (DEBUG) {
            Log.d(LOG_TAG, "deserialize: serializer=" + serializer + " content=" + content);
        }

        List<BaseService.AttributeNameValue> attributes;
        ArrayData arrayData = new ArrayData();
        // Locking on the shared parser keeps concurrent calls from interleaving their input.
        synchronized (mParser) {
            try {
                mParser.setInput(new StringReader(content));

                // Malformed XML gives an empty list instead of an exception.
                arrayData.parse(mParser);

            } catch (XmlPullParserException exception) {
                attributes = new ArrayList<BaseService.AttributeNameValue>();
                return attributes;
            }
        }
        List<Data> values = arrayData.getValues();
        // The parsed result must hold exactly one value, and that value must itself be an array,
        // whose entries are returned. Any other shape gives an empty list.
        if (values.size() != 1) {
            attributes = new ArrayList<BaseService.AttributeNameValue>();

        } else {
            Data value = values.get(0);
            if (value.isArrayData()) {
                attributes = ((ArrayData) value).getData();

            } else {
                attributes = new ArrayList<BaseService.AttributeNameValue>();
            }
        }

        return attributes;
    }

    //
    // Private Methods
    //

    private ObjectImpl getObject(RepositoryServiceIQ repositoryServiceIQ) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getObject: repositoryServiceIQ=" + repositoryServiceIQ);
        }

        // Builds an ObjectImpl from the reply fields. The timestamp is set to System.nanoTime(),
        // so a parsed object counts as fresh for the expiry check in getObject.
        UUID id = repositoryServiceIQ.getUUIDValue("id");
        long modificationDate = repositoryServiceIQ.getLongValue("modification-date");
        UUID schemaId = repositoryServiceIQ.getUUIDValue("schema-id");
        // The schema version travels as a long and is narrowed to int.
        int schemaVersion = (int) repositoryServiceIQ.getLongValue("schema-version");
        String serializer = repositoryServiceIQ.getStringValue("serializer");
        boolean immutable = repositoryServiceIQ.getBooleanValue("immutable");
        UUID key = repositoryServiceIQ.getUUIDValue("key");
        String content = repositoryServiceIQ.getStringValue("content");
        List<String> exclusiveContents = new ArrayList<String>();
        Data data = repositoryServiceIQ.getData("exclusive-contents");
        if (data != null && data.isArrayData()) {
            ArrayData arrayData = (ArrayData) data;
            for (Data value : arrayData.getValues()) {
                // Only CDATA entries of the exclusive-contents array are kept, and entries of any
                // other kind are skipped.
                if (value.isCDATAData()) {
                    exclusiveContents.add(((CDATAData) value).getStringValue());
                }
            }
        }

        return new ObjectImpl(id, modificationDate, System.nanoTime(), schemaId, schemaVersion, serializer, immutable, key, content, exclusiveContents);
    }

    private void onGetObjectId(UUID id, long modificationDate) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onGetObjectId: id=" + id + " modificationDate=" + modificationDate);
        }

        // Only a cached entry whose modification date equals the reply's has its timestamp
        // renewed. A mismatch or a missing entry changes nothing.
        synchronized (this) {
            ObjectImpl objectImpl = mObjectImpls.get(id);
            if (objectImpl != null && objectImpl.getModificationDate() == modificationDate) {
                objectImpl.setTimestamp(System.nanoTime());
            }
        }
    }

    private void onGetObject(final long requestId, ObjectImpl objectImpl) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onGetObject: requestId=" + requestId + " objectImpl=" + objectImpl);
        }

        // The parsed object replaces the cached one unconditionally. The previous entry is kept
        // only for the comparison below.
        ObjectImpl lObjectImpl;
        synchronized (this) {
            lObjectImpl = mObjectImpls.get(objectImpl.getId());
            mObjectImpls.put(objectImpl.getId(), objectImpl);
        }
        // If ObjectImpl.equals finds the new copy equal to the old one, only the timestamp is
        // renewed. Nothing is written to the store and no observer is called.
        if (lObjectImpl != null && lObjectImpl.equals(objectImpl)) {
            onGetObjectId(objectImpl.getId(), objectImpl.getModificationDate());
            return;
        }

        // A changed or new object is written to the store before observers are told, so a lookup
        // made from a callback also finds it there.
        mServiceProvider.storeObject(objectImpl);
        final Object object = new ObjectImpl.ToObject(objectImpl);
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    ((RepositoryService.ServiceObserver) serviceObserver).onGetObject(requestId, object);
                }
            });
        }
    }

    private void onGetTypedObjectIds(final long requestId, final List<TypedObjectId> typedObjectIds) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onGetTypedObjectIds: requestId=" + requestId + " typedObjectIds=" + typedObjectIds);
        }

        // Forwards the list as received. Nothing is cached.
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    ((RepositoryService.ServiceObserver) serviceObserver).onGetTypedObjectIds(requestId, typedObjectIds);
                }
            });
        }
    }

    private void onCreateObject(final long requestId, ObjectImpl objectImpl) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onCreateObject: requestId=" + requestId + " objectImpl=" + objectImpl);
        }

        // Cache, store, then observers, in that order, so a getObject call from an observer
        // callback hits the cache.
        synchronized (this) {
            mObjectImpls.put(objectImpl.getId(), objectImpl);
        }
        mServiceProvider.storeObject(objectImpl);
        final Object object = new ObjectImpl.ToObject(objectImpl);
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    ((RepositoryService.ServiceObserver) serviceObserver).onCreateObject(requestId, object);
                }
            });
        }
    }

    private void onDeleteObject(final long requestId, final UUID objectId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onDeleteObject: requestId=" + requestId + " objectId=" + objectId);
        }

        // Removed from both the cache and the store before observers hear of it.
        synchronized (this) {
            mObjectImpls.remove(objectId);
        }
        mServiceProvider.deleteObject(objectId);

        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    ((RepositoryService.ServiceObserver) serviceObserver).onDeleteObject(requestId, objectId);
                }
            });
        }
    }

    private void onUpdateObject(final long requestId, ObjectImpl objectImpl) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onUpdateObject: requestId=" + requestId + " objectImpl=" + objectImpl);
        }

        // Replaces the cached copy and the stored copy with the server's version before notifying.
        synchronized (this) {
            mObjectImpls.put(objectImpl.getId(), objectImpl);
        }
        mServiceProvider.storeObject(objectImpl);
        final Object object = new ObjectImpl.ToObject(objectImpl);
        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    ((RepositoryService.ServiceObserver) serviceObserver).onUpdateObject(requestId, object);
                }
            });
        }
    }

    private FileObjectImpl getFileObject(RepositoryServiceIQ repositoryServiceIQ) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getFileObject: repositoryServiceIQ=" + repositoryServiceIQ);
        }

        // A parsed file object always starts with upload and download progress at their initial
        // values. Its path is derived from its id and file type.
        UUID id = repositoryServiceIQ.getUUIDValue("id");
        long modificationDate = repositoryServiceIQ.getLongValue("modification-date");
        boolean immutable = repositoryServiceIQ.getBooleanValue("immutable");
        String fileType = repositoryServiceIQ.getStringValue("file-type");
        long fileSize = repositoryServiceIQ.getLongValue("file-size");
        String fileSignature = repositoryServiceIQ.getStringValue("file-signature");

        FileObjectImpl fileObjectImpl = new FileObjectImpl(id, modificationDate, System.nanoTime(), immutable, fileType, fileSize, fileSignature, FileObjectImpl.UPLOAD_INIT, FileObjectImpl.DOWNLOAD_INIT);

        String filePathName = getFilePathName(fileObjectImpl);
        fileObjectImpl.setFilePathName(filePathName);

        return fileObjectImpl;
    }

    private void onGetFileObjectId(UUID id, long modificationDate) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onGetFileObjectId: id=" + id + " modificationDate=" + modificationDate);
        }

        // Same rule as onGetObjectId: only an equal modification date renews the timestamp of the
        // cached file object.
        synchronized (this) {
            FileObjectImpl fileObjectImpl = mFileObjectImpls.get(id);
            if (fileObjectImpl != null && fileObjectImpl.getModificationDate() == modificationDate) {
                fileObjectImpl.setTimestamp(System.nanoTime());
            }
        }
    }

    private void onGetFileObject(final long requestId, FileObjectImpl fileObjectImpl) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onGetFileObject: requestId=" + requestId + " fileObjectImpl=" + fileObjectImpl);
        }

        // The parsed instance, with initial progress, replaces the cached one. Progress recorded
        // on the previous instance stays on that instance, which is no longer cached.
        FileObjectImpl lFileObjectImpl;
        synchronized (this) {
            lFileObjectImpl = mFileObjectImpls.get(fileObjectImpl.getId());
            mFileObjectImpls.put(fileObjectImpl.getId(), fileObjectImpl);
        }
        // An equal file object only has its timestamp renewed. No download starts and no observer
        // is called.
        if (lFileObjectImpl != null && lFileObjectImpl.equals(fileObjectImpl)) {
            onGetFileObjectId(fileObjectImpl.getId(), fileObjectImpl.getModificationDate());
            return;
        }

        mServiceProvider.storeFileObject(fileObjectImpl);

        if (fileObjectImpl.getDownloaded() == FileObjectImpl.DOWNLOAD_DONE) {
            final FileObject fileObject = new FileObjectImpl.ToFileObject(fileObjectImpl);

            for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                    @Override
                    public void run() {

                        ((RepositoryService.ServiceObserver) serviceObserver).onGetFileObject(requestId, fileObject);
                    }
                });
            }

            return;
        }

        // downloadFileObject starts with the resume check, which compares any file already at the
        // derived path with the recorded progress.
        downloadFileObject(requestId, fileObjectImpl, -1, null);
    }

    private void onCreateFileObject(final long requestId, FileObjectImpl fileObjectImpl, String cookie) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onCreateFileObject: requestId=" + requestId + " fileObjectImpl=" + fileObjectImpl + " cookie=" + cookie);
        }

        // The pending entry is removed by request id before checking, so a reply is matched at
        // most once.
        String pendingPathName;
        synchronized (this) {
            pendingPathName = mPendingFilePathNames.remove(requestId);
        }
        // An unknown request id, or a cookie that differs from the recorded path, is logged and
        // dropped. No observer hears of it, and the file object is neither cached nor stored.
        if (pendingPathName == null || !pendingPathName.equals(cookie)) {
            Log.e(LOG_TAG, "onCreateFileObject requestId=" + requestId + " fileObjectImpl=" + fileObjectImpl + " cookie=" + cookie + " unknown cookie");
            return;
        }

        synchronized (this) {
            // Cached and stored before the copy, so the record exists even if the copy fails
            // below.
            mFileObjectImpls.put(fileObjectImpl.getId(), fileObjectImpl);
        }
        mServiceProvider.storeFileObject(fileObjectImpl);

        String pathName = fileObjectImpl.getFilePathName();
        File file = new File(pathName);
        // The parent is the two-level directory that getFilePathName builds from the id, and it is
        // created if missing.
        File directory = new File(file.getParent());
        //noinspection ResultOfMethodCallIgnored
        directory.mkdirs();
        if (!directory.exists()) {
            Log.e(LOG_TAG, "onCreateFileObject requestId=" + requestId + " fileObjectImpl=" + fileObjectImpl + " cookie=" + cookie + " !directory exists");
        }
        try {
            // Copies the source file named by the cookie into the repository path in 1024-byte
            // blocks. The nested finally blocks close both streams on success or failure.
            FileOutputStream fileOutputStream = new FileOutputStream(file.getAbsolutePath());
            try {
                FileInputStream fileInputStream = new FileInputStream(cookie);
                try {
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = fileInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, len);
                    }
                } finally {
                    fileInputStream.close();
                }
            } finally {
                fileOutputStream.close();
            }

        } catch (Exception exception) {
            Log.e(LOG_TAG, "onCreateFileObject requestId=" + requestId + " fileObjectImpl=" + fileObjectImpl + " cookie=" + cookie + " exception=" + exception);

            // A failed copy is reported as for an unreadable source, and nothing is uploaded.
            for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                    @Override
                    public void run() {

                        ((RepositoryService.ServiceObserver) serviceObserver).onError(requestId, ErrorCode.BAD_REQUEST, cookie);
                    }
                });
            }

            return;
        }

        // After a complete copy, the local file counts as fully present (-2) from here on, so
        // getFileObject serves it without downloading. The upload then starts from the object's
        // recorded upload progress.
        fileObjectImpl.setDownloaded(FileObjectImpl.DOWNLOAD_DONE);
        // The progress is persisted so a later load from the store also sees the file as present.
        mServiceProvider.updateFileObject(fileObjectImpl);

        // A parsed file object starts with its upload at the initial value, so the upload begins
        // with chunk 0.
        uploadFileObject(requestId, fileObjectImpl);
    }

    private void onDeleteFileObject(final long requestId, final UUID fileObjectId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onDeleteFileObject: requestId=" + requestId + " fileObjectId=" + fileObjectId);
        }

        // Drops the cache entry and the store row. The file on disk was already deleted in
        // deleteFileObject.
        synchronized (this) {
            mFileObjectImpls.remove(fileObjectId);
        }
        mServiceProvider.deleteFileObject(fileObjectId);

        for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {

                    ((RepositoryService.ServiceObserver) serviceObserver).onDeleteFileObject(requestId, fileObjectId);
                }
            });
        }
    }

    private void onDownloadFileChunk(long requestId, UUID id, long chunkIndex, String content) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onDownloadFileChunk: requestId=" + requestId + " id=" + id + " chunkIndex=" + chunkIndex + " content=" + content);
        }

        // A chunk for an id known to neither the cache nor the store is dropped silently, and no
        // further chunk is requested.
        FileObjectImpl fileObjectImpl = getFileObject(id);
        if (fileObjectImpl != null) {
            downloadFileObject(requestId, fileObjectImpl, chunkIndex, content);
        }
    }


    private void onUploadFileChunk(long requestId, UUID id, long chunkIndex, long nextChunkIndex) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onUploadFileChunk: requestId=" + requestId + " id=" + id + " chunkIndex=" + chunkIndex + " nextChunkIndex=" + nextChunkIndex);
        }

        FileObjectImpl fileObjectImpl = getFileObject(id);
        if (fileObjectImpl != null) {
            // A reset puts the upload back at the start, so the next call resends chunk 0.
            if (nextChunkIndex == RepositoryServiceIQ.ON_UPLOAD_FILE_CHUNK_RESET) {
                fileObjectImpl.setUploaded(FileObjectImpl.UPLOAD_INIT);
                mServiceProvider.updateFileObject(fileObjectImpl);

            } else if (nextChunkIndex == RepositoryServiceIQ.ON_UPLOAD_FILE_CHUNK_DONE) {
                // Done makes the next uploadFileObject call notify onCreateFileObject instead of
                // sending data.
                fileObjectImpl.setUploaded(FileObjectImpl.UPLOAD_DONE);
                mServiceProvider.updateFileObject(fileObjectImpl);

            } else {
                // Otherwise chunkIndex is recorded as the last acknowledged chunk, so chunk 4
                // acknowledged leads to chunk 5 being sent. Each case is persisted before the next
                // step.
                fileObjectImpl.setUploaded(chunkIndex);
                mServiceProvider.updateFileObject(fileObjectImpl);
            }

            uploadFileObject(requestId, fileObjectImpl);
        }
    }

    private FileObjectImpl getFileObject(UUID fileObjectId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getFileObject: fileObjectId=" + fileObjectId);
        }

        FileObjectImpl fileObjectImpl;
        synchronized (this) {
            fileObjectImpl = mFileObjectImpls.get(fileObjectId);
        }
        // On a cache miss, the file object is loaded from the store, cached, and its path is set
        // from its id and type before it is returned.
        if (fileObjectImpl == null) {
            fileObjectImpl = mServiceProvider.loadFileObject(fileObjectId);
            if (fileObjectImpl != null) {
                synchronized (this) {
                    FileObjectImpl lFileObjectImpl = mFileObjectImpls.put(fileObjectImpl.getId(), fileObjectImpl);
                    if (lFileObjectImpl != null) {
                        fileObjectImpl = lFileObjectImpl;
                    }
                }

                // The path is set on whichever instance is returned, which may be an entry another
                // thread inserted first.
                String filePathName = getFilePathName(fileObjectImpl);
                fileObjectImpl.setFilePathName(filePathName);
            }
        }

        return fileObjectImpl;
    }

    private String getFilePathName(FileObjectImpl fileObjectImpl) {

        // The path is the files directory, then the first two id characters, then the next two,
        // then the rest of the id with an extension for the MIME type. For example, id
        // 0f3a9c2e-7b41-4d2a-9e55-1c2b3d4e5f60 with type image/png gives
        // files/0f/3a/9c2e-7b41-4d2a-9e55-1c2b3d4e5f60.png.
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String extension = mime.getExtensionFromMimeType(fileObjectImpl.getFileType());
        String id = fileObjectImpl.getId().toString();
        return mEvrorenImpl.getFilesDir().getAbsolutePath() + "/" + id.substring(0, 2) + "/" + id.substring(2, 4) + "/" + id.substring(4) + "." + extension;
    }

    private void downloadFileObject(final long requestId, FileObjectImpl fileObjectImpl, long chunkIndex, String chunkContent) {
        if (DEBUG) {
            Log.d(LOG_TAG, "downloadFileObject: requestId=" + requestId + " fileObjectImpl=" + fileObjectImpl + " chunkIndex=" + chunkIndex + " chunkContent=" + chunkContent);
        }

        // Once the download is done, further calls send nothing and notify no one.
        long downloaded = fileObjectImpl.getDownloaded();
        if (downloaded == FileObjectImpl.DOWNLOAD_DONE) {
            return;
        }

        String pathName = fileObjectImpl.getFilePathName();
        File file = new File(pathName);
        // Chunk index -1 marks a resume. It makes sure the directory exists and that the partial
        // file matches the recorded progress before asking for a chunk.
        if (chunkIndex == -1) {
            File directory = new File(file.getParent());
            //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
            if (!directory.exists()) {
                Log.e(LOG_TAG, "downloadFileObject requestId=" + requestId + " fileObjectImpl=" + fileObjectImpl + " directory=" + directory.getPath() + " !directory exists");
            }
            if (file.exists()) {
                long fileSize = file.length();
                // Resume check: the partial file on disk must hold exactly (downloaded + 1) * 65536
                // bytes, chunks 0 to downloaded, or progress is reset to -1 and the download
                // restarts from chunk 0. For example, downloaded = 2 expects 196608 bytes, and
                // downloaded = -1 an empty file. A file of any other length is treated as out of
                // step.
                long downloadFileSize = (downloaded + 1) * RepositoryServiceIQ.DOWNLOAD_FILE_CHUNK_SIZE;
                if (downloadFileSize != fileSize) {
                    fileObjectImpl.setDownloaded(FileObjectImpl.DOWNLOAD_INIT);
                    mServiceProvider.updateFileObject(fileObjectImpl);
                }

            } else if (downloaded != FileObjectImpl.DOWNLOAD_INIT) {
                fileObjectImpl.setDownloaded(FileObjectImpl.DOWNLOAD_INIT);
                mServiceProvider.updateFileObject(fileObjectImpl);
            }

        }
        // A received chunk is written to the file. A non-negative index with null content skips
        // the write and just asks for the next chunk.
        if (chunkIndex != -1 && chunkContent != null) {
            File directory = new File(file.getParent());
            //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
            if (!directory.exists()) {
                Log.e(LOG_TAG, "downloadFileObject requestId=" + requestId + " fileObjectImpl=" + fileObjectImpl + " directory=" + directory.getPath() + " !directory exists");
            }
            // The chunk arrives as base64 text and is decoded to the raw bytes.
            byte[] buffer = StringUtils.decodeBase64(chunkContent);

            // Chunk n is written at offset n times DOWNLOAD_FILE_CHUNK_SIZE, so chunk 3 starts at
            // 3 times that size. Chunks can arrive in any order without overlapping.
            long chunkFileSize = chunkIndex * RepositoryServiceIQ.DOWNLOAD_FILE_CHUNK_SIZE;
            long fileSize;
            try {
                // Mode "rw" creates the file if it is missing.
                RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
                try {
                    randomAccessFile.seek(chunkFileSize);
                    // the last chunk may be shorter than 65536 bytes
                    randomAccessFile.write(buffer, 0, buffer.length);
                    fileSize = randomAccessFile.length();
                } finally {
                    randomAccessFile.close();
                }

            } catch (Exception exception) {
                // If the write fails, it is logged and no next chunk is requested. The download
                // then waits until a later getFileObject resumes it.
                Log.e(LOG_TAG, "downloadFileObject fileObjectImpl=" + fileObjectImpl + " exception=" + exception);
                return;
            }

            // The download is complete once the file length reaches the declared size. The
            // comparison uses the length after this write, so a longer file also counts.
            if (fileSize >= fileObjectImpl.getFileSize()) {
                fileObjectImpl.setDownloaded(FileObjectImpl.DOWNLOAD_DONE);
                mServiceProvider.updateFileObject(fileObjectImpl);

                final FileObject fileObject = new FileObjectImpl.ToFileObject(fileObjectImpl);

                for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                    mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                        @Override
                        public void run() {

                            ((RepositoryService.ServiceObserver) serviceObserver).onGetFileObject(requestId, fileObject);
                        }
                    });
                }

                return;

            } else {
                // Records this chunk as the last one written, which the resume check relies on to
                // know the expected file length.
                fileObjectImpl.setDownloaded(chunkIndex);
                mServiceProvider.updateFileObject(fileObjectImpl);
            }
        }

        long nextChunkIndex;
        if (chunkIndex == -1) {
            // A resume (chunkIndex -1) asks for chunk 0 when nothing is recorded, otherwise for
            // the chunk after the last one recorded. After a received chunk it asks for chunkIndex
            // + 1. The progress is read again here, as the resume check may have just reset it.
            downloaded = fileObjectImpl.getDownloaded();
            nextChunkIndex = downloaded == FileObjectImpl.DOWNLOAD_INIT ? 0 : downloaded + 1;

        } else {
            nextChunkIndex = chunkIndex + 1;

        }

        // Each chunk request carries the caller's request id, so the final onGetFileObject reaches
        // observers under the id of the call that started the download.
        RepositoryServiceIQ request = new RepositoryServiceIQ();
        request.setPacketID(Packet.nextID());
        request.setType(IQ.Type.SET);
        request.setFrom(mEvrorenImpl.getFullJid());
        request.setTo(mServiceJid);
        request.setRequestId(requestId);
        request.setAction("evroren:repository:download-file-chunk");

        request.addUUIDValue("id", fileObjectImpl.getId());
        request.addLongValue("chunk-index", nextChunkIndex);

        sendPacket(requestId, request);
    }

    private void uploadFileObject(final long requestId, FileObjectImpl fileObjectImpl) {
        if (DEBUG) {
            Log.d(LOG_TAG, "uploadFileObject: requestId=" + requestId + " fileObjectImpl=" + fileObjectImpl);
        }

        // Once the upload is done, observers get onCreateFileObject under this request id, and
        // nothing more is sent.
        long uploaded = fileObjectImpl.getUploaded();
        if (uploaded == FileObjectImpl.UPLOAD_DONE) {

            final FileObject fileObject = new FileObjectImpl.ToFileObject(fileObjectImpl);

            for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                    @Override
                    public void run() {

                        ((RepositoryService.ServiceObserver) serviceObserver).onCreateFileObject(requestId, fileObject);
                    }
                });
            }

            return;
        }

        // The next chunk is 0 when nothing has been acknowledged, otherwise the one after the last
        // acknowledged chunk.
        long chunkIndex = uploaded == FileObjectImpl.UPLOAD_INIT ? 0 : uploaded + 1;
        String pathName = fileObjectImpl.getFilePathName();
        File file = new File(pathName);
        byte[] buffer = new byte[RepositoryServiceIQ.UPLOAD_FILE_CHUNK_SIZE];
        int size = 0;
        // The read offset is the chunk index times UPLOAD_FILE_CHUNK_SIZE. With chunk index 3,
        // reading starts at 3 times that size.
        long chunkFileSize = chunkIndex * RepositoryServiceIQ.UPLOAD_FILE_CHUNK_SIZE;
        try {
            // An offset past the declared size stops the upload with no request and no observer
            // call.
            if (chunkFileSize > fileObjectImpl.getFileSize()) {
                return;
            }
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
            randomAccessFile.seek(chunkFileSize);
            // A single read fills at most one chunk, so the last chunk can be shorter.
            size = randomAccessFile.read(buffer, 0, RepositoryServiceIQ.UPLOAD_FILE_CHUNK_SIZE);
            randomAccessFile.close();

        } catch (Exception exception) {
            Log.e(LOG_TAG, "uploadFileObject fileObjectImpl=" + fileObjectImpl + " exception=" + exception);
            return;
        }
        // -1 means the offset is at the end of the file. This is logged and the upload stops.
        if (size == -1) {
            Log.e(LOG_TAG, "uploadFileObject fileObjectImpl=" + fileObjectImpl + " chunkSize == -1");
            return;

        }

        // The chunk bytes are base64-encoded without line breaks so they fit in one string field.
        String chunkContent = StringUtils.encodeBase64(buffer, 0, size, false);

        RepositoryServiceIQ request = new RepositoryServiceIQ();
        request.setPacketID(Packet.nextID());
        request.setType(IQ.Type.SET);
        request.setFrom(mEvrorenImpl.getFullJid());
        request.setTo(mServiceJid);
        request.setRequestId(requestId);
        request.setAction("evroren:repository:upload-file-chunk");

        request.addUUIDValue("id", fileObjectImpl.getId());
        request.addLongValue("chunk-index", chunkIndex);
        request.addStringValue("chunk-content", chunkContent);

        // The server's on-upload-file-chunk reply leads back to this method, which either sends
        // the next chunk or finishes.
        sendPacket(requestId, request);
    }
}
