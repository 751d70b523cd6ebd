package org.evroren.device.android.evroren.xmpp.smackx.ping;

import org.jivesoftware.smack.packet.IQ;

// Example:
//   <iq type="get">
//     <ping xmlns="urn:xmpp:ping"/>
//   </iq>

/**
 * XEP-0199 ping request, as parsed by PingProvider.
 */
public class Ping extends IQ {

    public Ping() {
        setType(Type.GET);
    }

    @Override
    public String getChildElementXML() {
        return "<ping xmlns='urn:xmpp:ping'/>";
    }
}
