/*
 * Packet filter accepting only Ping IQs, for pairing with PingPacketListener when registering on a
 * connection.
 */
package org.evroren.device.android.evroren.xmpp.smackx.ping;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

public class PingPacketFilter implements PacketFilter {
	
	@Override
	public boolean accept(Packet packet) {
		return packet instanceof Ping;
	}
}
