/*
 * Holds a stored repository object: id, modification date, schema id and version, serializer name,
 * immutability flag, an optional key, optional text content and a list of exclusive-content
 * strings, plus an in-memory timestamp. serialize writes all of these except the timestamp in one
 * fixed binary order, and deserialize reads them back in that order, mapping the key and content
 * encodings back to null. ToObject exposes the fields through the RepositoryService.Object
 * interface and shares the same content string and list rather than copying them.
 */
package org.evroren.device.android.evroren.repository;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.device.android.evroren.RepositoryService;

public class ObjectImpl {
    private static final String LOG_TAG = "ObjectImpl";
    private static final boolean DEBUG = false;

    @NonNull
    private final UUID mId;
    private final long mModificationDate;
    /**
     * The only mutable field; it is not serialized and is 0 after deserialize.
     */
    private volatile long mTimestamp;
    @NonNull
    private final UUID mSchemaId;
    private final int mSchemaVersion;
    @NonNull
    private final String mSerializer;
    private final boolean mImmutable;
    @Nullable
    private final UUID mKey;
    @Nullable
    private final String mContent;
    /**
     * Stored as passed in, without a copy, and ToObject hands out the same list, so changes made
     * through any reference are seen by all holders.
     */
    @NonNull
    private final List<String> mExclusiveContents;

    public ObjectImpl(@NonNull UUID id, long modificationDate, long timestamp, @NonNull UUID schemaId, int schemaVersion,
               @NonNull String serializer, boolean immutable, @Nullable UUID key, @Nullable String content,
               @NonNull List<String> exclusiveContents) {

        mId = id;
        mModificationDate = modificationDate;
        mTimestamp = timestamp;
        mSchemaId = schemaId;
        mSchemaVersion = schemaVersion;
        mSerializer = serializer;
        mImmutable = immutable;
        mKey = key;
        mContent = content;
        mExclusiveContents = exclusiveContents;
    }

    @NonNull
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
        if (DEBUG) Log.d(LOG_TAG, "setTimestamp: timestamp=" + timestamp);

