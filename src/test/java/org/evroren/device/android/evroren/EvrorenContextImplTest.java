/*
 * Runs the real SDK against a local server over a WebSocket and checks account flows end to end:
 * sign-up and sign-in, a wrong password, device-authority sign-in and reconnection after the
 * server closes a session. It also checks reports that reach the server and a raw connection to a
 * server that never answers. setUp starts the server and a context and waits for readiness and the
 * first connection before any test runs. The observer counts events, so the numbers passed to
 * await are cumulative counts.
 */
package org.evroren.device.android.evroren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketHandler;
import org.evroren.server.EvrorenServer;
import org.jivesoftware.smack.WebSocketConnection;
import org.jivesoftware.smack.WebSocketConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK started through EvrorenContextImpl, with the real EvrorenImpl talking to the stand-in
 * server over a WebSocket.
 */
@RunWith(RobolectricTestRunner.class)
public class EvrorenContextImplTest {

    private EvrorenServer mServer;
    private ServerTestHelper.EventObserver mObserver;
    private EvrorenContextImpl mContext;

    @Before
    public void setUp() throws Exception {
        mServer = ServerTestHelper.startServer();
        mObserver = new ServerTestHelper.EventObserver();
        mContext = ServerTestHelper.startContext(mObserver);
        assertTrue(mObserver.await("onEvrorenReady", 1));
        assertTrue(mObserver.await("onConnect", 1));
    }

    @After
    public void tearDown() throws Exception {
        // The context is stopped only while hasEvroren() is true; the server is stopped in every
        // case.
        if (mContext.hasEvroren()) {
            mContext.stop();
        }
        mServer.stop();
    }

    @Test
    public void signUpSignInAndReportsReachTheServer() throws Exception {
        AccountService accountService = mContext.getAccountService();
        Map<String, String> attributes = new HashMap<>();
        attributes.put("email", "alice@example.org");
        accountService.signUp("alice", "alice-pw", attributes);
        accountService.signIn("alice", "alice-pw", true);

        assertTrue(mObserver.await("onSignIn", 1));
        assertTrue(mObserver.await("onEvrorenContextReady", 1));
        // The bare jid is the username at the server's messaging domain, and exactly one session
        // is bound, with a resource after the slash.
        assertEquals("alice@messaging.example", accountService.getBareJid());
        assertEquals(1, mServer.getBoundJids().size());
        assertTrue(mServer.getBoundJids().get(0).startsWith("alice@messaging.example/"));

        // The report's two arguments reach the server joined by a newline, as Crash\nit broke.
        mContext.sendProblemReport("Crash", "it broke");
        mContext.getManagementService().sendFeedback("works well");
        assertTrue(ServerTestHelper.awaitRequest(mServer, "evroren:iq:problem_report", "Crash\nit broke"));
        assertTrue(ServerTestHelper.awaitRequest(mServer, "evroren:iq:feedback", "works well"));
    }

    @Test
    public void stopBeforeTheServiceIsBoundReleasesTheBinding() throws Exception {
        // A separate context, stopped at once without waiting for any event; the test passes when
        // stop() returns without throwing.
        EvrorenContextImpl context = ServerTestHelper.startContext(new ServerTestHelper.EventObserver());

        context.stop();
    }

    @Test
    public void wrongPasswordGivesSignInError() throws Exception {
        AccountService accountService = mContext.getAccountService();
        accountService.signUp("bob", "bob-pw", new HashMap<String, String>());
        accountService.signIn("bob", "not-bob-pw", true);

        assertTrue(mObserver.await("onSignInError", 1));
        // The sign-up went through, but no onSignIn was counted and the account stays signed out.
        assertEquals(0, mObserver.count("onSignIn"));
        assertFalse(accountService.isSignIn());
    }

    @Test
    public void deviceAuthoritySignsInNewDeviceAccount() throws Exception {
        AccountService accountService = mContext.getAccountService();
        // No username or password is given: turning on device authority alone signs in a generated
        // account.
        accountService.setDeviceAuthority(true);

        assertTrue(mObserver.await("onSignIn", 1));
        assertEquals(AccountService.AuthenticationAuthority.DEVICE, accountService.getAuthenticationAuthority());
        assertTrue(accountService.getUsername().startsWith("device/"));
        assertEquals(1, mServer.getBoundJids().size());
        // In the bound jid the slash of device/ appears as \2f, the escaping XEP-0106 defines,
        // because a slash is not allowed in a localpart.
        assertTrue(mServer.getBoundJids().get(0).startsWith("device\\2f"));
    }

    @Test
    public void connectFailsWhenTheServerSendsNoSession() throws Exception {
        // A WebSocket server that takes the socket and never answers.
        Server silent = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        // Only the host is set; the port is read back from the connector once the server has
        // started.
        connector.setHost(EvrorenServer.HOST);
        silent.addConnector(connector);
        silent.setHandler(new WebSocketHandler() {
            @Override
            public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {

                return new WebSocket() {
                    @Override
                    public void onOpen(Connection connection) {
                    }

                    @Override
                    public void onClose(int closeCode, String message) {
                    }
                };
            }
        });
        silent.start();
        // A raw Smack connection, not the SDK, aimed at the silent server's port.
        WebSocketConnection connection = new WebSocketConnection(new WebSocketConnectionConfiguration(false, EvrorenServer.HOST,
                connector.getLocalPort(), "/", EvrorenServer.DOMAIN, "test-service", "test-application", "", ""));

        try {
            connection.connect();
            // fail() throws an AssertionError, which the catch of XMPPException does not swallow,
            // so a connect() that returns fails the test.
            fail("connect() returned without a session");
        } catch (XMPPException expected) {
        }
        assertFalse(connection.isConnected());
        silent.stop();
    }

    @Test
    public void serverCloseReconnectsAndSignsInAgain() throws Exception {
        AccountService accountService = mContext.getAccountService();
        accountService.signUp("carol", "carol-pw", new HashMap<String, String>());
        accountService.signIn("carol", "carol-pw", true);
        assertTrue(mObserver.await("onSignIn", 1));

        mServer.closeSessions("carol@messaging.example");

        assertTrue(mObserver.await("onDisconnect", 1));
        // The counts are cumulative: the second onConnect and onSignIn come from the reconnection,
        // after the first ones from setUp and from the sign-in above.
        assertTrue(mObserver.await("onConnect", 2));
        assertTrue(mObserver.await("onSignIn", 2));
        assertTrue(accountService.isSignIn());
        // Still exactly one bound jid, so the closed session is not listed alongside the new one.
        assertEquals(1, mServer.getBoundJids().size());
        assertTrue(mServer.getBoundJids().get(0).startsWith("carol@messaging.example/"));
    }
}
