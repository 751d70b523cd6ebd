/*
 * Builds and reads a custom XMPP IQ packet: a child element with a chosen name and namespace,
 * attributes for service, request id, action and version, and a nested record of typed named
 * values. A sender fills the attributes with setters and the record with the add methods, and
 * getChildElementXML writes them out. A receiver calls parseIQ on a parser positioned at the child
 * element, which fills the attributes and replaces the record. The typed getters then read values
 * back, falling back to defaults when a value is missing or has another kind.
 */
package org.evroren.device.android.evroren;

import android.util.Log;

import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.packet.IQ;
import org.evroren.device.android.evroren.datatype.ArrayData;
import org.evroren.device.android.evroren.datatype.BooleanData;
import org.evroren.device.android.evroren.datatype.CDATAData;
import org.evroren.device.android.evroren.datatype.Data;
import org.evroren.device.android.evroren.datatype.LongData;
import org.evroren.device.android.evroren.datatype.PrimitiveData;
import org.evroren.device.android.evroren.datatype.RecordData;
import org.evroren.device.android.evroren.datatype.StringData;
import org.xmlpull.v1.XmlPullParser;

public class EvrorenIQ extends IQ {
    private static final String LOG_TAG = "EvrorenIQ";
    private static final boolean DEBUG = false;

    private static final String EVROREN_DATA_NAME_SPACE = "urn:xmpp:evroren:data:1";

    private String mName;
    /**
     * parseIQ accepts an element only when both its name and its namespace equal the ones given
     * here.
     */
    private String mNamespace;
    private String mService;
    private String mAction;
    private String mError;
    private String mVersion;
    /**
     * Stays 0 unless set, and parseIQ resets it to 0 when the attribute is not a number.
     */
    private long mRequestId = 0L;
    private RecordData mRecordData;

    //
    // Public Methods
    //

    public EvrorenIQ(String name, String namespace) {
        if (DEBUG) {
            Log.d(LOG_TAG, "EvrorenIQ: name=" + name + " namespace=" + namespace);
        }

        mName = name;
        mNamespace = namespace;
        // An empty record is ready from the start, so values can be added before sending and
        // getters return their defaults before parsing.
        mRecordData = new RecordData();
    }

