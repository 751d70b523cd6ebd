/*
 * Holds one twincode factory record and converts it to and from a binary stream through
 * DataOutputStream and DataInputStream. serialize and deserialize must keep the same field order,
 * with writeUUID and readUUID handling each id. The nested ToTwincodeFactory takes a snapshot of
 * the fields and a copy of the attribute list, then answers TwincodeFactoryService.TwincodeFactory
 * queries from that snapshot, reporting the FACTORY facet.
 */
package org.evroren.device.android.evroren.twincode.factory;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.BaseServiceImpl;
import org.evroren.device.android.evroren.Twincode;
import org.evroren.device.android.evroren.TwincodeFactoryService;

/**
 * In-memory form of a twincode factory: its id, modification date, the ids of its inbound,
 * outbound and switch twincodes, and its attributes. The timestamp lives in memory only, and
 * deserialize always sets it to 0.
 */
class TwincodeFactoryImpl {
    private static final String LOG_TAG = "TwincodeFactoryImpl";
    private static final boolean DEBUG = false;

    private final UUID mId;
    private final long mModificationDate;
    /**
     * volatile, so a timestamp set on one thread is seen by readers on other threads without
     * locking; it is the only field that can change after construction.
     */
    private volatile long mTimestamp;
    private final UUID mTwincodeInboundId;
    private final UUID mTwincodeOutboundId;
    private final UUID mTwincodeSwitchId;
    /**
     * The list is stored as passed, not copied; ToTwincodeFactory makes its own copy.
     */
    private final List<BaseService.AttributeNameValue> mAttributes;

