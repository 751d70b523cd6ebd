/*
 * Part of a plain stand-in for the Evroren XMPP server, not the real thing: one client session on
 * one WebSocket. Every frame is one XML body document; this class opens the session, runs SASL
 * (DIGEST-MD5 through the JDK's SaslServer, PLAIN, XOAUTH2, DEVICE), restarts the stream, binds
 * the resource, answers <r/> with <a/>, and hands stanzas to the Router.
 */
package org.evroren.server;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.xml.parsers.DocumentBuilder;

import org.eclipse.jetty.websocket.WebSocket;
import org.w3c.dom.Element;

class Session implements WebSocket.OnTextMessage {
    private static final String LOG_TAG = "Session";
    private static final boolean DEBUG = false;

    static final String BOSH_NAMESPACE = "http://jabber.org/protocol/httpbind";
    static final String STREAM_NAMESPACE = "http://etherx.jabber.org/streams";
    static final String XBOSH_NAMESPACE = "urn:xmpp:xbosh";
    static final String SASL_NAMESPACE = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String BIND_NAMESPACE = "urn:ietf:params:xml:ns:xmpp-bind";
    static final String SESSION_NAMESPACE = "urn:ietf:params:xml:ns:xmpp-session";
    static final String SM_NAMESPACE = "urn:xmpp:sm:3";

    private static final String[] MECHANISMS = { "DIGEST-MD5", "PLAIN", "XOAUTH2", "DEVICE" };

    private static final SecureRandom sRandom = new SecureRandom();

    private static final AtomicLong sPingId = new AtomicLong();

    private final EvrorenServer mServer;
    private final Router mRouter;
    private final DocumentBuilder mBuilder;
    private final ExecutorService mWriter;

    private volatile WebSocket.Connection mConnection;
    private volatile String mSessionId;
    private SaslServer mSaslServer;
    private volatile String mUsername;
    private volatile String mFullJid;
    private long mHandledStanzas;

    // Guarded by the Router's lock.
    boolean mAvailable;
    String mPresence = "";

    Session(EvrorenServer server, Router router) {
        mServer = server;
        mRouter = router;
        mBuilder = Xml.newBuilder();
        mWriter = Executors.newSingleThreadExecutor();
    }

    //
    // Accessors used by the Router
    //

    /**
     * The account node once SASL succeeded, else null.
     */
    String getUsername() {

        return mUsername;
    }

    String getBareJid() {

        return mUsername == null ? null : mUsername + "@" + EvrorenServer.DOMAIN;
    }

    /**
     * The bound full JID, else null.
     */
    String getFullJid() {

        return mFullJid;
    }

    /**
     * Sends stanzas (or other elements) in one body frame. Frames leave in the order they are
     * queued.
     */
    void send(String elements) {
        if (DEBUG) {
            System.out.println(LOG_TAG + " send " + mFullJid + ": " + elements);
        }

        write("<body xmlns='" + BOSH_NAMESPACE + "' xmlns:stream='" + STREAM_NAMESPACE + "'>" + elements + "</body>");
    }

    /**
     * Sends a stream error and closes the socket after it.
     */
    void closeWithError(String condition) {
        send("<stream:error><" + condition + " xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error>");
        close();
    }

    /**
     * Closes the socket once what is queued has been written.
     */
    void close() {
        execute(new Runnable() {

            @Override
            public void run() {
                WebSocket.Connection connection = mConnection;
                if (connection != null) {
                    connection.close();
                }
            }
        });
    }

    /**
     * Server keep-alive: a stream management request and, once bound, a ping.
     */
    void keepAlive() {
        if (mSessionId == null) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("<r xmlns='" + SM_NAMESPACE + "'/>");
        String fullJid = mFullJid;
        if (fullJid != null) {
            sb.append("<iq type='get'");
            Xml.attribute(sb, "id", "ping" + sPingId.incrementAndGet());
            Xml.attribute(sb, "from", EvrorenServer.DOMAIN);
            Xml.attribute(sb, "to", fullJid);
            sb.append("><ping xmlns='urn:xmpp:ping'/></iq>");
        }
        send(sb.toString());
    }

