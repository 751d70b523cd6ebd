/*
 * Round-trip tests for the datatype classes. Each test builds data objects, writes them with toXml
 * into a StringBuilder, feeds the text to a namespace-aware parser from newParser, and parses it
 * into fresh objects whose values and types are then compared. The first test covers a record
 * holding every primitive kind, an array, a nested record and an array of records. The second
 * covers a list of attribute name/value pairs, including a bitmap, read from the very start of the
 * document. Robolectric supplies the Android Bitmap and Color classes.
 */
package org.evroren.device.android.evroren.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.evroren.device.android.evroren.BaseService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * Builds a parser over the string with namespace processing on. The parser is left before its
     * first event, so each caller decides whether to advance it before handing it to parse.
     */
    private static XmlPullParser newParser(String xml) throws Exception {

        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        return parser;
    }

    @Test
    public void recordReadsBackEveryKindAndNesting() throws Exception {

        RecordData record = new RecordData();
        // The value mixes an apostrophe, angle brackets, an ampersand and double quotes, so
        // reading it back shows that toXml escapes each of them and parse restores them.
        record.addData(new StringData("text", "it's <a> & \"b\""));
        record.addData(new LongData("long", 1234567890123L));
        record.addData(new BooleanData("flag", true));
        record.addData(new VoidData("nothing"));
        // The CDATA value contains the ]]> terminator itself, which cannot sit inside a single
        // CDATA section as written; the read-back must still give it unchanged.
        record.addData(new CDATAData("content", "<x>]]></x>"));
        ArrayData ids = new ArrayData("ids");
        // Array items carry a null name; they are identified only by their position and the
        // array's own name.
        ids.addData(new StringData(null, "a"));
        ids.addData(new StringData(null, "b"));
        record.addData(ids);
        RecordData nested = new RecordData("nested");
        nested.addData(new LongData("n", -7L));
        record.addData(nested);
        ArrayData records = new ArrayData("records");
        // An unnamed record inside an array, read back further down by position through
        // getValues().get(0).
        RecordData item = new RecordData();
        item.addData(new StringData("object-id", "x"));
        records.addData(item);
        record.addData(records);
        StringBuilder stringBuilder = new StringBuilder();
        record.toXml(stringBuilder);

        XmlPullParser parser = newParser(stringBuilder.toString());
        // One next() moves the parser onto the root start tag before parse is called.
        parser.next();
        RecordData read = new RecordData();
        read.parse(parser);

        // parse ends on the record's own end tag.
        assertEquals(XmlPullParser.END_TAG, parser.getEventType());
        // Nothing follows the root element, so the very next event ends the document.
        assertEquals(XmlPullParser.END_DOCUMENT, parser.next());
        // Eight is one entry per addData call on the root: text, long, flag, nothing, content,
        // ids, nested and records.
        assertEquals(8, read.size());
        assertEquals("it's <a> & \"b\"", ((PrimitiveData<?>) read.getData("text")).getStringValue());
        assertEquals(1234567890123L, ((PrimitiveData<?>) read.getData("long")).getLongValue());
        assertTrue(((PrimitiveData<?>) read.getData("flag")).getBooleanValue());
        assertTrue(read.getData("nothing").isVoidData());
        assertEquals("<x>]]></x>", ((CDATAData) read.getData("content")).getStringValue());
        assertEquals(Arrays.asList("a", "b"), ((ArrayData) read.getData("ids")).getStringValues());
        assertEquals(-7L, ((PrimitiveData<?>) ((RecordData) read.getData("nested")).getData("n")).getLongValue());
        RecordData readItem = (RecordData) ((ArrayData) read.getData("records")).getValues().get(0);
        assertEquals("x", ((PrimitiveData<?>) readItem.getData("object-id")).getValue());
    }

    @Test
    public void attributesReadBackFromADocument() throws Exception {

        // A 4x3 bitmap with one red pixel at (1, 2) and the rest left at their initial value;
        // sameAs later compares every pixel, so a lost or shifted pixel fails.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(1, 2, Color.RED);
        List<BaseService.AttributeNameValue> attributes = Arrays.asList(
                new BaseService.AttributeNameStringValue("s", "v"),
                new BaseService.AttributeNameLongValue("l", 5L),
                new BaseService.AttributeNameBitmapValue("b", bitmap),
                new BaseService.AttributeNameVoidValue("n"));
        ArrayData arrayData = new ArrayData();
        // The whole list goes in as one element: the parsed document below holds a single value,
        // an ArrayData whose getData gives the four attributes back.
        arrayData.addData(attributes);
        StringBuilder stringBuilder = new StringBuilder();
        arrayData.toXml(stringBuilder);

        // Read from the start of the document, as RepositoryServiceImpl.deserialize does.
        ArrayData document = new ArrayData();
        // Unlike the first test, the parser is not advanced first, so parse must step from the
        // document start to the root itself.
        document.parse(newParser(stringBuilder.toString()));

        assertEquals(1, document.getValues().size());
        List<BaseService.AttributeNameValue> read = ((ArrayData) document.getValues().get(0)).getData();
        assertEquals(4, read.size());
        assertTrue(read.get(0) instanceof BaseService.AttributeNameStringValue);
        assertEquals("v", read.get(0).value);
        assertTrue(read.get(1) instanceof BaseService.AttributeNameLongValue);
        assertEquals(5L, read.get(1).value);
        assertTrue(read.get(2) instanceof BaseService.AttributeNameBitmapValue);
        assertTrue(bitmap.sameAs((Bitmap) read.get(2).value));
        assertTrue(read.get(3) instanceof BaseService.AttributeNameVoidValue);
        // The void attribute carries no value, so only its name is checked.
        assertEquals("n", read.get(3).name);
    }
}