    public TwincodeFactoryImpl(UUID id, long modificationDate, long timestamp, UUID twincodeInboundId, UUID twincodeOutboundId,
                               UUID twincodeSwitchId, List<BaseService.AttributeNameValue> attributes) {

        mId = id;
        mModificationDate = modificationDate;
        mTimestamp = timestamp;
        mTwincodeInboundId = twincodeInboundId;
        mTwincodeOutboundId = twincodeOutboundId;
        mTwincodeSwitchId = twincodeSwitchId;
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
     * Layout: the id as two longs, most significant first, the modification date, the inbound,
     * outbound and switch ids as two longs each (0, 0 for null), the attribute count as an int,
     * then each attribute. Exceptions are logged here, not thrown; false tells the caller.
     */
    public boolean serialize(DataOutputStream dataOutputStream) {
        if (DEBUG) {
            Log.d(LOG_TAG, "serialize: dataOutputStream=" + dataOutputStream);
        }

        try {
            // If a write throws partway through, the bytes already written stay on the stream; the
            // false return is the caller's only signal.
            writeUUID(dataOutputStream, mId);
            dataOutputStream.writeLong(mModificationDate);
            writeUUID(dataOutputStream, mTwincodeInboundId);
            writeUUID(dataOutputStream, mTwincodeOutboundId);
            writeUUID(dataOutputStream, mTwincodeSwitchId);

            // The count goes before the entries so deserialize knows how many attributes to read.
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

    /**
     * Reads the serialize layout in the same order. Returns null on any exception. Attributes that
     * come back null are dropped.
     */
    public static TwincodeFactoryImpl deserialize(DataInputStream dataInputStream) {
        if (DEBUG) {
            Log.d(LOG_TAG, "deserialize: dataInputStream=" + dataInputStream);
        }

        try {
            // The reads must match serialize's order exactly: id, date, inbound, outbound, switch,
            // count, then the attributes.
            UUID id = readUUID(dataInputStream);
            long modificationDate = dataInputStream.readLong();
            UUID twincodeInboundId = readUUID(dataInputStream);
            UUID twincodeOutboundId = readUUID(dataInputStream);
            UUID twincodeSwitchId = readUUID(dataInputStream);

            List<BaseService.AttributeNameValue> attributes = new ArrayList<>();
            // A negative or zero count skips the loop and gives an empty list; a count larger than
            // the stream holds ends in an exception, and so in null.
            int count = dataInputStream.readInt();
            for (int i = 0; i < count; i++) {
                BaseService.AttributeNameValue attribute = BaseServiceImpl.deserialize(dataInputStream);
                // A null attribute is skipped but still counts as one of the count entries, so the
                // loop runs exactly count times.
                if (attribute != null) {
                    attributes.add(attribute);
                }
            }

            // The timestamp is not part of the stream, so every deserialized record starts at 0.
            return new TwincodeFactoryImpl(id, modificationDate, 0, twincodeInboundId, twincodeOutboundId, twincodeSwitchId, attributes);

        } catch (Exception exception) {
            Log.e(LOG_TAG, "deserialize exception=" + exception);

            return null;
        }
    }

    /**
     * The attributes are left out of the text.
     */
    @Override
    public String toString() {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("TwincodeFactoryImpl\n");
        stringBuilder.append(" id:                 ");
        stringBuilder.append(mId);
        stringBuilder.append("\n");
        stringBuilder.append(" modificationDate:   ");
        stringBuilder.append(mModificationDate);
        stringBuilder.append("\n");
        stringBuilder.append(" timeStamp:          ");
        stringBuilder.append(mTimestamp);
        stringBuilder.append("\n");
        stringBuilder.append(" twincodeInboundId:  ");
        stringBuilder.append(mTwincodeInboundId);
        stringBuilder.append("\n");
        stringBuilder.append(" twincodeOutboundId: ");
        stringBuilder.append(mTwincodeOutboundId);
        stringBuilder.append("\n");
        stringBuilder.append(" twincodeSwitchId:   ");
        stringBuilder.append(mTwincodeSwitchId);
        stringBuilder.append("\n");

        return stringBuilder.toString();
    }

    //
    // Private methods
    //

    private static void writeUUID(DataOutputStream dataOutputStream, UUID uuid) throws IOException {

        // Example: a null id writes 0L then 0L, and readUUID reads that pair back as null.
        if (uuid != null) {
            dataOutputStream.writeLong(uuid.getMostSignificantBits());
            dataOutputStream.writeLong(uuid.getLeastSignificantBits());
        } else {
            dataOutputStream.writeLong(0L);
            dataOutputStream.writeLong(0L);
        }
    }

    private static UUID readUUID(DataInputStream dataInputStream) throws IOException {

        // Java evaluates arguments left to right, so the first long read becomes the most
        // significant bits, matching writeUUID's order.
        UUID uuid = new UUID(dataInputStream.readLong(), dataInputStream.readLong());
        if (uuid.getMostSignificantBits() == 0L && uuid.getLeastSignificantBits() == 0L) {

            return null;
        }

        return uuid;
    }

    //
    // Inner classes
    //

    /**
     * Read-only view given out through TwincodeFactory. It captures the fields and a copy of the
     * attribute list at construction time.
     */
    static class ToTwincodeFactory implements TwincodeFactoryService.TwincodeFactory {

        private final UUID mId;
        private final long mModificationDate;
        private final UUID mTwincodeInboundId;
        private final UUID mTwincodeOutboundId;
        private final UUID mTwincodeSwitchId;
        private final List<BaseService.AttributeNameValue> mAttributes;

        /**
         * The attribute list is copied, so later changes to the source list do not reach this
         * view; the attribute objects themselves are shared.
         */
        public ToTwincodeFactory(TwincodeFactoryImpl twincodeFactoryImpl) {

            mId = twincodeFactoryImpl.mId;
            mModificationDate = twincodeFactoryImpl.mModificationDate;
            mTwincodeInboundId = twincodeFactoryImpl.mTwincodeInboundId;
            mTwincodeOutboundId = twincodeFactoryImpl.mTwincodeOutboundId;
            mTwincodeSwitchId = twincodeFactoryImpl.mTwincodeSwitchId;
            mAttributes = new ArrayList<>(twincodeFactoryImpl.mAttributes);
        }

        @Override
        public UUID getId() {

            return mId;
        }

        @Override
        public Twincode.TwincodeFacet getFacet() {

            // Always FACTORY, consistent with isTwincodeFactory returning true and the other three
            // kind checks returning false.
            return Twincode.TwincodeFacet.FACTORY;
        }

        @Override
        public boolean isTwincodeFactory() {

            return true;
        }

        @Override
        public boolean isTwincodeInbound() {

            return false;
        }

        @Override
        public boolean isTwincodeOutbound() {

            return false;
        }

        @Override
        public boolean isTwincodeSwitch() {

            return false;
        }

        @Override
        public UUID getTwincodeSwitchId() {

            return mTwincodeSwitchId;
        }

        @Override
        public UUID getTwincodeInboundId() {

            return mTwincodeInboundId;
        }

        @Override
        public UUID getTwincodeOutboundId() {

            return mTwincodeOutboundId;
        }

        @Override
        public List<BaseService.AttributeNameValue> getAttributes() {

            // Returns this view's own copy; a caller that changes it also changes what
            // getAttribute finds.
            return mAttributes;
        }

        /**
         * The first attribute with this name wins; null when absent.
         */
        @Override
        public Object getAttribute(String name) {
            if (DEBUG) {
                Log.d(LOG_TAG, "getAttribute: name=" + name);
            }

            for (BaseService.AttributeNameValue attribute : mAttributes) {
                // A null name throws NullPointerException here, while an attribute with a null
                // name simply never matches.
                if (name.equals(attribute.name)) {

                    return attribute.value;
                }
            }

            return null;
        }

        /**
         * Two views are equal when they have the same id and the same modification date.
         */
        @Override
        public boolean equals(Object object) {
            // Identity short-circuits the check; otherwise only another ToTwincodeFactory can be
            // equal, never a TwincodeFactoryImpl or another TwincodeFactory implementation.
            boolean result = (this == object);

            if (!result && object instanceof ToTwincodeFactory) {
                ToTwincodeFactory twincodeFactory = (ToTwincodeFactory) object;

                // Attributes and the linked ids are ignored, so two snapshots of the same factory
                // with the same modification date are equal.
                result = twincodeFactory.mId.equals(mId)
                        && twincodeFactory.mModificationDate == mModificationDate;
            }

            return result;
        }

        @Override
        public int hashCode() {

            // Mixes the same two fields that equals compares, so equal views hash alike; the long
            // is folded into an int by XORing its high and low halves.
            int result = 17;
            result = 31 * result + mId.hashCode();
            result = 31 * result + (int) (mModificationDate ^ (mModificationDate >>> 32));
            return result;
        }
    }
}
