/*
 * Turns an incoming jingle element into a JinglePacket, mirroring the layout that
 * getChildElementXML writes. The action and sid attributes are read from the start tag the parser
 * is on. Events are then pulled until the closing jingle tag, and each known child name is handled
 * on its own. Children with other names are passed over, because only the start tags of known
 * names cause any action.
 */
package org.evroren.device.android.evroren.xmpp.jingle;

import android.util.Log;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.evroren.device.android.evroren.PeerConnectionService;
import org.xmlpull.v1.XmlPullParser;

public class JinglePacketProvider implements IQProvider {
	static final String LOG_TAG = "JinglePacketProvider";
	static final boolean DEBUG = false;

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		if (DEBUG) {
			Log.d(LOG_TAG, "parseIQ");
		}

		JinglePacket jinglePacket = new JinglePacket();
		boolean done = false;

		// The attributes are read before the parser moves, so it must be on the jingle start tag
		// when this is called. A missing attribute gives null.
		String action = parser.getAttributeValue("", JinglePacket.ACTION);
		String sid = parser.getAttributeValue("", JinglePacket.SID);
		if (DEBUG) {
			Log.i(LOG_TAG, "Session id = " + sid);
			Log.i(LOG_TAG, "Action = " + action);
		}

		jinglePacket.setAction(action);
		jinglePacket.setSessionId(sid);

		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String elementName = parser.getName();
				String elementValue;
				// Retrieve element value for simple elements.
				if (JinglePacket.CANDIDATE.equals(elementName) || JinglePacket.ID.equals(elementName)
						|| JinglePacket.LABEL.equals(elementName) || JinglePacket.SDP.equals(elementName)
						|| JinglePacket.TYPE.equals(elementName) || JinglePacket.VERSION.equals(elementName)) {
					// nextText reads the element's text and leaves the parser on its end tag, so
					// the outer loop never sees that end tag.
					elementValue = parser.nextText();
					jinglePacket.setElement(elementName, elementValue);

				} else if (JinglePacket.MAX_RECEIVED_FRAME_SIZE.equals(elementName)) {

					elementValue = parser.nextText();
					// MAX_VALUE is the fallback for text that does not parse, so a bad value ends
					// up at the cap. For example, abc becomes 921600 (640*480*3), 1000000 becomes
					// 921600, and 200000 is kept. If the element is absent, the packet keeps 0.
					int maxReceivedFrameSize = Integer.MAX_VALUE;
					try {
						maxReceivedFrameSize = Integer.parseInt(elementValue);
					} catch (Exception exception) {
						// ignore
					}

					/* Limit frameSize since this value could be given by untrusted user.  */
					jinglePacket.setMaxReceivedFrameSize(Math.min(maxReceivedFrameSize, 640 * 480 * 3));

				} else if (JinglePacket.MAX_RECEIVED_FRAME_RATE.equals(elementName)) {

					elementValue = parser.nextText();
					// The same fallback applies to the rate: abc becomes 60 and 30 stays 30. If
					// the element is absent, the packet keeps 0.
					int maxReceivedFrameRate = Integer.MAX_VALUE;
					try {
						maxReceivedFrameRate = Integer.parseInt(elementValue);
					} catch (Exception exception) {
						// ignore
					}

					/* Limit frameRate since this value could be given by untrusted user.  */
					jinglePacket.setMaxReceivedFrameRate(Math.min(maxReceivedFrameRate, 60));

				} else if (JinglePacket.REASON.equals(elementName)) {

					/* Flatten the reason response into an element value. */
					// Text before the first child is skipped. For <reason><busy/></reason> the
					// stored value is "busy"; for <reason>no answer</reason> it is the text.
					String text = null;
					int lEventType;
					while ((lEventType = parser.next()) == XmlPullParser.TEXT) {
						text = parser.getText();
					}
					// When a child tag ends the loop, the parser is left on that child's start
					// tag. The outer loop then reads past the child's and the reason's end tags
					// without acting on them.
					jinglePacket.setElement(JinglePacket.REASON, lEventType == XmlPullParser.START_TAG ? parser.getName() : text);

				} else if (JinglePacket.OFFER.equals(elementName)) {

					PeerConnectionService.Offer offer = new PeerConnectionService.Offer();
					boolean lDone = false;

					// The inner loop ends only at the matching end tag. Unknown children are
					// ignored, and a repeated flag just sets true again; the same holds for the
					// offer-to-receive block below.
					while (!lDone) {
						int lEventType = parser.next();
						if (lEventType == XmlPullParser.START_TAG) {

							String name = parser.getName();

							if (JinglePacket.AUDIO.equals(name)) {

								offer.audio = true;

							} else if (JinglePacket.VIDEO.equals(name)) {

								offer.video = true;

							} else if (JinglePacket.TEXT.equals(name)) {

								offer.text = true;

							} else if (JinglePacket.FILES.equals(name)) {

								offer.files = true;
							}
						}
						else if (lEventType == XmlPullParser.END_TAG) {
							String name = parser.getName();
							if (JinglePacket.OFFER.equals(name)) {
								lDone = true;
							}
						}
					}

					jinglePacket.setOffer(offer);

				} else if (elementName.equals(JinglePacket.OFFER_TO_RECEIVE)) {

					PeerConnectionService.OfferToReceive offer = new PeerConnectionService.OfferToReceive();
					boolean lDone = false;

					while (!lDone) {
						int lEventType = parser.next();
						if (lEventType == XmlPullParser.START_TAG) {

							String name = parser.getName();

							if (JinglePacket.AUDIO.equals(name)) {

								offer.audio = true;

							} else if (JinglePacket.VIDEO.equals(name)) {

								offer.video = true;

							} else if (JinglePacket.TEXT.equals(name)) {

								offer.text = true;

							} else if (JinglePacket.FILES.equals(name)) {

								offer.files = true;
							}
						}
						else if (lEventType == XmlPullParser.END_TAG) {
							String name = parser.getName();
							if (JinglePacket.OFFER_TO_RECEIVE.equals(name)) {
								lDone = true;
							}
						}
					}

					jinglePacket.setOfferToReceive(offer);
				}

			} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("jingle")) {
				done = true;
			}
		}

		return jinglePacket;
	}
}
