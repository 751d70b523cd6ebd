/*
 * Wraps one WebRTC peer connection with a single peer and drives its offer/answer exchange over a
 * Jingle session. A caller builds the object from a peer id and local offer, or from an incoming
 * JingleSession, then calls createPeerConnection and initLocalPeerConnection to add local audio
 * and video tracks and a text data channel. A remote description that arrives before the native
 * connection exists is held until createPeerConnection, and remote ICE candidates are queued until
 * the first remote description is applied. The inner observer classes take WebRTC callbacks, send
 * local descriptions and candidates through the Jingle session, report streams to the service, and
 * ask the service to terminate the call on failures. dispose releases the native objects and logs
 * a usage event.
 */
package org.evroren.device.android.evroren.peerconnection;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.evroren.device.android.evroren.PeerConnectionService;
import org.evroren.device.android.evroren.PeerConnectionService.TerminateReason;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.util.CpuMonitor;
import org.evroren.device.android.evroren.xmpp.jingle.JingleSession;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Peer connection with a peer, built on the WebRTC Android binding.
 * This object allocates resources so they have to be released by calling dispose().
 */
public class PeerConnectionImpl {
    private static final String LOG_TAG = "PeerConnectionImpl";
    /**
     * Compile-time false, so every DEBUG logging block in this class is skipped.
     */
    private static final boolean DEBUG = false;

    /**
     * Codec names searched for inside excludeCodecs by updateCodecs; the ISAC name is also matched
     * in rtpmap lines, while Opus rtpmap lines are matched by the lowercase word "opus".
     */
    private static final String OPUS_AUDIO_CODEC = "OPUS";
    private static final String ISAC_AUDIO_CODEC = "ISAC";

    /**
     * Event id and attribute keys used only by dispose to build the map passed to logEvent.
     */
    private final static String EVENT_ID_PEER_CONNECTION = "evroren::peerConnectionService::peerConnection";
    private final static String EVENT_KEY_MEDIA = "media";
    private final static String EVENT_KEY_CPU = "cpu";
    private final static String EVENT_KEY_DURATION = "duration";
    private final static String EVENT_KEY_EXCLUDED_CODECS = "excludedCodecs";
    private final static String EVENT_KEY_MAX_SENT_FRAME_SIZE = "maxSentFrameSize";
    private final static String EVENT_KEY_MAX_SENT_FRAME_RATE = "maxSentFrameRate";
    private final static String EVENT_KEY_MAX_RECEIVED_FRAME_SIZE = "maxReceivedFrameSize";
    private final static String EVENT_KEY_MAX_RECEIVED_FRAME_RATE = "maxReceivedFrameRate";
    private final static String EVENT_VALUE_MEDIA_AUDIO = "audio";
    private final static String EVENT_VALUE_MEDIA_VIDEO = "video";
    private final static String EVENT_VALUE_MEDIA_TEXT = "text";

    /**
     * Label of the data channel created by initLocalPeerConnection; each message on it is
     * "begin:end:text" encoded in UTF-8.
     */
    private static final String TEXT_CHANNEL_LABEL = "evroren:rtt:1.0";

    // UTF-8 encoder and decoder for the real-time text channel.
    public static CharsetEncoder sCharsetEncoder;
    /**
     * Shared by every instance; sendText uses the encoder and DataChannelObserver.onMessage uses
     * the decoder.
     */
    public static CharsetDecoder sCharsetDecoder;

    static {
        // UTF-8 is a charset every Java platform must provide, so this lookup does not throw.
        Charset charset = Charset.forName("UTF-8");
        sCharsetEncoder = charset.newEncoder();
        sCharsetDecoder = charset.newDecoder();
    }

    // Context configuration.
    private final EvrorenImpl mEvrorenImpl;
    private final PeerConnectionServiceImpl mPeerConnectionServiceImpl;
    /**
     * A random UUID for a connection built from a peer id, or the Jingle session's id for an
     * incoming one; passed as the identifier on every fire call to the service.
     */
    private final UUID mId;
    private final String mPeerId;
    /**
     * Random label given to the single local media stream that initLocalPeerConnection creates.
     */
    private String mDefaultStreamLabel;
    private PeerConnectionServiceImpl.PeerConnectionConstraints mPeerConnectionConstraints;
    private PeerConnectionServiceImpl.VideoConstraints mVideoConstraints;

    /**
     * Reset by createPeerConnection; dispose subtracts it from mStopTimestamp to report the call
     * duration.
     */
    private long mStartTimestamp = System.currentTimeMillis();
    private long mStopTimestamp;
    /**
     * Replaced by a fresh monitor in createPeerConnection and sampled at stream, offer, answer and
     * dispose steps; dispose logs its current value.
     */
    private CpuMonitor mCpuMonitor = new CpuMonitor();

    // Object holding a session description that could not be used because we did not start a peer connection.
    private SessionDescription mSessionDescription;

    // The current peer connection we have with the peer (if any).
    private AtomicReference<PeerConnection> mPeerConnection = new AtomicReference<>(null);
    /**
     * Flips to true on the first local description created by either SDP observer; that first one
     * goes out as session initiate or accept, every later one as a session update.
     */
    private AtomicBoolean mPeerConnectionInitialized = new AtomicBoolean(false);

    /**
     * Copy-on-write lists let onSetObserver and the mute methods iterate snapshots while WebRTC
     * callbacks add or remove streams on another thread.
     */
    private CopyOnWriteArrayList<MediaStream> mRemoteMediaStreams = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<MediaStream> mLocalMediaStreams = new CopyOnWriteArrayList<>();

    /**
     * Local media choice; set by the first constructor, left null by the incoming constructor
     * until setOffer is called, and read without a null check by initLocalPeerConnection.
     */
    private PeerConnectionService.Offer mOffer;
    private PeerConnectionService.OfferToReceive mOfferToReceive;

    /**
     * The peer's media choice, taken from the Jingle session by the incoming constructor.
     */
    private PeerConnectionService.Offer mPeerOffer;
    private PeerConnectionService.OfferToReceive mPeerOfferToReceive;
    /**
     * Used without a null check by the observers that send candidates and descriptions; when it is
     * null those calls throw inside try blocks and the call is terminated.
     */
    private JingleSession mJingleSession;

    // Android native WebRTC objects.
    private Object mRenderEGLContext;

    /**
     * One observer instance of each kind is created here and reused for every WebRTC request made
     * by this connection.
     */
    private PeerConnectionObserver mPeerConnectionObserver = new PeerConnectionObserver();
    private CreateOfferObserver mCreateOfferObserver = new CreateOfferObserver();
    private CreateAnswerObserver mCreateAnswerObserver = new CreateAnswerObserver();
    private SetLocalDescriptionObserver mSetLocalDescriptionObserver = new SetLocalDescriptionObserver();
    private SetRemoteDescriptionObserver mSetRemoteDescriptionObserver = new SetRemoteDescriptionObserver();
    private DataChannelObserver mDataChannelObserver = new DataChannelObserver();
    private CameraSwitchObserver mCameraSwitchObserver = new CameraSwitchObserver();

