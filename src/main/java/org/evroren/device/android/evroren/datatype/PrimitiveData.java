/*
 * Base for the entries that hold one value: subclasses give the type name and the conversion from
 * text, and may override the typed getters, which here return 0, false or null.
 */
package org.evroren.device.android.evroren.datatype;

import android.graphics.Bitmap;

import java.io.IOException;

import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An entry holding one value, written as the escaped text of getStringValue() and read back
 * through fromXml.
 */
public abstract class PrimitiveData<T> extends Data {

    protected T mValue;

    public PrimitiveData() {
    }

    public PrimitiveData(String name, T value) {
        super(name);

        mValue = value;
    }

    public T getValue() {

        return mValue;
    }

    public String getStringValue() {

        return mValue == null ? null : mValue.toString();
    }

    public long getLongValue() {

        return 0L;
    }

    public boolean getBooleanValue() {

        return false;
    }

    public Bitmap getBitmapValue() {

        return null;
    }

    @Override
    public boolean isPrimitiveData() {

        return true;
    }

    //
    // Package methods
    //

    abstract T fromXml(String value);

    @Override
    void contentToXml(StringBuilder stringBuilder) {

        String value = getStringValue();
        if (value != null) {
            // Escaped so that markup characters in the value cannot end the field early; a null
            // value writes an empty field.
            stringBuilder.append(StringUtils.escapeForXML(value));
        }
    }

    @Override
    void parseContent(XmlPullParser parser) throws XmlPullParserException, IOException {

        // nextText leaves the parser on this field's end tag, where parseValues expects it; a
        // child element inside the field makes it throw.
        mValue = fromXml(parser.nextText());
    }
}
