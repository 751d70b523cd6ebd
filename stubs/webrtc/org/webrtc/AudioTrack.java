/*
 * A plain stand-in for the native WebRTC library (org.webrtc): it carries no media. Only the
 * members the project calls exist.
 */
package org.webrtc;

/**
 * An audio track (no sound flows).
 */
public class AudioTrack {
    private final String mId;
    private volatile boolean mEnabled = true;

    AudioTrack(String id) {

        mId = id;
    }

    String id() {

        return mId;
    }

    public void setEnabled(boolean enabled) {

        mEnabled = enabled;
    }
}
