/*
 * Holds an ordered list of entries that is written as consecutive child fields and read back
 * through Data.parseValues, keeping document order. Two bridges convert between the list and
 * BaseService attribute lists, and getStringValues flattens it to text. Each of these three
 * handles only some kinds of entry and skips the rest without error.
 */
package org.evroren.device.android.evroren.datatype;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.evroren.device.android.evroren.BaseService;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An ordered list of entries, unnamed unless they are attributes.
 */
public class ArrayData extends Data {

    /**
     * Kept in insertion or document order; getValues hands out this list itself, so changes made
     * through it change the array.
     */
    private final List<Data> mValues = new ArrayList<>();

    public ArrayData() {
    }

    public ArrayData(String name) {
        super(name);
    }

    @Override
    public String getType() {

        return "array";
    }

    @Override
    public boolean isArrayData() {

        return true;
    }

    public void addData(Data data) {

        mValues.add(data);
    }

    /**
     * Adds the string, long, bitmap and void attributes as named entries.
     */
    public void addData(List<BaseService.AttributeNameValue> attributes) {

        // Attributes of any other subclass are skipped. Example: a string attribute named title
        // with value Hi, then a void attribute named mute, add a StringData and a VoidData with
        // those names, in that order.
        for (BaseService.AttributeNameValue attribute : attributes) {
            if (attribute instanceof BaseService.AttributeNameStringValue) {
                mValues.add(new StringData(attribute.name, (String) attribute.value));

            } else if (attribute instanceof BaseService.AttributeNameLongValue) {
                mValues.add(new LongData(attribute.name, (Long) attribute.value));

            } else if (attribute instanceof BaseService.AttributeNameBitmapValue) {
                mValues.add(new BitmapData(attribute.name, (Bitmap) attribute.value));

            } else if (attribute instanceof BaseService.AttributeNameVoidValue) {
                mValues.add(new VoidData(attribute.name));
            }
        }
    }

    public List<Data> getValues() {

        return mValues;
    }

    /**
     * The string, long, bitmap and void entries as attributes.
     */
    public List<BaseService.AttributeNameValue> getData() {

        // Other entries are left out; for a list built by addData(List) this gives back attributes
        // with the same names and in the same order.
        List<BaseService.AttributeNameValue> attributes = new ArrayList<>();
        for (Data data : mValues) {
            if (data instanceof StringData) {
                attributes.add(new BaseService.AttributeNameStringValue(data.getName(), ((StringData) data).getValue()));

            } else if (data instanceof LongData) {
                attributes.add(new BaseService.AttributeNameLongValue(data.getName(), ((LongData) data).getValue()));

            } else if (data instanceof BitmapData) {
                attributes.add(new BaseService.AttributeNameBitmapValue(data.getName(), ((BitmapData) data).getValue()));

            } else if (data.isVoidData()) {
                attributes.add(new BaseService.AttributeNameVoidValue(data.getName()));
            }
        }

        return attributes;
    }

    /**
     * The primitive and CDATA entries as strings.
     */
    public List<String> getStringValues() {

        List<String> values = new ArrayList<>();
        for (Data data : mValues) {
            // Boolean entries give "true" or "false"; a string, long or boolean entry with no
            // value adds null; void, array and record entries add nothing.
            if (data.isPrimitiveData()) {
                values.add(((PrimitiveData<?>) data).getStringValue());

            } else if (data.isCDATAData()) {
                values.add(((CDATAData) data).getStringValue());
            }
        }

        return values;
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

        // Reads the children up to this field's end tag, appending them after any entries already
        // present.
        parseValues(parser, mValues);
    }
}
