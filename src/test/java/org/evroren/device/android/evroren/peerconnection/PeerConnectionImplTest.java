/*
 * Tests PeerConnectionImpl in two areas: answering an incoming SDP offer, and the two-way mapping
 * between TerminateReason values and the words of a Jingle session-terminate reason. The answer
 * test uses a JingleSession whose acceptSession is overridden to capture the answer SDP, so no
 * signalling leaves the test. It then checks that both media sections carry msid lines for the
 * local tracks. The reason tests check every enum value against its word and back, including a
 * word read from a parsed packet with whitespace around the reason element.
 */
package org.evroren.device.android.evroren.peerconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.evroren.device.android.evroren.PeerConnectionService.CameraConstraints;
import org.evroren.device.android.evroren.PeerConnectionService.Offer;
import org.evroren.device.android.evroren.PeerConnectionService.OfferToReceive;
import org.evroren.device.android.evroren.PeerConnectionService.TerminateReason;
import org.evroren.device.android.evroren.xmpp.jingle.JinglePacket;
import org.evroren.device.android.evroren.xmpp.jingle.JingleSession;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PeerConnectionImplTest {

    /**
     * A minimal SDP offer with one opus audio section and one VP8 video section, each with a mid
     * and an msid line, using the CRLF line endings SDP requires.
     */
    private static final String OFFER = "v=0\r\no=- 7 1 IN IP4 localhost\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=rtpmap:111 opus/48000/2\r\na=msid:caller caller-audio\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 100\r\na=mid:video\r\na=rtpmap:100 VP8/90000\r\na=msid:caller caller-video\r\n";

    @Test
    public void incomingOfferIsAnsweredWithTheLocalTracks() throws Exception {

        // The service is built with null arguments and must have onCreate run before a peer
        // connection is created on it.
        PeerConnectionServiceImpl service = new PeerConnectionServiceImpl(null, null);
        service.onCreate();
        // The answer is handed over through a blocking queue, so the test can wait up to five
        // seconds for it however acceptSession gets called.
        final BlockingQueue<String> accepted = new LinkedBlockingQueue<>();
        // acceptSession is overridden to record the answer SDP, and transportInfo to drop ICE
        // candidates, so nothing is sent for this session.
        JingleSession session = new JingleSession(null, UUID.randomUUID().toString(), "bob@x/b", "alice@x/a",
                null, null, null, 0, 0) {
            @Override
            public void acceptSession(String sdp, String version, Offer offer, OfferToReceive offerToReceive,
                                      int maxReceivedFrameSize, int maxReceivedFrameRate) {
                accepted.add(sdp);
            }

            @Override
            public void transportInfo(String id, int label, String candidate) {
            }
        };
        PeerConnectionServiceImpl.VideoConstraints videoConstraints = new PeerConnectionServiceImpl.VideoConstraints();
        // 640 * 480 * 3 = 921600, set before the constructor takes the constraints object.
        videoConstraints.maxSentFrameSize = 640 * 480 * 3;
        PeerConnectionImpl peerConnectionImpl = new PeerConnectionImpl(service, session,
                new PeerConnectionServiceImpl.PeerConnectionConstraints(), videoConstraints);

        // As the service does: the offer arrives first, the local offers are set on answering.
        peerConnectionImpl.setRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER, OFFER));
        // The four flags are passed as they stand; the offers are set after the remote description
        // and before createPeerConnection, the same order the service uses.
        peerConnectionImpl.setOffer(new Offer(true, true, false, false));
        peerConnectionImpl.setOfferToReceive(new OfferToReceive(true, true, false, false));
        // An empty ICE server list is enough, since only the SDP answer is checked, not
        // connectivity.
        assertTrue(peerConnectionImpl.createPeerConnection(null, new LinkedList<PeerConnection.IceServer>()));
        assertTrue(peerConnectionImpl.initLocalPeerConnection(CameraConstraints.ANY_CAMERA));

        String answer = accepted.poll(5, TimeUnit.SECONDS);
        assertNotNull("no session-accept", answer);
        // (?s) lets . cross lines. The pattern needs the m=audio line to be followed by a run of
        // a= lines that ends in an msid line, and a later m=video section that also has an msid,
        // so the answer must name local tracks in both sections.
        assertTrue(answer, answer.matches("(?s).*m=audio [^\n]*\r\n(a=[^\n]*\r\n)*a=msid:.*m=video .*a=msid:.*"));
    }

    @Test
    public void terminateReasonsMapToTheirWireWordsAndBack() {

        // The words must follow the declaration order of TerminateReason, since index i pairs
        // words[i] with values()[i] in both directions.
        String[] words = { "success", "busy", "cancel", "connectivity-error", "decline", "general-error", "gone",
                "revoked", "expired", "unknown" };
        for (int i = 0; i < words.length; i++) {
            TerminateReason reason = TerminateReason.values()[i];
            assertEquals(words[i], PeerConnectionImpl.terminateReason(reason));
            assertEquals(reason, PeerConnectionImpl.terminateReason(words[i]));
        }
        // A null word maps to UNKNOWN rather than failing.
        assertEquals(TerminateReason.UNKNOWN, PeerConnectionImpl.terminateReason((String) null));
    }

    @Test
    public void terminateReasonIsReadAfterWhitespace() throws Exception {

        // Only the side effects of onCreate are needed here; the service instance is not kept.
        new PeerConnectionServiceImpl(null, null).onCreate();
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // Newlines and indentation surround reason and busy, so the parser must skip text events
        // to find the reason word.
        parser.setInput(new StringReader("<iq id='t1' type='set'><jingle xmlns='urn:xmpp:jingle:1' action='session-terminate' sid='s1'>\n"
                + "  <reason>\n    <busy/>\n  </reason>\n</jingle></iq>"));
        // One next() places the parser on the iq start tag, where parseIQ begins reading.
        parser.next();
        JinglePacket packet = (JinglePacket) PacketParserUtils.parseIQ(parser, null);

        // getString("reason") yields the packet's reason word, which the static mapping turns into
        // BUSY.
        assertEquals(TerminateReason.BUSY, PeerConnectionImpl.terminateReason(packet.getString("reason")));
    }
}
