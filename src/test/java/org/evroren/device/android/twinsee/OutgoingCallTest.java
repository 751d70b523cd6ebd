/*
 * Exercises the placing side of calls. placeCall() signs the app in, befriends Bob, clicks his
 * video button in the roster, builds VideoCallActivity from the intent the roster started, and
 * waits until Bob's side sees the call come in. The app's PeerConnectionService reports to
 * mAppEvents, so tests can await app-side events and reach its tracks, while Bob's side records
 * into mBob.mEvents. Before setup, the activity's mOutgoingCallTimer is swapped for mTimer, so a
 * test can take the no-answer task from that queue and run it. Several checks read private fields
 * of the activity, tracks and capturer through ReflectionHelpers.
 */
package org.evroren.device.android.twinsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.evroren.device.android.evroren.PeerConnectionService.TerminateReason;
import org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider;
import org.evroren.server.EvrorenServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.RendererCommon;

/**
 * Calls from the app to Bob, a party that runs the project's SDK, through the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

    private EvrorenServer mServer;
    private CallParty mBob;
    /**
     * Collects the app's own call events once signInWithBob registers it as the
     * PeerConnectionService observer. It also keeps the tracks and camera state those events
     * report.
     */
    private final CallParty.CallEvents mAppEvents = new CallParty.CallEvents();
    /**
     * The no-answer test takes the task scheduled here and runs it by hand instead of waiting out
     * its delay.
     */
    private final ScheduledThreadPoolExecutor mTimer = new ScheduledThreadPoolExecutor(1);

    @Before
    public void setUp() throws Exception {
        mServer = AppTestHelper.startServer();
    }

    @After
    public void tearDown() throws Exception {
        // mBob is null if a test fails before signInWithBob creates it.
        if (mBob != null) {
            mBob.close();
        }
        AppTestHelper.stop(mServer);
    }

    @Test
    public void acceptedCallShowsTheRemoteVideoAndHangsUpAfterConfirmation() throws Exception {
        final VideoCallActivity call = placeCall();
        assertEquals(View.VISIBLE, call.findViewById(R.id.video_call_activity_outgoing_call_view).getVisibility());

        // Once Bob answers, both sides must see remote video and the app must hide its ringing
        // view.
        mBob.accept();

        assertTrue(mBob.mEvents.await("remote video"));
        assertTrue(mAppEvents.await("remote video"));
        assertTrue(AppTestHelper.idleUntil(() -> call.findViewById(R.id.video_call_activity_outgoing_call_view).getVisibility() == View.GONE));
        // The app's remote track must have at least one renderer attached, which shows the video
        // is being drawn and not only received.
        assertFalse(ReflectionHelpers.<List<?>>getField(mAppEvents.mRemoteVideoTrack, "mRenderers").isEmpty());

        // Back during a call first asks for confirmation. Clicking the dialog button ends the
        // call, which Bob sees as SUCCESS.
        call.onBackPressed();
        AppTestHelper.clickDialogButton();

        assertTrue(mBob.mEvents.await("terminate SUCCESS"));
        assertTrue(call.isFinishing());
        assertFalse(AppTestHelper.getTwinseeContext().isBusy());
        // Counting 'incoming' events catches a single click placing the call twice.
        assertEquals("the call is placed once", 1, Collections.frequency(mBob.mEvents.mEvents, "incoming"));
    }

    @Test
    public void cancelWhileRingingEndsTheCall() throws Exception {
        VideoCallActivity call = placeCall();

        call.findViewById(R.id.video_call_activity_cancel).performClick();

        assertTrue(mBob.mEvents.await("terminate CANCEL"));
        assertTrue(call.isFinishing());
        assertFalse(AppTestHelper.getTwinseeContext().isBusy());
    }

    // Up while ringing does what Back does.
    @Test
    public void upWhileRingingEndsTheCall() throws Exception {
        VideoCallActivity call = placeCall();

        // android.R.id.home is the action bar's Up item.
        call.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        assertTrue(mBob.mEvents.await("terminate CANCEL"));
        assertTrue(call.isFinishing());
    }

    // The 30 s timer's task is run at once rather than waited for.
    @Test
    public void noAnswerEndsWithTheTimeoutMessage() throws Exception {
        VideoCallActivity call = placeCall();
        // The head of mTimer's queue is the call's no-answer task. A delay above 25 s shows it was
        // scheduled for about 30 s and has not been run yet.
        RunnableScheduledFuture<?> timeout = (RunnableScheduledFuture<?>) mTimer.getQueue().peek();
        assertTrue(timeout.getDelay(TimeUnit.SECONDS) > 25);

        // Running the task directly has the same effect as the delay running out, without the
        // wait.
        timeout.run();

        assertTrue(AppTestHelper.idleUntil(() -> "Bob did not answer.".equals(AppTestHelper.dialogMessage())));
        assertTrue(mBob.mEvents.await("terminate TIMEOUT"));
        AppTestHelper.clickDialogButton();
        assertTrue(call.isFinishing());
    }

    // A busy callee answers the call with BUSY, as the app does.
    @Test
    public void busyCalleeShowsTheBusyMessage() throws Exception {
        VideoCallActivity call = placeCall();

        // Bob refuses the ringing call with BUSY, using the connection id his side recorded when
        // the call came in.
        mBob.getPeerConnectionService().terminatePeerConnection(mBob.mEvents.mPeerConnectionId, TerminateReason.BUSY);

        assertTrue(AppTestHelper.idleUntil(() -> "Bob is busy.".equals(AppTestHelper.dialogMessage())));
        AppTestHelper.clickDialogButton();
        assertTrue(call.isFinishing());
        assertFalse(AppTestHelper.getTwinseeContext().isBusy());
    }

    @Test
    public void inCallControlsReachTheLocalMediaAndTheAudio() throws Exception {
        final VideoCallActivity call = placeCall();
        mBob.accept();
        // Controls are tested only after the app has seen the accept, once its local tracks exist
        // in mAppEvents.
        assertTrue(mAppEvents.await("accept"));
        AudioManager audioManager = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);

        call.findViewById(R.id.video_call_activity_button_audio_mute_off).performClick();
        // Mute buttons come in pairs: _off disables the local track and _on enables it again. The
        // state is read from the track's private mEnabled.
        assertFalse(ReflectionHelpers.<Boolean>getField(mAppEvents.mLocalAudioTrack, "mEnabled"));
        call.findViewById(R.id.video_call_activity_button_audio_mute_on).performClick();
        assertTrue(ReflectionHelpers.<Boolean>getField(mAppEvents.mLocalAudioTrack, "mEnabled"));

        call.findViewById(R.id.video_call_activity_button_video_mute_off).performClick();
        assertFalse(ReflectionHelpers.<Boolean>getField(mAppEvents.mLocalVideoTrack, "mEnabled"));
        call.findViewById(R.id.video_call_activity_button_video_mute_on).performClick();
        assertTrue(ReflectionHelpers.<Boolean>getField(mAppEvents.mLocalVideoTrack, "mEnabled"));

        // Speakerphone is on during the video call; clicking speaker_on turns it off.
        assertTrue(audioManager.isSpeakerphoneOn());
        call.findViewById(R.id.video_call_activity_button_speaker_on).performClick();
        assertFalse(audioManager.isSpeakerphoneOn());

        call.findViewById(R.id.video_call_activity_button_full_screen_on).performClick();
        Object remoteRenderer = ReflectionHelpers.getField(call, "mRemoteRenderer");
        // Full screen must switch the remote renderer to SCALE_ASPECT_FIT.
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FIT, ReflectionHelpers.getField(remoteRenderer, "mScalingType"));

        call.findViewById(R.id.video_call_activity_button_switch_camera).performClick();
        // The camera switch is reported to mAppEvents asynchronously, so the test waits for
        // mFrontCamera to become FALSE, meaning the back camera.
        assertTrue(AppTestHelper.idleUntil(() -> Boolean.FALSE.equals(mAppEvents.mFrontCamera)));

        SeekBar zoom = (SeekBar) call.findViewById(R.id.video_call_activity_camera_zoom);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        zoom.setProgress(3);
        Object service = AppTestHelper.getTwinseeContext().getPeerConnectionService();
        // The first value in the service's private mPeerConnections map is taken as this test's
        // call. Its capturer's mZoom must then equal the bar's progress, 3.
        Object peerConnection = ReflectionHelpers.<Map<?, ?>>getField(service, "mPeerConnections").values().iterator().next();
        assertEquals(3, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(peerConnection, "mVideoCapturer"), "mZoom"));
    }

    @Test
    public void widgetVideoButtonPlacesTheCall() throws Exception {
        signInWithBob();
        // Builds the broadcast a tap on a widget row's video button sends: row 0, the button's
        // view id and Bob's jid.
        Intent click = new Intent(TwinseeWidgetProvider.ACTION_CLICK);
        click.putExtra(TwinseeWidgetProvider.EXTRA_POSITION, 0);
        click.putExtra(TwinseeWidgetProvider.EXTRA_VIEW_ID, R.id.widget_item_video_button);
        click.putExtra(TwinseeWidgetProvider.EXTRA_JID, mBob.getJid());

        // onReceive is called directly with the application as context instead of going through a
        // real broadcast.
        new TwinseeWidgetProvider().onReceive(AppTestHelper.getApplication(), click);

        AppTestHelper.startedActivity(VideoCallActivity.class);
        // Bob receiving the call and the busy flag show that the broadcast placed a call.
        assertTrue(mBob.mEvents.await("incoming"));
        assertTrue(AppTestHelper.getTwinseeContext().isBusy());
    }

    /**
     * Signs the app in and makes Bob its buddy; returns the roster.
     */
    private RosterActivity signInWithBob() throws Exception {
        RosterActivity roster = AppTestHelper.launchSignedIn("alice", "alice-pw").get();
        mBob = new CallParty("bob", "bob-pw");
        mBob.befriend("Bob");
        // Registered after sign-in so that the app's call events reach mAppEvents.
        AppTestHelper.getTwinseeContext().getPeerConnectionService().setServiceObserver(mAppEvents);

        return roster;
    }

    /**
     * Clicks Bob's video button in the roster and waits until the call rings at Bob's. The call's
     * 30 s timer is replaced by mTimer, whose queue the test can reach.
     */
    private VideoCallActivity placeCall() throws Exception {
        RosterActivity roster = signInWithBob();
        // Bob's row is looked up in the Friends circle.
        AppTestHelper.rosterRow(roster, "Friends", "Bob").findViewById(R.id.roster_activity_buddy_video_button).performClick();
        // Under Robolectric the roster only records the intent it starts, so the test builds the
        // activity from that intent itself.
        ActivityController<VideoCallActivity> controller = Robolectric.buildActivity(VideoCallActivity.class,
                shadowOf(roster).getNextStartedActivity());
        // The field is set before setup(), which runs the activity's lifecycle, so the test's
        // timer is in place before the call starts.
        ReflectionHelpers.setField(controller.get(), "mOutgoingCallTimer", mTimer);
        VideoCallActivity call = controller.setup().get();
        assertTrue(mBob.mEvents.await("incoming"));

        return call;
    }
}
