/*
 * Holds one outbound twincode (id, modification date, a timestamp and named attributes) and moves
 * it to and from a binary record. serialize writes the record through a DataOutputStream and hands
 * each attribute to BaseServiceImpl; deserialize reads fields back in the same order. The
 * timestamp is not part of the record, so a deserialized instance starts at 0 until setTimestamp
 * is called. ToTwincodeOutbound wraps an instance as the public TwincodeOutbound interface, taking
 * its own copy of the attribute list, and compares only by id and modification date.
 */
package org.evroren.device.android.evroren.twincode.outbound;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.BaseServiceImpl;
import org.evroren.device.android.evroren.Twincode;
import org.evroren.device.android.evroren.TwincodeOutboundService;

class TwincodeOutboundImpl {
    private static final String LOG_TAG = "TwincodeOutboundImpl";
    private static final boolean DEBUG = false;

    private final UUID mId;
    private final long mModificationDate;
    /**
     * Volatile so a value stored by setTimestamp on one thread is seen by getTimestamp on another
     * without locking.
     */
    private volatile long mTimestamp;
    /**
     * Stored as passed to the constructor, not copied, so later changes to the caller's list show
     * up in serialize and toString.
     */
    private final List<BaseService.AttributeNameValue> mAttributes;

    /*
     * Constructors
     */

    public TwincodeOutboundImpl(UUID id, long modificationDate, long timestamp, List<BaseService.AttributeNameValue> attributes) {

        mId = id;
        mModificationDate = modificationDate;
        mTimestamp = timestamp;
        mAttributes = attributes;
    }

    public UUID getId() {

        return mId;
    }

    public long getModificationDate() {

        return mModificationDate;
    }

    long getTimestamp() {

        return mTimestamp;
    }

    void setTimestamp(long timestamp) {

        mTimestamp = timestamp;
    }

    /**
     * Layout: UUID as two longs, modification date, attribute count, then each attribute. The
     * timestamp is not written. Errors are logged and false is returned, as a partial record can
     * be left in the stream.
     */
    public boolean serialize(DataOutputStream dataOutputStream) {

        try {
            dataOutputStream.writeLong(mId.getMostSignificantBits());
            dataOutputStream.writeLong(mId.getLeastSignificantBits());
            dataOutputStream.writeLong(mModificationDate);

            dataOutputStream.writeInt(mAttributes.size());
            for (BaseService.AttributeNameValue attribute : mAttributes) {
                BaseServiceImpl.serialize(attribute, dataOutputStream);
            }
        } catch (Exception exception) {
            Log.e(LOG_TAG, "serialize exception=" + exception);

            return false;
        }

        return true;
    }

    public static TwincodeOutboundImpl deserialize(DataInputStream dataInputStream) {

        TwincodeOutboundImpl twincodeOutbound = null;
        try {
            // Java evaluates arguments left to right, so the first readLong gives the most
            // significant bits, matching the order serialize writes them.
            UUID id = new UUID(dataInputStream.readLong(), dataInputStream.readLong());
            long modificationDate = dataInputStream.readLong();

            List<BaseService.AttributeNameValue> attributes = new ArrayList<>();
            // A negative or zero count skips the loop and yields an empty list. Attributes for
            // which BaseServiceImpl.deserialize returns null are dropped, so the list can end up
            // shorter than the count.
            int attributesSize = dataInputStream.readInt();
            for (int i = 0; i < attributesSize; i++) {
                BaseService.AttributeNameValue attribute = BaseServiceImpl.deserialize(dataInputStream);
                if (attribute != null) {
                    attributes.add(attribute);
                }
            }

            // The record carries no timestamp, so it is set to 0 here.
            twincodeOutbound = new TwincodeOutboundImpl(id, modificationDate, 0, attributes);

        } catch (Exception exception) {
            // Any failure, for example an EOFException on a truncated record, is only logged;
            // twincodeOutbound is still null, so the caller gets null.
            Log.e(LOG_TAG, "deserialize exception=" + exception);
        }

        return twincodeOutbound;
    }

