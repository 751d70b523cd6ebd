/*
 * A plain stand-in for the native WebRTC library (org.webrtc): it carries no media. Only the
 * members the project calls exist.
 */
package org.webrtc;

import java.util.LinkedList;

/**
 * A labelled group of audio and video tracks.
 */
public class MediaStream {
    private final String mLabel;

    public final LinkedList<AudioTrack> audioTracks = new LinkedList<>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();

    MediaStream(String label) {

        mLabel = label;
    }

    public String label() {

        return mLabel;
    }

    public boolean addTrack(AudioTrack track) {

        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {

        return videoTracks.add(track);
    }

    /**
     * Drops the tracks; a second call does nothing more.
     */
    public void dispose() {

        audioTracks.clear();
        videoTracks.clear();
    }
}
