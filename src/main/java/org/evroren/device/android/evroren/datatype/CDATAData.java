/*
 * Carries free text that is written unescaped and read back whole with nextText.
 */
package org.evroren.device.android.evroren.datatype;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A text entry written as a CDATA section; a "]]>" in the text is split over two sections.
 */
public class CDATAData extends Data {

    private String mValue;

    public CDATAData() {
    }

    public CDATAData(String name, String value) {
        super(name);

        mValue = value;
    }

    public String getStringValue() {

        return mValue;
    }

    @Override
    public String getType() {

        return "cdata";
    }

    @Override
    public boolean isCDATAData() {

        return true;
    }

    //
    // Package methods
    //

    @Override
    void contentToXml(StringBuilder stringBuilder) {

        // A null value writes an empty field, which nextText reads back as an empty string, not
        // null.
        if (mValue != null) {
            stringBuilder.append("<![CDATA[");
            // Example: a]]>b is written as <![CDATA[a]]]]><![CDATA[>b]]>; the first section ends
            // after a]] and the second starts with >, so the reader gets a]]>b back.
            stringBuilder.append(mValue.replace("]]>", "]]]]><![CDATA[>"));
            stringBuilder.append("]]>");
        }
    }

    @Override
    void parseContent(XmlPullParser parser) throws XmlPullParserException, IOException {

        mValue = parser.nextText();
    }
}