    // DataChannel to exchange real-time text.
    private DataChannel mTextChannel;

    // Video capturer.
    private VideoCapturerAndroid mVideoCapturer;

    // Audio, video sources.
    private AudioSource mAudioSource;
    private VideoSource mVideoSource;

    // List of ICE remote candidates received before the remote description is set.
    private LinkedList<IceCandidate> mIceRemoteCandidates = new LinkedList<>();

    /**
     * Maps a Jingle reason string to the enum; the literal is the receiver of equals, so a null or
     * unrecognised string yields UNKNOWN. Note "expired" maps to TIMEOUT.
     */
    public static TerminateReason terminateReason(@Nullable String error) {

        TerminateReason reason;
        if ("success".equals(error)) {
            reason = TerminateReason.SUCCESS;

        } else if ("busy".equals(error)) {
            reason = TerminateReason.BUSY;

        } else if ("cancel".equals(error)) {
            reason = TerminateReason.CANCEL;

        } else if ("connectivity-error".equals(error)) {
            reason = TerminateReason.CONNECTIVITY_ERROR;

        } else if ("decline".equals(error)) {
            reason = TerminateReason.DECLINE;

        } else if ("general-error".equals(error)) {
            reason = TerminateReason.GENERAL_ERROR;

        } else if ("gone".equals(error)) {
            reason = TerminateReason.GONE;

        } else if ("revoked".equals(error)) {
            reason = TerminateReason.REVOKED;

        } else if ("expired".equals(error)) {
            reason = TerminateReason.TIMEOUT;

        } else {
            reason = TerminateReason.UNKNOWN;
        }

        return reason;
    }

    /**
     * Inverse of the method above, returning a literal on every branch; UNKNOWN and any other
     * value give "unknown", which maps back to UNKNOWN. A null argument throws
     * NullPointerException because Java switches on an enum value.
     */
    @Nullable
    public static String terminateReason(TerminateReason terminateReason) {

        String result;
        switch (terminateReason) {
            case SUCCESS:
                result = "success";
                break;

            case BUSY:
                result = "busy";
                break;

            case CANCEL:
                result = "cancel";
                break;

            case CONNECTIVITY_ERROR:
                result = "connectivity-error";
                break;

            case DECLINE:
                result = "decline";
                break;

            case GENERAL_ERROR:
                result = "general-error";
                break;

            case GONE:
                result = "gone";
                break;

            case REVOKED:
                result = "revoked";
                break;

            case TIMEOUT:
                result = "expired";
                break;

            case UNKNOWN:
            default:
                result = "unknown";
                break;
        }

        return result;
    }

    /**
     * Constructor for a connection started from a peer id; mPeerOffer, mPeerOfferToReceive and
     * mJingleSession stay null until their setters are called.
     */
    public PeerConnectionImpl(@NonNull PeerConnectionServiceImpl peerConnectionServiceImpl, @NonNull String peerId,
                              @NonNull PeerConnectionService.Offer offer, @NonNull PeerConnectionService.OfferToReceive offerToReceive,
                              @NonNull PeerConnectionServiceImpl.PeerConnectionConstraints peerConnectionConstraints,
                              @NonNull PeerConnectionServiceImpl.VideoConstraints videoConstraints) {
        if (DEBUG) {
            Log.d(LOG_TAG, "PeerConnectionImpl: peerId: " + peerId + " offer: " + offer +
                    " offerToReceive: " + offerToReceive);
        }

        mPeerConnectionServiceImpl = peerConnectionServiceImpl;
        mEvrorenImpl = mPeerConnectionServiceImpl.getEvrorenImpl();
        mId = UUID.randomUUID();
        mPeerId = peerId;
        mOffer = offer;
        mOfferToReceive = offerToReceive;
        // The stream label is a second random UUID, separate from the connection id.
        mDefaultStreamLabel = UUID.randomUUID().toString();
        mPeerConnectionConstraints = peerConnectionConstraints;
        mVideoConstraints = videoConstraints;
    }

    /**
     * Create a peer connection object for the incoming call.
     *
     * @param peerConnectionServiceImpl the peer connection service
     * @param jingleSession the incoming Jingle session
     * @param peerConnectionConstraints the constraints applied to the peer connection
     * @param videoConstraints the video constraints applied to the video capturer.
     */
    public PeerConnectionImpl(@NonNull PeerConnectionServiceImpl peerConnectionServiceImpl,
                              @NonNull JingleSession jingleSession,
                              @NonNull PeerConnectionServiceImpl.PeerConnectionConstraints peerConnectionConstraints,
                              @NonNull PeerConnectionServiceImpl.VideoConstraints videoConstraints) {

        if (DEBUG) {
            Log.d(LOG_TAG, "PeerConnectionImpl: jingleSession: " + jingleSession);
        }

        // mOffer and mOfferToReceive stay null here; they must be set before
        // initLocalPeerConnection, createAnswer, createOffer or updateCodecs, which read them
        // without null checks.
        mPeerConnectionServiceImpl = peerConnectionServiceImpl;
        mEvrorenImpl = mPeerConnectionServiceImpl.getEvrorenImpl();
        mId = jingleSession.getPeerConnectionId();
        mPeerId = jingleSession.getPeerId();
        mPeerOffer = jingleSession.getOffer();
        mPeerOfferToReceive = jingleSession.getOfferToReceive();
        mJingleSession = jingleSession;
        mDefaultStreamLabel = UUID.randomUUID().toString();
        mPeerConnectionConstraints = peerConnectionConstraints;
        mVideoConstraints = videoConstraints;
    }

    @NonNull
    public UUID getId() {

        return mId;
    }

    @NonNull
    public String getPeerId() {

        return mPeerId;
    }

    @Nullable
    public PeerConnectionService.Offer getOffer() {

        return mOffer;
    }

    public void setOffer(@NonNull PeerConnectionService.Offer offer) {

        mOffer = offer;
    }

    @Nullable
    public PeerConnectionService.OfferToReceive getOfferToReceive() {

        return mOfferToReceive;
    }

    public void setOfferToReceive(@NonNull PeerConnectionService.OfferToReceive offerToReceive) {

        mOfferToReceive = offerToReceive;
    }

    @Nullable
    public PeerConnectionService.Offer getPeerOffer() {

        return mPeerOffer;
    }

    public void setPeerOffer(@Nullable PeerConnectionService.Offer offer) {

        mPeerOffer = offer;
    }

