package org.evroren.device.android.twinsee;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.evroren.device.android.evroren.ConnectivityService;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.PeerConnectionService;
import org.evroren.device.android.evroren.PeerConnectionService.CameraConstraints;
import org.evroren.device.android.evroren.PeerConnectionService.Offer;
import org.evroren.device.android.evroren.PeerConnectionService.OfferToReceive;
import org.evroren.device.android.evroren.PeerConnectionService.TerminateReason;
import org.evroren.device.android.evroren.RosterService;
import org.evroren.device.android.evroren.SecondEvrorenImpl;
import org.robolectric.Robolectric;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

/**
 * Test helper: the other party of a call, a second SDK service of the project (EvrorenImpl with the
 * app's configuration) signed in to its own account, whose PeerConnectionService the test drives.
 */
class CallParty {

    /**
     * Records the call events of a PeerConnectionService as text, e.g. "incoming", "accept",
     * "terminate DECLINE", "remote video", with the last call id and the local tracks.
     */
    static class CallEvents extends PeerConnectionService.DefaultServiceObserver {

        final List<String> mEvents = new CopyOnWriteArrayList<>();
        volatile UUID mPeerConnectionId;
        volatile AudioTrack mLocalAudioTrack;
        volatile VideoTrack mLocalVideoTrack;
        volatile VideoTrack mRemoteVideoTrack;
        volatile Boolean mFrontCamera;

        /**
         * Waits, running the main looper, until the event has come.
         */
        boolean await(final String event) throws InterruptedException {

            return AppTestHelper.idleUntil(() -> mEvents.contains(event));
        }

        @Override
        public void onIncomingPeerConnection(UUID peerConnectionId, String peerId) {
            mPeerConnectionId = peerConnectionId;
            mEvents.add("incoming");
        }

        @Override
        public void onAcceptPeerConnection(UUID peerConnectionId) {
            mEvents.add("accept");
        }

        @Override
        public void onTerminatePeerConnection(UUID peerConnectionId, TerminateReason terminateReason) {
            mEvents.add("terminate " + terminateReason);
        }

        @Override
        public void onAddLocalAudioTrack(UUID peerConnectionId, MediaStream mediaStream, AudioTrack audioTrack) {
            mLocalAudioTrack = audioTrack;
        }

        @Override
        public void onAddLocalVideoTrack(UUID peerConnectionId, MediaStream mediaStream, VideoTrack videoTrack) {
            mLocalVideoTrack = videoTrack;
        }

        @Override
        public void onAddRemoteVideoTrack(UUID peerConnectionId, MediaStream mediaStream, VideoTrack videoTrack) {
            mRemoteVideoTrack = videoTrack;
            mEvents.add("remote video");
        }

        @Override
        public void onCameraSwitchDone(boolean isFrontCamera) {
            mFrontCamera = isFrontCamera;
        }
    }

    final CallEvents mEvents = new CallEvents();
    private final EvrorenImpl mEvrorenImpl;
    private final String mUsername;

    /**
     * Starts the service, creates the account and signs in (the server must be started).
     */
    CallParty(String username, String password) throws Exception {
        mUsername = username;
        mEvrorenImpl = Robolectric.buildService(SecondEvrorenImpl.class).create().get();
        assertTrue(mEvrorenImpl.configure(new TwinseeConfiguration(AppTestHelper.getApplication())));
        // The connection reports connected before the server's session header, onConnect after.
        final AtomicBoolean connected = new AtomicBoolean();
        mEvrorenImpl.getConnectivityService().setServiceObserver(new ConnectivityService.DefaultServiceObserver() {
            @Override
            public void onConnect() {
                connected.set(true);
            }
        });
        assertTrue(AppTestHelper.idleUntil(() -> connected.get()));
        mEvrorenImpl.getAccountService().signUp(username, password, new HashMap<String, String>());
        mEvrorenImpl.getAccountService().signIn(username, password, false);
        assertTrue(AppTestHelper.idleUntil(() -> mEvrorenImpl.getAccountService().isSignIn()));
        mEvrorenImpl.getPeerConnectionService().setServiceObserver(mEvents);
    }

    /**
     * Makes the party and the app's signed-in account buddies of each other and waits until each
     * sees the other's presence. Returns the app's full JID.
     */
    String befriend(String nickname) throws Exception {
        final RosterService appRoster = AppTestHelper.getTwinseeContext().getRosterService();
        final RosterService roster = mEvrorenImpl.getRosterService();
        appRoster.addBuddy(mUsername, nickname, "Friends");
        final String[] jid = new String[1];
        assertTrue(AppTestHelper.idleUntil(() -> (jid[0] = roster.getSubscription()) != null));
        roster.acceptSubscription(jid[0], "Peer", "Friends");
        assertTrue(AppTestHelper.idleUntil(() -> hasResource(appRoster.getPeerFullJid(getJid()))
                && hasResource(roster.getPeerFullJid(jid[0]))));

        return roster.getPeerFullJid(jid[0]);
    }

    String getJid() {

        return mEvrorenImpl.toBareJid(mUsername);
    }

    PeerConnectionService getPeerConnectionService() {

        return mEvrorenImpl.getPeerConnectionService();
    }

    /**
     * Places an audio and video call to the full JID, as VideoCallActivity does.
     */
    UUID call(String peerId) {
        UUID peerConnectionId = getPeerConnectionService().createOutgoingPeerConnection(peerId,
                new Offer(true, true, false, false), new OfferToReceive(true, true, false, false));
        getPeerConnectionService().initLocalPeerConnection(peerConnectionId, CameraConstraints.ANY_CAMERA);

        return peerConnectionId;
    }

    /**
     * Answers the last incoming call with audio and video.
     */
    void accept() {
        UUID peerConnectionId = mEvents.mPeerConnectionId;
        assertTrue(getPeerConnectionService().createIncomingPeerConnection(peerConnectionId,
                new Offer(true, true, false, false), new OfferToReceive(true, true, false, false)));
        assertTrue(getPeerConnectionService().initLocalPeerConnection(peerConnectionId, CameraConstraints.ANY_CAMERA));
    }

    void close() {
        mEvrorenImpl.stop();
    }

    private static boolean hasResource(String fullJid) {

        return fullJid != null && fullJid.indexOf('/') > 0;
    }
}
