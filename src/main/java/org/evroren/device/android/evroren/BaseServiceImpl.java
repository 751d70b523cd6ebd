package org.evroren.device.android.evroren;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.WebSocketConnection;
import org.jivesoftware.smack.packet.Packet;

//
// Implementation: BaseServiceImpl
//

/**
 * Common part of the service implementations: the owning EvrorenImpl, the one XMPP connection, the
 * configuration and its state, the observers, the cache expiry and the lifecycle hooks that
 * EvrorenImpl calls on every service.
 */
public abstract class BaseServiceImpl implements BaseService, BaseServiceProvider {
    private static final String LOG_TAG = "BaseServiceImpl";
    private static final boolean DEBUG = false;

    /**
     * Component name of each service, indexed by BaseServiceId.ordinal(): keep both in the same
     * order. The service JID is the name, a dot and the XMPP domain.
     */
    protected static final String[] SERVICE_NAMES = {
            "account",
            "chat",
            "connectivity",
            "directory",
            "management",
            "peerconnection",
            "repository",
            "roster",
            "twincode-factory",
            "twincode-inbound",
            "twincode-outbound",
            "twincode-switch"
    };

    /**
     * Type tags of the serialized attributes.
     */
    private static final int ATTRIBUTE_STRING = 1;
    private static final int ATTRIBUTE_BITMAP = 2;
    private static final int ATTRIBUTE_LONG = 3;
    private static final int ATTRIBUTE_VOID = 4;

    protected final EvrorenImpl mEvrorenImpl;
    protected final WebSocketConnection mConnection;

    private volatile BaseServiceConfiguration mServiceConfiguration;
    private volatile boolean mServiceOn = false;
    private volatile boolean mConfigured = false;
    private final CopyOnWriteArrayList<BaseService.ServiceObserver> mServiceObservers = new CopyOnWriteArrayList<>();

    private volatile long mExpireBefore = 0L;
    private volatile long mExpireAfterWrite = TimeUnit.SECONDS.toNanos(BaseServiceConfiguration.DEFAULT_CACHE_EXPIRE_TIMEOUT);

    public BaseServiceImpl(EvrorenImpl evrorenImpl, Connection connection) {
        if (DEBUG) {
            Log.d(LOG_TAG, "BaseServiceImpl: evrorenImpl=" + evrorenImpl + " connection=" + connection);
        }

        mEvrorenImpl = evrorenImpl;
        mConnection = (WebSocketConnection) connection;
    }

    //
    // Configuration
    //

    public abstract void configure(BaseServiceConfiguration baseServiceConfiguration);

    public BaseServiceConfiguration getServiceConfiguration() {

        return mServiceConfiguration;
    }

    protected void setServiceConfiguration(BaseServiceConfiguration serviceConfiguration) {

        mServiceConfiguration = serviceConfiguration;
    }

    public boolean isServiceOn() {

        return mServiceOn;
    }

    protected void setServiceOn(boolean serviceOn) {

        mServiceOn = serviceOn;
    }

    public boolean isConfigured() {

        return mConfigured;
    }

    protected void setConfigured(boolean configured) {

        mConfigured = configured;
    }

    //
    // Implement BaseService methods
    //

