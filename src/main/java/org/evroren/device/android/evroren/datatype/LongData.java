/*
 * A whole-number entry; text that Long.valueOf cannot parse throws NumberFormatException out of
 * the parse.
 */
package org.evroren.device.android.evroren.datatype;

public class LongData extends PrimitiveData<Long> {

    public LongData() {
    }

    public LongData(String name, Long value) {
        super(name, value);
    }

    @Override
    public String getType() {

        return "long";
    }

    @Override
    public long getLongValue() {

        // A missing value reads as 0.
        return mValue == null ? 0L : mValue;
    }

    @Override
    Long fromXml(String value) {

        return Long.valueOf(value);
    }
}
