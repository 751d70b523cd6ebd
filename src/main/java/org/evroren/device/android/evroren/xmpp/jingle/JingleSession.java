/*
 * Represents one signaling session with a peer and sends its jingle IQs through the manager's
 * connection. The constructor fixes the session's parameters and fills in defaults for any that
 * are missing. The initiate, accept, update and transport-info methods each build a SET IQ from
 * the local full JID to the peer's full JID, carrying the session id. These methods do nothing
 * once the session is terminated. terminateSession sets that flag, sends the terminate action with
 * its reason, and then removes the session from the manager.
 */
package org.evroren.device.android.evroren.xmpp.jingle;

import android.util.Log;

import java.util.UUID;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.evroren.device.android.evroren.PeerConnectionService;

public class JingleSession {
	static final String LOG_TAG = "JingleSession";
	static final boolean DEBUG = false;

	/**
	 * The field is volatile so that a terminate made on one thread is seen by the send methods
	 * running on another.
	 */
	private volatile boolean mTerminated = false;
	private final String mSessionId;
	/**
	 * This field is not final because the try/catch below may assign it on either path.
	 */
	private UUID mPeerConnectionId;
	private final String mFullJid;
	private final String mPeerFullJid;
	private final String mVersion;
	private final PeerConnectionService.Offer mOffer;
	private final PeerConnectionService.OfferToReceive mOfferToReceive;
	private final int mMaxReceivedFrameSize;
	private final int mMaxReceivedFrameRate;

	private JingleSessionManager mJingleSessionManager;

	/**
	 * Create a Jingle session with the peer JID, using defaults for missing parameters.
	 */
	public JingleSession(JingleSessionManager jingleSessionManager, String sessionId, String fullJid, String peerFullJid,
			String version, PeerConnectionService.Offer offer, PeerConnectionService.OfferToReceive offerToReceive,
			int maxReceivedFrameSize, int maxReceivedFrameRate) {
		if (DEBUG) {
			Log.d(LOG_TAG, "JingleSession: sessionId=" + sessionId + " fullJid=" + fullJid + " peerFullJid=" + peerFullJid);
		}

		mJingleSessionManager = jingleSessionManager;
		mSessionId = sessionId;
		try {
			// A session id in UUID form is reused as the peer connection id. Any other id, such as
			// abc, gets a new random UUID, which is different on each construction.
			mPeerConnectionId = UUID.fromString(sessionId);
		} catch (IllegalArgumentException exception) {
			mPeerConnectionId = UUID.randomUUID();
		}
		mFullJid = fullJid;
		mPeerFullJid = peerFullJid;
		if (version == null) {
			mVersion = "1.0.0";
		} else {
			mVersion = version;
		}
		if (offer == null) {
			mOffer = new PeerConnectionService.Offer(true, true, false, false);
		} else {
			mOffer = offer;
		}
		if (offerToReceive == null) {
			mOfferToReceive = new PeerConnectionService.OfferToReceive(true, true, false, false);
		} else {
			mOfferToReceive = offerToReceive;
		}
		// Zero means not supplied, which is what a parsed packet holds when the element was
		// absent. The default, 640*480*3 = 921600, is the same as the parser's cap.
		if (maxReceivedFrameSize == 0) {
			mMaxReceivedFrameSize = 640 * 480 * 3;
		} else {
			mMaxReceivedFrameSize = maxReceivedFrameSize;
		}
		if (maxReceivedFrameRate == 0) {
			// A zero rate likewise falls back to 60, which is also the parser's cap.
			mMaxReceivedFrameRate = 60;
		} else {
			mMaxReceivedFrameRate = maxReceivedFrameRate;
		}
	}

	public String getSessionId() {
		if (DEBUG) {
			Log.d(LOG_TAG, "getSessionId");
		}

		return mSessionId;
	}

	public UUID getPeerConnectionId() {
		if (DEBUG) {
			Log.d(LOG_TAG, "getPeerConnectionId");
		}

		return mPeerConnectionId;
	}

	public String getPeerId() {
		if (DEBUG) {
			Log.d(LOG_TAG, "getPeerId");
		}

		return mPeerFullJid;
	}

	public PeerConnectionService.Offer getOffer() {
		if (DEBUG) {
			Log.d(LOG_TAG, "getOffer");
		}

		return mOffer;
	}

	public PeerConnectionService.OfferToReceive getOfferToReceive() {
		if (DEBUG) {
			Log.d(LOG_TAG, "getOfferToReceive");
		}

		return mOfferToReceive;
	}

