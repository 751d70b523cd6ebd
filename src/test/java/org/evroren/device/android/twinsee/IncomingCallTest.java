/*
 * Exercises the receiving side of calls. ring() signs the app in as alice, has a CallParty named
 * bob befriend it and call it, and returns the IncomingCallActivity that appears. Each test then
 * acts on that screen or on Bob's side, and checks Bob's recorded events, the app's busy flag and
 * which activities finish. mBob, mAppJid and mCall are set by ring() and read by the tests and by
 * tearDown.
 */
package org.evroren.device.android.twinsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.UUID;

import org.evroren.device.android.evroren.PeerConnectionService.TerminateReason;
import org.evroren.server.EvrorenServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Calls from Bob, a party that runs the project's SDK, to the app through the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    private EvrorenServer mServer;
    private CallParty mBob;
    private String mAppJid;
    private UUID mCall;

    @Before
    public void setUp() throws Exception {
        mServer = AppTestHelper.startServer();
    }

    @After
    public void tearDown() throws Exception {
        // mBob stays null if a test fails before ring() creates it, so it is closed only when
        // present.
        if (mBob != null) {
            mBob.close();
        }
        AppTestHelper.stop(mServer);
    }

    @Test
    public void acceptedCallIsInCallAndASecondCallIsAnsweredBusy() throws Exception {
        IncomingCallActivity incoming = ring();
        assertEquals("Bob", ((TextView) incoming.findViewById(R.id.incoming_call_activity_caller)).getText().toString());

        incoming.findViewById(R.id.incoming_call_activity_accept).performClick();

        assertTrue(incoming.isFinishing());
        Intent intent = shadowOf(incoming).getNextStartedActivity();
        assertEquals(VideoCallActivity.class.getName(), intent.getComponent().getClassName());
        // The extras tell VideoCallActivity that it is answering rather than placing a call, and
        // which connection to join. That id must equal the UUID Bob's call returned.
        assertTrue(intent.getBooleanExtra("org.evroren.device.android.evroren.IncomingCall", false));
        assertEquals(mCall.toString(), intent.getStringExtra("org.evroren.device.android.evroren.PeerConnectionId"));
        VideoCallActivity call = Robolectric.buildActivity(VideoCallActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, call.findViewById(R.id.video_call_activity_left_menu_bar).getVisibility());
        // Bob must see the accept and then media flowing before the second call is tried.
        assertTrue(mBob.mEvents.await("accept"));
        assertTrue(mBob.mEvents.await("remote video"));

        // A second call from Bob arrives while the first is live. The app must answer it with BUSY
        // and keep the first call up.
        mBob.call(mAppJid);

        assertTrue(mBob.mEvents.await("terminate BUSY"));
        assertFalse(AppTestHelper.getTwinseeContext().getPeerConnectionService().isTerminated(mCall));
    }

    @Test
    public void declineEndsTheCallAndClearsBusy() throws Exception {
        IncomingCallActivity incoming = ring();

        incoming.findViewById(R.id.incoming_call_activity_decline).performClick();

        assertTrue(mBob.mEvents.await("terminate DECLINE"));
        assertTrue(incoming.isFinishing());
        assertFalse(AppTestHelper.getTwinseeContext().isBusy());
    }

    @Test
    public void callerCancelWhileRingingShowsTheCanceledMessage() throws Exception {
        IncomingCallActivity incoming = ring();

        // Bob ends his own call with CANCEL before the app answers, as a caller hanging up while
        // the phone rings.
        mBob.getPeerConnectionService().terminatePeerConnection(mCall, TerminateReason.CANCEL);

        // The busy flag is already cleared while the message shows; the activity finishes only
        // after the dialog button is clicked.
        assertTrue(AppTestHelper.idleUntil(() -> "The caller hung up.".equals(AppTestHelper.dialogMessage())));
        assertFalse(AppTestHelper.getTwinseeContext().isBusy());
        AppTestHelper.clickDialogButton();
        assertTrue(incoming.isFinishing());
    }

    /**
     * Signs the app in, makes Bob its buddy, has Bob call and returns the ringing screen.
     */
    private IncomingCallActivity ring() throws Exception {
        AppTestHelper.launchSignedIn("alice", "alice-pw");
        mBob = new CallParty("bob", "bob-pw");
        mAppJid = mBob.befriend("Bob");

        // call returns the connection's UUID. It is kept in mCall so tests can match it against
        // the intent extra and the app's PeerConnectionService.
        mCall = mBob.call(mAppJid);

        IncomingCallActivity incoming = AppTestHelper.startedActivity(IncomingCallActivity.class).get();
        // The app is busy from the moment it rings. Tests that end the call check that the flag is
        // cleared again.
        assertTrue(AppTestHelper.getTwinseeContext().isBusy());

        return incoming;
    }
}
