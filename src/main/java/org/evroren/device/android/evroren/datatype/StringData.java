/*
 * A text entry that can also be read as a number or a flag.
 */
package org.evroren.device.android.evroren.datatype;

public class StringData extends PrimitiveData<String> {

    public StringData() {
    }

    public StringData(String name, String value) {
        super(name, value);
    }

    @Override
    public String getType() {

        return "string";
    }

    @Override
    public long getLongValue() {

        // Text that is not a whole number, or a null value, gives 0; for example "42" gives 42 and
        // "4.2" gives 0.
        try {
            return Long.parseLong(mValue);

        } catch (NumberFormatException exception) {
            return 0L;
        }
    }

    @Override
    public boolean getBooleanValue() {

        return Boolean.parseBoolean(mValue);
    }

    @Override
    String fromXml(String value) {

        return value;
    }
}
