/*
 * Routes incoming Jingle packets to per-session JingleSession objects and turns each packet's
 * action into one call on a single JingleSessionListener. The constructor builds a filter that
 * accepts only JinglePacket instances and a listener that looks up the session by id, creates one
 * from the packet when the id is unknown, and hands both to deliver. Nothing arrives until
 * addPacketListener registers that pair on the connection; removePacketListener detaches it. The
 * sessions map is shared by this packet path and by callers of createJingleSession and
 * removeSession.
 */
package org.evroren.device.android.evroren.xmpp.jingle;

import java.util.Hashtable;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.evroren.device.android.evroren.PeerConnectionService;

public class JingleSessionManager {
	static final boolean DEBUG = false;
	static final String LOG_TAG = "JingleSessionManager";

	private Connection mConnection;
	/**
	 * Sessions keyed by session id; entries are added by createJingleSession and dropped by
	 * removeSession or by a session-terminate packet.
	 */
	private Map<String, JingleSession> mJingleSessions = new Hashtable<String, JingleSession>();

	private PacketFilter mPacketFilter;
	private PacketListener mPacketListener;

	/**
	 * Only one listener is held, so addListener replaces any earlier one; deliver calls it for
	 * every recognised action, so it has to be set before packets start arriving.
	 */
	private JingleSessionListener mListener;

	public JingleSessionManager(Connection connection) {
		mConnection = connection;

		mPacketFilter = new PacketFilter() {
			@Override
			public boolean accept(Packet packet) {
				return packet instanceof JinglePacket;
			}
		};
		mPacketListener = new PacketListener() {
	         @Override
	         public void processPacket(Packet packet) {
	        	  JinglePacket jinglePacket = (JinglePacket)packet;
        	      String sessionId = jinglePacket.getSessionId();
                 // A packet without a session id gets no reply at all, because the acknowledgement
                 // is sent inside deliver, which is never reached.
                 if (sessionId != null) {
               	  JingleSession jingleSession = mJingleSessions.get(sessionId);
               	  // Unknown session: create it from the incoming packet
               	  if (jingleSession == null) {
               		  // The packet's to and from are passed as the session's from and to, so the
               		  // new session's from is the local side; the second map lookup returns the
               		  // session that createJingleSession just stored.
               		  createJingleSession(jinglePacket.getTo(), jinglePacket.getFrom(), sessionId,
               				  jinglePacket.getVersion(), jinglePacket.getOffer(), jinglePacket.getOfferToReceive(),
               				  jinglePacket.getMaxReceivedFrameSize(), jinglePacket.getMaxReceivedFrameRate());
               		  jingleSession = mJingleSessions.get(sessionId);
               	  }
                 deliver(jingleSession, jinglePacket);
                 }
	         }
	    };
	}

	public JingleSession getSession(String sessionId) {
		return mJingleSessions.get(sessionId);
	}

	public Connection getConnection() {
		return mConnection;
	}

	public JingleSessionListener getListener() {
		return mListener;
	}

	public void addListener(JingleSessionListener listener) {
		mListener = listener;
	}

	public void addPacketListener() {
		mConnection.addPacketListener(mPacketListener, mPacketFilter);	
	}

	public void removePacketListener() {
		mConnection.removePacketListener(mPacketListener);	
	}

	/**
	 * Keys the session by its own getSessionId(); a call with an id already in the map replaces
	 * the earlier session.
	 */
	public JingleSession createJingleSession(String from, String to, String sessionId, String version, PeerConnectionService.Offer offer,
			PeerConnectionService.OfferToReceive offerToReceive, int maxReceivedFrameSize, int maxReceivedFrameRate) {
		JingleSession jingleSession = new JingleSession(this, sessionId, from, to, version, offer, offerToReceive, maxReceivedFrameSize, maxReceivedFrameRate);
		mJingleSessions.put(jingleSession.getSessionId(), jingleSession);
		return jingleSession;
	}

	public void removeSession(JingleSession jingleSession) {
		mJingleSessions.remove(jingleSession.getSessionId());
	}

	public void deliver(JingleSession jingleSession, JinglePacket jinglePacket) {
		// The result IQ goes out first, so the peer is acknowledged even for unknown actions or a
		// transport-info packet that is dropped further down.
		getConnection().sendPacket(IQ.createResultIQ(jinglePacket));
		String action = jinglePacket.getAction();
		// Defaults for peers that do not send these values
		String version = jinglePacket.getVersion();
		if (version == null) {
			version = "1.0.0";
		}
		// The defaulted offer values reach only session-initiate and session-accept;
		// session-update, session-terminate and transport-info ignore them.
		PeerConnectionService.Offer offer = jinglePacket.getOffer();
		if (offer == null) {
			offer = new PeerConnectionService.Offer(true, true, false, false);
		}
		PeerConnectionService.OfferToReceive offerToReceive = jinglePacket.getOfferToReceive();
		if (offerToReceive == null) {
			offerToReceive = new PeerConnectionService.OfferToReceive(true, true, false, false);
		}
		int maxReceivedFrameSize = jinglePacket.getMaxReceivedFrameSize();
		// A zero frame size or frame rate is treated as not sent and replaced by the fixed
		// default.
		if (maxReceivedFrameSize == 0) {
			maxReceivedFrameSize = 921600;
		}
		int maxReceivedFrameRate = jinglePacket.getMaxReceivedFrameRate();
		if (maxReceivedFrameRate == 0) {
			maxReceivedFrameRate = 60;
		}

		// An action matching none of these strings gets only the acknowledgement.
		if ("session-initiate".equals(action)) {
			mListener.onSessionInitiate(jingleSession, jinglePacket.getString("sdp"), version, offer, offerToReceive, maxReceivedFrameSize, maxReceivedFrameRate);			
		} else if ("session-accept".equals(action)) {
			mListener.onSessionAccept(jingleSession, jinglePacket.getString("sdp"), version, offer, offerToReceive, maxReceivedFrameSize, maxReceivedFrameRate);
		} else if ("session-update".equals(action)) {
			mListener.onSessionUpdate(jingleSession, jinglePacket.getString("type"), jinglePacket.getString("sdp"));
		} else if ("session-terminate".equals(action)) {
			mListener.onSessionTerminate(jingleSession, jinglePacket.getString("reason"));
			// Removing the entry after notifying means a later packet reusing this id creates a
			// fresh session.
			mJingleSessions.remove(jingleSession.getSessionId());
		} else if ("transport-info".equals(action)) {
			// transport-info needs a numeric label: " 0 " trims to 0 and is delivered, while a
			// missing label or one like "a" ends delivery after the acknowledgement.
			String label = jinglePacket.getString("label");
			if (label == null) {
				return;
			}
			int labelIndex;
			try {
				labelIndex = Integer.parseInt(label.trim());
			} catch (NumberFormatException exception) {
				return;
			}
			mListener.onTransportInfo(jingleSession, jinglePacket.getString("id"), labelIndex, jinglePacket.getString("candidate"));
		}
	}
}