    public String toString() {

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("TwincodeOutboundImpl");
        stringBuilder.append("\n");
        stringBuilder.append(" id:               ");
        stringBuilder.append(mId);
        stringBuilder.append("\n");
        stringBuilder.append(" modificationDate: ");
        stringBuilder.append(mModificationDate);
        stringBuilder.append("\n");
        stringBuilder.append(" timeStamp:        ");
        stringBuilder.append(mTimestamp);
        stringBuilder.append("\n");
        stringBuilder.append(" attributes:");
        stringBuilder.append("\n");
        for (BaseService.AttributeNameValue attribute : mAttributes) {
            stringBuilder.append("  ");
            stringBuilder.append(attribute.name);
            stringBuilder.append(" ");
            // Bitmap values are printed as "-" rather than their contents.
            if (attribute.value instanceof Bitmap) {
                stringBuilder.append("-");
            } else {
                stringBuilder.append(attribute.value);
            }
            stringBuilder.append("\n");
        }

        return stringBuilder.toString();
    }

    /**
     * Snapshot of an outbound twincode for the public interface. The attribute list is copied at
     * construction, so later changes to the source instance's list do not reach it. The timestamp
     * is not carried over.
     */
    static class ToTwincodeOutbound implements TwincodeOutboundService.TwincodeOutbound {

        private final UUID mId;
        private final long mModificationDate;
        private final List<BaseService.AttributeNameValue> mAttributes;

        public ToTwincodeOutbound(TwincodeOutboundImpl twincodeOutbound) {

            mId = twincodeOutbound.mId;
            mModificationDate = twincodeOutbound.mModificationDate;
            mAttributes = new ArrayList<>(twincodeOutbound.mAttributes);
        }

        @Override
        public UUID getId() {

            return mId;
        }

        @Override
        public Twincode.TwincodeFacet getFacet() {

            return Twincode.TwincodeFacet.OUTBOUND;
        }

        @Override
        public boolean isTwincodeFactory() {

            return false;
        }

        @Override
        public boolean isTwincodeInbound() {

            return false;
        }

        @Override
        public boolean isTwincodeOutbound() {

            return true;
        }

        @Override
        public boolean isTwincodeSwitch() {

            return false;
        }

        @Override
        public List<BaseService.AttributeNameValue> getAttributes() {

            return mAttributes;
        }

        @Override
        public Object getAttribute(String name) {

            // Linear search: with duplicate names the first match wins; null is returned both when
            // no attribute matches and when the matching value is null. A null name throws
            // NullPointerException once the list is non-empty.
            Object result = null;
            for (BaseService.AttributeNameValue attribute : mAttributes) {
                if (name.equals(attribute.name)) {
                    result = attribute.value;
                    break;
                }
            }

            return result;
        }

        /**
         * Check if two twincode outbound instances refer to the same Twincode and have the same modification date.
         *
         * @param object The object to compare
         * @return true if the other object is identical
         */
        @Override
        public boolean equals(Object object) {

            // Attributes are ignored, so two snapshots with the same id and modification date are
            // equal even if their attributes differ; hashCode uses the same two fields.
            boolean result = false;
            if (this == object) {
                result = true;

            } else if (object == null || !(object instanceof ToTwincodeOutbound)) {
                result = false;
            } else {
                ToTwincodeOutbound to = ((ToTwincodeOutbound) object);
                result = to.mId.equals(mId) && to.mModificationDate == mModificationDate;
            }

            return result;

        }

        @Override
        public int hashCode() {
            // 527 is 17 * 31. The long date is folded into an int by XOR-ing its high and low
            // halves; for a date of 0x100000005, (d >>> 32) is 1, d ^ 1 is 0x100000004, and the
            // int cast keeps 4.
            return (527 + this.mId.hashCode()) * 31 + (int) (mModificationDate ^ (mModificationDate >>> 32));
        }

        public String toString() {

            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append("TwincodeOutbound");
            stringBuilder.append("\n");
            stringBuilder.append(" id:         ");
            stringBuilder.append(mId);
            stringBuilder.append("\n");
            stringBuilder.append(" attributes:");
            stringBuilder.append("\n");
            for (BaseService.AttributeNameValue attribute : getAttributes()) {
                stringBuilder.append("  ");
                stringBuilder.append(attribute.name);
                stringBuilder.append(": ");
                if (attribute.value instanceof Bitmap) {
                    stringBuilder.append("-");
                } else {
                    stringBuilder.append(attribute.value);
                }
                stringBuilder.append("\n");
            }

            return stringBuilder.toString();
        }
    }
}
