/*
 * Holds and renders the jingle child element of an XMPP IQ in the urn:xmpp:jingle:1 namespace. The
 * action and session id become attributes, and free-form string values kept in a map become simple
 * child elements. The offer and offer-to-receive objects become elements with an empty child for
 * each flag that is set. The frame limits are written only when receiving video is offered.
 * JinglePacketProvider fills these fields when parsing, JingleSession fills them before sending,
 * and Smack calls getChildElementXML to produce the payload.
 */
package org.evroren.device.android.evroren.xmpp.jingle;

import android.util.Log;

import java.util.HashMap;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.evroren.device.android.evroren.PeerConnectionService;

public class JinglePacket extends IQ {
	static final String LOG_TAG = "JinglePacket";
	static final boolean DEBUG = false;

	static final String VERSION = "version";
	static final String ACTION = "action";
	static final String SID = "sid";
	static final String CANDIDATE = "candidate";
	static final String ID = "id";
	static final String LABEL = "label";
	static final String SDP = "sdp";
	static final String TYPE = "type";
	static final String AUDIO = "audio";
	static final String VIDEO = "video";
	static final String TEXT = "text";
	static final String FILES = "files";
	static final String OFFER = "offer";
	static final String OFFER_TO_RECEIVE = "offer-to-receive";
	static final String SESSION_INITIATE = "session-initiate";
	static final String SESSION_ACCEPT = "session-accept";
	static final String SESSION_UPDATE = "session-update";
	static final String SESSION_TERMINATE = "session-terminate";
	static final String TRANSPORT_INFO = "transport-info";
	static final String REASON = "reason";
	static final String MAX_RECEIVED_FRAME_SIZE = "max-received-frame-size";
	static final String MAX_RECEIVED_FRAME_RATE = "max-received-frame-rate";

	private String mAction;
	private String mSessionId;
	private PeerConnectionService.Offer mOffer;
	private PeerConnectionService.OfferToReceive mOfferToReceive;
	private int mMaxReceivedFrameSize;
	private int mMaxReceivedFrameRate;

	/**
	 * These are the simple child elements, keyed by tag name. Setting the same name again keeps
	 * only the last value, and because this is a HashMap the order in which children are written
	 * is not fixed.
	 */
	private HashMap<String, String> mElements;

	{
		mElements = new HashMap<String, String>();
	}

	public String getAction() {
		return mAction;
	}

