/*
 * A true/false entry read back with Boolean.valueOf, so any text other than "true" in some letter
 * case reads as false.
 */
package org.evroren.device.android.evroren.datatype;

public class BooleanData extends PrimitiveData<Boolean> {

    public BooleanData() {
    }

    public BooleanData(String name, Boolean value) {
        super(name, value);
    }

    @Override
    public String getType() {

        return "boolean";
    }

    @Override
    public boolean getBooleanValue() {

        // A missing value reads as false.
        return Boolean.TRUE.equals(mValue);
    }

    @Override
    Boolean fromXml(String value) {

        return Boolean.valueOf(value);
    }
}
