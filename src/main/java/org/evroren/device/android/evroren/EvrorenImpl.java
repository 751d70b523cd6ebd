/*
 * Runs the library's connection lifecycle on two daemon single-thread executors: one is handed out
 * for observer callbacks, and the other runs the connect attempts queued by scheduleConnect. A
 * connect opens the socket, registers the connection listener and calls onConnect on the services.
 * When the listener reports the socket closed, onDisconnect tells the services and schedules a
 * retry after a doubled delay. mConnectLock keeps a connect attempt and the session swap in
 * onSignOut from overlapping, while mReconnectLock guards the pending attempt and the delay.
 * configure needs the executors built by onCreate, and stop cancels the pending attempt before
 * releasing the services.
 */
package org.evroren.device.android.evroren;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.WebSocketConnection;
import org.jivesoftware.smack.WebSocketConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.evroren.device.android.evroren.account.AccountServiceImpl;
import org.evroren.device.android.evroren.chat.ChatServiceImpl;
import org.evroren.device.android.evroren.connectivity.ConnectivityServiceImpl;
import org.evroren.device.android.evroren.directory.DirectoryServiceImpl;
import org.evroren.device.android.evroren.management.ManagementServiceImpl;
import org.evroren.device.android.evroren.peerconnection.PeerConnectionServiceImpl;
import org.evroren.device.android.evroren.repository.RepositoryServiceImpl;
import org.evroren.device.android.evroren.roster.RosterServiceImpl;
import org.evroren.device.android.evroren.twincode.factory.TwincodeFactoryServiceImpl;
import org.evroren.device.android.evroren.twincode.inbound.TwincodeInboundServiceImpl;
import org.evroren.device.android.evroren.twincode.outbound.TwincodeOutboundServiceImpl;
import org.evroren.device.android.evroren.twincode.switchboard.TwincodeSwitchServiceImpl;
import org.evroren.device.android.evroren.xmpp.smackx.ping.PingPacketFilter;
import org.evroren.device.android.evroren.xmpp.smackx.ping.PingPacketListener;
import org.evroren.device.android.evroren.xmpp.smackx.ping.PingProvider;

//
// Implementation: EvrorenImpl
//

/**
 * The Evroren library as an Android service. configure() creates the one XMPP connection and the
 * services on it; EvrorenImpl then connects in the background, relays connect, disconnect,
 * sign-in and sign-out to every service (the account service last) and reconnects after a loss,
 * waiting longer after each failed attempt, until stop().
 *
 * The server address is read from the system properties evroren.server.host, evroren.server.port,
 * evroren.server.path and evroren.server.secure; by default it is the XMPP domain over wss on 443.
 */
public class EvrorenImpl extends Service implements Evroren {
    private static final String LOG_TAG = "EvrorenImpl";
    private static final boolean DEBUG = false;

    /**
     * The XMPP domain: user, buddy and service JIDs are on it.
     */
    private static final String DOMAIN = "messaging.example";

    private static final String SERVER_HOST_PROPERTY = "evroren.server.host";
    private static final String SERVER_PORT_PROPERTY = "evroren.server.port";
    private static final String SERVER_PATH_PROPERTY = "evroren.server.path";
    private static final String SERVER_SECURE_PROPERTY = "evroren.server.secure";
    private static final String API_KEY_PROPERTY = "evroren.api-key";
    private static final String ACCESS_TOKEN_PROPERTY = "evroren.access-token";
    private static final int DEFAULT_SERVER_PORT = 443;
    private static final String DEFAULT_SERVER_PATH = "/";

    private static final String DATABASE_NAME = "evroren.db";
    private static final int DATABASE_VERSION = 1;

    private static final String SHARED_PREFERENCES = "Evroren";
    private static final String SHARED_PREFERENCES_RESOURCE = "Resource";

    /**
     * Reconnect delays in milliseconds. scheduleReconnect doubles from 1 s, so successive failures
     * wait 1, 2, 4 … 256 s, and then 300 s each time.
     */
    private static final long MIN_RECONNECT_DELAY = 1000L;
    private static final long MAX_RECONNECT_DELAY = 300000L;

    /**
     * Static, so isStarted can be asked without a bound instance. onCreate sets it and onDestroy
     * clears it.
     */
    private static volatile boolean sStarted = false;

