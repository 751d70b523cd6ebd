/*
 * Empty result IQ; the packet constructor copies the request's id and swaps its to and from, so
 * the reply goes to the sender.
 */
package org.evroren.device.android.evroren.xmpp.smackx.ping;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

// Example:
//   <iq type="result">
//   </iq>

public class Pong extends IQ {

    public Pong()
    {
        setType(Type.RESULT);
    }

    public Pong(Packet packet)
    {
    	setType(Type.RESULT);
    	setPacketID(packet.getPacketID());
    	setFrom(packet.getTo());
    	setTo(packet.getFrom());
    }

	@Override
	public String getChildElementXML() {
		return null;
	}

}
