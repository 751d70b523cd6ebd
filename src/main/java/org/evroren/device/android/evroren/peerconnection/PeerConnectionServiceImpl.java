/*
 * Tracks every live call in a map keyed by its peer connection id and connects each
 * PeerConnectionImpl to the public API, to the Jingle session that carries its signalling, and to
 * the service observers. An outgoing call is built, registered and given a new Jingle session in
 * createOutgoingPeerConnection. An incoming call is built from a session-initiate, announced to
 * the observers, and only gets its peer connection when createIncomingPeerConnection is called
 * with its id. Jingle callbacks find their call through the session's peer connection id, and the
 * removals from the map decide which path ends a call. Lifecycle order matters: onCreate registers
 * the Jingle IQ provider and builds the WebRTC factory, onConnect and onDisconnect add and remove
 * the packet listener, and onDestroy disposes the calls and then the factory.
 */
package org.evroren.device.android.evroren.peerconnection;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.provider.ProviderManager;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.BaseServiceImpl;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.PeerConnectionService;
import org.evroren.device.android.evroren.management.ManagementServiceImpl;
import org.evroren.device.android.evroren.xmpp.jingle.JinglePacketProvider;
import org.evroren.device.android.evroren.xmpp.jingle.JingleSession;
import org.evroren.device.android.evroren.xmpp.jingle.JingleSessionListener;
import org.evroren.device.android.evroren.xmpp.jingle.JingleSessionManager;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * Keeps the calls by peer connection id, drives each PeerConnectionImpl from the public API and
 * from the Jingle packets of its session, and reports to the observers.
 */
public class PeerConnectionServiceImpl extends BaseServiceImpl implements PeerConnectionService, JingleSessionListener {
    private static final String LOG_TAG = "PeerConnectionServiceImpl";
    /**
     * While this is false, none of the Log.d calls in this class run.
     */
    private static final boolean DEBUG = false;

    /**
     * Element name and namespace under which onCreate registers the Jingle IQ provider.
     */
    private static final String JINGLE_ELEMENT = "jingle";
    private static final String JINGLE_NAMESPACE = "urn:xmpp:jingle:1";

    // Frame limits used while the management service gives none (zero), as in JingleSession.
    private static final int DEFAULT_MAX_FRAME_SIZE = 640 * 480 * 3;
    private static final int DEFAULT_MAX_FRAME_RATE = 60;

    /**
     * The observer that events go to while the live streams are replayed to it on this thread.
     */
    private static final ThreadLocal<PeerConnectionService.ServiceObserver> sReplayObserver = new ThreadLocal<>();

    /**
     * Peer connection options: the audio codecs to leave out of the SDP ("OPUS", "ISAC"), or null.
     */
    static class PeerConnectionConstraints {
        /**
         * Filled for each call by getPeerConnectionConstraints from the management service.
         */
        String excludeCodecs;
    }

    /**
     * Frame limits of one call. The sent ones are lowered to what the peer accepts to receive.
     */
    static class VideoConstraints {
        int maxSentFrameSize;
        int maxSentFrameRate;
        /**
         * For an outgoing call, these received limits are also sent to the peer in the
         * session-initiate (see createOutgoingPeerConnection).
         */
        int maxReceivedFrameSize;
        int maxReceivedFrameRate;
    }

    /**
     * Created once in the constructor. Its packet listener is only installed between onConnect and
     * onDisconnect, so Jingle packets reach this listener only while connected.
     */
    private final JingleSessionManager mJingleSessionManager;
    /**
     * Removing an entry returns the call to only one caller. Each terminating path removes before
     * it acts, so no call is terminated or reported twice.
     */
    private final ConcurrentHashMap<UUID, PeerConnectionImpl> mPeerConnections = new ConcurrentHashMap<>();
    /**
     * Passed as-is to each call's createPeerConnection.
     */
    private final LinkedList<PeerConnection.IceServer> mIceServers = new LinkedList<>();
    /**
     * Null until onCreate and again after onDestroy.
     */
    private PeerConnectionFactory mPeerConnectionFactory;

