/*
 * Carries only a name, with the type attribute alone telling what it is.
 */
package org.evroren.device.android.evroren.datatype;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A named entry without a value, written as an empty element.
 */
public class VoidData extends Data {

    public VoidData() {
    }

    public VoidData(String name) {
        super(name);
    }

    @Override
    public String getType() {

        return "void";
    }

    @Override
    public boolean isVoidData() {

        return true;
    }

    //
    // Package methods
    //

    @Override
    void contentToXml(StringBuilder stringBuilder) {
    }

    @Override
    void parseContent(XmlPullParser parser) throws XmlPullParserException, IOException {

        // Consumes up to the field's end tag so parseValues continues from there; text in the
        // field is discarded and a child element makes nextText throw.
        parser.nextText();
    }
}
