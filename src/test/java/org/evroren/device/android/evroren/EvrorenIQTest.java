/*
 * Checks that EvrorenIQ round-trips its action, request id and typed values through XML, both by
 * parsing its own child element directly and by handing a whole stanza to Smack, where the
 * registered provider must build a TwincodeInboundServiceIQ.
 */
package org.evroren.device.android.evroren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.UUID;

import org.evroren.device.android.evroren.datatype.ArrayData;
import org.evroren.device.android.evroren.datatype.StringData;
import org.evroren.device.android.evroren.twincode.TwincodePacketProvider;
import org.evroren.device.android.evroren.twincode.inbound.TwincodeInboundServiceIQ;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class EvrorenIQTest {

    private static final String NAME_SPACE = "urn:xmpp:evroren:twincode:1";

    /**
     * Namespace processing is turned on, and next() moves from the document start onto the root
     * start tag, where the parser sits when it is handed to the parse calls.
     */
    private static XmlPullParser newParser(String xml) throws Exception {

        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        parser.next();
        return parser;
    }

    @Test
    public void readsBackWhatItWrites() throws Exception {

        UUID id = UUID.randomUUID();
        EvrorenIQ request = new EvrorenIQ("twincode", NAME_SPACE);
        request.setService("inbound");
        request.setRequestId(42L);
        request.setAction("evroren:twincode:inbound:get-twincode");
        request.setVersion("1.6.1");
        request.addUUIDValue("id", id);
        request.addLongValue("modification-date", 7);
        request.addBooleanValue("add-if-absent", true);
        // The ampersand checks that string values are escaped when written and unescaped when
        // read.
        request.addStringValue("name", "a & b");
        ArrayData path = new ArrayData("path");
        path.addData(new StringData(null, "p1"));
        path.addData(new StringData(null, "p2"));
        // The array with its two strings counts as a single record.
        request.addData(path);

        EvrorenIQ read = new EvrorenIQ("twincode", NAME_SPACE);
        read.parseIQ(newParser(request.getChildElementXML()));

        assertEquals("evroren:twincode:inbound:get-twincode", read.getAction());
        assertEquals(42L, read.getRequestId());
        // Five records: id, modification-date, add-if-absent, name and the path array.
        assertEquals(5, read.recordDataSize());
        assertEquals(id, read.getUUIDValue("id"));
        assertEquals(7L, read.getLongValue("modification-date"));
        assertTrue(read.getBooleanValue("add-if-absent"));
        assertEquals("a & b", read.getStringValue("name"));
        assertEquals(Arrays.asList("p1", "p2"), read.getStringValues("path"));
    }

    @Test
    public void shortReplyReadThroughSmack() throws Exception {

        UUID id = UUID.randomUUID();
        TwincodeInboundServiceIQ reply = new TwincodeInboundServiceIQ();
        reply.setType(IQ.Type.RESULT);
        reply.setPacketID("p1");
        reply.setAction("evroren:twincode:inbound:on-refresh-twincode");
        reply.addUUIDValue("id", id);
        reply.addLongValue("modification-date", 9);

        // Registers the twincode providers with Smack, so that parseIQ can map this stanza to a
        // TwincodeInboundServiceIQ, as the first assert below checks.
        TwincodePacketProvider.init();
        // toXML gives the whole iq stanza, including the packet id p1 and the result type, unlike
        // getChildElementXML in the first test.
        IQ iq = PacketParserUtils.parseIQ(newParser(reply.toXML()), null);

        assertTrue(iq instanceof TwincodeInboundServiceIQ);
        assertEquals("p1", iq.getPacketID());
        TwincodeInboundServiceIQ read = (TwincodeInboundServiceIQ) iq;
        assertEquals("evroren:twincode:inbound:on-refresh-twincode", read.getAction());
        assertEquals(2, read.recordDataSize());
        assertEquals(id, read.getUUIDValue("id"));
        assertEquals(9L, read.getLongValue("modification-date"));
    }
}