    public PeerConnectionServiceImpl(EvrorenImpl evrorenImpl, Connection connection) {
        super(evrorenImpl, connection);

        // Gives getServiceConfiguration a PeerConnectionServiceConfiguration for onSessionInitiate
        // to cast, even before configure has run.
        setServiceConfiguration(new PeerConnectionServiceConfiguration());

        mJingleSessionManager = new JingleSessionManager(connection);
        // Registers this service for the session-initiate, accept, terminate, update and
        // transport-info callbacks below.
        mJingleSessionManager.addListener(this);
    }

    public EvrorenImpl getEvrorenImpl() {

        return mEvrorenImpl;
    }

    public PeerConnectionFactory getPeerConnectionFactory() {

        return mPeerConnectionFactory;
    }

    //
    // Override BaseServiceImpl methods
    //

    @Override
    public void configure(BaseService.BaseServiceConfiguration baseServiceConfiguration) {
        // Any other configuration type only marks the service unconfigured and keeps the previous
        // configuration and on/off state.
        if (DEBUG) {
            Log.d(LOG_TAG, "configure: baseServiceConfiguration=" + baseServiceConfiguration);
        }

        if (!(baseServiceConfiguration instanceof PeerConnectionServiceConfiguration)) {
            setConfigured(false);

            return;
        }

        // A new object holding only serviceOn and acceptIncomingCalls is stored, not the caller's
        // object, so the caller's later changes to its own object don't affect the service.
        PeerConnectionServiceConfiguration peerConnectionServiceConfiguration = new PeerConnectionServiceConfiguration();
        peerConnectionServiceConfiguration.serviceOn = baseServiceConfiguration.serviceOn;
        peerConnectionServiceConfiguration.acceptIncomingCalls = ((PeerConnectionServiceConfiguration) baseServiceConfiguration).acceptIncomingCalls;

        setServiceConfiguration(peerConnectionServiceConfiguration);
        setServiceOn(baseServiceConfiguration.serviceOn);
        setConfigured(true);
    }

