/*
 * An EvrorenIQ bound to the twincode element name and namespace, the pair TwincodePacketProvider
 * registers its parser under.
 */
package org.evroren.device.android.evroren.twincode;

import org.evroren.device.android.evroren.EvrorenIQ;

public class TwincodeIQ extends EvrorenIQ {

    public static final String EVROREN_NAME_SPACE = "urn:xmpp:evroren:twincode:1";
    public static final String EVROREN_NAME = "twincode";

    public TwincodeIQ() {

        super(EVROREN_NAME, EVROREN_NAME_SPACE);
    }

}
