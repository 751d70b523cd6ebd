/*
 * A plain stand-in for the native WebRTC library (org.webrtc): it carries no media. Only the
 * members the project calls exist.
 */
package org.webrtc;

/**
 * One ICE candidate of the media section sdpMid (index sdpMLineIndex in the SDP).
 */
public class IceCandidate {

    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {

        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {

        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
