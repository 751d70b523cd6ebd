/*
 * A plain stand-in for the native WebRTC library (org.webrtc): it carries no media. Only the
 * members the project calls exist.
 */
package org.webrtc;

import java.util.List;

/**
 * Makes peer connections, local streams, sources and tracks.
 */
public class PeerConnectionFactory {
    private volatile Object mRenderEGLContext;

    /**
     * Nothing to load in the stand-in.
     */
    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio, boolean initializeVideo,
                                                   boolean videoHwAcceleration) {

        return true;
    }

    public PeerConnectionFactory() {
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {

        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {

        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {

        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {

        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(VideoCapturerAndroid capturer, MediaConstraints constraints) {

        return new VideoSource(capturer, constraints);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {

        return new VideoTrack(id);
    }

    /**
     * The EGL context that hardware video codecs share with the renderer; null clears it.
     */
    public void setVideoHwAccelerationOptions(Object renderEGLContext) {

        mRenderEGLContext = renderEGLContext;
    }

    public void dispose() {
    }
}