        mTimestamp = timestamp;
    }

    @NonNull
    public UUID getSchemaId() {

        return mSchemaId;
    }

    @Nullable
    public UUID getKey() {

        return mKey;
    }

    /**
     * Errors are only logged and no status is returned, so a caller cannot tell a complete record
     * from one that stopped after some fields were written.
     */
    public void serialize(DataOutputStream dataOutputStream) {

        try {
            dataOutputStream.writeLong(mId.getMostSignificantBits());
            dataOutputStream.writeLong(mId.getLeastSignificantBits());
            dataOutputStream.writeLong(mModificationDate);
            dataOutputStream.writeLong(mSchemaId.getMostSignificantBits());
            dataOutputStream.writeLong(mSchemaId.getLeastSignificantBits());
            dataOutputStream.writeInt(mSchemaVersion);
            // writeUTF limits the serializer name to 65535 encoded bytes; a longer name throws
            // here and ends the record early.
            dataOutputStream.writeUTF(mSerializer);
            dataOutputStream.writeBoolean(mImmutable);

            // A missing key is written as the all-zero UUID
            if (mKey != null){
                dataOutputStream.writeLong(mKey.getMostSignificantBits());
                dataOutputStream.writeLong(mKey.getLeastSignificantBits());

            } else {
                dataOutputStream.writeLong(0L);
                dataOutputStream.writeLong(0L);
            }

            // Content is written as an int length plus raw bytes instead of writeUTF, so it avoids
            // writeUTF's 65535-byte limit. Both sides use the platform default charset, so writer
            // and reader must agree on it. A null content is written as length -1.
            final byte[] bytes = mContent != null ? mContent.getBytes() : new byte[0];
            // Null and empty content differ in the stream: null writes -1 and no bytes, while an
            // empty string writes 0 and no bytes, so deserialize can restore each one exactly.
            dataOutputStream.writeInt(mContent != null ? bytes.length : -1);
            dataOutputStream.write(bytes, 0, bytes.length);

            final int size = mExclusiveContents.size();
            // The count comes first so deserialize knows how many writeUTF entries follow; each
            // entry is also limited to 65535 encoded bytes.
            dataOutputStream.writeInt(size);
            for (final String exclusiveContent : mExclusiveContents) {
                dataOutputStream.writeUTF(exclusiveContent);
            }

        } catch (Exception exception) {
            Log.e(LOG_TAG, "serialize exception=" + exception);
        }
    }

    /**
     * Mirrors serialize field for field. Any exception, including EOFException on a truncated
     * stream, is logged and produces null instead of a partial object.
     */
    @Nullable
    public static ObjectImpl deserialize(DataInputStream dataInputStream) {

        try {
            UUID id = new UUID(dataInputStream.readLong(), dataInputStream.readLong());
            long modificationDate = dataInputStream.readLong();
            // As with the id, the left-to-right argument order reads the most significant half of
            // the schema id first.
            UUID schemaId = new UUID(dataInputStream.readLong(), dataInputStream.readLong());
            int schemaVersion = dataInputStream.readInt();
            String serializer = dataInputStream.readUTF();
            boolean immutable = dataInputStream.readBoolean();

            UUID key = new UUID(dataInputStream.readLong(), dataInputStream.readLong());
            // Undoes the missing-key branch of serialize, so a null key round-trips as null.
            if (key.getMostSignificantBits() == 0L && key.getLeastSignificantBits() == 0L) {
                key = null;
            }

            final int length = dataInputStream.readInt();
            // A length of -1 stands for a null content. Any other negative length throws here,
            // and the method returns null.
            final byte[] bytes = new byte[length != -1 ? length : 0];
            // readFully either fills the whole array or throws EOFException, so truncated content
            // yields a null result rather than a short string.
            dataInputStream.readFully(bytes);
            final String content = length != -1 ? new String(bytes) : null;

            List<String> exclusiveContents = new ArrayList<>();

            // A negative count skips the loop and gives an empty list; for example, -3 makes 0 <
            // -3 false at once.
            final int size = dataInputStream.readInt();

            for (int i = 0; i < size; i++) {
                final String exclusiveContent = dataInputStream.readUTF();
                exclusiveContents.add(exclusiveContent);
            }

            return new ObjectImpl(id, modificationDate, 0 /*timestamp*/, schemaId, schemaVersion, serializer, immutable,
                    key, content, exclusiveContents);

        } catch (Exception exception) {
            Log.e(LOG_TAG, "deserialize exception=" + exception);
        }

        return null;
    }

    @NonNull
    @Override
    public String toString() {

        return  " Object" +
                "\n  objectId:   " + mId +
                "\n  schemaId:   " + mSchemaId +
                "\n  version:    " + mSchemaVersion +
                "\n  serializer: " + mSerializer +
                "\n  immutable:  " + mImmutable +
                "\n  key:        " + mKey + '\n';
    }

    /**
     * Read-only view for the RepositoryService.Object interface. Its fields are final and copied
     * once, but the content and the exclusive list are the same references as in the source.
     */
    static class ToObject implements RepositoryService.Object {

        @NonNull
        final private UUID mId;
        final private long mModificationDate;
        @NonNull
        final private UUID mSchemaId;
        final private int mSchemaVersion;
        @NonNull
        final private String mSerializer;
        final private boolean mImmutable;
        @Nullable
        final private UUID mKey;
        @Nullable
        final private String mContent;
        @NonNull
        final private List<String> mExclusiveContents;

        public ToObject(@NonNull ObjectImpl objectImpl) {

            mId = objectImpl.mId;
            mModificationDate = objectImpl.mModificationDate;
            mSchemaId = objectImpl.mSchemaId;
            mSchemaVersion = objectImpl.mSchemaVersion;
            mSerializer = objectImpl.mSerializer;
            mImmutable = objectImpl.mImmutable;
            mKey = objectImpl.mKey;
            mContent = objectImpl.mContent;
            mExclusiveContents = objectImpl.mExclusiveContents;
        }

        @NonNull
        @Override
        public UUID getId() {

            return mId;
        }

        @Override
        public long getModificationDate() {

            return mModificationDate;
        }

        @NonNull
        @Override
        public UUID getSchemaId() {

            return mSchemaId;
        }

        @Override
        public int getSchemaVersion() {

            return mSchemaVersion;
        }

        @NonNull
        @Override
        public String getSerializer() {

            return mSerializer;
        }

        @Override
        public boolean getImmutable() {

            return mImmutable;
        }

        @Nullable
        @Override
        public UUID getKey() {

            return mKey;
        }

        @Nullable
        @Override
        public String getContent() {
            if (DEBUG) Log.d(LOG_TAG, "getContent");

            return mContent;
        }

        @NonNull
        @Override
        public List<String> getExclusiveContents() {
            if (DEBUG) Log.d(LOG_TAG, "getExclusiveContent");

            return mExclusiveContents;
        }

        /**
         * Only id and modification date decide equality; schema, key and content are ignored, so
         * two views of the same version compare equal.
         */
        @Override
        public boolean equals(@Nullable Object object) {

            if ((object == null) || !(object instanceof ToObject)) {

                return false;
            }

            final ToObject objectImpl = (ToObject) object;

            return objectImpl.mId.equals(mId) && (objectImpl.mModificationDate == mModificationDate);
        }

        /**
         * Hashes exactly the fields that equals compares, so equal views produce equal hashes.
         */
        @Override
        public int hashCode() {

            final int result = 17;
            final int multiplier = 31;
            int hash = result;

            hash = multiplier * hash + mId.hashCode();
            // A date of 5 gives 5 ^ 0 = 5; a date with bits set above bit 31 has its high half
            // mixed into the low half before the int cast drops the rest.
            hash = multiplier * hash + (int) (mModificationDate ^ (mModificationDate >>> 32));

            return hash;
        }

        @NonNull
        @Override
        public String toString() {

            return  " Object" +
                    "\n  objectId:   " + mId +
                    "\n  schemaId:   " + mSchemaId +
                    "\n  version:    " + mSchemaVersion +
                    "\n  serializer: " + mSerializer +
                    "\n  immutable:  " + mImmutable +
                    "\n  key:        " + mKey + '\n';
        }
    }
}