    private final IBinder mBinder = new LocalBinder();
    private final ConnectionListener mConnectionListener = new EvrorenConnectionListener();
    /**
     * Taken by connect and by the session swap in onSignOut, so that opening a connection and
     * reopening it for a new session never run together.
     */
    private final Object mConnectLock = new Object();
    /**
     * Guards mConnectFuture and mReconnectDelay, which the connect thread, the network callbacks,
     * onSignIn and stop all touch.
     */
    private final Object mReconnectLock = new Object();

    private ExecutorService mEvrorenExecutor;
    private ScheduledExecutorService mConnectExecutor;
    /**
     * The pending or running connect attempt. scheduleConnect adds no other while this one is not
     * done.
     */
    private ScheduledFuture<?> mConnectFuture;
    private long mReconnectDelay = MIN_RECONNECT_DELAY;
    private volatile boolean mConfigured = false;
    /**
     * Set by stop and cleared by configure. scheduleConnect, connect, onDisconnect and onSignOut
     * check it so that nothing reconnects after stop.
     */
    private volatile boolean mStopped = false;

    private EvrorenConfiguration mEvrorenConfiguration;
    private WebSocketConnectionConfiguration mConnectionConfiguration;
    private WebSocketConnection mConnection;
    private String mResource;
    private DatabaseHelper mDatabaseHelper;

    private AccountServiceImpl mAccountServiceImpl;
    private ChatServiceImpl mChatServiceImpl;
    private ConnectivityServiceImpl mConnectivityServiceImpl;
    private DirectoryServiceImpl mDirectoryServiceImpl;
    private ManagementServiceImpl mManagementServiceImpl;
    private PeerConnectionServiceImpl mPeerConnectionServiceImpl;
    private RepositoryServiceImpl mRepositoryServiceImpl;
    private RosterServiceImpl mRosterServiceImpl;
    private TwincodeFactoryServiceImpl mTwincodeFactoryServiceImpl;
    private TwincodeInboundServiceImpl mTwincodeInboundServiceImpl;
    private TwincodeOutboundServiceImpl mTwincodeOutboundServiceImpl;
    private TwincodeSwitchServiceImpl mTwincodeSwitchServiceImpl;
    /**
     * Every service, the account service last: events reach it after the others.
     */
    private final List<BaseServiceImpl> mServices = new ArrayList<>();

    public class LocalBinder extends Binder {

        public EvrorenImpl getService() {

            return EvrorenImpl.this;
        }
    }

    public static boolean isStarted() {

        return sStarted;
    }

    //
    // Override Service methods
    //

