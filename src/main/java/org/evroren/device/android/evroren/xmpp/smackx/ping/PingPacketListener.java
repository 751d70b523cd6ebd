/*
 * Answers each packet it is handed with a Pong sent over the connection given at construction, so
 * with PingPacketFilter every incoming Ping gets a result IQ addressed back to its sender.
 */
package org.evroren.device.android.evroren.xmpp.smackx.ping;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Packet;

public class PingPacketListener implements PacketListener {
	private static final boolean DEBUG = false;
	private static final String LOG_TAG = "PingPacketListener";

	private Connection mConnection;

	public PingPacketListener(Connection connection) {
		mConnection = connection;
	}

	@Override
	public void processPacket(Packet packet) {
		if (packet != null) {
			mConnection.sendPacket(new Pong(packet));
		}
	}
}
