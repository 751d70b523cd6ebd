/*
 * Runs an XMPP session over a WebSocket: each outgoing stanza is wrapped in a BOSH-style body
 * element, and each incoming text frame is parsed as its own XML document. connect() opens the
 * socket, sends the session header and blocks on a semaphore. The frame handler releases that
 * semaphore once the first stream features arrive. The login methods then drive SASL, and the
 * server's challenge, failure and success replies come back through the same handler. Writes go
 * through a single-thread executor and listener callbacks through another, while a scheduled
 * executor runs the 720 s liveness check and the acknowledgment watchdog. Three teardown paths
 * share one guard flag and reset the same session state.
 */
package org.jivesoftware.smack;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLEngine;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClient;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.sasl.SASLDeviceMechanism;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.sasl.SASLXOAuth2Mechanism;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WebSocketConnection extends Connection {

    /**
     * Bound to the xmpp prefix in the restart header that follows SASL success; connect() writes
     * the same URI as a literal.
     */
    public static final String XMPP_BOSH_NAMESPACE = "urn:xmpp:xbosh";

    /**
     * Namespace written on the outgoing r (request) and a (answer) elements used for
     * acknowledgments.
     */
    public static final String STREAM_MANAGEMENT_NAMESPACE = "urn:xmpp:sm:3";

    /**
     * Default namespace of the restart header; connect(), sendPacket and the acknowledgment
     * methods write the same URI as a literal.
     */
    public static final String BOSH_URI = "http://jabber.org/protocol/httpbind";

    /**
     * An incoming body opens the session only when its stream prefix maps to this URI.
     */
    public static final String STREAM_URI = "http://etherx.jabber.org/streams";

    private static final String LOG_TAG = "WebSocketConnection";

    /**
     * While false, the single debug log line in authenticate is skipped.
     */
    private static final boolean DEBUG = false;

    /**
     * Lower bound, in milliseconds, on the acknowledgment watchdog delay.
     */
    public static final int MIN_RTT_WATCHDOG = 4000;

    /**
     * The watchdog delay is this many smoothed round trips, unless that falls below
     * MIN_RTT_WATCHDOG.
     */
    public static final int RTT_WATCHDOG_RATIO = 2;

    /**
     * Weight of the old RTT against one new sample in updateRTT: 7 to 1.
     */
    public static final int RTT_HYSTERESIS = 7;

    /**
     * Request an acknowledgment every 60s.
     */
    public static final int MAX_TIME_BETWEEN_ACKNOWLEDGMENTS = 60;

    /**
     * Built from sFactory in the constructor; connect() opens one socket through it per call.
     */
    private final WebSocketClient mWebSocketClient;

    /**
     * A single thread, so frames leave in submission order, and a CloseRunnable runs only after
     * every write queued before it.
     */
    private final ExecutorService mWriterExecutorService;

    /**
     * Listener notifications run one at a time, in arrival order, off the socket's callback
     * thread.
     */
    private final ExecutorService mReaderExecutorService;

    /**
     * Runs the keepalive ticks and the acknowledgment watchdog.
     */
    private final ScheduledExecutorService mTimeExecutorService;

    /**
     * A single namespace-aware parser that onMessage reuses, giving it each frame with setInput.
     */
    private final XmlPullParser mParser;

    /**
     * The handler of the current socket. Callbacks from any other WebSocketIn instance are
     * ignored, and disconnect(Presence) sets this to null so the closing socket's onClose is
     * ignored too.
     */
    private AtomicReference<WebSocketIn> mWebSocketIn;

    /**
     * The sending side of the current socket. CloseRunnable swaps in null, after which
     * WriterRunnable drops its message without error.
     */
    private AtomicReference<WebSocket.Connection> mWebSocketOut;

    /**
     * Static, but each constructor creates, starts and assigns a new factory.
     */
    private static WebSocketClientFactory sFactory;

    /**
     * 64 * 1024 * 1024 = 67,108,864, the largest incoming text frame the socket accepts.
     */
    private final int MAX_TEXT_MESSAGE_SIZE = 64 * 1024 * 1024;

    private final int CONNECT_TIMEOUT = 60; // seconds.

    /**
     * Period of the liveness check in keepAlive, in seconds.
     */
    private final int KEEPALIVE_TIMEOUT = 12 * 60; // 720s == 12 minutes.

    /**
     * 720 * 1000 = 720,000 ms. It is used both as the socket idle limit and as the wait attribute
     * of the session header.
     */
    private final int MAX_IDLE_TIME = KEEPALIVE_TIMEOUT * 1000;

    /**
     * Guards the session and auth ids as a pair, the state reset on teardown, the swap of mIsAlive
     * and the RTT update.
     */
    private Object mConnectionLock = new Object();

    /**
     * connect() sets this to true before sending the session header, and every teardown path sets
     * it to false.
     */
    private volatile boolean mIsConnected = false;

    private volatile boolean mIsAuthenticated = false;

    /**
     * Set on SASL success so that the features block on the restarted stream neither releases
     * mConnected nor notifies creation listeners a second time.
     */
    private volatile boolean mRestart = false;

    /**
     * The sid of the first body carrying the stream namespace. While null, sendPacket refuses to
     * send and no acknowledgments are sent.
     */
    private volatile String mSessionId;

    /**
     * Preferred over mSessionId by getConnectionID when the server supplied it.
     */
    private volatile String mAuthId;

    private volatile String mUser;

    private volatile Roster mRoster;

    /**
     * onMessage sets this for any frame, and each keepalive tick reads it and clears it.
     */
    private volatile boolean mIsAlive = false;

    /**
     * Holds one permit per initial features block; connect() waits on it.
     */
    private Semaphore mConnected;

    /**
     * The first teardown call wins the compareAndSet, and a second call that overlaps it returns
     * at once; the flag is cleared when teardown ends.
     */
    private AtomicBoolean mDisconnecting;

    /**
     * The pending keepalive tick; replaced on each reschedule and cancelled on teardown.
     */
    private AtomicReference<ScheduledFuture<?>> mKeepAliveAction;

    /**
     * Time of the last acknowledgment answer, in ms. It starts at 0, so the first send after
     * authentication always requests an acknowledgment.
     */
    private AtomicLong mLastAcknowledgmentTimestamp;

    /**
     * The pending watchdog that disconnects if no acknowledgment answer arrives in time; null when
     * none is armed.
     */
    private AtomicReference<ScheduledFuture<?>> mWatchdogAction;

    /**
     * Counts outgoing message, presence and IQ stanzas; connect() resets it.
     */
    private AtomicLong mSentStanzas;

    /**
     * Counts incoming message, IQ and presence stanzas; sent as h in each acknowledgment answer
     * and reset by connect().
     */
    private AtomicLong mHandledStanzas;

    /**
     * Smoothed round trip in ms. Zero means no sample yet, and while it is zero no watchdog is
     * armed.
     */
    private volatile long mRTT;

    static {
        // Registered only: they are not in the preference list, so login() never picks them.
        SASLAuthentication.registerSASLMechanism("XOAUTH2", SASLXOAuth2Mechanism.class);
        SASLAuthentication.registerSASLMechanism("DEVICE", SASLDeviceMechanism.class);
    }

    /**
     * Delivers one incoming packet to every receive listener; processPacket queues these on the
     * reader executor.
     */
    private class ReaderRunnable implements Runnable {

        private Packet packet;

        public ReaderRunnable(Packet packet) {
            this.packet = packet;
        }

        @Override
        public void run() {
            // Loop through all listeners and notify them.
            for (ListenerWrapper listenerWrapper : recvListeners.values()) {
                listenerWrapper.notifyListener(packet);
            }
        }
    }

    /**
     * Sends one prepared frame on the writer thread. A send failure tears the session down through
     * disconnectOnError.
     */
    private class WriterRunnable implements Runnable {

        private String message;

        public WriterRunnable(String message) {
            this.message = message;
        }

        @Override
        public void run() {
            // Read when the task runs, not when it was queued, so writes queued behind a close
            // find null and are dropped.
            WebSocket.Connection out = mWebSocketOut.get();
            if (out != null) {
                try {
                    out.sendMessage(message);

                } catch (Exception exception) {
                    Log.e(LOG_TAG, "sendMessage: exception=" + exception);

                    disconnectOnError();
                }
            }
        }
    }

    /**
     * Closes the current socket from the writer thread, so the close follows every frame queued
     * before it.
     */
    private class CloseRunnable implements Runnable {

        public CloseRunnable() {
        }

        @Override
        public void run() {
            // Swapping in null means a second close finds nothing to close.
            WebSocket.Connection out = mWebSocketOut.getAndSet(null);
            if (out != null) {
                try {
                    out.close();

                } catch (Exception exception) {
                    Log.e(LOG_TAG, "close: exception=" + exception);
                }
            }
        }
    }

    /**
     * Receives the socket's events. Frames from a socket that is no longer current are ignored by
     * the identity checks below.
     */
    private class WebSocketIn implements WebSocket.OnTextMessage {

        @Override
        public void onOpen(WebSocket.Connection connection) {
            // Starts the keepalive chain for the new socket.
            keepAlive();
        }

        @Override
        public void onClose(int closeCode, String message) {
            // The onClose of a socket replaced by a newer connect(), or closed by
            // disconnect(Presence), is ignored here.
            if (this == mWebSocketIn.get()) {
                disconnectOnClose();
            }
        }

        @Override
        public void onMessage(String data) {
            if (this == mWebSocketIn.get()) {
                // Any frame, even one that fails to parse, counts as liveness for the next
                // keepalive tick.
                mIsAlive = true;

                try {
                    // Each frame is parsed as a complete document of its own, so the END_DOCUMENT
                    // at its end stops the loop below.
                    mParser.setInput(new StringReader(data));

                } catch (Exception exception) {
                    Log.e(LOG_TAG, "WebSocketIn.onMessage: exception=" + exception);

                    disconnect();
                }

                try {
                    // The parse helpers called below move mParser past the element they handle, so
                    // the loop resumes after that element.
                    for (int eventType = mParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = mParser.next()) {
                        switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (mParser.getName().equals("body")) {
                                String authId = null;
                                String sessionId = null;

                                for (int i = 0; i < mParser.getAttributeCount(); i++) {
                                    if (mParser.getAttributeName(i).equals("authid")) {
                                        authId = mParser.getAttributeValue(i);

                                    } else if (mParser.getAttributeName(i).equals("sid")) {
                                        sessionId = mParser.getAttributeValue(i);
                                    }
                                }

                                // Only the first body that declares the stream namespace sets the
                                // session.
                                if (mSessionId == null && WebSocketConnection.STREAM_URI.equals(mParser.getNamespace("stream"))) {
                                    // Taken so that getConnectionID never sees the new sid paired
                                    // with the old authid.
                                    synchronized (mConnectionLock) {
                                        mSessionId = sessionId;
                                        mAuthId = authId;
                                     }
                                }

                            } else if (mParser.getName().equals("features")) {
                                // Consumes events up to the closing features tag, updating SASL
                                // and account state on the way.
                                parseFeatures();

                                // After SASL success mRestart is true, so the features of the
                                // restarted stream only update SASL state.
                                if (!mRestart) {
                                    // Notify the listeners to tell them a new connection is ready.
                                    for (ConnectionCreationListener listener : getConnectionCreationListeners()) {
                                        listener.connectionCreated(WebSocketConnection.this);
                                    }

                                    // Releasing the semaphore wakes connect(), which is waiting on
                                    // mConnected, once the SASL mechanisms are known.
                                    mConnected.release();
                                }

                            } else if (mParser.getName().equals("challenge")) {
                                // Collectors see the challenge before SASLAuthentication answers
                                // it.
                                String challengeData = mParser.nextText();
                                processPacket(new SASLMechanism.Challenge(challengeData));

                                getSASLAuthentication().challengeReceived(challengeData);

                            } else if (mParser.getName().equals("failure")) {
                                // The failure goes to collectors first; then SASLAuthentication is
                                // told the condition.
                                SASLMechanism.Failure failure = PacketParserUtils.parseSASLFailure(mParser);

                                processPacket(failure);
                                getSASLAuthentication().authenticationFailed(failure.getCondition());

                            } else if (mParser.getName().equals("success")) {
                                // The success's text content is passed on in the Success packet
                                // before the restart.
                                String serverMessage = mParser.nextText();

                                processPacket(new SASLMechanism.Success(serverMessage));

                                // The stream is restarted: a new stream header is sent.
                                mRestart = true;

                                // Inform SASLAuthentication of success.
                                getSASLAuthentication().authenticated();

                                // BOSH restart.
                                String streamHeader = "";

                                // The restart header carries a fresh request id, the stored sid
                                // and xmpp:restart='true', and goes out through the writer queue.
                                String rid = " rid='" + Packet.nextID() + "'";
                                streamHeader += rid;

                                String sid = " sid='" + mSessionId + "'";
                                streamHeader += sid;

                                String to = " to='" + config.getServiceName() + "'";
                                streamHeader += to;
                                streamHeader += " xml:lang='en'";
                                streamHeader += " xmpp:restart='true'";
                                streamHeader += " xmlns='" + WebSocketConnection.BOSH_URI + "'";
                                streamHeader += " xmlns:xmpp='" + WebSocketConnection.XMPP_BOSH_NAMESPACE + "'";
                                sendMessage("<body" + streamHeader + " />");

                            } else if (mParser.getName().equals("message")) {
                                // Every stanza counted here raises the h reported by
                                // sendAcknowledgmentAnswer.
                                mHandledStanzas.getAndIncrement();

                                // Parse the message.
                                processPacket(PacketParserUtils.parseMessage(mParser));

                            } else if (mParser.getName().equals("iq")) {
                                mHandledStanzas.getAndIncrement();

                                // Parse the IQ.
                                processPacket(PacketParserUtils.parseIQ(mParser, WebSocketConnection.this));

                            } else if (mParser.getName().equals("presence")) {
                                mHandledStanzas.getAndIncrement();

                                // Parse the presence.
                                processPacket(PacketParserUtils.parsePresence(mParser));

                            }  else if (mParser.getName().equals("a")) {
                                // The id echoes the timestamp sent in sendAcknowledgmentRequest.
                                // It is null when the attribute is absent, which
                                // receiveAcknowledgmentAnswer tolerates.
                                receiveAcknowledgmentAnswer(mParser.getAttributeValue("", "id"));

                            }  else if (mParser.getName().equals("r")) {
                                // The server asked for an acknowledgment; the answer reports the
                                // handled-stanza count.
                                sendAcknowledgmentAnswer();

                            }  else if (mParser.getName().equals("error")) {

                                // The throw lands in the catch below, which logs it and calls
                                // disconnect().
                                throw new XMPPException(PacketParserUtils.parseStreamError(mParser));
                            }
                            break;

                        default:
                            break;
                        }
                    }

                } catch (Exception exception) {
                    Log.e(LOG_TAG, "onMessage: exception=" + exception);

                    disconnect();
                }
            }
        }
    }

    /**
     * Builds and starts a new SSL-capable client factory, the executors and the parser. A failure
     * of the factory or the parser is rethrown as XMPPException.
     */
    public WebSocketConnection(WebSocketConnectionConfiguration configuration) throws XMPPException {

        super(configuration);

        try {
            sFactory = new WebSocketClientFactory() {

                @Override
                protected SSLEngine newSslEngine(SocketChannel channel) throws IOException {
                    // The engine is made for the configured host and the socket's remote port, is
                    // set to client mode, and has its handshake begun before Jetty uses it.
                    SSLEngine sslEngine = getSslContextFactory().newSslEngine(configuration.getHost(), channel.socket().getPort());
                    sslEngine.setUseClientMode(true);
                    sslEngine.beginHandshake();
                    return sslEngine;
                }
            };
            // A start failure is logged and rethrown as XMPPException.
            sFactory.start();

        } catch (Exception exception) {
            Log.e(LOG_TAG, "start exception=" + exception);

            throw new XMPPException(exception);
        }

        mWebSocketClient = sFactory.newWebSocketClient();
        mWebSocketIn = new AtomicReference<WebSocketIn>(null);
        mWebSocketOut = new AtomicReference<WebSocket.Connection>(null);
        mWriterExecutorService = Executors.newSingleThreadExecutor();
        mReaderExecutorService = Executors.newSingleThreadExecutor();
        mTimeExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The semaphore starts with zero permits, so connect() blocks until onMessage has parsed the
        // session's features.
        mConnected = new Semaphore(0);
        mDisconnecting = new AtomicBoolean(false);
        mKeepAliveAction = new AtomicReference<ScheduledFuture<?>>(null);

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace awareness is needed for the getNamespace("stream") check in onMessage.
            factory.setNamespaceAware(true);
            mParser = factory.newPullParser();
            mParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);

        } catch (XmlPullParserException exception) {
            Log.e(LOG_TAG, "start exception=" + exception);

            throw new XMPPException(exception);
        }

        mSentStanzas = new AtomicLong();
        mHandledStanzas = new AtomicLong();
        // 0 makes the first authenticated sendPacket request an acknowledgment at once.
        mLastAcknowledgmentTimestamp = new AtomicLong(0L);
        mWatchdogAction = new AtomicReference<ScheduledFuture<?>>(null);
    }

    @Override
    public String getConnectionID() {

        String sessionId =  null;

        synchronized (mConnectionLock) {
            // When disconnected this returns null, even if the ids were never cleared.
            if (!mIsConnected) {
                sessionId = null;

            } else if (mAuthId != null) {
                sessionId = mAuthId;

            } else {
                sessionId = mSessionId;
            }
        }

        return sessionId;
    }

    @Override
    public AccountManager getAccountManager() {

        // The AccountManager keeps the first registration form it reads, so a new one per call
        // reads the current account's values.
        return new AccountManager(this);
    }

    @Override
    public Roster getRoster() {

        return mRoster;
    }

    @Override
    public String getUser() {

        return mUser;
    }

    @Override
    public boolean isConnected() {

        return mIsConnected;
    }

    @Override
    public boolean isAuthenticated() {

        // Both flags are needed, since authentication only counts while the socket is up.
        return mIsConnected && mIsAuthenticated;
    }

    @Override
    public boolean isAnonymous() {

        // Also true while disconnected, since only the authenticated flag is read.
        return !mIsAuthenticated;
    }

    @Override
    public boolean isSecureConnection() {

        return ((WebSocketConnectionConfiguration) config).isSecureConnection();
    }

    @Override
    public boolean isUsingCompression() {

        // Always false: no compression is negotiated.
        return false;
    }

    @Override
    public void connect() throws XMPPException {

        // Resets SASL state so the features of the new session start from a clean slate.
        saslAuthentication.init();

        WebSocket.Connection connection;
        WebSocketIn webSocketIn;

        try {

            // A new handler per call, so once it is stored below, callbacks from an older socket
            // fail the identity check.
            webSocketIn = new WebSocketIn();
            // Waits up to CONNECT_TIMEOUT (60 s) for the WebSocket handshake. Any failure becomes
            // an XMPPException.
            connection = mWebSocketClient.open(((WebSocketConnectionConfiguration) config).getURI(), webSocketIn, CONNECT_TIMEOUT, TimeUnit.SECONDS);

        } catch (Exception exception) {
            Log.e(LOG_TAG, "open: exception=" + exception);

            throw new XMPPException(exception);
        }

        connection.setMaxTextMessageSize(MAX_TEXT_MESSAGE_SIZE);
        // 720,000 ms, matching the wait attribute sent below.
        connection.setMaxIdleTime(MAX_IDLE_TIME);

        // Stored before the header is sent, so the server's first reply passes the identity check
        // in onMessage.
        mWebSocketIn.set(webSocketIn);
        mWebSocketOut.set(connection);

        // Both counters restart with each new stream.
        mSentStanzas.getAndSet(0L);
        mHandledStanzas.getAndSet(0L);

        // The session header carries hold, a request id, the target service, the evroren
        // attributes from the configuration and the 720,000 ms wait.
        StringBuilder stanza = new StringBuilder();
        stanza.append("<body content='text/xml; charset=utf-8'");
        stanza.append(" hold='1'");
        stanza.append(" rid='" + Packet.nextID() + "'");
        stanza.append(" to='" + config.getServiceName() + "'");
        stanza.append(" evroren:version='" + ((WebSocketConnectionConfiguration) config).getVersion() + "'");
        stanza.append(" evroren:service-id='" +((WebSocketConnectionConfiguration) config).getServiceId() + "'");
        stanza.append(" evroren:application-id='" +((WebSocketConnectionConfiguration) config).getApplicationId() + "'");
        stanza.append(" evroren:api-key='" + ((WebSocketConnectionConfiguration) config).getApiKey() + "'");
        stanza.append(" evroren:access-token='" + ((WebSocketConnectionConfiguration) config).getAccessToken() + "'");
        stanza.append(" secure='true'");
        stanza.append(" wait='" + MAX_IDLE_TIME + "'");
        stanza.append(" xml:lang='en'");
        stanza.append(" xmpp:version='1.0'");
        stanza.append(" xmlns='http://jabber.org/protocol/httpbind'");
        stanza.append(" xmlns:xmpp='urn:xmpp:xbosh'");
        stanza.append(" xmlns:evroren='urn:xmpp:evroren'");
        stanza.append(" />");

        // Set before sending, so disconnect() on a failure below is not skipped by the connected
        // guard in disconnect(Presence).
        mIsConnected = true;

        try {
            // Sent directly rather than through the writer queue, before this method blocks on the
            // semaphore.
            connection.sendMessage(stanza.toString());

        } catch (Exception exception) {
            Log.e(LOG_TAG, "onOpen: exception=" + exception);

            disconnect();
        }

        boolean connected = false;
        try {

            // If no session header arrives within CONNECT_TIMEOUT (60 s), the connection is
            // closed and connect() fails.
            connected = mConnected.tryAcquire(CONNECT_TIMEOUT, TimeUnit.SECONDS);

        } catch (Exception exception) {
            Log.e(LOG_TAG, "onOpen: exception=" + exception);

            disconnect();
        }

        // A timeout leaves connected false, so the socket is torn down and the caller gets an
        // XMPPException.
        if (!connected) {
            disconnect();

            throw new XMPPException("connect: no session from the server");
        }
    }

    /**
     * Logs out the connected identity from the server.
     * The Presence must have a type set to unavailable.
     *
     * @param unavailablePresence the presence packet to send during shutdown.
     */
    @Override
    public void disconnect(Presence unavailablePresence) {

        // Returns at once if already disconnected, or if another teardown already holds the guard.
        if (!mIsConnected || !mDisconnecting.compareAndSet(false, true)) {

            return;
        }

        // Cancelled first so that a tick cannot start a second teardown midway.
        ScheduledFuture<?> result = mKeepAliveAction.getAndSet(null);
        if (result != null)
        {
            result.cancel(false);
        }

        // The unavailable presence is queued only while authenticated; a failure is logged and
        // teardown continues.
        if (isAuthenticated()) {
            try {

                sendPacket(unavailablePresence);

            } catch (Exception exception) {
                Log.e(LOG_TAG, "disconnect: exception=" + exception);
            }
        }

        // Cancelled after the presence, whose send may have armed a new watchdog.
        result = mWatchdogAction.getAndSet(null);
        if (result != null)
        {
            result.cancel(false);
        }

        synchronized (mConnectionLock) {
            // Queued after the presence on the single writer thread, so the presence is written
            // before the socket closes.
            mWriterExecutorService.submit(new CloseRunnable());

            // Clearing the handler makes the coming onClose of this socket a no-op, so
            // disconnectOnClose does not run too.
            mWebSocketIn.set(null);
            mIsConnected = false;
            mIsAuthenticated = false;

            mSessionId = null;
            mAuthId = null;

            mRestart = false;
        }

        // The roster is dropped, so the next login builds a new one.
        if (mRoster != null) {
            mRoster.cleanup();
            mRoster = null;
        }

        for (ConnectionListener listener : getConnectionListeners()) {
            try {
                listener.connectionClosed();

            } catch (Exception exception) {
                Log.e(LOG_TAG, "disconnect exception=" + exception);
            }
        }

        // Released last; a teardown arriving earlier returns without effect.
        mDisconnecting.set(false);
    }

    @Override
    public void login(String userName, String password, String resource) throws XMPPException {

        // Login needs a connected socket and does nothing if already authenticated.
        if (!mIsConnected) {
            Log.e(LOG_TAG, "login mIsConnected=" + mIsConnected);

            throw new IllegalStateException("Not connected to server.");
        }

        if (mIsAuthenticated) {

            return;
        }

        String response;
        // The same lock as authenticate, so this sign-in never sees the XOAUTH2 or DEVICE
        // mechanism put first in the shared preference list.
        synchronized (SASLAuthentication.class) {
            // A refused sign-in leaves the failed state set until init().
            saslAuthentication.init();
            response = saslAuthentication.authenticate(userName, password, resource);
        }
        // Set only if authenticate returned instead of throwing.
        mIsAuthenticated = true;

        // A bound JID from the server wins, and its domain replaces the configured service name.
        if (response != null) {
            mUser = response;

            // Update the serviceName with the one returned by the server.
            config.setServiceName(StringUtils.parseServer(response));

        } else {
            mUser = userName + "@" + getServiceName();

            if (resource != null) {
                mUser = mUser + "/" + resource;
            }
        }

        // Create the roster if it is not a reconnection or roster already created by getRoster()

        if (mRoster == null) {
            // A roster kept from an earlier login on this object is reused.
            mRoster = new Roster(this);

            if (config.isRosterLoadedAtLogin()) {
                mRoster.reload();
            }
        }

        if (config.isSendPresence()) {
            sendPacket(new Presence(Presence.Type.available));
        }
    }

    @Override
    public void loginAnonymously() throws XMPPException {

        // Anonymous login is not offered on this connection.
        throw new UnsupportedOperationException();
    }

    /**
     * Signs in like login(), but with XOAUTH2 first and the access token as the secret.
     */
    public void oAuth2SignIn(String userName, String accessToken, String resource) throws XMPPException {

        if (!mIsConnected) {
            Log.e(LOG_TAG, "oAuth2SignIn mIsConnected=" + mIsConnected);

            throw new IllegalStateException("Not connected to server.");
        }

        if (mIsAuthenticated) {

            return;
        }

        String response = authenticate("XOAUTH2", userName, accessToken, resource);
        mIsAuthenticated = true;

        if (response != null) {
            mUser = response;

            // Update the serviceName with the one returned by the server.
            config.setServiceName(StringUtils.parseServer(response));

        } else {
            mUser = userName + "@" + getServiceName();

            if (resource != null) {
                mUser = mUser + "/" + resource;
            }
        }

        // Create the roster if it is not a reconnection or roster already created by getRoster()

        if (mRoster == null) {
            mRoster = new Roster(this);

            if (config.isRosterLoadedAtLogin()) {
                mRoster.reload();
            }
        }

        if (config.isSendPresence()) {
            sendPacket(new Presence(Presence.Type.available));
        }
    }

    /**
     * Signs in with DEVICE first. If the server returns no JID, the user stays unset, and no
     * roster or presence is set up.
     */
    public void deviceSignIn(String username, String password, String resource) throws XMPPException {

        if (!mIsConnected) {
            Log.e(LOG_TAG, "deviceSignIn mIsConnected=" + mIsConnected);

            throw new IllegalStateException("Not connected to server.");
        }

        if (mIsAuthenticated) {

            return;
        }

        String response = authenticate("DEVICE", username, password, resource);
        mIsAuthenticated = true;

        if (response != null) {
            mUser = response;

            // Update the serviceName with the one returned by the server.
            config.setServiceName(StringUtils.parseServer(response));

            // Create the roster if it is not a reconnection or roster already created by getRoster()

            if (mRoster == null) {
                mRoster = new Roster(this);

                if (config.isRosterLoadedAtLogin()) {
                    mRoster.reload();
                }
            }

            if (config.isSendPresence()) {
                sendPacket(new Presence(Presence.Type.available));
            }
        }
    }

    /**
     * Puts the mechanism at the head of the shared preference list, runs SASL, and removes the
     * mechanism again whether authentication returns or throws.
     */
    private String authenticate(String mechanism, String userName, String secret, String resource) throws XMPPException {
        if (DEBUG) {
            Log.d(LOG_TAG, "authenticate: mechanism=" + mechanism + " userName=" + userName);
        }

        // The preference list of SASLAuthentication is static: the mechanism is put first for this
        // sign-in only, and login() takes the same lock so it never sees it there.
        synchronized (SASLAuthentication.class) {
            // Index 0 makes this mechanism the first one tried when the server offers it.
            SASLAuthentication.supportSASLMechanism(mechanism, 0);
            try {
                saslAuthentication.init();
                return saslAuthentication.authenticate(userName, secret, resource);

            } finally {
                SASLAuthentication.unsupportSASLMechanism(mechanism);
            }
        }
    }

    @Override
    public void sendPacket(Packet packet) {

        // Read once, so the header uses one sid even if a teardown clears the field meanwhile.
        String sessionId = mSessionId;
        if (!mIsConnected || sessionId == null) {

            Log.e(LOG_TAG, "sendPacket mIsConnected=" + mIsConnected + " sessionId=" + sessionId);

            throw new IllegalStateException("Not connected to server.");
        }

        // More than 60,000 ms since the last answer triggers a request: with the last answer at
        // time t, a send at t + 61,000 asks first.
        if (isAuthenticated() && (System.currentTimeMillis() - mLastAcknowledgmentTimestamp.get()) > (MAX_TIME_BETWEEN_ACKNOWLEDGMENTS * 1000L)) {

            sendAcknowledgmentRequest();
        }

        // Invoke interceptors for the new packet that is about to be sent.
        // Interceptors may modify the content of the packet.
        firePacketInterceptors(packet);

        // Only message, presence and IQ stanzas are counted; other packet types pass uncounted.
        if (packet instanceof Message) {
            mSentStanzas.getAndIncrement();

        } else if (packet instanceof Presence) {
            mSentStanzas.getAndIncrement();

        } else if (packet instanceof IQ) {
            mSentStanzas.getAndIncrement();
        }

        // The packet id doubles as the body's request id.
        String rid = packet.getPacketID();
        String body = packet.toXML();

        StringBuilder message = new StringBuilder();
        message.append("<body content='text/xml; charset=utf-8'");
        message.append(" sid='" + sessionId + "'");
        message.append(" rid='" + rid + "'");
        message.append(" xmlns='http://jabber.org/protocol/httpbind'>");

        message.append(body);
        message.append("</body>");

        // Queued, not written: sending listeners fire below before the frame may have left.
        mWriterExecutorService.submit(new WriterRunnable(message.toString()));

        firePacketSendingListeners(packet);
    }

    /**
     * Queues a raw frame without the connection checks or listener calls of sendPacket.
     */
    private void sendMessage(String message) {

        mWriterExecutorService.submit(new WriterRunnable(message));
    }

    /**
     * Does nothing without a connection and a session, since the frame needs the sid.
     */
    private void sendAcknowledgmentAnswer() {
        String sessionId = mSessionId;
        if (mIsConnected && sessionId != null) {
            String rid = Packet.nextID();
            // The count of incoming stanzas since connect(), as counted in onMessage.
            String h = Long.toString(mHandledStanzas.get());

            StringBuilder message = new StringBuilder();
            message.append("<body content='text/xml; charset=utf-8'");
            message.append(" sid='" + sessionId + "'");
            message.append(" rid='" + rid + "'");
            message.append(" xmlns='http://jabber.org/protocol/httpbind'>");
            message.append("<a");
            message.append(" xmlns='" + WebSocketConnection.STREAM_MANAGEMENT_NAMESPACE + "'");
            message.append(" h='" + h + "'");
            message.append("/>");
            message.append("</body>");

            mWriterExecutorService.submit(new WriterRunnable(message.toString()));
        }
    }

    /**
     * Sends an r element whose id is the current time, and arms the watchdog if an RTT is known.
     */
    private void sendAcknowledgmentRequest() {
        String sessionId = mSessionId;
        if (mIsConnected && sessionId != null) {

            if (mWatchdogAction.get() == null && mRTT != 0) {
                // Delay is max(4000, 2 * RTT) ms: an RTT of 3000 gives 6000 ms, while an RTT of
                // 1000 gives the 4000 ms floor. A missed answer calls disconnect().
                ScheduledFuture<?> result = mWatchdogAction.getAndSet(mTimeExecutorService.schedule(new Runnable() {

                    @Override
                    public void run() {
                        disconnect();
                    }

                }, Math.max(MIN_RTT_WATCHDOG, RTT_WATCHDOG_RATIO * mRTT), TimeUnit.MILLISECONDS));
                // If two callers arm at once, the displaced future is cancelled so only one
                // watchdog remains.
                if (result != null) {
                    result.cancel(false);
                }

            }
            // The timestamp comes back as the answer's id, which yields the round trip.
            String id = Long.toString(System.currentTimeMillis());

            StringBuilder message = new StringBuilder();
            message.append("<body content='text/xml; charset=utf-8'");
            message.append(" sid='" + sessionId + "'");
            message.append(" xmlns='http://jabber.org/protocol/httpbind'>");
            message.append("<r");
            message.append(" xmlns='" + WebSocketConnection.STREAM_MANAGEMENT_NAMESPACE + "'");
            message.append(" id='" + id + "'");
            message.append("/>");
            message.append("</body>");

            mWriterExecutorService.submit(new WriterRunnable(message.toString()));
        }
    }

    /**
     * Any answer disarms the watchdog and restarts the 60 s interval; only a numeric id updates
     * the RTT.
     */
    private void receiveAcknowledgmentAnswer(String xmlString) {

        ScheduledFuture<?> result = mWatchdogAction.getAndSet(null);
        if (result != null) {
            result.cancel(false);
        }

        long id = 0L;

        try {

            // A null or non-numeric id throws here, leaving id at 0.
            id = Long.parseLong(xmlString);

        } catch (Exception exception) {
            // Not a timestamp: the RTT is not updated.
        }

        long now = System.currentTimeMillis();
        // Recorded even when the id was unusable, so the next request waits another 60 s.
        mLastAcknowledgmentTimestamp.set(now);
        if (id != 0L) {
            // For example, an id of 1,000,000 read at 1,000,450 gives a 450 ms sample.
            updateRTT(now - id);
        }
    }

    /**
     * Processes a packet after it's been fully parsed by looping through the installed packet collectors and by handing the packet to the registered packet listeners.
     */
    private void processPacket(Packet packet) {
        // Loop through all collectors and notify the appropriate ones.
        for (PacketCollector packetCollector : getPacketCollectors()) {
            // Collectors run on the calling thread, before any listener task.
            packetCollector.processPacket(packet);
        }

        // Deliver the incoming packet to listeners.
        if (mReaderExecutorService != null) {
            // Listeners run later on the reader thread, in arrival order.
            mReaderExecutorService.submit(new ReaderRunnable(packet));
        }
    }

    /**
     * Parses the stream features announced by the server.
     */
    private void parseFeatures() throws Exception {

        boolean done = false;

        while (!done) {
            // Starts past the opening features tag and stops at its closing tag.
            int eventType = mParser.next();

            if (eventType == XmlPullParser.START_TAG) {
                // TLS is not negotiated here; the offer is only logged.
                if (mParser.getName().equals("starttls")) {
                    Log.e(LOG_TAG, "parseFeatures: starttls not supported");

                } else if (mParser.getName().equals("mechanisms")) {

                    // The server is reporting available SASL mechanisms.
                    // Store this information which will be used later while logging
                    // (i.e. authenticating) into the server.

                    getSASLAuthentication().setAvailableSASLMethods(PacketParserUtils.parseMechanisms(mParser));

                } else if (mParser.getName().equals("bind")) {
                    // The server is requesting the connected resource to be bound and the
                    // session to be started.
                    getSASLAuthentication().bindingRequired();

                } else if (mParser.getName().equals("session")) {
                    // The server supports sessions. When using SASL this may be ignored,
                    // however when not using SASL the client MUST start a session.
                    getSASLAuthentication().sessionsSupported();

                } else if (mParser.getName().equals("compression")) {
                    Log.e(LOG_TAG, "parseFeatures: compression not supported");

                } else if (mParser.getName().equals("register")) {
                    // getAccountManager returns a new manager on each call, and the flag is set on
                    // that instance.
                    getAccountManager().setSupportsAccountCreation(true);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (mParser.getName().equals("starttls")) {
                    Log.e(LOG_TAG, "parseFeatures: starttls not supported");

                } else if (mParser.getName().equals("required")) {
                    Log.e(LOG_TAG, "parseFeatures: starttls not supported");

                } else if (mParser.getName().equals("features")) {
                    // Only the closing features tag ends the loop; nested end tags pass through.
                    done = true;
                }
            }
        }
    }

    /**
     * Schedules a check KEEPALIVE_TIMEOUT seconds ahead. A tick that has seen a frame since the
     * last one reschedules itself; otherwise it disconnects.
     */
    private void keepAlive() {
        // The new future replaces the old one, and the old one is cancelled without interrupting,
        // which leaves a running tick unaffected when it reschedules itself.
        ScheduledFuture<?> result = mKeepAliveAction.getAndSet(mTimeExecutorService.schedule(new Runnable() {

            @Override
            public void run() {
                boolean isAlive;
                synchronized (mConnectionLock) {
                    // A frame must arrive within each 720 s period. onMessage sets mIsAlive, and a
                    // tick that finds it unset tears the connection down.
                    isAlive = mIsAlive;
                    mIsAlive = false;
                }
                // A tick also stops the chain once the connection is down.
                if (isAlive && mIsConnected) {

                    keepAlive();

                } else {

                    disconnect();
                }
            }

        }, KEEPALIVE_TIMEOUT, TimeUnit.SECONDS));
        if (result != null) {
            result.cancel(false);
        }

    }

    /**
     * Teardown for a close started by the server or the socket. Unlike disconnect(Presence), it
     * does not check mIsConnected, sends no presence and queues no close.
     */
    private void disconnectOnClose() {
        if (!mDisconnecting.compareAndSet(false, true)) {

            return;
        }

        // Both timers are cancelled before the state reset, so neither can start another teardown.
        ScheduledFuture<?> result = mKeepAliveAction.getAndSet(null);
        if (result != null)
        {
            result.cancel(false);
        }

        result = mWatchdogAction.getAndSet(null);
        if (result != null)
        {
            result.cancel(false);
        }

        synchronized (mConnectionLock) {

            mIsConnected = false;
            mIsAuthenticated = false;

            mSessionId = null;
            mAuthId = null;

            mRestart = false;
        }

        // The roster is dropped, so the next login builds a new one.
        if (mRoster != null) {
            mRoster.cleanup();
            mRoster = null;
        }

        for (ConnectionListener listener : getConnectionListeners()) {
            try {

                listener.connectionClosed();

            } catch (Exception exception) {
                Log.e(LOG_TAG, "disconnect exception=" + exception);
            }
        }

        // Released last; an overlapping teardown returned without effect.
        mDisconnecting.set(false);
    }

    /**
     * Teardown after a failed write, with the same steps as disconnectOnClose and no close of its
     * own.
     */
    private void disconnectOnError() {
        if (!mDisconnecting.compareAndSet(false, true)) {

            return;
        }

        // Both timers are cancelled before the state reset, so neither can start another teardown.
        ScheduledFuture<?> result = mKeepAliveAction.getAndSet(null);
        if (result != null)
        {
            result.cancel(false);
        }

        result = mWatchdogAction.getAndSet(null);
        if (result != null)
        {
            result.cancel(false);
        }

        synchronized (mConnectionLock) {

            mIsConnected = false;
            mIsAuthenticated = false;

            mSessionId = null;
            mAuthId = null;

            mRestart = false;
        }

        // The roster is dropped, so the next login builds a new one.
        if (mRoster != null) {
            mRoster.cleanup();
            mRoster = null;
        }

        for (ConnectionListener listener : getConnectionListeners()) {
            try {

                listener.connectionClosed();

            } catch (Exception exception) {
                Log.e(LOG_TAG, "disconnect exception=" + exception);
            }
        }

        mDisconnecting.set(false);
    }

    /**
     * Folds one round trip sample into mRTT. For example, a stored 800 ms and a new 1600 ms give
     * (7 * 800 + 1600) / 8 = 900 ms.
     */
    private void updateRTT(long rtt) {
        synchronized (mConnectionLock) {
            if (mRTT == 0) {
                // The first sample is taken as it is, since 0 marks no sample yet.
                mRTT = rtt;

            } else {
                // Smoothed RTT: the new sample weighs one eighth.
                mRTT = (RTT_HYSTERESIS * mRTT + rtt) / (RTT_HYSTERESIS + 1);
            }
        }
    }
}
