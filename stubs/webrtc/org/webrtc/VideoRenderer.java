/*
 * A plain stand-in for the native WebRTC library (org.webrtc): it carries no media. Only the
 * members the project calls exist.
 */
package org.webrtc;

/**
 * Connects a video track to the place where its frames are drawn.
 */
public class VideoRenderer {

    /**
     * The drawing side of a renderer (see VideoRendererGui.create).
     */
    public interface Callbacks {
    }

    private final Callbacks mCallbacks;

    public VideoRenderer(Callbacks callbacks) {

        mCallbacks = callbacks;
    }
}
