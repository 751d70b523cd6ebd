/*
 * A plain stand-in for the native WebRTC library (org.webrtc): it carries no media. Only the
 * members the project calls exist.
 */
package org.webrtc;

/**
 * The video source fed by a camera capturer, with its current constraints (no frame is produced).
 */
public class VideoSource {
    private final VideoCapturerAndroid mVideoCapturer;
    private volatile MediaConstraints mConstraints;

    VideoSource(VideoCapturerAndroid videoCapturer, MediaConstraints constraints) {

        mVideoCapturer = videoCapturer;
        mConstraints = constraints;
    }

    public void updateConstraints(MediaConstraints constraints) {

        mConstraints = constraints;
    }

    /**
     * Stops the capturer; a second call does nothing more.
     */
    public void dispose() {

        mVideoCapturer.dispose();
    }
}