    //
    // Implement WebSocket.OnTextMessage methods
    //

    @Override
    public void onOpen(WebSocket.Connection connection) {
        if (DEBUG) {
            System.out.println(LOG_TAG + " onOpen");
        }

        connection.setMaxTextMessageSize(EvrorenServer.MAX_TEXT_MESSAGE_SIZE);
        connection.setMaxIdleTime(EvrorenServer.MAX_IDLE_TIME);
        mConnection = connection;
        mServer.addSession(this);
    }

    @Override
    public void onClose(int closeCode, String message) {
        if (DEBUG) {
            System.out.println(LOG_TAG + " onClose: " + mFullJid + " closeCode=" + closeCode);
        }

        mServer.removeSession(this);
        mRouter.unbind(this);
        mWriter.shutdown();
    }

    @Override
    public void onMessage(String data) {
        if (DEBUG) {
            System.out.println(LOG_TAG + " onMessage " + mFullJid + ": " + data);
        }

        Element body;
        try {
            body = Xml.parse(mBuilder, data);

        } catch (Exception exception) {
            closeWithError("not-well-formed");
            return;
        }

        if (!"body".equals(body.getLocalName()) || !BOSH_NAMESPACE.equals(body.getNamespaceURI())) {
            closeWithError("invalid-namespace");
            return;
        }

        if (mSessionId == null) {
            openSession(body);
            return;
        }

        if ("true".equals(body.getAttributeNS(XBOSH_NAMESPACE, "restart"))) {
            if (mUsername != null) {
                send("<stream:features><bind xmlns='" + BIND_NAMESPACE + "'/><session xmlns='" + SESSION_NAMESPACE + "'/></stream:features>");
            } else {
                send(preAuthFeatures());
            }
        }

        for (Element element : Xml.children(body)) {
            String name = element.getLocalName();
            if ("auth".equals(name)) {
                auth(element);

            } else if ("response".equals(name)) {
                response(element);

            } else if ("r".equals(name)) {
                String id = Xml.attr(element, "id");
                StringBuilder sb = new StringBuilder("<a xmlns='" + SM_NAMESPACE + "'");
                Xml.attribute(sb, "h", Long.toString(mHandledStanzas));
                Xml.attribute(sb, "id", id);
                sb.append("/>");
                send(sb.toString());

            } else if ("iq".equals(name)) {
                mHandledStanzas++;
                iq(element);

            } else if ("presence".equals(name)) {
                mHandledStanzas++;
                if (mFullJid != null) {
                    mRouter.presence(this, element);
                }

            } else if ("message".equals(name)) {
                mHandledStanzas++;
                if (mFullJid != null) {
                    mRouter.message(this, element);
                }
            }
        }
    }

    //
    // Private methods
    //

    private void openSession(Element body) {
        String to = Xml.attr(body, "to");
        if (to != null && !EvrorenServer.DOMAIN.equals(to)) {
            closeWithError("host-unknown");
            return;
        }

        byte[] bytes = new byte[8];
        sRandom.nextBytes(bytes);
        StringBuilder sid = new StringBuilder("sid");
        for (byte b : bytes) {
            sid.append(String.format("%02x", b & 0xff));
        }
        mSessionId = sid.toString();

        StringBuilder sb = new StringBuilder();
        sb.append("<body xmlns='" + BOSH_NAMESPACE + "' xmlns:stream='" + STREAM_NAMESPACE + "' xmlns:xmpp='" + XBOSH_NAMESPACE + "'");
        Xml.attribute(sb, "sid", mSessionId);
        Xml.attribute(sb, "authid", mSessionId);
        Xml.attribute(sb, "from", EvrorenServer.DOMAIN);
        Xml.attribute(sb, "wait", Integer.toString(EvrorenServer.MAX_IDLE_TIME));
        sb.append(" ver='1.6' xmpp:version='1.0'>");
        sb.append(preAuthFeatures());
        sb.append("</body>");

        write(sb.toString());
    }

