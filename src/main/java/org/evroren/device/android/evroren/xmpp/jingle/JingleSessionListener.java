/*
 * Callbacks for incoming session actions, one for each action that JingleSession sends: initiate,
 * accept, terminate, update and transport info. The parameters mirror the values the sending side
 * puts in the packet, with the label delivered as an int just as transportInfo takes it.
 */
package org.evroren.device.android.evroren.xmpp.jingle;

import org.evroren.device.android.evroren.PeerConnectionService;

public interface JingleSessionListener {
	void onSessionInitiate(JingleSession jingleSession, String sdp, String version, final PeerConnectionService.Offer offer, final PeerConnectionService.OfferToReceive offerToReceive, final int maxReceivedFrameSize, final int maxReceivedFrameRate);

	void onSessionAccept(JingleSession jingleSession, String sdp, String version, final PeerConnectionService.Offer offer, final PeerConnectionService.OfferToReceive offerToReceive, final int maxReceivedFrameSize, final int maxReceivedFrameRate);

	void onSessionTerminate(JingleSession jingleSession, String reason);

	void onSessionUpdate(JingleSession jingleSession, String type, String sdp);

	void onTransportInfo(JingleSession jingleSession, String media, int label, String candidate);
}
