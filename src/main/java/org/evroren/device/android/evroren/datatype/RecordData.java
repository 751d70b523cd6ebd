/*
 * Holds named entries written as consecutive child fields and read back by Data.parseValues.
 * Lookups walk the list, so duplicate names are all kept but only the first is found.
 */
package org.evroren.device.android.evroren.datatype;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A list of named entries, looked up by name.
 */
public class RecordData extends Data {

    /**
     * Kept in insertion or document order.
     */
    private final List<Data> mValues = new ArrayList<>();

    public RecordData() {
    }

    public RecordData(String name) {
        super(name);
    }

    @Override
    public String getType() {

        return "record";
    }

    @Override
    public boolean isRecordData() {

        return true;
    }

    public void addData(Data data) {

        mValues.add(data);
    }

    /**
     * Returns the first entry with this name, or null.
     */
    public Data getData(String name) {

        for (Data data : mValues) {
            // name must not be null, since equals is called on it; entries without a name never
            // match.
            if (name.equals(data.getName())) {

                return data;
            }
        }

        return null;
    }

    public int size() {

        return mValues.size();
    }

    //
    // Package methods
    //

    @Override
    void contentToXml(StringBuilder stringBuilder) {

        for (Data data : mValues) {
            data.toXml(stringBuilder);
        }
    }

    @Override
    void parseContent(XmlPullParser parser) throws XmlPullParserException, IOException {

        // Appends the parsed children after any entries already present.
        parseValues(parser, mValues);
    }
}