    /**
     * Queues one frame; frames are written in order, and dropped once the socket is closed.
     */
    private void write(final String frame) {
        execute(new Runnable() {

            @Override
            public void run() {
                WebSocket.Connection connection = mConnection;
                if (connection != null && connection.isOpen()) {
                    try {
                        connection.sendMessage(frame);

                    } catch (IOException exception) {
                        if (DEBUG) {
                            System.out.println(LOG_TAG + " write: exception=" + exception);
                        }
                    }
                }
            }
        });
    }

    private void execute(Runnable runnable) {
        try {
            mWriter.execute(runnable);

        } catch (RejectedExecutionException exception) {
            // The socket is closed already.
        }
    }

    private String preAuthFeatures() {
        StringBuilder sb = new StringBuilder();
        sb.append("<stream:features><mechanisms xmlns='" + SASL_NAMESPACE + "'>");
        for (String mechanism : MECHANISMS) {
            sb.append("<mechanism>").append(mechanism).append("</mechanism>");
        }
        sb.append("</mechanisms><register xmlns='http://jabber.org/features/iq-register'/></stream:features>");

        return sb.toString();
    }

    private void auth(Element auth) {
        if (mUsername != null) {
            return;
        }

        String mechanism = Xml.attr(auth, "mechanism");
        byte[] data = decode(auth.getTextContent());
        if (data == null) {
            failure("incorrect-encoding");
            return;
        }

        if ("DIGEST-MD5".equals(mechanism)) {
            try {
                Map<String, String> properties = new HashMap<String, String>();
                properties.put(Sasl.QOP, "auth");
                mSaslServer = Sasl.createSaslServer("DIGEST-MD5", "xmpp", EvrorenServer.DOMAIN, properties, new DigestCallbackHandler());
                challenge(mSaslServer.evaluateResponse(data));

            } catch (SaslException exception) {
                mSaslServer = null;
                failure("not-authorized");
            }

        } else if ("PLAIN".equals(mechanism)) {
            String[] parts = new String(data, StandardCharsets.UTF_8).split("\u0000", -1);
            if (parts.length == 3 && mRouter.checkPassword(Router.node(parts[1]), parts[2])) {
                success(Router.node(parts[1]));
            } else {
                failure("not-authorized");
            }

        } else if ("XOAUTH2".equals(mechanism)) {
            // user=JID \1 auth=Bearer TOKEN \1 \1: the token is checked with the Graph, and the
            // account is made on its first sign-in.
            String user = null;
            String token = null;
            for (String part : new String(data, StandardCharsets.UTF_8).split("\u0001")) {
                if (part.startsWith("user=")) {
                    user = part.substring("user=".length());

                } else if (part.startsWith("auth=Bearer ")) {
                    token = part.substring("auth=Bearer ".length());
                }
            }
            if (user != null && !user.isEmpty() && token != null && isGraphToken(token)) {
                String username = Router.node(user);
                mRouter.createAccount(username, null, null);
                success(username);
            } else {
                failure("not-authorized");
            }

        } else if ("DEVICE".equals(mechanism)) {
            // PLAIN layout \0 user \0 password: the account is made on its first sign-in, and its
            // password checked from then on.
            String[] parts = new String(data, StandardCharsets.UTF_8).split("\u0000", -1);
            if (parts.length == 3 && !parts[1].isEmpty() && !parts[2].isEmpty()) {
                String username = Router.node(parts[1]);
                mRouter.createAccount(username, parts[2], null);
                if (mRouter.checkPassword(username, parts[2])) {
                    success(username);
                } else {
                    failure("not-authorized");
                }
            } else {
                failure("not-authorized");
            }

        } else {
            failure("invalid-mechanism");
        }
    }