	public void initiateSession(String sdp) {
		if (DEBUG) {
			Log.d(LOG_TAG, "initiateSession: sdp=" + sdp);
		}

		if (mTerminated) {
			return;
		}

		JinglePacket jinglePacket = new JinglePacket();
		jinglePacket.setPacketID(Packet.nextID());
		jinglePacket.setFrom(mFullJid);
		jinglePacket.setTo(mPeerFullJid);
		jinglePacket.setType(IQ.Type.SET);
		jinglePacket.setAction(JinglePacket.SESSION_INITIATE);
		jinglePacket.setElement(JinglePacket.SDP, sdp);
		jinglePacket.setSessionId(mSessionId);
		// Initiate sends the session's stored version, offers and limits, which include any
		// defaults filled in by the constructor.
		jinglePacket.setElement(JinglePacket.VERSION, mVersion);
		jinglePacket.setOffer(mOffer);
		jinglePacket.setOfferToReceive(mOfferToReceive);
		jinglePacket.setMaxReceivedFrameSize(mMaxReceivedFrameSize);
		jinglePacket.setMaxReceivedFrameRate(mMaxReceivedFrameRate);

		mJingleSessionManager.getConnection().sendPacket(jinglePacket);
	}

	/**
	 * Accept sends the caller's arguments instead of the stored values, so the answer can differ
	 * from what the session was built with.
	 */
	public void acceptSession(String sdp, String version, PeerConnectionService.Offer offer,
			PeerConnectionService.OfferToReceive offerToReceive, int maxReceivedFrameSize, int maxReceivedFrameRate) {
		if (DEBUG) {
			Log.d(LOG_TAG, "acceptSession: sdp=" + sdp + " version=" + version);
		}

		if (mTerminated) {
			return;
		}

		JinglePacket jinglePacket = new JinglePacket();
		jinglePacket.setPacketID(Packet.nextID());
		jinglePacket.setFrom(mFullJid);
		jinglePacket.setTo(mPeerFullJid);
		jinglePacket.setType(IQ.Type.SET);
		jinglePacket.setAction(JinglePacket.SESSION_ACCEPT);
		jinglePacket.setElement(JinglePacket.SDP, sdp);
		jinglePacket.setSessionId(mSessionId);
		jinglePacket.setElement(JinglePacket.VERSION, version);
		jinglePacket.setOffer(offer);
		jinglePacket.setOfferToReceive(offerToReceive);
		jinglePacket.setMaxReceivedFrameSize(maxReceivedFrameSize);
		jinglePacket.setMaxReceivedFrameRate(maxReceivedFrameRate);

		mJingleSessionManager.getConnection().sendPacket(jinglePacket);
	}

	public void terminateSession(String reason) {
		if (DEBUG) {
			Log.d(LOG_TAG, "terminateSession: reason=" + reason);
		}

		// The flag is set before sending, so this packet is still sent, and calling terminate
		// twice sends two terminates.
		mTerminated = true;

		JinglePacket jinglePacket = new JinglePacket();
		jinglePacket.setPacketID(Packet.nextID());
		jinglePacket.setFrom(mFullJid);
		jinglePacket.setTo(mPeerFullJid);
		jinglePacket.setType(IQ.Type.SET);
		jinglePacket.setAction(JinglePacket.SESSION_TERMINATE);
		jinglePacket.setElement(JinglePacket.REASON, reason);
		jinglePacket.setSessionId(mSessionId);

		mJingleSessionManager.getConnection().sendPacket(jinglePacket);
		mJingleSessionManager.removeSession(this);
	}

	public void updateSession(String type, String sdp) {
		if (DEBUG) {
			Log.d(LOG_TAG, "updateSession: type=" + type + " sdp=" + sdp);
		}

		if (mTerminated) {
			return;
		}

		JinglePacket jinglePacket = new JinglePacket();
		jinglePacket.setPacketID(Packet.nextID());
		jinglePacket.setFrom(mFullJid);
		jinglePacket.setTo(mPeerFullJid);
		jinglePacket.setType(IQ.Type.SET);
		jinglePacket.setAction(JinglePacket.SESSION_UPDATE);
		jinglePacket.setElement(JinglePacket.SDP, sdp);
		// The update carries only type and sdp. Its offer-to-receive is null, so no offer or frame
		// limits are written.
		jinglePacket.setElement(JinglePacket.TYPE, type);
		jinglePacket.setSessionId(mSessionId);

		mJingleSessionManager.getConnection().sendPacket(jinglePacket);
	}

	public void transportInfo(String id, int label, String candidate) {
		if (DEBUG) {
			Log.d(LOG_TAG, "transportInfo: id=" + id + " label=" + label + " candidate=" + candidate);
		}

		if (mTerminated) {
			return;
		}

		JinglePacket jinglePacket = new JinglePacket();
		jinglePacket.setPacketID(Packet.nextID());
		jinglePacket.setFrom(mFullJid);
		jinglePacket.setTo(mPeerFullJid);
		jinglePacket.setType(IQ.Type.SET);
		jinglePacket.setAction(JinglePacket.TRANSPORT_INFO);
		jinglePacket.setElement(JinglePacket.ID, id);
		// The label travels as decimal text, since the packet map holds only strings.
		jinglePacket.setElement(JinglePacket.LABEL, Integer.toString(label));
		jinglePacket.setElement(JinglePacket.CANDIDATE, candidate);
		jinglePacket.setSessionId(mSessionId);

		mJingleSessionManager.getConnection().sendPacket(jinglePacket);
	}
}
