/*
 * A plain stand-in for the native WebRTC library (org.webrtc): it carries no media. Only the
 * members the project calls exist.
 */
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * A data channel. What it sends reaches the data channel of the peer connection at the other end
 * when that one runs in the same process (see PeerConnection.getPeer).
 */
public class DataChannel {

    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {

            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {

        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    private final PeerConnection mPeerConnection;
    private final String mLabel;
    private volatile Observer mObserver;

    DataChannel(PeerConnection peerConnection, String label) {

        mPeerConnection = peerConnection;
        mLabel = label;
    }

    public void registerObserver(Observer observer) {

        mObserver = observer;
    }

    /**
     * Releases nothing: no native channel is held.
     */
    public void dispose() {
    }

    /**
     * Hands a copy of the remaining bytes to the peer's channel with the same label, on the peer's
     * signaling thread. False when no such channel is reachable.
     */
    public boolean send(Buffer buffer) {

        PeerConnection peer = mPeerConnection.getPeer();
        final DataChannel peerChannel = peer == null ? null : peer.getDataChannel(mLabel);
        if (peerChannel == null) {

            return false;
        }

        ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining());
        copy.put(buffer.data.duplicate());
        copy.flip();
        final Buffer message = new Buffer(copy, buffer.binary);
        peer.enqueue(new Runnable() {
            @Override
            public void run() {

                Observer observer = peerChannel.mObserver;
                if (observer != null) {
                    observer.onMessage(message);
                }
            }
        });

        return true;
    }
}
