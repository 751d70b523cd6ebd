package org.evroren.device.android.evroren;

import java.util.UUID;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

/**
 * Audio and video calls with a peer, signalled over Jingle. Every call is known by its peer
 * connection id, which both ends share.
 */
public interface PeerConnectionService extends BaseService {

    /**
     * List of versions for this service.
     */
    public static final String VERSION = "1.2.13";

    /**
     * Why a call ended. Each reason travels as its own word in the Jingle session-terminate.
     */
    public enum TerminateReason {
        SUCCESS,
        BUSY,
        CANCEL,
        CONNECTIVITY_ERROR,
        DECLINE,
        GENERAL_ERROR,
        GONE,
        REVOKED,
        TIMEOUT,
        UNKNOWN
    }

    /**
     * Which camera feeds the local video.
     */
    public enum CameraConstraints {
        NO_CAMERA,
        ANY_CAMERA,
        FACING_FRONT_CAMERA,
        FACING_BACK_CAMERA
    }

    /**
     * What a side sends.
     */
    public class Offer {
        public boolean audio;
        public boolean video;
        public boolean text;
        public boolean files;

        public Offer() {
        }

        public Offer(boolean audio, boolean video, boolean text, boolean files) {

            this.audio = audio;
            this.video = video;
            this.text = text;
            this.files = files;
        }
    }

    /**
     * What a side accepts to receive.
     */
    public class OfferToReceive {
        public boolean audio;
        public boolean video;
        public boolean text;
        public boolean files;

        public OfferToReceive() {
        }

        public OfferToReceive(boolean audio, boolean video, boolean text, boolean files) {

            this.audio = audio;
            this.video = video;
            this.text = text;
            this.files = files;
        }
    }

    /**
     * Service observer for extension to the BaseServiceObserver. A terminate asked for through
     * terminatePeerConnection is not reported back.
     */
    public interface ServiceObserver extends BaseService.ServiceObserver {

        void onIncomingPeerConnection(UUID peerConnectionId, String peerId);

        void onAcceptPeerConnection(UUID peerConnectionId);

        void onTerminatePeerConnection(UUID peerConnectionId, TerminateReason terminateReason);

        /**
         * The add-stream and add-track callbacks are also replayed for the live calls to an
         * observer when it is set.
         */
        void onAddLocalMediaStream(UUID peerConnectionId, MediaStream mediaStream);

        void onAddLocalAudioTrack(UUID peerConnectionId, MediaStream mediaStream, AudioTrack audioTrack);

        void onAddLocalVideoTrack(UUID peerConnectionId, MediaStream mediaStream, VideoTrack videoTrack);

        void onAddRemoteMediaStream(UUID peerConnectionId, MediaStream mediaStream);

        void onAddRemoteAudioTrack(UUID peerConnectionId, MediaStream mediaStream, AudioTrack audioTrack);

        void onAddRemoteVideoTrack(UUID peerConnectionId, MediaStream mediaStream, VideoTrack videoTrack);

        void onRemoveRemoteMediaStream(UUID peerConnectionId, MediaStream mediaStream);

        void onReceiveText(UUID peerConnectionId, int beginOffset, int endOffset, String text);

        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError();
    }

    /**
     * Default implementation with empty callbacks.
     */
    public class DefaultServiceObserver extends BaseService.DefaultServiceObserver implements ServiceObserver {

        public DefaultServiceObserver() {
        }

        //
        // Default Implementation of ServiceObserver
        //

        @Override
        public void onIncomingPeerConnection(UUID peerConnectionId, String peerId) {
        }

        @Override
        public void onAcceptPeerConnection(UUID peerConnectionId) {
        }

        @Override
        public void onTerminatePeerConnection(UUID peerConnectionId, TerminateReason terminateReason) {
        }

        @Override
        public void onAddLocalMediaStream(UUID peerConnectionId, MediaStream mediaStream) {
        }

        @Override
        public void onAddLocalAudioTrack(UUID peerConnectionId, MediaStream mediaStream, AudioTrack audioTrack) {
        }

        @Override
        public void onAddLocalVideoTrack(UUID peerConnectionId, MediaStream mediaStream, VideoTrack videoTrack) {
        }

        @Override
        public void onAddRemoteMediaStream(UUID peerConnectionId, MediaStream mediaStream) {
        }

        @Override
        public void onAddRemoteAudioTrack(UUID peerConnectionId, MediaStream mediaStream, AudioTrack audioTrack) {
        }

        @Override
        public void onAddRemoteVideoTrack(UUID peerConnectionId, MediaStream mediaStream, VideoTrack videoTrack) {
        }

        @Override
        public void onRemoveRemoteMediaStream(UUID peerConnectionId, MediaStream mediaStream) {
        }

        @Override
        public void onReceiveText(UUID peerConnectionId, int beginOffset, int endOffset, String text) {
        }

        @Override
        public void onCameraSwitchDone(boolean isFrontCamera) {
        }

        @Override
        public void onCameraSwitchError() {
        }
    }

    public class PeerConnectionServiceConfiguration extends BaseService.BaseServiceConfiguration {

        /**
         * When false, every incoming call is declined.
         */
        public boolean acceptIncomingCalls;

        public PeerConnectionServiceConfiguration() {
            super(BaseService.BaseServiceId.PEER_CONNECTION_SERVICE_ID, VERSION, false);
        }
    }

    /**
     * Creates the call and its Jingle session to the peer's full JID. The offer goes out once
     * initLocalPeerConnection has added the local media.
     *
     * @return the call's id, or null when the call could not be created.
     */
    public UUID createOutgoingPeerConnection(String peerId, Offer offer, OfferToReceive offerToReceive);

    /**
     * Answers the incoming call given by onIncomingPeerConnection with the local offers. The answer
     * goes out once initLocalPeerConnection has added the local media.
     *
     * @return false when the call is unknown or its peer connection could not be created.
     */
    public boolean createIncomingPeerConnection(UUID peerConnectionId, Offer offer, OfferToReceive offerToReceive);

    public void setVideoHwAccelerationOptions(UUID peerConnectionId, Object renderEGLContext);

    /**
     * Adds the local audio, video and text media of the offer to the call.
     *
     * @return false when the call is unknown or a medium could not be set up.
     */
    public boolean initLocalPeerConnection(UUID peerConnectionId, CameraConstraints cameraConstraints);

    /**
     * The peer's offer, or null when the call is unknown.
     */
    public Offer getPeerOffer(UUID peerConnectionId);

    /**
     * True when the call (or a null id) is not live.
     */
    public boolean isTerminated(UUID peerConnectionId);

    /**
     * False for an unknown call or a null id.
     */
    public boolean isZoomSupported(UUID peerConnectionId);

    public void setZoom(UUID peerConnectionId, int zoom);

    /**
     * The result is reported by onCameraSwitchDone or onCameraSwitchError.
     */
    public void switchCamera(UUID peerConnectionId);

    public void setAudioMute(UUID peerConnectionId, boolean mute);

    public void setCameraMute(UUID peerConnectionId, boolean mute);

    /**
     * Sends the reason to the peer and releases the call. No observer is called back. A null or
     * unknown id does nothing.
     */
    public void terminatePeerConnection(UUID peerConnectionId, TerminateReason terminateReason);
}