    public void setService(String service) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setService: service=" + service);
        }

        mService = service;
    }

    public String getAction() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getAction");
        }

        return mAction;
    }

    public void setAction(String action) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setAction: action=" + action);
        }

        mAction = action;
    }

    public String getVersion() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getVersion");
        }

        return mVersion;
    }

    public void setVersion(String version) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setVersion: version=" + version);
        }

        mVersion = version;
    }

    public long getRequestId() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getRequestId");
        }

        return mRequestId;
    }

    public void setRequestId(long requestId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setRequestId: requestId=" + requestId);
        }

        mRequestId = requestId;
    }

    public void setTo(String user, String domain) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setTo: user=" + user + " domain=" + domain);
        }

        setTo(user + "@" + domain);
    }

    //
    // Data Methods
    //

    public Data getData(String name) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getData: name=" + name);
        }

        return mRecordData.getData(name);
    }

    public boolean getBooleanValue(String name) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getBooleanValue: name=" + name);
        }

        Data data = mRecordData.getData(name);
        // A missing entry, or one that is not primitive, reads as false.
        return data != null && data.isPrimitiveData() ? ((PrimitiveData) data).getBooleanValue() : false;
    }

    public long getLongValue(String name) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getLongValue: name=" + name);
        }

        Data data = mRecordData.getData(name);
        // A missing or non-primitive entry reads as 0.
        return data != null && data.isPrimitiveData() ? ((PrimitiveData) data).getLongValue() : 0L;
    }

    public String getStringValue(String name) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getStringValue: name=" + name);
        }

        // Both primitive and CDATA entries yield text; arrays and missing names yield null.
        Data data = mRecordData.getData(name);
        if (data != null) {
            if (data.isPrimitiveData()) {
                return ((PrimitiveData) data).getStringValue();

            } else if (data.isCDATAData()) {
                return ((CDATAData) data).getStringValue();

            } else {
                return null;
            }

        } else {
            return null;
        }
    }

    public UUID getUUIDValue(String name) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getUUIDValue: name=" + name);
        }

        String value = getStringValue(name);

        // A present value that is not valid UUID text makes UUID.fromString throw
        // IllegalArgumentException.
        return value == null ? null : UUID.fromString(value);
    }

    public BaseService.ErrorCode getErrorCodeValue(String name) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getErrorCodeValue: name=" + name);
        }

        String value = getStringValue(name);
        // Maps the server's error names to codes; a missing or unrecognised name also gives
        // BAD_REQUEST, the same result as "bad-request".
        if ("bad-request".equals(value)) {

            return BaseService.ErrorCode.BAD_REQUEST;

        } else if ("feature-not-implemented".equals(value)) {

            return BaseService.ErrorCode.FEATURE_NOT_IMPLEMENTED;

        } else if ("internal-server-error".equals(value)) {

            return BaseService.ErrorCode.SERVER_ERROR;

        } else if ("item-not-found".equals(value)) {

            return BaseService.ErrorCode.ITEM_NOT_FOUND;

        } else if ("library-too-old".equals(value)) {

            return BaseService.ErrorCode.LIBRARY_TOO_OLD;

        } else if ("service-unavailable".equals(value)) {

            return BaseService.ErrorCode.SERVICE_UNAVAILABLE;

        } else {

            return BaseService.ErrorCode.BAD_REQUEST;
        }
    }

    public List<String> getStringValues(String name) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getStringValues: name=" + name);
        }

        Data data = mRecordData.getData(name);
        // Only array entries qualify; a missing name or another kind gives null, not an empty
        // list.
        if (data != null && data.isArrayData()) {

            return ((ArrayData)data).getStringValues();

        } else {

            return null;
        }
    }

    public int recordDataSize() {
        if (DEBUG) {
            Log.d(LOG_TAG, "recordDataSize");
        }

        return mRecordData.size();
    }

    public void addData(Data data) {
        if (DEBUG) {
            Log.d(LOG_TAG, "addData: data=" + data);
        }

        mRecordData.addData(data);
    }

    public void addBooleanValue(String name, Boolean value) {
        if (DEBUG) {
            Log.d(LOG_TAG, "addBooleanValue: name=" + name + " value=" + value);
        }

        mRecordData.addData(new BooleanData(name, value));
    }

    public void addLongValue(String name, long value) {
        if (DEBUG) {
            Log.d(LOG_TAG, "addLongValue: name=" + name + " value=" + value);
        }

        mRecordData.addData(new LongData(name, value));
    }

    public void addStringValue(String name, String value) {
        if (DEBUG) {
            Log.d(LOG_TAG, "addStringValue: name=" + name + " value=" + value);
        }

        mRecordData.addData(new StringData(name, value));
    }

    public void addUUIDValue(String name, UUID value) {
        if (DEBUG) {
            Log.d(LOG_TAG, "addUUIDValue: name=" + name + " value=" + value);
        }

        // value must not be null, because toString() is called on it; it is stored as text, which
        // getUUIDValue parses back.
        mRecordData.addData(new StringData(name, value.toString()));
    }

    //
    // Override IQ Methods
    //

    @Override
    public String getChildElementXML() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getChildElementXML");
        }

        // Example: name "q", namespace "ns", request id 5, action "get", no service or version
        // gives <q xmlns='ns' request-id='5' action='get'><x
        // xmlns='urn:xmpp:evroren:data:1'>…</x></q>. The service and version attributes appear
        // only when set; request-id and action are always written.
        StringBuilder sb = new StringBuilder();
        sb.append("<");
        sb.append(mName);
        sb.append(" xmlns='");
        sb.append(mNamespace);
        sb.append("'");
        if (mService != null) {
            sb.append(" service='");
            sb.append(mService);
            sb.append("'");
        }
        sb.append(" request-id='");
        sb.append(mRequestId);
        sb.append("'");
        sb.append(" action='");
        sb.append(mAction);
        sb.append("'");
        if (mVersion != null) {
            sb.append(" version='");
            sb.append(mVersion);
            sb.append("'");
        }
        sb.append(">");

        sb.append("<x xmlns='");
        sb.append(EVROREN_DATA_NAME_SPACE);
        sb.append("'>");

        // The record writes its entries into the same builder, between the opening and closing x
        // tags.
        mRecordData.toXml(sb);

        sb.append("</x>");

        sb.append("</");
        sb.append(mName);
        sb.append(">");

        return sb.toString();
    }

    public void parseIQ(XmlPullParser parser) {
        if (DEBUG) {
            Log.d(LOG_TAG, "parseIQ: parser=" + parser);
        }

        // The parser must sit on the start tag of this element; on a mismatch the fields are left
        // untouched and only a log line is written.
        if (mName.equals(parser.getName()) && mNamespace.equals(parser.getNamespace())) {
            // Absent attributes read as null, so a parse overwrites any service or action set
            // earlier with null when the packet lacks them.
            mAction = parser.getAttributeValue("", "action");
            mService = parser.getAttributeValue("", "service");
            String value = parser.getAttributeValue("", "request-id");
            if (value != null) {
                try {
                    mRequestId = Long.parseLong(value);

                } catch (Exception exception) {
                    mRequestId = 0L;
                }
            }
            mError = parser.getAttributeValue("", "error");

            try {
                // next() reports text events, so any whitespace or text between the element and
                // its x child makes this check fail.
                if (parser.next() == XmlPullParser.START_TAG && "x".equals(parser.getName()) && EVROREN_DATA_NAME_SPACE.equals(parser.getNamespace())) {
                    // Moves to the first child of x, which must carry type='record' for the record
                    // to be read.
                    parser.next();

                    value = parser.getAttributeValue("", "type");
                    if (!"record".equals(value)) {
                        Log.e(LOG_TAG, "EvrorenIQ: type=" + value);

                    } else {
                        // A fresh record replaces the old one, so entries added earlier are
                        // discarded even if parsing then stops partway.
                        mRecordData = new RecordData();
                        mRecordData.parse(parser);
                    }

                } else {

                    Log.e(LOG_TAG, "EvrorenIQ: name=" + parser.getName() + " namespace=" + parser.getNamespace());
                }

            } catch (Exception exception) {
                // Parser errors are logged and not rethrown, so the IQ keeps whatever attributes
                // and record entries were read before the failure.
                Log.e(LOG_TAG, "TwinnlifeIQ: exception=" + exception);
            }

        } else {
            Log.e(LOG_TAG, "TwinnlifeIQ: name=" + parser.getName() + " namespace=" + parser.getNamespace());
        }
    }
}