    @Nullable
    public PeerConnectionService.OfferToReceive getPeerOfferToReceive() {

        return mPeerOfferToReceive;
    }

    public void setPeerOfferToReceive(@Nullable PeerConnectionService.OfferToReceive offerToReceive) {

        mPeerOfferToReceive = offerToReceive;
    }

    public void setPeerConnectionConstraints(@NonNull PeerConnectionServiceImpl.PeerConnectionConstraints peerConnectionConstraints) {

        mPeerConnectionConstraints = peerConnectionConstraints;
    }

    public void setVideoConstraints(@NonNull PeerConnectionServiceImpl.VideoConstraints videoConstraints) {

        mVideoConstraints = videoConstraints;
    }

    /**
     * Lowers the local send limits to what the peer can receive; Math.min means they only ever
     * shrink. Example: maxSentFrameSize 921600 and peer size 307200 gives 307200; rate 30 and peer
     * rate 15 gives 15.
     */
    public void setPeerConstraints(int maxReceivedFrameSize, int maxReceivedFrameRate) {
        if (DEBUG) {
            Log.d(LOG_TAG, "PeerConnectionImpl.setPeerConstraints: maxReceivedFrameSize: " + maxReceivedFrameSize +
                    " maxReceivedFrameRate: " + maxReceivedFrameRate);
        }

        mVideoConstraints.maxSentFrameSize = Math.min(mVideoConstraints.maxSentFrameSize, maxReceivedFrameSize);
        mVideoConstraints.maxSentFrameRate = Math.min(mVideoConstraints.maxSentFrameRate, maxReceivedFrameRate);

        // Only the frame size is pushed to a live video source; the frame rate is just stored and
        // later logged by dispose. Before initLocalPeerConnection the new size is picked up when
        // the source is created.
        if (mVideoSource != null) {
            MediaConstraints videoConstraints = new MediaConstraints();

            videoConstraints.mandatory
                    .add(new MediaConstraints.KeyValuePair("evrorenMaxFrameSize", Integer.toString(mVideoConstraints.maxSentFrameSize)));

            mVideoSource.updateConstraints(videoConstraints);
        }
    }

    @Nullable
    public JingleSession getJingleSession() {

        return mJingleSession;
    }

    public void setJingleSession(@NonNull JingleSession jingleSession) {

        mJingleSession = jingleSession;
    }

    @Nullable
    private String getCameraName(@NonNull PeerConnectionService.CameraConstraints cameraConstraints) {

        if (cameraConstraints == PeerConnectionService.CameraConstraints.NO_CAMERA) {
            return null;
        }

        if (cameraConstraints == PeerConnectionService.CameraConstraints.ANY_CAMERA ||
                cameraConstraints == PeerConnectionService.CameraConstraints.FACING_FRONT_CAMERA) {

            String frontCameraName = null;
            try {
                frontCameraName = CameraEnumerationAndroid.getNameOfFrontFacingDevice();

            } catch (Exception exception) {
                // Ignored: no front facing camera name available.
            }
            if (frontCameraName != null) {

                return frontCameraName;
            }

            // Front camera requested but absent, so no fallback to the back camera;
            // initLocalPeerConnection then fails for video.
            if (cameraConstraints == PeerConnectionService.CameraConstraints.FACING_FRONT_CAMERA) {
                return null;
            }
        }
        String cameraName = null;
        try {
            cameraName = CameraEnumerationAndroid.getNameOfBackFacingDevice();

        } catch (Exception exception) {
            // Ignored: no back facing camera name available.
        }

        return cameraName;
    }

    //
    // Instance Methods
    //

    public void dispose() {
        // Records the stop time and a final CPU sample before releasing objects so the logged
        // duration and CPU cover the whole call.
        if (DEBUG) {
            Log.d(LOG_TAG, "dispose");
        }
        mStopTimestamp = System.currentTimeMillis();
        mCpuMonitor.sampleCpuUtilization();

        // getAndSet makes the release happen once and makes every observer callback that reads
        // mPeerConnection afterwards, including any triggered by this dispose, see null and skip
        // its work.
        PeerConnection peerConnection = mPeerConnection.getAndSet(null);
        if (peerConnection != null) {
            peerConnection.dispose();
        }

        if (mVideoCapturer != null) {
            mVideoCapturer.dispose();
        }

        if (mVideoSource != null) {
            mVideoSource.dispose();
        }

        if (mAudioSource != null) {
            mAudioSource.dispose();
        }

        if (mTextChannel != null) {
            mTextChannel.dispose();
        }

        // Only a connection that installed a render context resets the factory's hardware
        // acceleration options.
        if (mRenderEGLContext != null) {
            PeerConnectionFactory peerConnectionFactory = mPeerConnectionServiceImpl.getPeerConnectionFactory();

            peerConnectionFactory.setVideoHwAccelerationOptions(null);

            mRenderEGLContext = null;
        }

        //
        // Log the peer connection event
        //
        Map<String, String> attributes = new HashMap<>();
        // Duration in whole seconds by integer division, e.g. 125400 ms gives "125".
        attributes.put(EVENT_KEY_DURATION, Long.toString((mStopTimestamp - mStartTimestamp) / 1000));
        // Media attribute takes the richest local media: video over audio over text; it is omitted
        // when mOffer is null or all three flags are false.
        if (mOffer != null) {
            if (mOffer.video) {

                attributes.put(EVENT_KEY_MEDIA, EVENT_VALUE_MEDIA_VIDEO);
            } else if (mOffer.audio) {

                attributes.put(EVENT_KEY_MEDIA, EVENT_VALUE_MEDIA_AUDIO);
            } else if (mOffer.text) {

                attributes.put(EVENT_KEY_MEDIA, EVENT_VALUE_MEDIA_TEXT);
            }
        }

        attributes.put(EVENT_KEY_CPU, Integer.toString(mCpuMonitor.getCpuCurrent()));

        // Excluded codecs are logged only when the string is non-empty.
        if (mPeerConnectionConstraints != null && mPeerConnectionConstraints.excludeCodecs != null
                && !mPeerConnectionConstraints.excludeCodecs.isEmpty()) {
            attributes.put(EVENT_KEY_EXCLUDED_CODECS, mPeerConnectionConstraints.excludeCodecs);
        }
        // Logs the send limits after any tightening by setPeerConstraints.
        if (mVideoConstraints != null) {
            attributes.put(EVENT_KEY_MAX_SENT_FRAME_SIZE, Integer.toString(mVideoConstraints.maxSentFrameSize));
            attributes.put(EVENT_KEY_MAX_SENT_FRAME_RATE, Integer.toString(mVideoConstraints.maxSentFrameRate));
            attributes.put(EVENT_KEY_MAX_RECEIVED_FRAME_SIZE, Integer.toString(mVideoConstraints.maxReceivedFrameSize));
            attributes.put(EVENT_KEY_MAX_RECEIVED_FRAME_RATE, Integer.toString(mVideoConstraints.maxReceivedFrameRate));
        }
        mEvrorenImpl.getManagementService().logEvent(EVENT_ID_PEER_CONNECTION, attributes);
    }