    /**
     * Asks the Graph for the token's user, as the real server does: a token the Graph refuses, or
     * no answer, refuses the sign-in.
     */
    private static boolean isGraphToken(String token) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("https://graph.facebook.com/me?fields=id&access_token=" + URLEncoder.encode(token, "UTF-8")).openConnection();
            try {

                return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                connection.disconnect();
            }

        } catch (IOException exception) {

            return false;
        }
    }

    private void response(Element response) {
        SaslServer saslServer = mSaslServer;
        if (saslServer == null) {
            failure("malformed-request");
            return;
        }

        try {
            if (saslServer.isComplete()) {
                success(Router.node(saslServer.getAuthorizationID()));

            } else {
                byte[] data = decode(response.getTextContent());
                byte[] challenge = saslServer.evaluateResponse(data == null ? new byte[0] : data);
                if (saslServer.isComplete() && challenge == null) {
                    success(Router.node(saslServer.getAuthorizationID()));
                } else {
                    challenge(challenge);
                }
            }

        } catch (SaslException exception) {
            mSaslServer = null;
            failure("not-authorized");
        }
    }

    private void challenge(byte[] data) {
        send("<challenge xmlns='" + SASL_NAMESPACE + "'>" + (data == null ? "" : Base64.getEncoder().encodeToString(data)) + "</challenge>");
    }

    private void success(String username) {
        mSaslServer = null;
        mUsername = username;
        send("<success xmlns='" + SASL_NAMESPACE + "'/>");
    }

    private void failure(String condition) {
        send("<failure xmlns='" + SASL_NAMESPACE + "'><" + condition + "/></failure>");
    }

    private void iq(Element iq) {
        Element child = Xml.firstChild(iq);
        String type = Xml.attr(iq, "type");
        String id = Xml.attr(iq, "id");
        if (mUsername != null && mFullJid == null && child != null && "set".equals(type)
                && "bind".equals(child.getLocalName()) && BIND_NAMESPACE.equals(child.getNamespaceURI())) {
            String resource = Xml.childText(child, "resource");
            if (resource == null || resource.trim().isEmpty()) {
                resource = "r" + Long.toHexString(sRandom.nextLong());
            }
            mFullJid = getBareJid() + "/" + resource.trim();
            mRouter.bind(this);

            StringBuilder sb = new StringBuilder("<iq type='result'");
            Xml.attribute(sb, "id", id);
            sb.append("><bind xmlns='" + BIND_NAMESPACE + "'><jid>").append(Xml.escape(mFullJid)).append("</jid></bind></iq>");
            send(sb.toString());

        } else if (mFullJid != null && child != null && "set".equals(type)
                && "session".equals(child.getLocalName()) && SESSION_NAMESPACE.equals(child.getNamespaceURI())) {
            StringBuilder sb = new StringBuilder("<iq type='result'");
            Xml.attribute(sb, "id", id);
            sb.append("/>");
            send(sb.toString());

        } else {
            mRouter.iq(this, iq);
        }
    }

    /**
     * Base64 text of a SASL element; "=" and empty text stand for no data. Null when not base64.
     */
    private static byte[] decode(String text) {
        String value = text == null ? "" : text.trim();
        if (value.isEmpty() || value.equals("=")) {

            return new byte[0];
        }

        try {

            return Base64.getMimeDecoder().decode(value);

        } catch (IllegalArgumentException exception) {

            return null;
        }
    }

    //
    // Inner classes
    //

    /**
     * Gives the JDK's DIGEST-MD5 server the password of the account named by the client.
     */
    private class DigestCallbackHandler implements CallbackHandler {

        private String mName;

        @Override
        public void handle(Callback[] callbacks) {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    mName = ((NameCallback) callback).getDefaultName();

                } else if (callback instanceof RealmCallback) {
                    RealmCallback realmCallback = (RealmCallback) callback;
                    realmCallback.setText(realmCallback.getDefaultText());
                }
            }

            for (Callback callback : callbacks) {
                if (callback instanceof PasswordCallback) {
                    String password = mRouter.getPassword(Router.node(mName));
                    // An unknown account gets a password no client can know.
                    ((PasswordCallback) callback).setPassword(password != null ? password.toCharArray() : Long.toHexString(sRandom.nextLong()).toCharArray());

                } else if (callback instanceof AuthorizeCallback) {
                    AuthorizeCallback authorizeCallback = (AuthorizeCallback) callback;
                    String authenticationId = Router.node(authorizeCallback.getAuthenticationID());
                    String authorizationId = Router.node(authorizeCallback.getAuthorizationID());
                    authorizeCallback.setAuthorized(authenticationId.equals(authorizationId));
                    if (authorizeCallback.isAuthorized()) {
                        authorizeCallback.setAuthorizedID(authenticationId);
                    }
                }
            }
        }
    }
}
