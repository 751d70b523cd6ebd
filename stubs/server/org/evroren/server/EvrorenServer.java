/*
 * A plain stand-in for the Evroren XMPP server, not the real thing (no published one can be had).
 * It speaks what the SDK's WebSocketConnection sends and reads: one XML body document per
 * WebSocket frame, SASL (DIGEST-MD5, PLAIN, XOAUTH2, DEVICE), bind and session, in-band
 * registration, vCards, roster and presence subscriptions, chat messages with offline storage,
 * IQ routing between resources, the support requests and the management, directory, repository
 * and twincode components. All state is in memory. Run it with:
 * java org.evroren.server.EvrorenServer [port] (default 8080, 127.0.0.1).
 */
package org.evroren.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketHandler;

public class EvrorenServer {
    private static final String LOG_TAG = "EvrorenServer";
    private static final boolean DEBUG = false;

    public static final String DOMAIN = "messaging.example";

    public static final String HOST = "127.0.0.1";

    public static final int DEFAULT_PORT = 8080;

    static final int MAX_TEXT_MESSAGE_SIZE = 64 * 1024 * 1024;

    /**
     * Longer than the client's own 720 s, which the keep-alive below keeps from running out.
     */
    static final int MAX_IDLE_TIME = 30 * 60 * 1000;

    static final long KEEP_ALIVE_PERIOD = 240; // seconds.

    private final Router mRouter;
    private final Map<String, Component> mComponents = new ConcurrentHashMap<String, Component>();
    private final List<Session> mSessions = new CopyOnWriteArrayList<Session>();
    private final List<Request> mRequests = new CopyOnWriteArrayList<Request>();

    private Server mServer;
    private SelectChannelConnector mConnector;
    private ScheduledExecutorService mTimer;

    public EvrorenServer() {
        mRouter = new Router(this);
        mComponents.put(ManagementComponent.NAME, new ManagementComponent(this));
        mComponents.put(DirectoryComponent.NAME, new DirectoryComponent());
        mComponents.put(RepositoryComponent.NAME, new RepositoryComponent());
        TwincodeComponent.register(mComponents);
    }

    public static void main(String[] args) throws Exception {
        EvrorenServer server = new EvrorenServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Evroren stand-in server on ws://" + HOST + ":" + server.getPort() + "/ (domain " + DOMAIN + ")");
        server.mServer.join();
    }

    /**
     * Starts listening on 127.0.0.1; port 0 takes a free port (see getPort).
     */
    public void start(int port) throws Exception {
        if (DEBUG) {
            System.out.println(LOG_TAG + " start: port=" + port);
        }

        mServer = new Server();
        mConnector = new SelectChannelConnector();
        mConnector.setHost(HOST);
        mConnector.setPort(port);
        mConnector.setMaxIdleTime(MAX_IDLE_TIME);
        mServer.addConnector(mConnector);

        WebSocketHandler handler = new WebSocketHandler() {

            @Override
            public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {

                return new Session(EvrorenServer.this, mRouter);
            }
        };
        handler.getWebSocketFactory().setMaxTextMessageSize(MAX_TEXT_MESSAGE_SIZE);
        handler.getWebSocketFactory().setMaxIdleTime(MAX_IDLE_TIME);
        mServer.setHandler(handler);
        mServer.start();

        mTimer = Executors.newSingleThreadScheduledExecutor();
        mTimer.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {
                for (Session session : mSessions) {
                    session.keepAlive();
                }
            }
        }, KEEP_ALIVE_PERIOD, KEEP_ALIVE_PERIOD, TimeUnit.SECONDS);
    }

    public void stop() throws Exception {
        if (DEBUG) {
            System.out.println(LOG_TAG + " stop");
        }

        mTimer.shutdownNow();
        for (Session session : mSessions) {
            session.close();
        }
        mServer.stop();
    }

    public int getPort() {

        return mConnector.getLocalPort();
    }

    /**
     * The support requests and management requests received so far, oldest first.
     */
    public List<Request> getRequests() {

        return mRequests;
    }

    /**
     * The full JIDs of the sessions that are signed in and bound.
     */
    public List<String> getBoundJids() {

        return mRouter.getBoundJids();
    }

    /**
     * Closes the sockets of every session of an account (e.g. "alice@messaging.example").
     */
    public void closeSessions(String bareJid) {
        for (Session session : mRouter.getSessions(Router.bareJid(bareJid))) {
            session.close();
        }
    }

    //
    // Package methods
    //

    Component getComponent(String name) {

        return mComponents.get(name);
    }

    void record(Request request) {
        if (DEBUG) {
            System.out.println(LOG_TAG + " record: " + request);
        }

        mRequests.add(request);
    }

    void addSession(Session session) {
        mSessions.add(session);
    }

    void removeSession(Session session) {
        mSessions.remove(session);
    }

    //
    // Inner classes
    //

    /**
     * A request kept so that a test can see it arrived: a support request (type is its namespace,
     * e.g. evroren:iq:feedback, content its description) or a management request (type is its
     * action, content its data record as XML).
     */
    public static class Request {
        private final String mType;
        private final String mFrom;
        private final String mContent;

        Request(String type, String from, String content) {
            mType = type;
            mFrom = from;
            mContent = content;
        }

        public String getType() {

            return mType;
        }

        /**
         * The sender's full JID, or null before sign-in.
         */
        public String getFrom() {

            return mFrom;
        }

        public String getContent() {

            return mContent;
        }

        @Override
        public String toString() {

            return mType + " from " + mFrom + ": " + mContent;
        }
    }
}
