/*
 * A plain stand-in for the native WebRTC library (org.webrtc): it carries no media. Only the
 * members the project calls exist.
 */
package org.webrtc;

/**
 * The microphone source of audio tracks (no sound is captured).
 */
public class AudioSource {

    AudioSource() {
    }

    /**
     * Releases nothing: no native source is held.
     */
    public void dispose() {
    }
}