    /**
     * Stores a remote description for createPeerConnection to apply once the native connection
     * exists; null clears it.
     */
    public void setSessionDescription(@Nullable SessionDescription sessionDescription) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setSessionDescription: sessionDescription=" + sessionDescription);
        }

        mSessionDescription = sessionDescription;
    }

    /**
     * Called when the setObserver method is called on the PeerConnectionService.
     */
    public void onSetObserver() {
        // Replays, for a newly set observer, the streams already known: local streams first, then
        // remote, each stream event followed by its audio tracks and then its video tracks, the
        // same order used by addLocalMediaStream and addRemoteMediaStream. Nothing is replayed
        // before createPeerConnection or after dispose.
        if (DEBUG) {
            Log.d(LOG_TAG, "onSetObserver");
        }

        PeerConnection peerConnection = mPeerConnection.get();
        if (peerConnection != null) {
            // Re-emit the current media stream objects to the current observer.
            for (MediaStream mediaStream : mLocalMediaStreams) {
                mPeerConnectionServiceImpl.fireOnAddLocalMediaStream(mId, mediaStream);
                for (AudioTrack audioTrack : mediaStream.audioTracks) {
                    mPeerConnectionServiceImpl.fireOnAddLocalAudioTrack(mId, mediaStream, audioTrack);
                }
                for (VideoTrack videoTrack : mediaStream.videoTracks) {
                    mPeerConnectionServiceImpl.fireOnAddLocalVideoTrack(mId, mediaStream, videoTrack);
                }
            }
            for (MediaStream mediaStream : mRemoteMediaStreams) {
                mPeerConnectionServiceImpl.fireOnAddRemoteMediaStream(mId, mediaStream);
                for (AudioTrack audioTrack : mediaStream.audioTracks) {
                    mPeerConnectionServiceImpl.fireOnAddRemoteAudioTrack(mId, mediaStream, audioTrack);
                }
                for (VideoTrack videoTrack : mediaStream.videoTracks) {
                    mPeerConnectionServiceImpl.fireOnAddRemoteVideoTrack(mId, mediaStream, videoTrack);
                }
            }
        }
    }

    public void setAudioMute(boolean mute) {
        // Enables or disables every audio track of the local streams; remote tracks are untouched,
        // and nothing happens before initLocalPeerConnection has added a stream.
        if (DEBUG) {
            Log.d(LOG_TAG, "setAudioMute: mute=" + mute);
        }

        for (MediaStream mediaStream : mLocalMediaStreams) {
            for (AudioTrack audioTrack : mediaStream.audioTracks) {
                audioTrack.setEnabled(!mute);
            }
        }
    }

    public void setCameraMute(boolean mute) {
        // Same as setAudioMute but for local video tracks; the capturer keeps running.
        if (DEBUG) {
            Log.d(LOG_TAG, "setCameraMute: mute=" + mute);
        }

        for (MediaStream mediaStream : mLocalMediaStreams) {
            for (VideoTrack videoTrack : mediaStream.videoTracks) {
                videoTrack.setEnabled(!mute);
            }
        }
    }

    public void switchCamera() {
        // The outcome arrives asynchronously through CameraSwitchObserver; without a capturer
        // nothing happens and no callback fires.
        if (DEBUG) {
            Log.d(LOG_TAG, "switchCamera");
        }

        if (mVideoCapturer != null) {
            mVideoCapturer.switchCamera(mCameraSwitchObserver);
        }
    }

    public boolean isZoomSupported() {
        // False when no video capturer exists, that is for audio-only or text-only calls.
        if (DEBUG) {
            Log.d(LOG_TAG, "isZoomSupported");
        }

        return (mVideoCapturer == null) ? false : mVideoCapturer.isZoomSupported();
    }

    public void setZoom(int zoom) {
        // Ignored when no video capturer exists.
        if (DEBUG) {
            Log.d(LOG_TAG, "setZoom: zoom=" + zoom);
        }

        if (mVideoCapturer != null) {
            mVideoCapturer.setZoom(zoom);
        }
    }

    public void sendText(int beginOffset, int endOffset, @NonNull String text) {
        // Wire format is "begin:end:text", e.g. sendText(3, 5, "hi") sends "3:5:hi" as a
        // non-binary buffer. The text may contain colons because the receiver splits only at the
        // first two.
        if (DEBUG) {
            Log.d(LOG_TAG, "sendText: beginOffset=" + beginOffset + " endOffset=" + endOffset);
        }

        if (mTextChannel != null) {
            String content = beginOffset + ":" + endOffset + ":" + text;

            try {
                ByteBuffer contentBuffer = sCharsetEncoder.encode(CharBuffer.wrap(content));

                mTextChannel.send(new DataChannel.Buffer(contentBuffer, false));

            } catch (CharacterCodingException exception) {
                // An encoding failure is reported and the text is dropped; the call continues.
                mEvrorenImpl.getManagementServiceImpl().sendProblemReport(LOG_TAG, exception);
            }
        }
    }

    /**
     * Create a new peer connection.
     *
     * @param context the context
     * @param iceServers the list of ICE servers to use to create the peer connection
     * @return true if the peer connection is created.
     */
    public boolean createPeerConnection(Context context, LinkedList<PeerConnection.IceServer> iceServers) {
        // Resets the duration and CPU statistics, then creates the native connection and applies
        // any remote description stored earlier, after passing it through updateCodecs.
        if (DEBUG) {
            Log.d(LOG_TAG, "createPeerConnection");
        }

        mStartTimestamp = System.currentTimeMillis();
        mCpuMonitor = new CpuMonitor();
        mCpuMonitor.sampleCpuUtilization();

        MediaConstraints mediaConstraints = new MediaConstraints();
        // Requests DTLS-SRTP key agreement as an optional constraint.
        mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        PeerConnectionFactory peerConnectionFactory = mPeerConnectionServiceImpl.getPeerConnectionFactory();
        // The factory call runs before compareAndSet, so when a connection is already stored the
        // new one is not kept and the method returns false.
        boolean created = mPeerConnection.compareAndSet(null, peerConnectionFactory.createPeerConnection(iceServers, mediaConstraints, mPeerConnectionObserver));
        // created is also true when the factory returned null and null was stored, so the get()
        // check is what rejects a failed creation.
        if (created && mPeerConnection.get() != null) {

            // Now that we have a peer connection, treat the remote session description that we received.
            if (mSessionDescription != null) {

                // Cleared after use so the same description is not applied twice.
                mPeerConnection.get().setRemoteDescription(mSetRemoteDescriptionObserver, updateCodecs(mSessionDescription));
                mSessionDescription = null;
            }

            return true;
        }
        return false;
    }

    public void setVideoHwAccelerationOptions(Object renderEGLContext) {
        // Remembers the context so dispose knows to reset the factory options.
        if (DEBUG) {
            Log.d(LOG_TAG, "setVideoHwAccelerationOptions");
        }
        mRenderEGLContext = renderEGLContext;

        PeerConnectionFactory peerConnectionFactory = mPeerConnectionServiceImpl.getPeerConnectionFactory();

        peerConnectionFactory.setVideoHwAccelerationOptions(mRenderEGLContext);
    }

    public boolean initLocalPeerConnection(PeerConnectionService.CameraConstraints cameraConstraints) {
        // Requires createPeerConnection to have succeeded. Builds, in order, the media stream,
        // audio, video, the text channel, attaches the stream, and only then records and announces
        // it. Returns false at the first failure, leaving any sources already created in their
        // fields for dispose to release.
        if (DEBUG) {
            Log.d(LOG_TAG, "initLocalPeerConnection");
        }
        PeerConnection peerConnection = mPeerConnection.get();
        if (peerConnection == null) {
            return false;
        }

        PeerConnectionFactory peerConnectionFactory = mPeerConnectionServiceImpl.getPeerConnectionFactory();

        MediaStream mediaStream = null;
        // A text-only offer creates no media stream, so no local stream or track events are fired
        // for it.
        if (mOffer.audio || mOffer.video) {

            // Create the local media stream that holds the audio & video tracks.
            mediaStream = peerConnectionFactory.createLocalMediaStream(mDefaultStreamLabel);
            if (mediaStream == null) {
                return false;
            }
        }

        if (mOffer.audio) {

            MediaConstraints audioConstraints = new MediaConstraints();

            mAudioSource = peerConnectionFactory.createAudioSource(audioConstraints);
            if (mAudioSource == null) {
                return false;
            }
            AudioTrack audioTrack = peerConnectionFactory.createAudioTrack(UUID.randomUUID().toString(), mAudioSource);
            // mediaStream is non-null here because a stream is created whenever audio is offered;
            // a refused addTrack counts as failure.
            if (audioTrack == null || !mediaStream.addTrack(audioTrack)) {
                return false;
            }
        }

        if (mOffer.video) {

            // A missing camera fails the whole setup, e.g. FACING_FRONT_CAMERA on a device without
            // a front camera.
            String cameraDeviceName = getCameraName(cameraConstraints);
            if (cameraDeviceName == null) {
                return false;
            }

            mVideoCapturer = VideoCapturerAndroid.create(cameraDeviceName,
                    new VideoCapturerAndroid.CameraErrorHandler() {

                        @Override
                        public void onCameraError(String errorDescription) {
                            // Camera errors reported later by the capturer are only logged; the
                            // call continues.
                            Log.e(LOG_TAG, "VideoCapturerAndroid create() errorDescription=" + errorDescription);
                        }
                    });

            if (mVideoCapturer == null) {
                return false;
            }

            MediaConstraints videoConstraints = new MediaConstraints();

            // The send frame size limit is a mandatory source constraint; setPeerConstraints may
            // later lower it on the live source.
            videoConstraints.mandatory
                    .add(new MediaConstraints.KeyValuePair("evrorenMaxFrameSize", Integer.toString(mVideoConstraints.maxSentFrameSize)));

            mVideoSource = peerConnectionFactory.createVideoSource(mVideoCapturer, videoConstraints);
            if (mVideoSource == null) {
                return false;
            }

            VideoTrack videoTrack = peerConnectionFactory.createVideoTrack(UUID.randomUUID().toString(), mVideoSource);
            if (videoTrack == null || !mediaStream.addTrack(videoTrack)) {
                return false;
            }
        }

        if (mOffer.text) {
            // The locally created channel can later be replaced by one the peer opens, through
            // onDataChannel.
            mTextChannel = peerConnection.createDataChannel(TEXT_CHANNEL_LABEL, new DataChannel.Init());
            if (mTextChannel == null) {
                return false;
            }

            mTextChannel.registerObserver(mDataChannelObserver);
        }

        // Add the media stream to the peer connection.
        if (mOffer.audio || mOffer.video) {
            if (!peerConnection.addStream(mediaStream)) {
                return false;
            }
        }

        // Announced only after addStream succeeded, so observers never see a stream that is not
        // attached to the connection.
        if (mediaStream != null) {
            addLocalMediaStream(mediaStream);
        }
        return true;
    }

    public void setRemoteDescription(SessionDescription sessionDescription) {
        // Applies the description through updateCodecs when the connection exists, otherwise
        // stores it for createPeerConnection; unlike updateRemoteDescription it never creates an
        // answer itself.
        if (DEBUG) {
            Log.d(LOG_TAG, "setRemoteDescription");
        }

        PeerConnection peerConnection = mPeerConnection.get();
        if (peerConnection != null) {
            peerConnection.setRemoteDescription(mSetRemoteDescriptionObserver, updateCodecs(sessionDescription));

        } else {
            mSessionDescription = sessionDescription;
        }
    }

    public void updateRemoteDescription(SessionDescription sessionDescription) {
        // Dropped silently when there is no connection, with no storing. For an OFFER the answer
        // is requested right after the asynchronous set request is issued, not from its success
        // callback; an ANSWER is only applied.
        if (DEBUG) {
            Log.d(LOG_TAG, "updateRemoteDescription");
        }

        PeerConnection peerConnection = mPeerConnection.get();
        if (peerConnection != null) {
            peerConnection.setRemoteDescription(mSetRemoteDescriptionObserver, updateCodecs(sessionDescription));

            //
            // Answer an offer from the peer.
            //
            if (sessionDescription.type == SessionDescription.Type.OFFER) {
                createAnswer();
            }
        }
    }

    public void addIceCandidate(IceCandidate iceCandidate) {
        // Queues the candidate while no remote description has been applied; the check is under
        // the same lock that onSetSuccess uses to swap the queue out. After that, candidates go
        // straight to the connection, a rejected one terminates the call with CONNECTIVITY_ERROR,
        // and without a connection the candidate is dropped.
        if (DEBUG) {
            Log.d(LOG_TAG, "addIceCandidate: iceCandidate=" + iceCandidate);
        }

        synchronized (this) {
            if (mIceRemoteCandidates != null) {

                mIceRemoteCandidates.add(iceCandidate);
                return;
            }
        }

        PeerConnection peerConnection = mPeerConnection.get();
        if (peerConnection != null) {
            boolean addStatus = peerConnection.addIceCandidate(iceCandidate);

            if (!addStatus) {
                mPeerConnectionServiceImpl.terminateCall(this, TerminateReason.CONNECTIVITY_ERROR);
            }
        }
    }

    public void terminateCall(TerminateReason reason) {
        // Sends the Jingle terminate with the reason string, e.g. TIMEOUT becomes "expired", then
        // releases everything through dispose.
        if (DEBUG) {
            Log.d(LOG_TAG, "terminateCall");
        }

        // Send the session-terminate jingle message.
        if (mJingleSession != null) {

            mJingleSession.terminateSession(terminateReason(reason));
        }

        dispose();
    }

    //
    // Override Object methods
    //

    @Override
    public String toString() {

        // Used as the prefix of every observer debug log line.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        stringBuilder.append("id=");
        stringBuilder.append(mId);
        stringBuilder.append(" peerId=");
        stringBuilder.append(mPeerId);
        stringBuilder.append("]");

        return stringBuilder.toString();
    }

    //
    // Private methods
    //

    private void addLocalMediaStream(MediaStream mediaStream) {
        // Takes a CPU sample, keeps the stream for onSetObserver replays and the mute methods,
        // then announces the stream followed by its audio and video tracks.
        if (DEBUG) {
            Log.d(LOG_TAG, "addLocalMediaStream: label=" + mediaStream.label());
        }

        mCpuMonitor.sampleCpuUtilization();
        mLocalMediaStreams.add(mediaStream);
        mPeerConnectionServiceImpl.fireOnAddLocalMediaStream(mId, mediaStream);
        for (AudioTrack audioTrack : mediaStream.audioTracks) {
            mPeerConnectionServiceImpl.fireOnAddLocalAudioTrack(mId, mediaStream, audioTrack);
        }
        for (VideoTrack videoTrack : mediaStream.videoTracks) {
            mPeerConnectionServiceImpl.fireOnAddLocalVideoTrack(mId, mediaStream, videoTrack);
        }
    }

    private void addRemoteMediaStream(MediaStream mediaStream) {
        // Called from onAddStream; mirrors addLocalMediaStream for streams the peer sends.
        if (DEBUG) {
            Log.d(LOG_TAG, "addRemoteMediaStream: label=" + mediaStream.label());
        }

        mCpuMonitor.sampleCpuUtilization();
        mRemoteMediaStreams.add(mediaStream);
        mPeerConnectionServiceImpl.fireOnAddRemoteMediaStream(mId, mediaStream);
        for (AudioTrack audioTrack : mediaStream.audioTracks) {
            mPeerConnectionServiceImpl.fireOnAddRemoteAudioTrack(mId, mediaStream, audioTrack);
        }
        for (VideoTrack videoTrack : mediaStream.videoTracks) {
            mPeerConnectionServiceImpl.fireOnAddRemoteVideoTrack(mId, mediaStream, videoTrack);
        }
    }

    private void removeRemoteMediaStream(MediaStream mediaStream) {
        // Listeners are told of the removal before the stream is disposed, so they still receive a
        // valid stream object.
        if (DEBUG) {
            Log.d(LOG_TAG, "removeRemoteMediaStream: label=" + mediaStream.label());
        }

        mRemoteMediaStreams.remove(mediaStream);
        mPeerConnectionServiceImpl.fireOnRemoveRemoteMediaStream(mId, mediaStream);
        mediaStream.dispose();
    }

    private void createAnswer() {
        // Asks for an answer with mandatory receive flags taken from mOfferToReceive, which must
        // be non-null; the result arrives in CreateAnswerObserver. Nothing happens without a
        // connection.
        if (DEBUG) {
            Log.d(LOG_TAG, "createAnswer");
        }

        PeerConnection peerConnection = mPeerConnection.get();
        if (peerConnection != null) {

            mCpuMonitor.sampleCpuUtilization();

            MediaConstraints constraints = new MediaConstraints();
            if (mOfferToReceive.video) {

                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
            }
            if (mOfferToReceive.audio) {

                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            }
            peerConnection.createAnswer(mCreateAnswerObserver, constraints);
        }
    }

    private void createOffer() {
        // Same constraints as createAnswer, result in CreateOfferObserver; its only caller is
        // onRenegotiationNeeded, which is how the first offer of a call is produced.
        if (DEBUG) {
            Log.d(LOG_TAG, "createOffer");
        }

        PeerConnection peerConnection = mPeerConnection.get();
        if (peerConnection != null) {

            mCpuMonitor.sampleCpuUtilization();

            MediaConstraints constraints = new MediaConstraints();

            if (mOfferToReceive.video) {

                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
            }
            if (mOfferToReceive.audio) {

                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            }
            peerConnection.createOffer(mCreateOfferObserver, constraints);
        }
    }

    private SessionDescription updateCodecs(SessionDescription sessionDescription) {
        // Strips Opus and/or ISAC payloads from an SDP. It does anything only when
        // mOfferToReceive.video is true and excludeCodecs, which is a string, contains "OPUS" or
        // "ISAC" as a substring, e.g. "OPUS,VP8" excludes Opus only. Otherwise the description is
        // returned unchanged.
        if (DEBUG) {
            Log.d(LOG_TAG, "updateCodecs");
        }

        if (!mOfferToReceive.video ||
                mPeerConnectionConstraints.excludeCodecs == null || mPeerConnectionConstraints.excludeCodecs.isEmpty()) {

            return sessionDescription;
        }

        boolean excludeOpus = mPeerConnectionConstraints.excludeCodecs.contains(OPUS_AUDIO_CODEC);
        boolean excludeIsac = mPeerConnectionConstraints.excludeCodecs.contains(ISAC_AUDIO_CODEC);
        if (!excludeOpus && !excludeIsac) {

            return sessionDescription;
        }

        int mAudioLineIndex = -1;

        // Lines are split on "\n" and the rebuilt SDP joins them with "\n"; removed lines are
        // marked null rather than deleted so indexes stay valid.
        String lines[] = sessionDescription.description.split("\n");

        List<String> mOpusPayloads = new ArrayList<>();
        List<String> mIsacPayloads = new ArrayList<>();

        // First pass: remember the first audio m-line and null out matching rtpmap lines while
        // collecting their payload types. Matching is case-sensitive: "opus" for Opus, "ISAC" for
        // ISAC.
        for (int i = 0; i < lines.length; ++i) {
            if (mAudioLineIndex == -1 && lines[i].startsWith("m=audio ")) {
                mAudioLineIndex = i;
            } else if (lines[i].startsWith("a=rtpmap:")) {
                if (excludeOpus && lines[i].contains("opus")) {

                    // The payload type is the text between "a=rtpmap:" and the first space, e.g.
                    // "a=rtpmap:111 opus/48000/2" records "111"; a line with no space makes
                    // substring throw.
                    mOpusPayloads.add(lines[i].substring("a=rtpmap:".length(), lines[i].indexOf(' ')));
                    lines[i] = null;

                } else if (excludeIsac && lines[i].contains(ISAC_AUDIO_CODEC)) {

                    mIsacPayloads.add(lines[i].substring("a=rtpmap:".length(), lines[i].indexOf(' ')));
                    lines[i] = null;
                }
            }
        }

        // Second pass: drops the fmtp lines of the removed payloads, e.g. "a=fmtp:111 minptime=10"
        // once "111" is recorded.
        for (int i = 0; i < lines.length; ++i) {
            if (lines[i] != null && lines[i].startsWith("a=fmtp:")) {
                String payloadType = lines[i].substring("a=fmtp:".length(), lines[i].indexOf(' '));
                if (excludeOpus && mOpusPayloads.contains(payloadType)) {

                    lines[i] = null;
                } else if (excludeIsac && mIsacPayloads.contains(payloadType)) {

                    lines[i] = null;
                }
            }
        }

        // Without an audio m-line the original description is returned, so the line removals above
        // are discarded.
        if (mAudioLineIndex == -1) {
            return sessionDescription;
        }

        // Update the audio m-line by removing the opus and isac audio payloads.
        String[] origLineParts = lines[mAudioLineIndex].split(" ");
        StringBuilder mAudioLine = new StringBuilder();
        mAudioLine.append(origLineParts[0]);
        mAudioLine.append(" ");
        mAudioLine.append(origLineParts[1]);
        mAudioLine.append(" ");
        mAudioLine.append(origLineParts[2]);
        for (int i = 3; i < origLineParts.length; ++i) {

            if ((excludeOpus && mOpusPayloads.contains(origLineParts[i]))
                    || (excludeIsac && mIsacPayloads.contains(origLineParts[i]))) {
                continue;
            }
            mAudioLine.append(" ");
            mAudioLine.append(origLineParts[i]);
        }
        lines[mAudioLineIndex] = mAudioLine.toString();

        //
        // Build the new SDP
        //
        StringBuilder newSdp = new StringBuilder();
        for (String line : lines) {

            // Removed lines and empty lines are skipped; every kept line gets a trailing "\n".
            if (line != null && !line.isEmpty()) {
                newSdp.append(line).append("\n");
            }
        }

        // A new description with the same type carries the filtered text.
        sessionDescription = new SessionDescription(sessionDescription.type, newSdp.toString());

        return sessionDescription;
    }

    //
    // Inner Classes
    //

    private class PeerConnectionObserver implements PeerConnection.Observer {

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            if (DEBUG) {
                Log.d(LOG_TAG, PeerConnectionImpl.this + "onSignalingChange signalingState=" + signalingState);
            }

            PeerConnection peerConnection = mPeerConnection.get();
            if (peerConnection != null && (signalingState == PeerConnection.SignalingState.CLOSED)) {

                mPeerConnectionServiceImpl.terminateCall(PeerConnectionImpl.this, TerminateReason.CONNECTIVITY_ERROR);
            }
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            if (DEBUG) {
                Log.d(LOG_TAG, PeerConnectionImpl.this + "onIceConnectionChange iceConnectionState=" + iceConnectionState);
            }

            PeerConnection peerConnection = mPeerConnection.get();
            if (peerConnection != null && ((iceConnectionState == PeerConnection.IceConnectionState.CLOSED)
                    || (iceConnectionState == PeerConnection.IceConnectionState.FAILED))) {

                mPeerConnectionServiceImpl.terminateCall(PeerConnectionImpl.this, TerminateReason.CONNECTIVITY_ERROR);
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean iceConnectionReceiving) {
            if (DEBUG) {
                Log.d(LOG_TAG, PeerConnectionImpl.this + "onIceConnectionReceivingChange iceConnectionReceiving=" + iceConnectionReceiving);
            }
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            if (DEBUG) {
                Log.d(LOG_TAG, PeerConnectionImpl.this + "onIceGatheringChange iceGatheringState=" + iceGatheringState);
            }
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            if (DEBUG) {
                Log.d(LOG_TAG, PeerConnectionImpl.this + "onIceCandidate candidate=" + candidate);
            }

            try {
                //
                // Send a Jingle session with the given candidate.
                //
                mJingleSession.transportInfo(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);

            } catch (Exception exception) {
                mPeerConnectionServiceImpl.terminateCall(PeerConnectionImpl.this, TerminateReason.CONNECTIVITY_ERROR);
            }
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            if (DEBUG) {
                Log.d(LOG_TAG, PeerConnectionImpl.this + "onAddStream mediaStream=" + mediaStream);
            }

            addRemoteMediaStream(mediaStream);
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            if (DEBUG) {
                Log.d(LOG_TAG, PeerConnectionImpl.this + "onRemoveStream mediaStream=" + mediaStream);
            }

            removeRemoteMediaStream(mediaStream);
        }

        @Override
        public void onRenegotiationNeeded() {
            if (DEBUG) {
                Log.d(LOG_TAG, PeerConnectionImpl.this + "onRenegotiationNeeded");
            }

            PeerConnection peerConnection = mPeerConnection.get();
            if (peerConnection != null) {

                if (peerConnection.signalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {

                    // Create an answer to send to the originator.
                    createAnswer();

                } else {
                    createOffer();
                }
            }
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            if (DEBUG) {
                Log.d(LOG_TAG, PeerConnectionImpl.this + "onDataChannel dataChannel=" + dataChannel);
            }

            mTextChannel = dataChannel;
            mTextChannel.registerObserver(mDataChannelObserver);
        }
    }

    private class CreateOfferObserver implements SdpObserver {

        /**
         * Installs the created offer as local description, with the result in
         * SetLocalDescriptionObserver, then sends it: the first description of the connection as a
         * session initiate, later ones as an "offer" update. A send failure ends the call.
         */
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {

            if (DEBUG) {
                Log.d(LOG_TAG, PeerConnectionImpl.this + "onCreateSuccess sessionDescription=" + sessionDescription);
            }
            PeerConnection peerConnection = mPeerConnection.get();

            if (peerConnection != null) {
                peerConnection.setLocalDescription(mSetLocalDescriptionObserver, sessionDescription);

                if (mPeerConnectionInitialized.compareAndSet(false, true)) {

                    try {
                        //
                        // Send a Jingle session initiate with the session description.
                        //
                        mJingleSession.initiateSession(sessionDescription.description);

                    } catch (Exception exception) {
                        mPeerConnectionServiceImpl.terminateCall(PeerConnectionImpl.this, TerminateReason.CONNECTIVITY_ERROR);
                    }
                } else {
                    try {
                        mJingleSession.updateSession("offer", sessionDescription.description);

                    } catch (Exception exception) {
                        mPeerConnectionServiceImpl.terminateCall(PeerConnectionImpl.this, TerminateReason.CONNECTIVITY_ERROR);
                    }
                }
            }
        }

        /**
         * Set callbacks stay empty because this observer is only passed to createOffer.
         */
        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            mEvrorenImpl.getManagementService().sendProblemReport(LOG_TAG, new EvrorenException(EvrorenException.ErrorCode.WEBRTC_FAILURE, error));
            mPeerConnectionServiceImpl.terminateCall(PeerConnectionImpl.this, TerminateReason.CONNECTIVITY_ERROR);
        }

        @Override
        public void onSetFailure(String error) {
        }
    }

    private class CreateAnswerObserver implements SdpObserver {

        /**
         * Mirror of CreateOfferObserver for answers: the first one is sent as a session accept
         * carrying the local offer, receive flags and receive limits, later ones as an "answer"
         * update.
         */
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {

            if (DEBUG) {
                Log.d(LOG_TAG, PeerConnectionImpl.this + "onCreateSuccess sessionDescription=" + sessionDescription);
            }

            PeerConnection peerConnection = mPeerConnection.get();
            if (peerConnection != null) {
                peerConnection.setLocalDescription(mSetLocalDescriptionObserver, sessionDescription);

                if (mPeerConnectionInitialized.compareAndSet(false, true)) {

                    try {
                        //
                        // Send a Jingle session accept with the session description.
                        //
                        mJingleSession.acceptSession(sessionDescription.description, "1.2.13",
                                mOffer, mOfferToReceive, mVideoConstraints.maxReceivedFrameSize, mVideoConstraints.maxReceivedFrameRate);

                    } catch (Exception exception) {
                        mPeerConnectionServiceImpl.terminateCall(PeerConnectionImpl.this, TerminateReason.CONNECTIVITY_ERROR);
                    }
                } else {
                    try {
                        mJingleSession.updateSession("answer", sessionDescription.description);

                    } catch (Exception exception) {
                        mPeerConnectionServiceImpl.terminateCall(PeerConnectionImpl.this, TerminateReason.CONNECTIVITY_ERROR);
                    }
                }
            }
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Log.e(LOG_TAG, PeerConnectionImpl.this + "onCreateFailure error=" + error);

            mEvrorenImpl.getManagementService().sendProblemReport(LOG_TAG, new EvrorenException(EvrorenException.ErrorCode.WEBRTC_FAILURE, error));
            mPeerConnectionServiceImpl.terminateCall(PeerConnectionImpl.this, TerminateReason.CONNECTIVITY_ERROR);
        }

        @Override
        public void onSetFailure(String error) {
        }
    }

    private class SetRemoteDescriptionObserver implements SdpObserver {

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
        }

        @Override
        public void onSetSuccess() {

            LinkedList<IceCandidate> iceRemoteCandidates;
            synchronized (PeerConnectionImpl.this) {
                iceRemoteCandidates = mIceRemoteCandidates;
                mIceRemoteCandidates = null;
            }
            //
            // Now we can add pending ICE remote candidates
            //
            if (iceRemoteCandidates != null) {

                PeerConnection peerConnection = mPeerConnection.get();
                if (peerConnection != null) {

                    for (IceCandidate iceCandidate : iceRemoteCandidates) {

                        // The first rejected candidate stops the flush, is reported and ends the
                        // call.
                        if (!peerConnection.addIceCandidate(iceCandidate)) {
                            mEvrorenImpl.getManagementService().sendProblemReport(LOG_TAG, new EvrorenException(EvrorenException.ErrorCode.WEBRTC_FAILURE));
                            mPeerConnectionServiceImpl.terminateCall(PeerConnectionImpl.this, TerminateReason.CONNECTIVITY_ERROR);

                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
            Log.e(LOG_TAG, PeerConnectionImpl.this + "onSetFailure error=" + error);

            mEvrorenImpl.getManagementService().sendProblemReport(LOG_TAG, new EvrorenException(EvrorenException.ErrorCode.WEBRTC_FAILURE, error));
            mPeerConnectionServiceImpl.terminateCall(PeerConnectionImpl.this, TerminateReason.CONNECTIVITY_ERROR);
        }
    }

    private class SetLocalDescriptionObserver implements SdpObserver {

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
            Log.e(LOG_TAG, PeerConnectionImpl.this + "onSetFailure error=" + error);

            mEvrorenImpl.getManagementService().sendProblemReport(LOG_TAG, new EvrorenException(EvrorenException.ErrorCode.WEBRTC_FAILURE, error));
            mPeerConnectionServiceImpl.terminateCall(PeerConnectionImpl.this, TerminateReason.CONNECTIVITY_ERROR);
        }
    }

    private class DataChannelObserver implements DataChannel.Observer {

        @Override
        public void onStateChange() {
        }

        @Override
        public void onBufferedAmountChange(long l) {
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            if (DEBUG) {
                Log.d(LOG_TAG, PeerConnectionImpl.this + "onMessage: binary=" + buffer.binary);
            }

            try {
                String content = sCharsetDecoder.decode(buffer.data).toString();

                // Begin offset and end offset are separated by a colon ':'.
                int beginColon = content.indexOf(':');
                if (beginColon < 0) {
                    return;
                }
                int endColon = content.indexOf(':', beginColon + 1);
                if (endColon < 0) {
                    return;
                }
                int beginOffset = Integer.parseInt(content.substring(0, beginColon));
                int endOffset = Integer.parseInt(content.substring(beginColon + 1, endColon));
                String text = content.substring(endColon + 1);

                mPeerConnectionServiceImpl.fireOnReceiveText(mId, beginOffset, endOffset, text);

            } catch (CharacterCodingException exception) {
                mEvrorenImpl.getManagementServiceImpl().sendProblemReport(LOG_TAG, exception);

            } catch (NumberFormatException exception) {
                if (DEBUG) {
                    Log.d(LOG_TAG, PeerConnectionImpl.this + "onMessage: invalid offsets");
                }
            }
        }
    }

    private class CameraSwitchObserver implements VideoCapturerAndroid.CameraSwitchHandler {
        @Override
        public void onCameraSwitchDone(boolean isFrontCamera) {
            if (DEBUG) {
                Log.d(LOG_TAG, PeerConnectionImpl.this + "onCameraSwitchDone: isFrontCamera=" + isFrontCamera);
            }

            mPeerConnectionServiceImpl.fireOnCameraSwitchDone(isFrontCamera);
        }

        @Override
        public void onCameraSwitchError(String errorDescription) {
            mPeerConnectionServiceImpl.fireOnCameraSwitchError();
        }
    }
}
