/*
 * Holds a switch twincode's identifier, modification date, attribute list and a mutable timestamp,
 * and converts it to and from a binary record on Data streams. serialize and deserialize use the
 * same field order and leave attribute encoding to BaseServiceImpl. The timestamp is not part of
 * the record and comes back as 0. The nested ToTwincodeSwitch copies the id, date and attribute
 * list into a view that reports the SWITCH facet and compares by id and modification date.
 */
package org.evroren.device.android.evroren.twincode.switchboard;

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
import org.evroren.device.android.evroren.TwincodeSwitchService;

public class TwincodeSwitchImpl {
    private static final String LOG_TAG = "TwincodeSwitchImpl";
    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;

    private final UUID mId;
    private final long mModificationDate;
    /**
     * Kept exactly as passed to the constructor, not copied, so changes the caller makes to that
     * list show up here and in serialize.
     */
    private final List<BaseService.AttributeNameValue> mAttributes;

    /**
     * The only mutable field; volatile so a value set by setTimestamp on one thread is seen by
     * getTimestamp on another without a lock.
     */
    private volatile long mTimestamp;

    //
    // Constructors
    //

    public TwincodeSwitchImpl(UUID id, long modificationDate, long timestamp, List<BaseService.AttributeNameValue> attributes) {
        this.mId = id;
        this.mModificationDate = modificationDate;
        this.mTimestamp = timestamp;
        this.mAttributes = attributes;
    }

    //
    // Getters and Setters
    //

    public UUID getId() {
        return this.mId;
    }

    public long getModificationDate() {
        return this.mModificationDate;
    }

    long getTimestamp() {
        return this.mTimestamp;
    }

    void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    //
    // Methods
    //

    public boolean serialize(DataOutputStream dataOutputStream) {
        // Record layout is the UUID's most then least significant long (16 bytes), the
        // modification date (8), the attribute count (4), then each attribute. With 2 attributes
        // the header is 28 bytes. Errors are logged and false is returned, as the stream may hold
        // a partial record.
        try {
            dataOutputStream.writeLong(this.mId.getMostSignificantBits());
            dataOutputStream.writeLong(this.mId.getLeastSignificantBits());
            dataOutputStream.writeLong(this.mModificationDate);
            // The count is the list size at this moment; deserialize relies on it to know how many
            // attribute entries follow.
            dataOutputStream.writeInt(this.mAttributes.size());
            for (BaseService.AttributeNameValue attribute : this.mAttributes) {
                BaseServiceImpl.serialize(attribute, dataOutputStream);
            }
        } catch (Exception exception) {
            Log.e(LOG_TAG, "serialize exception=" + exception);

            return false;
        }

        return true;
    }

    public static TwincodeSwitchImpl deserialize(DataInputStream dataInputStream) {
        try {
            // Java evaluates constructor arguments left to right, so the first long read becomes
            // the most significant half, matching the write order in serialize.
            UUID uuid = new UUID(dataInputStream.readLong(), dataInputStream.readLong());
            long modificationDate = dataInputStream.readLong();
            List<BaseService.AttributeNameValue> attributes = new ArrayList<>();
            // A negative or zero count makes the loop run no times and gives an empty attribute
            // list.
            int attributeCount = dataInputStream.readInt();
            for (int i = 0; i < attributeCount; i++) {
                BaseService.AttributeNameValue attribute = BaseServiceImpl.deserialize(dataInputStream);
                // Entries that come back null are dropped, so the list can be shorter than the
                // count; for example a count of 3 with one null entry gives 2 attributes.
                if (attribute != null) {
                    attributes.add(attribute);
                }
            }
            // The timestamp is not stored in the record, so every freshly read object starts at 0.
            return new TwincodeSwitchImpl(uuid, modificationDate, 0, attributes);

        } catch (Exception exception) {
            // Any read failure, including an EOFException from a stream that ends early, is logged
            // and turns into null instead of a partial object.
            Log.e(LOG_TAG, "deserialize exception=" + exception);
        }

        return null;
    }