    @Override
    public void onCreate() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onCreate");
        }

        // The base service is set up before the provider and the WebRTC globals.
        super.onCreate();

        // Without the provider, Smack answers every Jingle IQ with feature-not-implemented.
        ProviderManager.getInstance().addIQProvider(JINGLE_ELEMENT, JINGLE_NAMESPACE, new JinglePacketProvider());

        // The WebRTC Android globals must be initialized with the application context before a
        // PeerConnectionFactory is constructed.
        PeerConnectionFactory.initializeAndroidGlobals(mEvrorenImpl, true, true, true);
        mPeerConnectionFactory = new PeerConnectionFactory();
    }

    @Override
    public void onDestroy() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onDestroy");
        }

        // Each call is disposed without a session-terminate to the peer and without a terminate
        // event. Iterating a ConcurrentHashMap's keys while removing is allowed. The null check
        // skips a call that another path removed in the meantime.
        for (UUID peerConnectionId : mPeerConnections.keySet()) {
            PeerConnectionImpl peerConnectionImpl = mPeerConnections.remove(peerConnectionId);
            if (peerConnectionImpl != null) {
                peerConnectionImpl.dispose();
            }
        }
        if (mPeerConnectionFactory != null) {
            mPeerConnectionFactory.dispose();
            // Cleared so getPeerConnectionFactory returns null after destroy.
            mPeerConnectionFactory = null;
        }

        super.onDestroy();
    }

    @Override
    public void onConnect() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onConnect");
        }

        super.onConnect();

        // Jingle packets are listened to only after the base service has connected.
        mJingleSessionManager.addPacketListener();
    }

    @Override
    public void onDisconnect() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onDisconnect");
        }

        super.onDisconnect();

        // Removed after the base disconnect, so no Jingle packets are handled while disconnected.
        mJingleSessionManager.removePacketListener();
    }

    /**
     * Several observers can be set at once. A new one also gets the add-stream and add-track events
     * of the live calls, since they may have been fired before it was set; setting an observer
     * again does nothing.
     */
    @Override
    public void setServiceObserver(BaseService.ServiceObserver serviceObserver) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setServiceObserver: serviceObserver=" + serviceObserver);
        }

        // The check is made before the base call adds the observer, so a repeated observer gets no
        // second replay.
        if (getServiceObservers().contains(serviceObserver)) {

            return;
        }
        super.setServiceObserver(serviceObserver);

        // The observer must be a PeerConnectionService.ServiceObserver, as this cast and the one
        // in getObservers require. While the thread-local holds it, the fire calls that
        // onSetObserver makes on this thread reach only the new observer, so the existing
        // observers don't get those events twice. The finally clears it even when a replay throws,
        // so later events on this thread go to all observers again.
        sReplayObserver.set((PeerConnectionService.ServiceObserver) serviceObserver);
        try {
            for (PeerConnectionImpl peerConnectionImpl : mPeerConnections.values()) {
                peerConnectionImpl.onSetObserver();
            }
        } finally {
            sReplayObserver.remove();
        }
    }

    //
    // Implementation of PeerConnectionService interface
    //

    @Override
    public UUID createOutgoingPeerConnection(String peerId, Offer offer, OfferToReceive offerToReceive) {
        if (DEBUG) {
            Log.d(LOG_TAG, "createOutgoingPeerConnection: peerId=" + peerId);
        }

        // When the service is off, nothing is created and no session is opened.
        if (!isServiceOn()) {

            return null;
        }

        // One VideoConstraints object serves both the call and the session-initiate, so the
        // received limits offered to the peer are the ones this call keeps.
        VideoConstraints videoConstraints = getVideoConstraints();
        PeerConnectionImpl peerConnectionImpl = new PeerConnectionImpl(this, peerId, offer, offerToReceive,
                getPeerConnectionConstraints(), videoConstraints);
        UUID peerConnectionId = peerConnectionImpl.getId();

        // The session id is the call's id: the callee takes its peer connection id from it.
        JingleSession jingleSession = mJingleSessionManager.createJingleSession(mConnection.getUser(), peerId,
                peerConnectionId.toString(), VERSION, offer, offerToReceive,
                videoConstraints.maxReceivedFrameSize, videoConstraints.maxReceivedFrameRate);
        peerConnectionImpl.setJingleSession(jingleSession);
        // Registered before createPeerConnection so that lookups by this id during creation find
        // the call.
        mPeerConnections.put(peerConnectionId, peerConnectionImpl);

        // On failure, everything done above is undone and null is returned. No terminate event is
        // fired, and this code sends no session-terminate.
        if (!peerConnectionImpl.createPeerConnection(mEvrorenImpl, mIceServers)) {
            mPeerConnections.remove(peerConnectionId);
            mJingleSessionManager.removeSession(jingleSession);
            peerConnectionImpl.dispose();

            return null;
        }

        return peerConnectionId;
    }

    @Override
    public boolean createIncomingPeerConnection(UUID peerConnectionId, Offer offer, OfferToReceive offerToReceive) {
        if (DEBUG) {
            Log.d(LOG_TAG, "createIncomingPeerConnection: peerConnectionId=" + peerConnectionId);
        }

        // Returns false for a null or unknown id, for example when the caller ended the session
        // before the answer and onSessionTerminate removed the call.
        PeerConnectionImpl peerConnectionImpl = getPeerConnectionImpl(peerConnectionId);
        if (peerConnectionImpl == null) {

            return false;
        }

        // The offers are needed by the codec filter and the answer, which the peer connection
        // creation starts.
        peerConnectionImpl.setOffer(offer);
        peerConnectionImpl.setOfferToReceive(offerToReceive);

        return peerConnectionImpl.createPeerConnection(mEvrorenImpl, mIceServers);
    }

    @Override
    public void setVideoHwAccelerationOptions(UUID peerConnectionId, Object renderEGLContext) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setVideoHwAccelerationOptions: peerConnectionId=" + peerConnectionId);
        }

        // As in the other per-call methods below, a null, unknown or ended id is ignored silently.
        PeerConnectionImpl peerConnectionImpl = getPeerConnectionImpl(peerConnectionId);
        if (peerConnectionImpl != null) {
            peerConnectionImpl.setVideoHwAccelerationOptions(renderEGLContext);
        }
    }

    @Override
    public boolean initLocalPeerConnection(UUID peerConnectionId, CameraConstraints cameraConstraints) {
        if (DEBUG) {
            Log.d(LOG_TAG, "initLocalPeerConnection: peerConnectionId=" + peerConnectionId + " cameraConstraints=" + cameraConstraints);
        }

        PeerConnectionImpl peerConnectionImpl = getPeerConnectionImpl(peerConnectionId);

        // Short-circuits to false for an unknown call without touching the camera.
        return peerConnectionImpl != null && peerConnectionImpl.initLocalPeerConnection(cameraConstraints);
    }

    @Override
    public Offer getPeerOffer(UUID peerConnectionId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getPeerOffer: peerConnectionId=" + peerConnectionId);
        }

        PeerConnectionImpl peerConnectionImpl = getPeerConnectionImpl(peerConnectionId);

        // For an outgoing call, the peer's offer is stored on the call when the session-accept
        // arrives.
        return peerConnectionImpl == null ? null : peerConnectionImpl.getPeerOffer();
    }

    @Override
    public boolean isTerminated(UUID peerConnectionId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "isTerminated: peerConnectionId=" + peerConnectionId);
        }

        // A call counts as terminated once it has left the map: it was ended locally, by the peer,
        // on failure, or on destroy. An id that was never known, or null, also counts as
        // terminated.
        return getPeerConnectionImpl(peerConnectionId) == null;
    }

    @Override
    public boolean isZoomSupported(UUID peerConnectionId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "isZoomSupported: peerConnectionId=" + peerConnectionId);
        }

        PeerConnectionImpl peerConnectionImpl = getPeerConnectionImpl(peerConnectionId);

        return peerConnectionImpl != null && peerConnectionImpl.isZoomSupported();
    }

    @Override
    public void setZoom(UUID peerConnectionId, int zoom) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setZoom: peerConnectionId=" + peerConnectionId + " zoom=" + zoom);
        }

        PeerConnectionImpl peerConnectionImpl = getPeerConnectionImpl(peerConnectionId);
        if (peerConnectionImpl != null) {
            peerConnectionImpl.setZoom(zoom);
        }
    }

    @Override
    public void switchCamera(UUID peerConnectionId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "switchCamera: peerConnectionId=" + peerConnectionId);
        }

        PeerConnectionImpl peerConnectionImpl = getPeerConnectionImpl(peerConnectionId);
        if (peerConnectionImpl != null) {
            peerConnectionImpl.switchCamera();
        }
    }

    @Override
    public void setAudioMute(UUID peerConnectionId, boolean mute) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setAudioMute: peerConnectionId=" + peerConnectionId + " mute=" + mute);
        }

        PeerConnectionImpl peerConnectionImpl = getPeerConnectionImpl(peerConnectionId);
        if (peerConnectionImpl != null) {
            peerConnectionImpl.setAudioMute(mute);
        }
    }

    @Override
    public void setCameraMute(UUID peerConnectionId, boolean mute) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setCameraMute: peerConnectionId=" + peerConnectionId + " mute=" + mute);
        }

        PeerConnectionImpl peerConnectionImpl = getPeerConnectionImpl(peerConnectionId);
        if (peerConnectionImpl != null) {
            peerConnectionImpl.setCameraMute(mute);
        }
    }

    @Override
    public void terminatePeerConnection(UUID peerConnectionId, TerminateReason terminateReason) {
        if (DEBUG) {
            Log.d(LOG_TAG, "terminatePeerConnection: peerConnectionId=" + peerConnectionId + " terminateReason=" + terminateReason);
        }

        // The call is removed before terminateCall, so a later package terminateCall for this call
        // finds nothing and reports nothing. This path fires no terminate event.
        PeerConnectionImpl peerConnectionImpl = peerConnectionId == null ? null : mPeerConnections.remove(peerConnectionId);
        if (peerConnectionImpl != null) {
            peerConnectionImpl.terminateCall(terminateReason);
        }
    }

    //
    // Implementation of JingleSessionListener interface
    //

    @Override
    public void onSessionInitiate(JingleSession jingleSession, String sdp, String version, Offer offer,
                                  OfferToReceive offerToReceive, int maxReceivedFrameSize, int maxReceivedFrameRate) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onSessionInitiate: jingleSession=" + jingleSession.getSessionId() + " version=" + version);
        }

        // The cast relies on the configuration always being a PeerConnectionServiceConfiguration,
        // which the constructor and configure ensure.
        PeerConnectionServiceConfiguration peerConnectionServiceConfiguration = (PeerConnectionServiceConfiguration) getServiceConfiguration();
        // A declined call is never created or registered, so the observers hear nothing about it.
        if (!isServiceOn() || !peerConnectionServiceConfiguration.acceptIncomingCalls) {
            jingleSession.terminateSession(PeerConnectionImpl.terminateReason(TerminateReason.DECLINE));

            return;
        }

        // The offer is kept until the call is answered: createIncomingPeerConnection applies it.
        PeerConnectionImpl peerConnectionImpl = new PeerConnectionImpl(this, jingleSession, getPeerConnectionConstraints(),
                getVideoConstraints());
        // The peer's received limits lower this call's sent limits.
        peerConnectionImpl.setPeerConstraints(maxReceivedFrameSize, maxReceivedFrameRate);
        peerConnectionImpl.setRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        // Stored before the event is fired, so an observer that answers at once with
        // createIncomingPeerConnection finds the call.
        mPeerConnections.put(peerConnectionImpl.getId(), peerConnectionImpl);

        fireOnIncomingPeerConnection(peerConnectionImpl.getId(), peerConnectionImpl.getPeerId());
    }

    @Override
    public void onSessionAccept(JingleSession jingleSession, String sdp, String version, Offer offer,
                                OfferToReceive offerToReceive, int maxReceivedFrameSize, int maxReceivedFrameRate) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onSessionAccept: jingleSession=" + jingleSession.getSessionId() + " version=" + version);
        }

        // For an outgoing call, the session id is the call's UUID string (see
        // createOutgoingPeerConnection). An accept for a call that already ended is ignored.
        PeerConnectionImpl peerConnectionImpl = getPeerConnectionImpl(jingleSession.getPeerConnectionId());
        if (peerConnectionImpl == null) {

            return;
        }

        // The peer's offers and frame limits are stored on the call before the remote answer is
        // applied.
        peerConnectionImpl.setPeerOffer(offer);
        peerConnectionImpl.setPeerOfferToReceive(offerToReceive);
        peerConnectionImpl.setPeerConstraints(maxReceivedFrameSize, maxReceivedFrameRate);
        peerConnectionImpl.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, sdp));

        fireOnAcceptPeerConnection(peerConnectionImpl.getId());
    }

    @Override
    public void onSessionTerminate(JingleSession jingleSession, String reason) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onSessionTerminate: jingleSession=" + jingleSession.getSessionId() + " reason=" + reason);
        }

        // Removing first means a terminate that arrives twice, or a call that was already ended
        // locally, does nothing here.
        PeerConnectionImpl peerConnectionImpl = mPeerConnections.remove(jingleSession.getPeerConnectionId());
        if (peerConnectionImpl == null) {

            return;
        }

        // The peer ended the session, so nothing is sent back.
        peerConnectionImpl.dispose();
        // The peer's reason string is turned into a TerminateReason for the observers.
        fireOnTerminatePeerConnection(peerConnectionImpl.getId(), PeerConnectionImpl.terminateReason(reason));
    }

    @Override
    public void onSessionUpdate(JingleSession jingleSession, String type, String sdp) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onSessionUpdate: jingleSession=" + jingleSession.getSessionId() + " type=" + type);
        }

        PeerConnectionImpl peerConnectionImpl = getPeerConnectionImpl(jingleSession.getPeerConnectionId());
        if (peerConnectionImpl != null) {
            // The type must be a canonical SessionDescription form such as "offer" or "answer".
            peerConnectionImpl.updateRemoteDescription(new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp));
        }
    }

    @Override
    public void onTransportInfo(JingleSession jingleSession, String media, int label, String candidate) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onTransportInfo: jingleSession=" + jingleSession.getSessionId() + " media=" + media + " label=" + label);
        }

        // A candidate of a call that already ended is dropped.
        PeerConnectionImpl peerConnectionImpl = getPeerConnectionImpl(jingleSession.getPeerConnectionId());
        if (peerConnectionImpl != null) {
            // The media is used as the candidate's sdpMid and the label as its m-line index.
            peerConnectionImpl.addIceCandidate(new IceCandidate(media, label, candidate));
        }
    }

    //
    // Package methods called by PeerConnectionImpl
    //

    /**
     * Ends a call on a failure of its peer connection: sends the reason to the peer and reports it.
     * Only the first of several calls for the same call does anything.
     */
    void terminateCall(PeerConnectionImpl peerConnectionImpl, TerminateReason terminateReason) {
        if (DEBUG) {
            Log.d(LOG_TAG, "terminateCall: peerConnectionImpl=" + peerConnectionImpl + " terminateReason=" + terminateReason);
        }

        // The two-argument remove succeeds only if the id still maps to this very object. A call
        // already removed by terminatePeerConnection, onSessionTerminate or onDestroy is left
        // alone, and of several concurrent callers only one gets past this check.
        if (mPeerConnections.remove(peerConnectionImpl.getId(), peerConnectionImpl)) {
            peerConnectionImpl.terminateCall(terminateReason);
            fireOnTerminatePeerConnection(peerConnectionImpl.getId(), terminateReason);
        }
    }

    void fireOnAddLocalMediaStream(final UUID peerConnectionId, final MediaStream mediaStream) {

        // The observer list is read on the calling thread, which lets the replay thread-local
        // narrow it. Each callback then runs later as its own task on the Evroren executor, with
        // the captured arguments.
        for (final PeerConnectionService.ServiceObserver serviceObserver : getObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    serviceObserver.onAddLocalMediaStream(peerConnectionId, mediaStream);
                }
            });
        }
    }

    void fireOnAddLocalAudioTrack(final UUID peerConnectionId, final MediaStream mediaStream, final AudioTrack audioTrack) {

        for (final PeerConnectionService.ServiceObserver serviceObserver : getObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    serviceObserver.onAddLocalAudioTrack(peerConnectionId, mediaStream, audioTrack);
                }
            });
        }
    }

    void fireOnAddLocalVideoTrack(final UUID peerConnectionId, final MediaStream mediaStream, final VideoTrack videoTrack) {

        for (final PeerConnectionService.ServiceObserver serviceObserver : getObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    serviceObserver.onAddLocalVideoTrack(peerConnectionId, mediaStream, videoTrack);
                }
            });
        }
    }

    void fireOnAddRemoteMediaStream(final UUID peerConnectionId, final MediaStream mediaStream) {

        for (final PeerConnectionService.ServiceObserver serviceObserver : getObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    serviceObserver.onAddRemoteMediaStream(peerConnectionId, mediaStream);
                }
            });
        }
    }

    void fireOnAddRemoteAudioTrack(final UUID peerConnectionId, final MediaStream mediaStream, final AudioTrack audioTrack) {

        for (final PeerConnectionService.ServiceObserver serviceObserver : getObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    serviceObserver.onAddRemoteAudioTrack(peerConnectionId, mediaStream, audioTrack);
                }
            });
        }
    }

    void fireOnAddRemoteVideoTrack(final UUID peerConnectionId, final MediaStream mediaStream, final VideoTrack videoTrack) {

        for (final PeerConnectionService.ServiceObserver serviceObserver : getObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    serviceObserver.onAddRemoteVideoTrack(peerConnectionId, mediaStream, videoTrack);
                }
            });
        }
    }

    void fireOnRemoveRemoteMediaStream(final UUID peerConnectionId, final MediaStream mediaStream) {

        for (final PeerConnectionService.ServiceObserver serviceObserver : getObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    serviceObserver.onRemoveRemoteMediaStream(peerConnectionId, mediaStream);
                }
            });
        }
    }

    /**
     * The offsets and text are passed on unchanged.
     */
    void fireOnReceiveText(final UUID peerConnectionId, final int beginOffset, final int endOffset, final String text) {

        for (final PeerConnectionService.ServiceObserver serviceObserver : getObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    serviceObserver.onReceiveText(peerConnectionId, beginOffset, endOffset, text);
                }
            });
        }
    }

    /**
     * Camera events carry no call id, so every current observer gets them.
     */
    void fireOnCameraSwitchDone(final boolean isFrontCamera) {

        for (final PeerConnectionService.ServiceObserver serviceObserver : getObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    serviceObserver.onCameraSwitchDone(isFrontCamera);
                }
            });
        }
    }

    void fireOnCameraSwitchError() {

        for (final PeerConnectionService.ServiceObserver serviceObserver : getObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    serviceObserver.onCameraSwitchError();
                }
            });
        }
    }

    //
    // Private methods
    //

    private PeerConnectionImpl getPeerConnectionImpl(UUID peerConnectionId) {

        // The map takes no null key, and an outgoing call has no id before it is created.
        return peerConnectionId == null ? null : mPeerConnections.get(peerConnectionId);
    }

    /**
     * The observers an event goes to: only the one being set while the live streams are replayed to
     * it, all of them otherwise.
     */
    private List<PeerConnectionService.ServiceObserver> getObservers() {

        // During a replay on this thread, only the observer being set gets the event.
        PeerConnectionService.ServiceObserver replayObserver = sReplayObserver.get();
        if (replayObserver != null) {

            return Collections.singletonList(replayObserver);
        }

        // A new list, so the fire loops iterate over a snapshot of the observers. Each observer
        // must implement PeerConnectionService.ServiceObserver, or the cast fails.
        List<PeerConnectionService.ServiceObserver> serviceObservers = new ArrayList<>();
        for (BaseService.ServiceObserver serviceObserver : getServiceObservers()) {
            serviceObservers.add((PeerConnectionService.ServiceObserver) serviceObserver);
        }

        return serviceObservers;
    }

    /**
     * The private fire methods are called only from the Jingle callbacks above.
     */
    private void fireOnIncomingPeerConnection(final UUID peerConnectionId, final String peerId) {

        for (final PeerConnectionService.ServiceObserver serviceObserver : getObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    serviceObserver.onIncomingPeerConnection(peerConnectionId, peerId);
                }
            });
        }
    }

    private void fireOnAcceptPeerConnection(final UUID peerConnectionId) {

        for (final PeerConnectionService.ServiceObserver serviceObserver : getObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    serviceObserver.onAcceptPeerConnection(peerConnectionId);
                }
            });
        }
    }

    private void fireOnTerminatePeerConnection(final UUID peerConnectionId, final TerminateReason terminateReason) {

        for (final PeerConnectionService.ServiceObserver serviceObserver : getObservers()) {
            mEvrorenImpl.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    serviceObserver.onTerminatePeerConnection(peerConnectionId, terminateReason);
                }
            });
        }
    }

    /**
     * The codecs that the management service's validated configuration excludes.
     */
    private PeerConnectionConstraints getPeerConnectionConstraints() {

        PeerConnectionConstraints peerConnectionConstraints = new PeerConnectionConstraints();
        // Passed on as the management service returns it. A null value leaves all codecs in.
        peerConnectionConstraints.excludeCodecs = mEvrorenImpl.getManagementServiceImpl().getExcludeCodecs();

        return peerConnectionConstraints;
    }

    /**
     * A fresh copy of the frame limits that the management service's validated configuration
     * gives, since each call lowers its own sent limits.
     */
    private VideoConstraints getVideoConstraints() {

        ManagementServiceImpl managementServiceImpl = mEvrorenImpl.getManagementServiceImpl();
        VideoConstraints videoConstraints = new VideoConstraints();
        // Each limit falls back to its default when the configured value is zero or negative. For
        // example, a sent frame size of 0 becomes 640 * 480 * 3 = 921600, while 1280 * 720 =
        // 921600 is kept as given. A frame rate of -1 becomes 60.
        videoConstraints.maxSentFrameSize = frameLimit(managementServiceImpl.getMaxSentFrameSize(), DEFAULT_MAX_FRAME_SIZE);
        videoConstraints.maxSentFrameRate = frameLimit(managementServiceImpl.getMaxSentFrameRate(), DEFAULT_MAX_FRAME_RATE);
        videoConstraints.maxReceivedFrameSize = frameLimit(managementServiceImpl.getMaxReceivedFrameSize(), DEFAULT_MAX_FRAME_SIZE);
        videoConstraints.maxReceivedFrameRate = frameLimit(managementServiceImpl.getMaxReceivedFrameRate(), DEFAULT_MAX_FRAME_RATE);

        return videoConstraints;
    }

    private static int frameLimit(int value, int defaultValue) {

        // Only strictly positive values are kept, so zero means no configured limit.
        return value > 0 ? value : defaultValue;
    }
}
