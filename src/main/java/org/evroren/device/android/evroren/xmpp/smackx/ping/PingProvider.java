/*
 * IQ provider that returns a new empty Ping for each parsed element, without reading anything from
 * the parser.
 */
package org.evroren.device.android.evroren.xmpp.smackx.ping;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PingProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser xmlPullParser) throws Exception { 
		return new Ping();
	}
}