    //
    // Object methods
    //

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("TwincodeSwitchImpl\n");
        stringBuilder.append(" id:               ");
        stringBuilder.append(this.mId);
        stringBuilder.append("\n");
        stringBuilder.append(" modificationDate: ");
        stringBuilder.append(this.mModificationDate);
        stringBuilder.append("\n");
        stringBuilder.append(" timeStamp:        ");
        stringBuilder.append(this.mTimestamp);
        stringBuilder.append("\n");
        stringBuilder.append(" attributes:");
        stringBuilder.append("\n");
        for (BaseService.AttributeNameValue attribute: this.mAttributes) {
            stringBuilder.append("  ");
            stringBuilder.append(attribute.name);
            stringBuilder.append(" ");
            // Bitmap values print as a dash instead of their object string.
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
    // Inner classes
    //

    static class ToTwincodeSwitch implements TwincodeSwitchService.TwincodeSwitch {
        private final UUID mId;
        private final long mModificationDate;
        private final List<BaseService.AttributeNameValue> mAttributes;

        //
        // Constructor
        //

        public ToTwincodeSwitch(TwincodeSwitchImpl twincodeSwitchImpl) {
            this.mId = twincodeSwitchImpl.mId;
            this.mModificationDate = twincodeSwitchImpl.mModificationDate;
            // The list is copied into a new ArrayList, so later adds or removes on the source list
            // do not reach this view, though the attribute objects themselves are shared.
            this.mAttributes = new ArrayList<>(twincodeSwitchImpl.mAttributes);
        }

        //
        // Getters
        //

        @Override
        public UUID getId() {
            return this.mId;
        }

        @Override
        public Twincode.TwincodeFacet getFacet() {
            // The facet is fixed; among the isTwincode checks below, only isTwincodeSwitch answers
            // true.
            return Twincode.TwincodeFacet.SWITCH;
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
            return false;
        }

        @Override
        public boolean isTwincodeSwitch() {
            return true;
        }

        @Override
        public List<BaseService.AttributeNameValue> getAttributes() {
            // Returns the internal copy itself, so a caller that modifies it changes this view.
            return this.mAttributes;
        }

        @Override
        public Object getAttribute(String name) {
            // Linear scan that returns the first match, so with duplicate names the earlier entry
            // wins; an absent name gives null, and a null name throws NullPointerException on
            // equals.
            for (BaseService.AttributeNameValue attribute : this.mAttributes) {
                if (name.equals(attribute.name)) {
                    return attribute.value;
                }
            }

            return null;
        }

        //
        // Override Object methods
        //

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }

            if (object == null || !(object instanceof ToTwincodeSwitch)) {
                return false;
            }

            ToTwincodeSwitch twincodeImpl = (ToTwincodeSwitch) object;

            // Attributes are ignored: two views with the same id and modification date are equal
            // even when their attributes differ.
            return twincodeImpl.mId.equals(this.mId) && twincodeImpl.mModificationDate == this.mModificationDate;
        }

        @Override
        public int hashCode() {
            // Hashes only the fields equals compares, so equal views hash alike. 527 is 17 times
            // 31, and the date's two 32-bit halves are XORed: a date of 1 contributes 1, while
            // 0x100000001 contributes 0.
            return 31 * (527 + this.mId.hashCode()) + (int) (this.mModificationDate ^ (this.mModificationDate >>> 32));
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();

            // Unlike the outer toString, this prints only the id and the attributes, leaving out
            // the modification date and the timestamp.
            stringBuilder.append("TwincodeSwitch\n");
            stringBuilder.append(" id:         ");
            stringBuilder.append(this.mId);
            stringBuilder.append("\n");
            stringBuilder.append(" attributes:\n");
            for (BaseService.AttributeNameValue attribute: this.getAttributes()) {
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