    @Override
    public void onCreate() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onCreate");
        }

        super.onCreate();

        // Daemon threads, so neither executor keeps the process alive on its own.
        mEvrorenExecutor = Executors.newSingleThreadExecutor(new DaemonThreadFactory("EvrorenExecutor"));
        mConnectExecutor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory("EvrorenConnect"));
        sStarted = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onBind: intent=" + intent);
        }

        return mBinder;
    }

    @Override
    public void onDestroy() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onDestroy");
        }

        if (mConfigured) {
            stop();
        }
        sStarted = false;

        super.onDestroy();
    }

    //
    // Implement Evroren methods
    //

    @Override
    public boolean isConfigured() {

        return mConfigured;
    }

    @Override
    public boolean configure(EvrorenConfiguration evrorenConfiguration) {
        if (DEBUG) {
            Log.d(LOG_TAG, "configure: evrorenConfiguration=" + evrorenConfiguration);
        }

        mEvrorenConfiguration = evrorenConfiguration;
        mResource = getResourceName();
        // System properties override the server address. Boolean.parseBoolean turns security off
        // for any value other than "true" in any case, and Integer.getInteger falls back to 443
        // when the port property is missing or not a number.
        mConnectionConfiguration = new WebSocketConnectionConfiguration(
                Boolean.parseBoolean(System.getProperty(SERVER_SECURE_PROPERTY, "true")),
                System.getProperty(SERVER_HOST_PROPERTY, DOMAIN),
                Integer.getInteger(SERVER_PORT_PROPERTY, DEFAULT_SERVER_PORT),
                System.getProperty(SERVER_PATH_PROPERTY, DEFAULT_SERVER_PATH),
                DOMAIN,
                evrorenConfiguration.serviceId,
                evrorenConfiguration.applicationId,
                System.getProperty(API_KEY_PROPERTY, ""),
                System.getProperty(ACCESS_TOKEN_PROPERTY, ""));
        try {
            // If the connection can't be built, configure returns false before any service exists,
            // and mConfigured stays false.
            mConnection = new WebSocketConnection(mConnectionConfiguration);

        } catch (XMPPException exception) {
            Log.e(LOG_TAG, "configure: exception=" + exception);

            return false;
        }

        // The management, connectivity and account services come first: the others use them.
        mManagementServiceImpl = new ManagementServiceImpl(this, mConnection);
        mConnectivityServiceImpl = new ConnectivityServiceImpl(this, mConnection);
        mAccountServiceImpl = new AccountServiceImpl(this, mConnection);
        mChatServiceImpl = new ChatServiceImpl(this, mConnection);
        mDirectoryServiceImpl = new DirectoryServiceImpl(this, mConnection);
        mPeerConnectionServiceImpl = new PeerConnectionServiceImpl(this, mConnection);
        mRepositoryServiceImpl = new RepositoryServiceImpl(this, mConnection);
        mRosterServiceImpl = new RosterServiceImpl(this, mConnection);
        mTwincodeFactoryServiceImpl = new TwincodeFactoryServiceImpl(this, mConnection);
        mTwincodeInboundServiceImpl = new TwincodeInboundServiceImpl(this, mConnection);
        mTwincodeOutboundServiceImpl = new TwincodeOutboundServiceImpl(this, mConnection);
        mTwincodeSwitchServiceImpl = new TwincodeSwitchServiceImpl(this, mConnection);
        // Cleared so that a second configure does not also keep the services built by the first.
        mServices.clear();
        // This order sets the order of every onCreate, onConnect, onSignIn, onSignOut and
        // onDisconnect call and of the database callbacks.
        mServices.addAll(Arrays.asList(mManagementServiceImpl, mConnectivityServiceImpl, mChatServiceImpl,
                mDirectoryServiceImpl, mPeerConnectionServiceImpl, mRepositoryServiceImpl, mRosterServiceImpl,
                mTwincodeFactoryServiceImpl, mTwincodeInboundServiceImpl, mTwincodeOutboundServiceImpl,
                mTwincodeSwitchServiceImpl, mAccountServiceImpl));

        for (BaseServiceImpl service : mServices) {
            service.onCreate();
        }

        // Each service takes its own configuration class, so the calls are written out one by one
        // instead of looping over mServices.
        mManagementServiceImpl.configure(evrorenConfiguration.managementServiceConfiguration);
        mConnectivityServiceImpl.configure(evrorenConfiguration.connectivityServiceConfiguration);
        mAccountServiceImpl.configure(evrorenConfiguration.accountServiceConfiguration);
        mChatServiceImpl.configure(evrorenConfiguration.chatServiceConfiguration);
        mDirectoryServiceImpl.configure(evrorenConfiguration.directoryServiceConfiguration);
        mPeerConnectionServiceImpl.configure(evrorenConfiguration.peerConnectionServiceConfiguration);
        mRepositoryServiceImpl.configure(evrorenConfiguration.repositoryServiceConfiguration);
        mRosterServiceImpl.configure(evrorenConfiguration.rosterServiceConfiguration);
        mTwincodeFactoryServiceImpl.configure(evrorenConfiguration.twincodeFactoryServiceConfiguration);
        mTwincodeInboundServiceImpl.configure(evrorenConfiguration.twincodeInboundServiceConfiguration);
        mTwincodeOutboundServiceImpl.configure(evrorenConfiguration.twincodeOutboundServiceConfiguration);
        mTwincodeSwitchServiceImpl.configure(evrorenConfiguration.twincodeSwitchServiceConfiguration);

        // One unconfigured service is enough: configure then returns false without opening the
        // database, registering the ping handling or scheduling a connect.
        boolean configured = true;
        for (BaseServiceImpl service : mServices) {
            configured = configured && service.isConfigured();
        }
        if (!configured) {
            return false;
        }

        // The services' database providers keep the database from onOpen, so it is opened before
        // any request.
        mDatabaseHelper = new DatabaseHelper();
        // getWritableDatabase runs DatabaseHelper.onCreate or onUpgrade when needed, then onOpen,
        // which hands the database to every service.
        mDatabaseHelper.getWritableDatabase();

        // Ping IQs in the urn:xmpp:ping namespace are parsed by PingProvider and passed to
        // PingPacketListener on this connection.
        ProviderManager.getInstance().addIQProvider("ping", "urn:xmpp:ping", new PingProvider());
        mConnection.addPacketListener(new PingPacketListener(mConnection), new PingPacketFilter());

        // Reset here so that a configure after stop can connect again, starting from the shortest
        // delay.
        mStopped = false;
        mConfigured = true;
        mReconnectDelay = MIN_RECONNECT_DELAY;
        // Posted, so that the caller attaches its observers before the first connect.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                scheduleConnect(0L);
            }
        });

        return true;
    }

    @Override
    public void stop() {
        if (DEBUG) {
            Log.d(LOG_TAG, "stop");
        }

        // Set first, so that an attempt already inside connect sees it after opening and drops the
        // new connection.
        mStopped = true;
        mConfigured = false;
        synchronized (mReconnectLock) {
            if (mConnectFuture != null) {
                // cancel(false) does not interrupt an attempt that is already running; the
                // mStopped checks inside connect end it instead.
                mConnectFuture.cancel(false);
                mConnectFuture = null;
            }
        }

        // The services are destroyed while the session is still up: the account service keeps a
        // signed-in user reconnectable for the next start.
        for (BaseServiceImpl service : mServices) {
            service.onDestroy();
        }
        if (mConnection != null) {
            // mStopped is already set, so a close reported to the listener here schedules no
            // reconnect.
            mConnection.disconnect();
        }
        if (mDatabaseHelper != null) {
            mDatabaseHelper.close();
        }

        // Ends the Android service as well. onDestroy skips stop because mConfigured is now false.
        stopSelf();
    }

    @Override
    public Executor getEvrorenExecutor() {

        return mEvrorenExecutor;
    }

    @Override
    public AccountService getAccountService() {

        return mAccountServiceImpl;
    }

    @Override
    public ChatService getChatService() {

        return mChatServiceImpl;
    }

    @Override
    public ConnectivityService getConnectivityService() {

        return mConnectivityServiceImpl;
    }

    @Override
    public DirectoryService getDirectoryService() {

        return mDirectoryServiceImpl;
    }

    @Override
    public ManagementService getManagementService() {

        return mManagementServiceImpl;
    }

    @Override
    public PeerConnectionService getPeerConnectionService() {

        return mPeerConnectionServiceImpl;
    }

    @Override
    public RepositoryService getRepositoryService() {

        return mRepositoryServiceImpl;
    }

    @Override
    public RosterService getRosterService() {

        return mRosterServiceImpl;
    }

    @Override
    public TwincodeFactoryService getTwincodeFactoryService() {

        return mTwincodeFactoryServiceImpl;
    }

    @Override
    public TwincodeInboundService getTwincodeInboundService() {

        return mTwincodeInboundServiceImpl;
    }

    @Override
    public TwincodeOutboundService getTwincodeOutboundService() {

        return mTwincodeOutboundServiceImpl;
    }

    @Override
    public TwincodeSwitchService getTwincodeSwitchService() {

        return mTwincodeSwitchServiceImpl;
    }

    //
    // Methods for the services
    //

    public AccountServiceImpl getAccountServiceImpl() {

        return mAccountServiceImpl;
    }

    public ManagementServiceImpl getManagementServiceImpl() {

        return mManagementServiceImpl;
    }

    public EvrorenConfiguration getEvrorenConfiguration() {

        return mEvrorenConfiguration;
    }

    /**
     * Version of the library, as announced to the server.
     */
    public String getVersion() {

        return mConnectionConfiguration.getVersion();
    }

    /**
     * The XMPP domain of the user, buddy and service JIDs.
     */
    public String getDomain() {

        return DOMAIN;
    }

    /**
     * The bare JID of a user name: "alice" gives "alice@DOMAIN".
     */
    public String toBareJid(String username) {

        // escapeNode replaces the characters a JID node can't hold, so "a b" gives "a\20b@"
        // followed by the domain.
        return StringUtils.escapeNode(username) + "@" + DOMAIN;
    }

    /**
     * The resource of this installation, the same for every session.
     */
    public String getResource() {

        return mResource;
    }

    /**
     * The full JID of the session, null before sign-in.
     */
    public String getFullJid() {

        return mConnection.getUser();
    }

    /**
     * The bare JID of the session, null before sign-in.
     */
    public String getBareJid() {

        String user = mConnection.getUser();

        // parseBareAddress drops the resource: "alice@domain/res" gives "alice@domain".
        return user == null ? null : StringUtils.parseBareAddress(user);
    }

    public boolean isConnected() {

        return mConnection.isConnected();
    }

    /**
     * Close the connection; it is opened again later unless the library is stopped.
     */
    public void disconnect() {
        if (DEBUG) {
            Log.d(LOG_TAG, "disconnect");
        }

        // If the listener is registered, its close callback runs onDisconnect, which schedules the
        // reconnect.
        mConnection.disconnect();
    }

    /**
     * The user is signed in: tell every service, the account service last.
     */
    public void onSignIn() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onSignIn");
        }

        synchronized (mReconnectLock) {
            // A successful sign-in resets the backoff, so the next loss retries after 1 s.
            mReconnectDelay = MIN_RECONNECT_DELAY;
        }
        for (BaseServiceImpl service : mServices) {
            service.onSignIn();
        }
    }

    /**
     * The user signs out or another user signs in: tell every service, and the account service
     * (hence the observers) only when notify is true. A signed-in session is then replaced by a new
     * one that is connected but not signed in. When notify is true, the account service may sign in
     * again as it does on connect (the device authority does).
     */
    public void onSignOut(boolean notify) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onSignOut: notify=" + notify);
        }

        for (BaseServiceImpl service : mServices) {
            // With notify false the account service is skipped, so its observers hear nothing of
            // this sign-out.
            if (notify || service != mAccountServiceImpl) {
                service.onSignOut();
            }
        }

        synchronized (mConnectLock) {
            // Without a live connection there is no session to replace; the next connect builds
            // one.
            if (mStopped || !mConnection.isConnected()) {
                return;
            }

            if (mConnection.isAuthenticated()) {
                // A signed-in session is closed and reopened unauthenticated, and every service
                // except the account service hears onConnect for the new session.
                mConnection.disconnect();
                if (!openConnection()) {
                    return;
                }
                onConnect(false);
            }
            if (notify) {
                // The account service alone hears this onConnect, whether or not the session was
                // replaced.
                mAccountServiceImpl.onConnect();
            }
        }
    }

    public void sendLocalBroadcast(Intent intent) {
        if (DEBUG) {
            Log.d(LOG_TAG, "sendLocalBroadcast: intent=" + intent);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The network is up again: connect now.
     */
    public void onNetworkConnect() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onNetworkConnect");
        }

        synchronized (mReconnectLock) {
            // A delayed retry is replaced by an immediate one. A running attempt is not
            // interrupted, and the new one returns at once if it finds the connection already up.
            if (mConnectFuture != null) {
                mConnectFuture.cancel(false);
                mConnectFuture = null;
            }
            // The network is back, so earlier failures no longer count toward the delay.
            mReconnectDelay = MIN_RECONNECT_DELAY;
        }
        scheduleConnect(0L);
    }

    /**
     * The network is down: the connection is lost, close it.
     */
    public void onNetworkDisconnect() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onNetworkDisconnect");
        }

        // Any retry then finds no network and returns in connect without rescheduling;
        // onNetworkConnect starts the next attempt.
        mConnection.disconnect();
    }

    //
    // Private methods
    //

    private String getResourceName() {

        // The resource is created once per installation. A random UUID is stored with commit,
        // which writes synchronously, so every later configure, even after a restart, reads the
        // same value.
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String resource = sharedPreferences.getString(SHARED_PREFERENCES_RESOURCE, null);
        if (resource == null) {
            resource = UUID.randomUUID().toString();
            sharedPreferences.edit().putString(SHARED_PREFERENCES_RESOURCE, resource).commit();
        }

        return resource;
    }

    private void scheduleConnect(long delay) {
        if (DEBUG) {
            Log.d(LOG_TAG, "scheduleConnect: delay=" + delay);
        }

        synchronized (mReconnectLock) {
            // At most one attempt is pending or running. A request that arrives while one is not
            // done is dropped along with its delay.
            if (mStopped || (mConnectFuture != null && !mConnectFuture.isDone())) {
                return;
            }

            mConnectFuture = mConnectExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            }, delay, TimeUnit.MILLISECONDS);
        }
    }

    private void scheduleReconnect() {

        long delay;
        synchronized (mReconnectLock) {
            // Takes the current delay and doubles the stored one: three failures in a row wait 1
            // s, 2 s and 4 s, and the next would wait 8 s.
            delay = mReconnectDelay;
            mReconnectDelay = Math.min(2 * mReconnectDelay, MAX_RECONNECT_DELAY);
        }
        scheduleConnect(delay);
    }

    /**
     * Runs on the connect thread. Without network, it waits for onNetworkConnect.
     */
    private void connect() {
        if (DEBUG) {
            Log.d(LOG_TAG, "connect");
        }

        synchronized (mConnectLock) {
            // Returns without rescheduling when stopped, already connected or offline. When
            // offline, onNetworkConnect starts the next attempt.
            if (mStopped || mConnection.isConnected() || !mConnectivityServiceImpl.hasNetworkConnectivity()) {
                return;
            }

            // A failed open schedules the next try with the growing delay.
            if (!openConnection()) {
                scheduleReconnect();
                return;
            }

            // stop may have run while connect was opening. Dropping the new connection here keeps
            // a stopped library offline.
            if (mStopped) {
                mConnection.disconnect();
                return;
            }

            onConnect(true);
            // A connection that is still up has gone as far as it can; the account service
            // closes it when its sign-in fails.
            if (mConnection.isConnected()) {
                // The backoff is reset only when the connection survived onConnect. If the account
                // service closed it, the delay keeps growing across the failed sign-ins.
                synchronized (mReconnectLock) {
                    mReconnectDelay = MIN_RECONNECT_DELAY;
                }
            }
        }
    }

    /**
     * Open the connection and follow its closing (the listener can only be added while connected).
     */
    private boolean openConnection() {
        if (DEBUG) {
            Log.d(LOG_TAG, "openConnection");
        }

        try {
            mConnection.connect();
            mConnection.addConnectionListener(mConnectionListener);

            return true;

        } catch (XMPPException | IllegalStateException exception) {
            Log.e(LOG_TAG, "openConnection: exception=" + exception);

            // Callers treat a refused connect and a connect on a connection in the wrong state the
            // same way, as a failed attempt.
            return false;
        }
    }

    private void onConnect(boolean withAccount) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onConnect: withAccount=" + withAccount);
        }

        for (BaseServiceImpl service : mServices) {
            // onSignOut passes false to rebuild the session for every service except the account
            // service, which it tells separately.
            if (withAccount || service != mAccountServiceImpl) {
                service.onConnect();
            }
        }
    }

    private void onDisconnect() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onDisconnect");
        }

        for (BaseServiceImpl service : mServices) {
            // Every service hears the disconnect before any reconnect is scheduled.
            service.onDisconnect();
        }

        // After stop, a closed connection stays closed.
        if (!mStopped) {
            scheduleReconnect();
        }
    }

    //
    // Inner classes
    //

    private class EvrorenConnectionListener implements ConnectionListener {

        @Override
        public void connectionClosed() {
            if (DEBUG) {
                Log.d(LOG_TAG, "connectionClosed");
            }

            onDisconnect();
        }

        @Override
        public void connectionClosedOnError(Exception exception) {
            if (DEBUG) {
                Log.d(LOG_TAG, "connectionClosedOnError: exception=" + exception);
            }

            // Error closes take the same path as normal closes, so both lead to a retry with
            // backoff.
            onDisconnect();
        }

        /**
         * The reconnection progress callbacks do nothing here; retries come only from
         * scheduleReconnect.
         */
        @Override
        public void reconnectingIn(int seconds) {
        }

        @Override
        public void reconnectionSuccessful() {
        }

        @Override
        public void reconnectionFailed(Exception exception) {
        }
    }

    /**
     * The one database of the library: creating, opening and upgrading it reaches every service.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper() {
            // The null factory gives default cursors. Because DATABASE_VERSION is 1, onUpgrade
            // runs only once that version is raised.
            super(EvrorenImpl.this, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // The callbacks reach the services in mServices order, the account service last.
            for (BaseServiceProvider service : mServices) {
                service.onCreate(db);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            for (BaseServiceProvider service : mServices) {
                service.onUpgrade(db, oldVersion, newVersion);
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {

            for (BaseServiceProvider service : mServices) {
                service.onOpen(db);
            }
        }
    }

    private static class DaemonThreadFactory implements ThreadFactory {

        private final String mName;

        DaemonThreadFactory(String name) {

            mName = name;
        }

        @Override
        public Thread newThread(Runnable runnable) {

            Thread thread = new Thread(runnable, mName);
            thread.setDaemon(true);

            return thread;
        }
    }
}