    @Override
    public void setServiceObserver(BaseService.ServiceObserver serviceObserver) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setServiceObserver: serviceObserver=" + serviceObserver);
        }

        mServiceObservers.addIfAbsent(serviceObserver);
    }

    @Override
    public void removeServiceObserver(BaseService.ServiceObserver serviceObserver) {
        if (DEBUG) {
            Log.d(LOG_TAG, "removeServiceObserver: serviceObserver=" + serviceObserver);
        }

        mServiceObservers.remove(serviceObserver);
    }

    /**
     * Iterating the returned list sees a snapshot, so observers may be added or removed meanwhile
     * from any thread.
     */
    protected List<BaseService.ServiceObserver> getServiceObservers() {

        return mServiceObservers;
    }

    //
    // Lifecycle hooks called by EvrorenImpl
    //

    public void onCreate() {
    }

    public void onDestroy() {
    }

    public void onConnect() {
    }

    public void onDisconnect() {
    }

    public void onSignIn() {
    }

    public void onSignOut() {
    }

    //
    // Implement BaseServiceProvider methods
    //

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //
    // Protected methods
    //

    /**
     * Send the packet on the connection. When the connection is down, the observers get
     * onError(requestId, SERVICE_UNAVAILABLE, null), except for requestId 0, which no caller
     * waits for.
     */
    protected void sendPacket(final long requestId, Packet packet) {
        if (DEBUG) {
            Log.d(LOG_TAG, "sendPacket: requestId=" + requestId + " packet=" + packet);
        }

        try {
            mConnection.sendPacket(packet);

        } catch (IllegalStateException exception) {
            Log.e(LOG_TAG, "sendPacket: exception=" + exception);

            if (requestId != 0L) {
                for (final BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
                    mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            serviceObserver.onError(requestId, ErrorCode.SERVICE_UNAVAILABLE, null);
                        }
                    });
                }
            }
        }
    }

    /**
     * Cache timestamps come from System.nanoTime(). An entry is expired when it was written before
     * the expire-before mark or more than the time to live ago.
     */
    protected boolean isExpiredTimestamp(long timestamp) {

        return !(timestamp >= getExpireBefore() && System.nanoTime() - timestamp < getExpireAfterWrite());
    }

    protected long getExpireBefore() {

        return mExpireBefore;
    }

    protected long getExpireAfterWrite() {

        return mExpireAfterWrite;
    }

    /**
     * Every entry written before the given System.nanoTime() value is expired; the caches keep
     * their entries.
     */
    protected void setExpireBefore(long expireBefore) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setExpireBefore: expireBefore=" + expireBefore);
        }

        mExpireBefore = expireBefore;
    }

    protected void resetExpireTimeout() {
        if (DEBUG) {
            Log.d(LOG_TAG, "resetExpireTimeout");
        }

        setExpireBefore(System.nanoTime());
    }

    /**
     * Start synchronizing the cache with the server: from now on a cached entry is refreshed from
     * the server on its first use after cacheExpireTimeout seconds.
     */
    protected void startSyncTask(long cacheExpireTimeout) {
        if (DEBUG) {
            Log.d(LOG_TAG, "startSyncTask: cacheExpireTimeout=" + cacheExpireTimeout);
        }

        mExpireAfterWrite = TimeUnit.SECONDS.toNanos(cacheExpireTimeout);
        resetExpireTimeout();
    }

    //
    // Attribute serialization (database blobs)
    //

    /**
     * Write one attribute: its name, a type tag and the value (String as UTF-8 bytes, Bitmap as PNG
     * bytes, Long, nothing for Void).
     */
    public static void serialize(BaseService.AttributeNameValue attribute, DataOutputStream dataOutputStream) throws IOException {

        dataOutputStream.writeUTF(attribute.name);
        if (attribute instanceof AttributeNameStringValue) {
            dataOutputStream.writeByte(ATTRIBUTE_STRING);
            writeBytes(((String) attribute.value).getBytes(StandardCharsets.UTF_8), dataOutputStream);

        } else if (attribute instanceof AttributeNameBitmapValue) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ((Bitmap) attribute.value).compress(Bitmap.CompressFormat.PNG, 100, stream);
            dataOutputStream.writeByte(ATTRIBUTE_BITMAP);
            writeBytes(stream.toByteArray(), dataOutputStream);

        } else if (attribute instanceof AttributeNameLongValue) {
            dataOutputStream.writeByte(ATTRIBUTE_LONG);
            dataOutputStream.writeLong((Long) attribute.value);

        } else if (attribute instanceof AttributeNameVoidValue) {
            dataOutputStream.writeByte(ATTRIBUTE_VOID);

        } else {
            throw new IOException("unknown attribute " + attribute.getClass().getName());
        }
    }

    /**
     * Read one attribute written by serialize; null for an unknown type tag.
     */
    public static BaseService.AttributeNameValue deserialize(DataInputStream dataInputStream) throws IOException {

        String name = dataInputStream.readUTF();
        switch (dataInputStream.readByte()) {
            case ATTRIBUTE_STRING:
                return new AttributeNameStringValue(name, new String(readBytes(dataInputStream), StandardCharsets.UTF_8));

            case ATTRIBUTE_BITMAP: {
                byte[] data = readBytes(dataInputStream);

                return new AttributeNameBitmapValue(name, BitmapFactory.decodeByteArray(data, 0, data.length));
            }

            case ATTRIBUTE_LONG:
                return new AttributeNameLongValue(name, dataInputStream.readLong());

            case ATTRIBUTE_VOID:
                return new AttributeNameVoidValue(name);

            default:
                return null;
        }
    }

    //
    // Private methods
    //

    private static void writeBytes(byte[] data, DataOutputStream dataOutputStream) throws IOException {

        dataOutputStream.writeInt(data.length);
        dataOutputStream.write(data);
    }

    private static byte[] readBytes(DataInputStream dataInputStream) throws IOException {

        byte[] data = new byte[dataInputStream.readInt()];
        dataInputStream.readFully(data);

        return data;
    }
}
