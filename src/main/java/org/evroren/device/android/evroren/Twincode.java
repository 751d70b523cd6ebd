/*
 * Describes a twincode by its UUID, its named attribute values and one of four facets, which
 * callers read through getFacet or test through the four boolean methods.
 */
package org.evroren.device.android.evroren;

import java.util.List;
import java.util.UUID;

/*
 * Base interfaces
 */

@SuppressWarnings("UnusedDeclaration")
public interface Twincode {

    /*
     * Public Enumerations
     */

    /**
     * Twincode facet.
     */
    public enum TwincodeFacet {
        FACTORY,
        INBOUND,
        OUTBOUND,
        SWITCH,
    }

    public boolean isTwincodeFactory();

    public boolean isTwincodeInbound();

    public boolean isTwincodeOutbound();

    public boolean isTwincodeSwitch();

    public TwincodeFacet getFacet();

    public UUID getId();

    public List<BaseService.AttributeNameValue> getAttributes();

    /**
     * The value comes back as Object, so callers cast it to the type they expect.
     */
    public Object getAttribute(String name);
}
