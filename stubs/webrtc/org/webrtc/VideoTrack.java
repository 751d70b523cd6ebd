/*
 * A plain stand-in for the native WebRTC library (org.webrtc): it carries no media. Only the
 * members the project calls exist.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video track and the renderers attached to it (no frame flows).
 */
public class VideoTrack {
    private final String mId;
    private volatile boolean mEnabled = true;
    private final List<VideoRenderer> mRenderers = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {

        mId = id;
    }

    String id() {

        return mId;
    }

    public void setEnabled(boolean enabled) {

        mEnabled = enabled;
    }

    public void addRenderer(VideoRenderer renderer) {

        mRenderers.add(renderer);
    }
}
