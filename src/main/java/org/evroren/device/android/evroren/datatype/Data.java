package org.evroren.device.android.evroren.datatype;

import java.io.IOException;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One entry of the data carried by the Evroren IQs. Every kind is written as
 * <field name='N' type='T'>...</field>, without the name attribute when the name is null, and is
 * read back by the class that its type attribute names.
 */
public abstract class Data {

    protected String mName;

    public Data() {
    }

    public Data(String name) {

        mName = name;
    }

    public String getName() {

        return mName;
    }

    public abstract String getType();

    public boolean isPrimitiveData() {

        return false;
    }

    public boolean isArrayData() {

        return false;
    }

    public boolean isRecordData() {

        return false;
    }

    public boolean isVoidData() {

        return false;
    }

    public boolean isCDATAData() {

        return false;
    }

    public void toXml(StringBuilder stringBuilder) {

        stringBuilder.append("<field");
        if (mName != null) {
            stringBuilder.append(" name='");
            stringBuilder.append(StringUtils.escapeForXML(mName));
            stringBuilder.append("'");
        }
        stringBuilder.append(" type='");
        stringBuilder.append(getType());
        stringBuilder.append("'>");
        contentToXml(stringBuilder);
        stringBuilder.append("</field>");
    }

    /**
     * Entered on the start tag of this entry, it takes the name from it and returns on the
     * matching end tag. Entered at the start of a document, it reads the entries up to its end.
     */
    public void parse(XmlPullParser parser) throws XmlPullParserException {

        if (parser.getEventType() == XmlPullParser.START_TAG) {
            mName = parser.getAttributeValue("", "name");
        }
        try {
            parseContent(parser);

        } catch (IOException exception) {
            throw new XmlPullParserException(exception.toString(), parser, exception);
        }
    }

    //
    // Package methods
    //

    abstract void contentToXml(StringBuilder stringBuilder);

    abstract void parseContent(XmlPullParser parser) throws XmlPullParserException, IOException;

    /**
     * Reads the child entries up to the end tag of the current element (or the end of the
     * document). Text between entries and entries of an unknown type are skipped.
     */
    static void parseValues(XmlPullParser parser, List<Data> values) throws XmlPullParserException, IOException {

        int eventType = parser.next();
        while (eventType != XmlPullParser.END_TAG && eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                Data data = newData(parser.getAttributeValue("", "type"));
                if (data != null) {
                    data.parse(parser);
                    values.add(data);

                } else {
                    int depth = 1;
                    while (depth > 0) {
                        eventType = parser.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            depth++;
                        } else if (eventType == XmlPullParser.END_TAG) {
                            depth--;
                        }
                    }
                }
            }
            eventType = parser.next();
        }
    }

    //
    // Private methods
    //

    private static Data newData(String type) {

        if ("string".equals(type)) {
            return new StringData();

        } else if ("long".equals(type)) {
            return new LongData();

        } else if ("boolean".equals(type)) {
            return new BooleanData();

        } else if ("bitmap".equals(type)) {
            return new BitmapData();

        } else if ("void".equals(type)) {
            return new VoidData();

        } else if ("cdata".equals(type)) {
            return new CDATAData();

        } else if ("array".equals(type)) {
            return new ArrayData();

        } else if ("record".equals(type)) {
            return new RecordData();

        } else {
            return null;
        }
    }
}