	public void setAction(String action) {
		if (DEBUG) {
			Log.d(LOG_TAG, "setAction: action=" + action);
		}

		mAction = action;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public void setSessionId(String sessionId) {
		if (DEBUG) {
			Log.d(LOG_TAG, "setSessionId: sessionId=" + sessionId);
		}

		mSessionId = sessionId;
	}

	public String getVersion() {

		// This returns the version string that was set or parsed, or null if there was none.
		return (String) getElement(VERSION);
	}

	public void setOffer(PeerConnectionService.Offer offer) {

		mOffer = offer;
	}

	public PeerConnectionService.Offer getOffer() {

		return mOffer;
	}

	public void setOfferToReceive(PeerConnectionService.OfferToReceive offer) {

		mOfferToReceive = offer;
	}

	public PeerConnectionService.OfferToReceive getOfferToReceive() {

		return mOfferToReceive;
	}

	public void setMaxReceivedFrameSize(int maxReceivedFrameSize) {

		mMaxReceivedFrameSize = maxReceivedFrameSize;
	}

	public int getMaxReceivedFrameSize() {

		return mMaxReceivedFrameSize;
	}

	public void setMaxReceivedFrameRate(int maxReceivedFrameRate) {

		mMaxReceivedFrameRate = maxReceivedFrameRate;
	}

	public int getMaxReceivedFrameRate() {

		return mMaxReceivedFrameRate;
	}

	public Object getElement(String name) {
		if (DEBUG) {
			Log.d(LOG_TAG, "getElement: name=" + name);
		}

		return mElements.get(name);
	}

	public String getString(String name) {
		if (DEBUG) {
			Log.d(LOG_TAG, "getString: name=" + name);
		}

		return mElements.get(name);
	}

	public void setElement(String name, String value) {
		if (DEBUG) {
			Log.d(LOG_TAG, "setElement: name=" + name + " value=" + value);
		}

		mElements.put(name, value);
	}

	@Override
	public String getChildElementXML() {
		if (DEBUG) {
			Log.d(LOG_TAG, "getChildElementXML");
		}

		StringBuilder buf = new StringBuilder();

		buf.append("<jingle");
		buf.append(" xmlns=\"");
		buf.append("urn:xmpp:jingle:1");
		buf.append("\"");
		buf.append(" ");
		// Null attributes are left out, and each written attribute is followed by a space. For
		// example, action session-initiate with sid abc gives <jingle xmlns="urn:xmpp:jingle:1"
		// action="session-initiate" sid="abc" >.
		if (mAction != null) {
			buf.append(ACTION);
			buf.append("=\"");
			buf.append(StringUtils.escapeForXML(mAction));
			buf.append("\"");
			buf.append(" ");
		}
		if (mSessionId != null) {
			buf.append(SID);
			buf.append("=\"");
			buf.append(StringUtils.escapeForXML(mSessionId));
			buf.append("\"");
			buf.append(" ");
		}
		buf.append(">");

		for (String key : mElements.keySet()) {
			buf.append("<");
			// Keys are appended as tag names exactly as given; only values go through escaping.
			buf.append(key);
			buf.append(">");
			String element;
			element = mElements.get(key);
			// The reason value is written as an empty child element named after it
			// when it is a valid element name, otherwise as escaped text.
			boolean isElement = REASON.equals(key) && (element == null || isElementName(element));
			if (isElement) {
				buf.append("<");
			}
			if (isElement || element == null) {
				buf.append(element);
			} else {
				buf.append(StringUtils.escapeForXML(element));
			}
			if (isElement) {
				buf.append("/>");
			}
			buf.append("</");
			buf.append(key);
			buf.append(">");
		}

		// Each flag that is true adds an empty child, and flags that are false are left out. An
		// offer with all flags false still gives <offer></offer>.
		if (mOffer != null) {

			buf.append("<");
			buf.append(OFFER);
			buf.append(">");

			if (mOffer.audio) {
				buf.append("<");
				buf.append(AUDIO);
				buf.append("/>");
			}

			if (mOffer.video) {
				buf.append("<");
				buf.append(VIDEO);
				buf.append("/>");
			}

			if (mOffer.text) {
				buf.append("<");
				buf.append(TEXT);
				buf.append("/>");
			}

			if (mOffer.files) {
				buf.append("<");
				buf.append(FILES);
				buf.append("/>");
			}

			buf.append("</");
			buf.append(OFFER);
			buf.append(">");
		}

		if (mOfferToReceive != null) {

			buf.append("<");
			buf.append(OFFER_TO_RECEIVE);
			buf.append(">");

			if (mOfferToReceive.audio) {
				buf.append("<");
				buf.append(AUDIO);
				buf.append("/>");
			}

			if (mOfferToReceive.video) {
				buf.append("<");
				buf.append(VIDEO);
				buf.append("/>");
			}

			if (mOfferToReceive.text) {
				buf.append("<");
				buf.append(TEXT);
				buf.append("/>");
			}

			if (mOfferToReceive.files) {
				buf.append("<");
				buf.append(FILES);
				buf.append("/>");
			}

			buf.append("</");
			buf.append(OFFER_TO_RECEIVE);
			buf.append(">");
		}

		// The two frame limits are sent only when offer-to-receive asks for video. Otherwise they
		// are omitted even if they were set.
		if (mOfferToReceive != null && mOfferToReceive.video) {

			buf.append("<");
			buf.append(MAX_RECEIVED_FRAME_SIZE);
			buf.append(">");
			buf.append(Integer.toString(mMaxReceivedFrameSize));
			buf.append("</");
			buf.append(MAX_RECEIVED_FRAME_SIZE);
			buf.append(">");

			buf.append("<");
			buf.append(MAX_RECEIVED_FRAME_RATE);
			buf.append(">");
			buf.append(Integer.toString(mMaxReceivedFrameRate));
			buf.append("</");
			buf.append(MAX_RECEIVED_FRAME_RATE);
			buf.append(">");
		}

		buf.append("</jingle>");

		return buf.toString();
	}

	/**
	 * A valid name here is not empty, starts with a letter or underscore, and then has only
	 * letters, digits, hyphen, underscore or dot. For example, busy and no-answer pass, while 2x
	 * and no answer fail.
	 */
	private static boolean isElementName(String name) {
		if (name.isEmpty()) {
			return false;
		}
		char first = name.charAt(0);
		if (!Character.isLetter(first) && first != '_') {
			return false;
		}
		for (int i = 1; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '-' && c != '_' && c != '.') {
				return false;
			}
		}
		return true;
	}
}
