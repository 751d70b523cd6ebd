/*
 * A plain stand-in for the native WebRTC library (org.webrtc): it carries no media. Only the
 * members the project calls exist.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A peer connection without media. Its SDP carries the local tracks (one m-line per kind, with
 * a=mid and a=msid lines), the streams of the peer are built from the remote SDP, and after the
 * first local description one host candidate per m-line is gathered. ICE counts as connected once
 * both descriptions are set and one remote candidate was added. Every call that reports back is
 * queued on the connection's own signaling thread and runs in call order; after dispose() nothing
 * more is reported.
 */
public class PeerConnection {

    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {

            this.uri = uri;
        }
    }

    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_LOCAL_PRANSWER,
        HAVE_REMOTE_OFFER,
        HAVE_REMOTE_PRANSWER,
        CLOSED
    }

    public interface Observer {

        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static final String LINE_END = "\r\n";

    // Live peer connections of this process by SDP session id, so a data channel reaches its peer.
    private static final Map<String, PeerConnection> sPeerConnections = new ConcurrentHashMap<>();

    private final Observer mObserver;
    private final ThreadPoolExecutor mSignalingExecutor;
    private final String mSessionId;
    private final List<MediaStream> mLocalStreams = new CopyOnWriteArrayList<>();
    private final Map<String, DataChannel> mDataChannels = new ConcurrentHashMap<>();
    private volatile SignalingState mSignalingState = SignalingState.STABLE;
    private volatile String mRemoteSessionId;
    private volatile boolean mDisposed;

    // Used on the signaling thread only.
    private final Map<String, MediaStream> mRemoteStreams = new HashMap<>();
    private IceConnectionState mIceConnectionState = IceConnectionState.NEW;
    private String mLocalDescription;
    private String mRemoteDescription;
    private int mSdpVersion;
    private int mRemoteCandidates;
    private boolean mGathered;

    PeerConnection(Observer observer) {

        mObserver = observer;
        mSessionId = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
        mSignalingExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {

                        Thread thread = new Thread(runnable, "signaling-" + mSessionId);
                        thread.setDaemon(true);

                        return thread;
                    }
                });
        mSignalingExecutor.allowCoreThreadTimeOut(true);
        sPeerConnections.put(mSessionId, this);
    }

    //
    // Signaling
    //

    public SignalingState signalingState() {

        return mSignalingState;
    }

    public void createOffer(final SdpObserver observer, final MediaConstraints constraints) {

        enqueue(new Runnable() {
            @Override
            public void run() {

                List<String[]> sections = new ArrayList<>();
                boolean audio = "true".equals(constraints.getMandatory("OfferToReceiveAudio"));
                boolean video = "true".equals(constraints.getMandatory("OfferToReceiveVideo"));
                for (MediaStream stream : mLocalStreams) {
                    audio |= !stream.audioTracks.isEmpty();
                    video |= !stream.videoTracks.isEmpty();
                }
                if (mRemoteDescription != null) {
                    for (String[] section : parseSections(mRemoteDescription)) {
                        audio |= "audio".equals(section[0]);
                        video |= "video".equals(section[0]);
                    }
                }
                if (audio) {
                    sections.add(new String[] { "audio", "audio" });
                }
                if (video) {
                    sections.add(new String[] { "video", "video" });
                }
                if (!mDataChannels.isEmpty()) {
                    sections.add(new String[] { "application", "data" });
                }
                observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, writeDescription(sections)));
            }
        });
    }

    public void createAnswer(final SdpObserver observer, MediaConstraints constraints) {

        enqueue(new Runnable() {
            @Override
            public void run() {

                if (mSignalingState != SignalingState.HAVE_REMOTE_OFFER) {
                    observer.onCreateFailure("createAnswer: no remote offer (" + mSignalingState + ")");

                    return;
                }
                // The answer has the m-lines of the offer, in its order and with its mids.
                observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                        writeDescription(parseSections(mRemoteDescription))));
            }
        });
    }

    public void setLocalDescription(final SdpObserver observer, final SessionDescription sessionDescription) {

        enqueue(new Runnable() {
            @Override
            public void run() {

                SignalingState state;
                if (sessionDescription.type == SessionDescription.Type.OFFER
                        && (mSignalingState == SignalingState.STABLE || mSignalingState == SignalingState.HAVE_LOCAL_OFFER)) {
                    state = SignalingState.HAVE_LOCAL_OFFER;

                } else if (sessionDescription.type == SessionDescription.Type.ANSWER
                        && mSignalingState == SignalingState.HAVE_REMOTE_OFFER) {
                    state = SignalingState.STABLE;

                } else {
                    observer.onSetFailure("setLocalDescription: " + sessionDescription.type + " in state " + mSignalingState);

                    return;
                }
                mLocalDescription = sessionDescription.description;
                setSignalingState(state);
                observer.onSetSuccess();

                // Candidates are gathered once, after the task that asked for the description.
                if (!mGathered) {
                    mGathered = true;
                    enqueue(new Runnable() {
                        @Override
                        public void run() {

                            gatherCandidates();
                        }
                    });
                }
                checkIceConnection();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver observer, final SessionDescription sessionDescription) {

        enqueue(new Runnable() {
            @Override
            public void run() {

                SignalingState state;
                if (sessionDescription.type == SessionDescription.Type.OFFER
                        && (mSignalingState == SignalingState.STABLE || mSignalingState == SignalingState.HAVE_REMOTE_OFFER)) {
                    state = SignalingState.HAVE_REMOTE_OFFER;

                } else if (sessionDescription.type == SessionDescription.Type.ANSWER
                        && mSignalingState == SignalingState.HAVE_LOCAL_OFFER) {
                    state = SignalingState.STABLE;

                } else {
                    observer.onSetFailure("setRemoteDescription: " + sessionDescription.type + " in state " + mSignalingState);

                    return;
                }
                mRemoteDescription = sessionDescription.description;
                for (String line : sessionDescription.description.split("\r?\n")) {
                    if (line.startsWith("o=")) {
                        // The session id taken from the o= line is what getPeer uses to reach the
                        // other connection inside this process; the native library needs no such
                        // lookup, since it carries data channel messages over the network.
                        mRemoteSessionId = line.split(" ")[1];
                    }
                }
                setSignalingState(state);
                updateRemoteStreams();
                observer.onSetSuccess();
                checkIceConnection();
            }
        });
    }

    /**
     * False for a candidate that is not an SDP "candidate:" line.
     */
    public boolean addIceCandidate(IceCandidate candidate) {

        // Only the "candidate:" prefix is checked and sdpMid and sdpMLineIndex are ignored, so any
        // such string counts as one remote candidate; the native library parses the whole
        // candidate line and matches it to an m-line, returning false when that fails.
        if (mDisposed || candidate == null || candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) {

            return false;
        }
        enqueue(new Runnable() {
            @Override
            public void run() {

                mRemoteCandidates++;
                checkIceConnection();
            }
        });

        return true;
    }

    //
    // Media
    //

    public boolean addStream(MediaStream stream) {

        if (mDisposed) {

            return false;
        }
        mLocalStreams.add(stream);
        enqueueRenegotiationNeeded();

        return true;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {

        // The init argument is ignored here, unlike the native library, which applies its
        // ordering, retransmit and id settings; a second channel with the same label also replaces
        // the first in the label map, whereas the native library lets several channels share one
        // label.
        DataChannel dataChannel = new DataChannel(this, label);
        boolean first = mDataChannels.isEmpty();
        mDataChannels.put(label, dataChannel);
        if (first) {
            enqueueRenegotiationNeeded();
        }

        return dataChannel;
    }

    /**
     * Closes the connection without reporting anything; a second call does nothing more.
     */
    public void dispose() {

        synchronized (this) {
            if (mDisposed) {

                return;
            }
            mDisposed = true;
            mSignalingState = SignalingState.CLOSED;
            mSignalingExecutor.shutdown();
        }
        sPeerConnections.remove(mSessionId);
    }

    //
    // Package methods
    //

    /**
     * The connection of this process whose SDP this connection applied as remote, or null.
     */
    PeerConnection getPeer() {

        String remoteSessionId = mRemoteSessionId;

        return remoteSessionId == null ? null : sPeerConnections.get(remoteSessionId);
    }

    DataChannel getDataChannel(String label) {

        return mDataChannels.get(label);
    }

    void enqueue(final Runnable task) {

        synchronized (this) {
            if (mDisposed) {

                return;
            }
            mSignalingExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    if (!mDisposed) {
                        task.run();
                    }
                }
            });
        }
    }

    //
    // Private methods (signaling thread)
    //

    private void enqueueRenegotiationNeeded() {

        enqueue(new Runnable() {
            @Override
            public void run() {

                mObserver.onRenegotiationNeeded();
            }
        });
    }

    private void setSignalingState(SignalingState state) {

        if (mSignalingState != state) {
            mSignalingState = state;
            mObserver.onSignalingChange(state);
        }
    }

    private void gatherCandidates() {

        mObserver.onIceGatheringChange(IceGatheringState.GATHERING);
        List<String[]> sections = parseSections(mLocalDescription);
        for (int index = 0; index < sections.size(); index++) {
            if (mDisposed) {

                return;
            }
            // One fixed host candidate per m-line, found without any network lookup or ICE server:
            // the second m-line, for example, gets port 50001 and the host "<session id>.local".
            // The native library gathers its candidates from the device's interfaces and the
            // configured servers.
            mObserver.onIceCandidate(new IceCandidate(sections.get(index)[1], index,
                    "candidate:1 1 udp 2122260223 " + mSessionId + ".local " + (50000 + index) + " typ host generation 0"));
        }
        mObserver.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void checkIceConnection() {

        // The counts alone move ICE to CHECKING and then, in a later task, to CONNECTED; no
        // connectivity check runs, so FAILED, DISCONNECTED and COMPLETED are never reported,
        // whereas the native library reaches its states through real checks.
        if (mIceConnectionState == IceConnectionState.NEW && mLocalDescription != null && mRemoteDescription != null
                && mRemoteCandidates > 0) {
            mIceConnectionState = IceConnectionState.CHECKING;
            mObserver.onIceConnectionChange(IceConnectionState.CHECKING);
            enqueue(new Runnable() {
                @Override
                public void run() {

                    mIceConnectionState = IceConnectionState.CONNECTED;
                    mObserver.onIceConnectionChange(IceConnectionState.CONNECTED);
                }
            });
        }
    }

    /**
     * Adds the streams that the remote SDP names in its a=msid lines and removes those it no longer
     * names.
     */
    private void updateRemoteStreams() {

        Map<String, MediaStream> streams = new LinkedHashMap<>();
        String kind = null;
        for (String line : mRemoteDescription.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2).split(" ")[0];

            } else if (line.startsWith("a=msid:") && kind != null) {
                String[] msid = line.substring("a=msid:".length()).split(" ");
                if (msid.length < 2) {
                    continue;
                }
                MediaStream stream = streams.get(msid[0]);
                if (stream == null) {
                    stream = new MediaStream(msid[0]);
                    streams.put(msid[0], stream);
                }
                if ("audio".equals(kind)) {
                    stream.addTrack(new AudioTrack(msid[1]));
                } else if ("video".equals(kind)) {
                    stream.addTrack(new VideoTrack(msid[1]));
                }
            }
        }

        for (Iterator<Map.Entry<String, MediaStream>> iterator = mRemoteStreams.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, MediaStream> entry = iterator.next();
            if (!streams.containsKey(entry.getKey())) {
                iterator.remove();
                mObserver.onRemoveStream(entry.getValue());
            }
        }
        for (MediaStream stream : streams.values()) {
            if (!mRemoteStreams.containsKey(stream.label())) {
                mRemoteStreams.put(stream.label(), stream);
                mObserver.onAddStream(stream);
            }
        }
    }

    /**
     * The m-lines of an SDP as { kind, mid } pairs, in order.
     */
    private static List<String[]> parseSections(String description) {

        List<String[]> sections = new ArrayList<>();
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                String kind = line.substring(2).split(" ")[0];
                sections.add(new String[] { kind, kind });

            } else if (line.startsWith("a=mid:") && !sections.isEmpty()) {
                sections.get(sections.size() - 1)[1] = line.substring("a=mid:".length());
            }
        }

        return sections;
    }

    /**
     * An SDP with the given m-lines; audio and video ones name the local tracks of their kind.
     */
    private String writeDescription(List<String[]> sections) {

        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0").append(LINE_END);
        sdp.append("o=- ").append(mSessionId).append(" ").append(++mSdpVersion).append(" IN IP4 localhost").append(LINE_END);
        sdp.append("s=-").append(LINE_END);
        sdp.append("t=0 0").append(LINE_END);
        for (String[] section : sections) {
            if ("audio".equals(section[0])) {
                // The codec list is fixed, so an answer repeats it whatever the offer listed; the
                // native library offers the codecs it supports and answers with only those both
                // sides share.
                sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111 103").append(LINE_END);
                sdp.append("a=mid:").append(section[1]).append(LINE_END);
                sdp.append("a=rtpmap:111 opus/48000/2").append(LINE_END);
                sdp.append("a=fmtp:111 minptime=10").append(LINE_END);
                sdp.append("a=rtpmap:103 ISAC/16000").append(LINE_END);
                for (MediaStream stream : mLocalStreams) {
                    for (AudioTrack track : stream.audioTracks) {
                        sdp.append("a=msid:").append(stream.label()).append(" ").append(track.id()).append(LINE_END);
                    }
                }

            } else if ("video".equals(section[0])) {
                sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 100").append(LINE_END);
                sdp.append("a=mid:").append(section[1]).append(LINE_END);
                sdp.append("a=rtpmap:100 VP8/90000").append(LINE_END);
                for (MediaStream stream : mLocalStreams) {
                    for (VideoTrack track : stream.videoTracks) {
                        sdp.append("a=msid:").append(stream.label()).append(" ").append(track.id()).append(LINE_END);
                    }
                }

            } else {
                sdp.append("m=").append(section[0]).append(" 9 DTLS/SCTP 5000").append(LINE_END);
                sdp.append("a=mid:").append(section[1]).append(LINE_END);
            }
        }

        return sdp.toString();
    }
}
