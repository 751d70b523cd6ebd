/*
 * Registers one shared parser with Smack for the twincode element and namespace, then turns each
 * incoming twincode IQ into a service-specific IQ chosen by its service attribute. init must run
 * before such packets can be parsed. It is synchronized on sLock and checks the static instance,
 * so repeated or concurrent calls create and register a single provider.
 */
package org.evroren.device.android.evroren.twincode;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.evroren.device.android.evroren.EvrorenIQ;
import org.evroren.device.android.evroren.twincode.factory.TwincodeFactoryServiceIQ;
import org.evroren.device.android.evroren.twincode.inbound.TwincodeInboundServiceIQ;
import org.evroren.device.android.evroren.twincode.outbound.TwincodeOutboundServiceIQ;
import org.evroren.device.android.evroren.twincode.switchboard.TwincodeSwitchServiceIQ;
import org.xmlpull.v1.XmlPullParser;

public class TwincodePacketProvider implements IQProvider {
    static final String LOG_TAG = "TwincodePacketProvider";
    static final boolean DEBUG = false;

    static Object sLock = new Object();
    static TwincodePacketProvider sTwincodePacketProvider = null;

    //
    // Public Methods
    //

    /**
     * Install twincode extension providers
     */
    public static void init() {

        synchronized (sLock) {
            if (null == sTwincodePacketProvider) {

                sTwincodePacketProvider = new TwincodePacketProvider();
                ProviderManager.getInstance().addIQProvider(TwincodeIQ.EVROREN_NAME, TwincodeIQ.EVROREN_NAME_SPACE, sTwincodePacketProvider);
            }
        }
    }

    //
    // Override IQProvider Methods
    //

    /*
     * IQProvider Methods
     */

    @Override
    public IQ parseIQ(final XmlPullParser parser) throws Exception {

        // Reads the service attribute with no namespace. A missing attribute gives null, which
        // matches no branch below.
        String service = parser.getAttributeValue("", "service");
        EvrorenIQ result = null;
        if (TwincodeFactoryServiceIQ.TWINCODE_SERVICE.equals(service)) {
            result = new TwincodeFactoryServiceIQ();

        } else if ("inbound".equals(service)) {
            result = new TwincodeInboundServiceIQ();

        } else if ("outbound".equals(service)) {
            result = new TwincodeOutboundServiceIQ();

        } else if ("switch".equals(service)) {
            result = new TwincodeSwitchServiceIQ();
        }

        // An unknown or absent service leaves result null, and null is returned. Otherwise the new
        // IQ reads its own content from the parser.
        if (null != result) {
            result.parseIQ(parser);
        }

        return result;
    }
}
