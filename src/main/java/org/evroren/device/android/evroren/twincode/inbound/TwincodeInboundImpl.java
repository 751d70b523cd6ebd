/*
 * Holds one inbound twincode as an id, a modification date, a changeable timestamp and a list of
 * name/value attributes, and converts it to and from a byte stream for storage. serialize writes
 * the id, date and attributes, and deserialize reads them back in the same order. deserialize sets
 * the timestamp to 0 because the timestamp is not part of the stream. ToTwincodeInbound wraps an
 * instance as a TwincodeInboundService.TwincodeInbound snapshot with its own copy of the attribute
 * list, and its equality depends only on id and modification date.
 */
package org.evroren.device.android.evroren.twincode.inbound;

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
import org.evroren.device.android.evroren.TwincodeInboundService;

class TwincodeInboundImpl {
    private static final String LOG_TAG = "TwincodeOutboundImpl";
    private static final boolean DEBUG = false;

    private final UUID mId;
    private final long mModificationDate;
    /**
     * volatile because it is the only field that changes after construction, and it is read and
     * set without a lock.
     */
    private volatile long mTimestamp;
    /**
     * The caller's list is kept as given, not copied; serialize and toString walk it directly.
     */
    private final List<BaseService.AttributeNameValue> mAttributes;

    public TwincodeInboundImpl(UUID id, long modificationDate, long timestamp, List<BaseService.AttributeNameValue> attributes) {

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
     * Layout: the id as two longs, most significant first, then the modification date as a long,
     * then the attribute count as an int, then each attribute. The fixed header is 8 + 8 + 8 + 4 =
     * 28 bytes. Exceptions are logged here, not thrown; false tells the caller.
     */
    public boolean serialize(DataOutputStream dataOutputStream) {
        if (DEBUG) {
            Log.d(LOG_TAG, "serialize: dataOutputStream=" + dataOutputStream);
        }

        try {
            dataOutputStream.writeLong(mId.getMostSignificantBits());
            dataOutputStream.writeLong(mId.getLeastSignificantBits());
            dataOutputStream.writeLong(mModificationDate);

            // The count goes before the entries so that deserialize knows how many attribute reads
            // follow.
            dataOutputStream.writeInt(mAttributes.size());
            for (BaseService.AttributeNameValue attribute : mAttributes) {
                BaseServiceImpl.serialize(attribute, dataOutputStream);
            }

        } catch (Exception exception) {
            // A failure partway leaves some bytes already in the stream; the storage providers
            // drop their buffer when this returns false.
            Log.e(LOG_TAG, "serialize exception=" + exception);

            return false;
        }

        return true;
    }

    public static TwincodeInboundImpl deserialize(DataInputStream dataInputStream) {
        if (DEBUG) {
            Log.d(LOG_TAG, "deserialize: dataInputStream=" + dataInputStream);
        }

        try {
            // Java evaluates arguments left to right, so the first long read becomes the most
            // significant bits, matching the write order in serialize.
            UUID id = new UUID(dataInputStream.readLong(), dataInputStream.readLong());
            long modificationDate = dataInputStream.readLong();

            List<BaseService.AttributeNameValue> attributes = new ArrayList<>();
            // A count of 0 gives an empty list, and a negative count also skips the loop and gives
            // an empty list.
            int count = dataInputStream.readInt();
            for (int i = 0; i < count; i++) {
                BaseService.AttributeNameValue nameValue = BaseServiceImpl.deserialize(dataInputStream);
                // Entries that BaseServiceImpl.deserialize returns as null are dropped, so the
                // list can be shorter than count.
                if (nameValue != null) {
                    attributes.add(nameValue);
                }
            }

            // The stream carries no timestamp, so it starts at 0 and the caller sets it through
            // setTimestamp.
            return new TwincodeInboundImpl(id, modificationDate, 0, attributes);

        } catch (Exception exception) {
            // Any failure, such as the stream ending before count attributes are read, gives null
            // instead of a partial object.
            Log.e(LOG_TAG, "deserialize exception=" + exception);

            return null;
        }
    }

    @Override
    public String toString() {
        if (DEBUG) {
            Log.d(LOG_TAG, "toString");
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("TwincodeInboundImpl\n");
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
            // Bitmap values print as a dash rather than the bitmap's string form.
            if (attribute.value instanceof Bitmap) {
                stringBuilder.append("-");
            } else {
                stringBuilder.append(attribute.value);
            }
            stringBuilder.append("\n");
        }

        return stringBuilder.toString();
    }

    //
    // Helper classes
    //

    static class ToTwincodeInbound implements TwincodeInboundService.TwincodeInbound {

        private final UUID mId;
        private final long mModificationDate;
        private final List<BaseService.AttributeNameValue> mAttributes;

        /**
         * Copies id and date and makes a new list holding the same AttributeNameValue objects.
         * Attributes added to or removed from the source later do not show here, but changes
         * inside a shared entry do.
         */
        public ToTwincodeInbound(TwincodeInboundImpl twincodeInboundImpl) {

            mId = twincodeInboundImpl.mId;
            mModificationDate = twincodeInboundImpl.mModificationDate;
            mAttributes = new ArrayList<>(twincodeInboundImpl.mAttributes);
        }

        @Override
        public UUID getId() {

            return mId;
        }

        @Override
        public Twincode.TwincodeFacet getFacet() {

            return Twincode.TwincodeFacet.INBOUND;
        }

        @Override
        public boolean isTwincodeFactory() {

            return false;
        }

        @Override
        public boolean isTwincodeInbound() {

            return true;
        }

        @Override
        public boolean isTwincodeOutbound() {

            return false;
        }

        @Override
        public boolean isTwincodeSwitch() {

            return false;
        }

        /**
         * Returns the wrapper's own list, not a further copy.
         */
        @Override
        public List<BaseService.AttributeNameValue> getAttributes() {

            return mAttributes;
        }

        /**
         * Linear scan in which the first attribute with that name wins. Null means either that no
         * attribute has the name or that its stored value is null. The name must be non-null
         * because equals is called on it.
         */
        @Override
        public Object getAttribute(String name) {
            if (DEBUG) {
                Log.d(LOG_TAG, "getAttribute: name=" + name);
            }

            for (BaseService.AttributeNameValue nameValue : mAttributes) {
                if (name.equals(nameValue.name)) {

                    return nameValue.value;
                }
            }

            return null;
        }

        @Override
        public boolean equals(Object object) {
            // Attributes are ignored: two wrappers with the same id and modification date are
            // equal even if their attribute lists differ.
            boolean result = (this == object);

            if (!result && object != null && object instanceof ToTwincodeInbound) {
                ToTwincodeInbound twincodeInbound = (ToTwincodeInbound) object;

                result = twincodeInbound.mId.equals(mId)
                        && twincodeInbound.mModificationDate == mModificationDate;
            }

            return result;
        }

        @Override
        public int hashCode() {

            int result = 17;
            // Combines only the fields that equals compares, so equal wrappers share a hash. The
            // date is folded into an int by xoring its halves: 0x0000000100000002 xor 1 gives
            // 0x0000000100000003, and the int cast keeps 3.
            result = 31 * result + mId.hashCode();
            result = 31 * result + (int) (mModificationDate ^ (mModificationDate >>> 32));
            return result;
        }

        @Override
        public String toString() {
            if (DEBUG) {
                Log.d(LOG_TAG, "toString");
            }

            StringBuilder stringBuilder = new StringBuilder();
            // Unlike the outer toString, this omits the modification date and the timestamp.
            stringBuilder.append("TwincodeInbound\n");
            stringBuilder.append(" id:         ");
            stringBuilder.append(mId);
            stringBuilder.append("\n");

            stringBuilder.append(" attributes:\n");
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
