/*
 * Tests how the app starts from its launcher and how its screens report the connection. Before
 * each test a new EvrorenServer is started, and it is stopped after the test. Each test calls
 * AppTestHelper.launch to start RosterActivity, then checks three things: which activity the
 * launch goes on to start, whether the account service is signed in, and which JIDs the server has
 * bound. setNetwork simulates Android's connectivity changes, so the tests can read the resulting
 * toasts through ShadowToast.
 */
package org.evroren.device.android.twinsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import org.evroren.device.android.twinsee.context.TwinseeContext;
import org.evroren.server.EvrorenServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The app started from its launcher against the stand-in server; signing out; the connection
 * state as the screens tell it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * A new server for each test, so JIDs bound in one test never show up in the next.
     */
    private EvrorenServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AppTestHelper.startServer();
    }

    @After
    public void tearDown() throws Exception {
        AppTestHelper.stop(mServer);
    }

    @Test
    public void signedOutStartShowsSignIn() throws Exception {
        // No account exists yet, so the launched roster hands off to SignInActivity, which the
        // next line takes.
        AppTestHelper.launch();

        SignInActivity signIn = AppTestHelper.startedActivity(SignInActivity.class).get();
        assertFalse(signIn.isFinishing());
        // An empty set of bound JIDs means the app signed in to nothing on the server.
        assertTrue(mServer.getBoundJids().isEmpty());
    }

    @Test
    public void rememberedAccountStartsInRoster() throws Exception {
        ActivityController<RosterActivity> first = AppTestHelper.launch();
        AppTestHelper.createAccount("alice", "alice-pw");
        AppTestHelper.signIn("alice", "alice-pw");
        // The app is stopped as at the end of its process; the next launch finds the account.
        AppTestHelper.getApplication().stop();
        // The first roster is destroyed so that the second launch creates a new RosterActivity
        // instead of resuming this one.
        first.pause().stop().destroy();
        // Waits until the server has dropped the first session, so the one bound JID checked at
        // the end comes from the second launch.
        assertTrue(AppTestHelper.idleUntil(() -> mServer.getBoundJids().isEmpty()));
        // Clears the queue of started activities, so the final assertNull sees only activities
        // started by the second launch.
        shadowOf(AppTestHelper.getApplication()).clearNextStartedActivities();

        RosterActivity roster = AppTestHelper.launch().get();

        TextView head = (TextView) roster.findViewById(R.id.roster_activity_head_text);
        // The head text is read only once sign-in has finished, because the account name is set
        // then.
        assertTrue(AppTestHelper.idleUntil(() -> AppTestHelper.getTwinseeContext().getAccountService().isSignIn()));
        assertEquals("alice", head.getText().toString());
        assertEquals(1, mServer.getBoundJids().size());
        // No started activity means the remembered account kept the app in the roster, with no
        // sign-in screen.
        assertNull(shadowOf(AppTestHelper.getApplication()).getNextStartedActivity());
    }

    @Test
    public void signedOutAccountIsNotSignedInAgain() throws Exception {
        ActivityController<RosterActivity> roster = AppTestHelper.launch();
        AppTestHelper.createAccount("bob", "bob-pw");
        AppTestHelper.signIn("bob", "bob-pw");

        // Signing out from the menu finishes the roster and stops the application, as the next two
        // assertions check.
        shadowOf(roster.get()).clickMenuItem(R.id.roster_activity_menuitem_sign_out);
        assertTrue(roster.get().isFinishing());
        assertFalse(AppTestHelper.getApplication().isRunning());
        assertTrue(AppTestHelper.idleUntil(() -> mServer.getBoundJids().isEmpty()));
        roster.pause().stop().destroy();
        // Clears the queue so that startedActivity below finds the SignInActivity from the new
        // launch and not an older entry.
        shadowOf(AppTestHelper.getApplication()).clearNextStartedActivities();

        // Started again, the app connects and asks for an account.
        AppTestHelper.launch();
        SignInActivity signIn = AppTestHelper.startedActivity(SignInActivity.class).get();
        View progressBar = signIn.findViewById(R.id.sign_in_activity_progress_bar);
        // A gone progress bar means the connecting step has ended, so the signed-out state checked
        // next is final and not a sign-in still in progress.
        assertTrue(AppTestHelper.idleUntil(() -> progressBar.getVisibility() == View.GONE));
        assertFalse(AppTestHelper.getTwinseeContext().getAccountService().isSignIn());
        assertTrue(mServer.getBoundJids().isEmpty());
    }

    @Test
    public void rosterTellsLostConnectionAndSignsInAgain() throws Exception {
        RosterActivity roster = AppTestHelper.launch().get();
        AppTestHelper.createAccount("carol", "carol-pw");
        AppTestHelper.signIn("carol", "carol-pw");
        String notConnected = roster.getString(R.string.twinsee_application_not_connected);
        String connected = roster.getString(R.string.twinsee_application_connected);
        TwinseeContext twinseeContext = AppTestHelper.getTwinseeContext();

        // With no network, the latest toast is expected to be the "not connected" text, and after
        // the network returns, the "connected" text.
        setNetwork(false);
        assertTrue(AppTestHelper.idleUntil(() -> notConnected.equals(ShadowToast.getTextOfLatestToast())));
        setNetwork(true);
        assertTrue(AppTestHelper.idleUntil(() -> connected.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(AppTestHelper.idleUntil(() -> twinseeContext.getAccountService().isSignIn()));

        // Closing the server side of carol's sessions must give the same toasts as a network loss,
        // followed by a new sign-in.
        mServer.closeSessions("carol@messaging.example");
        assertTrue(AppTestHelper.idleUntil(() -> notConnected.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(AppTestHelper.idleUntil(() -> connected.equals(ShadowToast.getTextOfLatestToast())));
        // Requiring exactly one bound JID checks that reconnecting replaces the closed session and
        // does not add a second one.
        assertTrue(AppTestHelper.idleUntil(() -> twinseeContext.getAccountService().isSignIn() && mServer.getBoundJids().size() == 1));
    }

    @Test
    public void signInTellsNetworkLossAndReturn() throws Exception {
        AppTestHelper.launch();
        SignInActivity signIn = AppTestHelper.startedActivity(SignInActivity.class).get();

        setNetwork(false);
        String noNetwork = signIn.getString(R.string.twinsee_application_no_network_connectivity);
        // showedToast matches any toast shown so far, so the check still passes if a later toast
        // replaces the latest one.
        assertTrue(AppTestHelper.idleUntil(() -> ShadowToast.showedToast(noNetwork)));
        setNetwork(true);
        String network = signIn.getString(R.string.twinsee_application_network_connectivity);
        assertTrue(AppTestHelper.idleUntil(() -> ShadowToast.showedToast(network)));
        assertTrue(AppTestHelper.idleUntil(() -> AppTestHelper.getTwinseeContext().getConnectivityService().isConnected()));
    }

    /**
     * The device's network goes down or comes back, as Android tells it.
     */
    private static void setNetwork(boolean connected) {
        // Simulates a device network change: the shadowed ConnectivityManager is given a connected
        // Wi-Fi NetworkInfo, or null for no active network, and then CONNECTIVITY_ACTION is
        // broadcast so the app's receivers re-read it.
        Context context = AppTestHelper.getApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Without this broadcast the app would not learn of the change, because it only reacts to
        // the intent.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
