/*
 * Holds the stored record of a repository file: identity, modification date, type, size, signature
 * and transfer counters, plus a path and a timestamp that live only in memory. serialize and
 * deserialize write and read the persistent fields in one fixed binary order, so the two must
 * change together. ToFileObject takes a read-only snapshot of the identity and file fields for the
 * RepositoryService.FileObject interface and leaves the counters and timestamp behind. Mutable
 * fields are volatile, so a value set on one thread is seen by readers on another without locking.
 */
package org.evroren.device.android.evroren.repository;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.UUID;

import org.evroren.device.android.evroren.RepositoryService;

public class FileObjectImpl {
    private static final String LOG_TAG = "FileObjectImpl";
    private static final boolean DEBUG = false;

    /**
     * The upload and download markers share the values -1 and -2, so a stored counter holding
     * either value matches both pairs of constants.
     */
    public static final long UPLOAD_INIT = -1L;
    public static final long UPLOAD_DONE = -2L;
    public static final long DOWNLOAD_INIT = -1L;
    public static final long DOWNLOAD_DONE = -2L;

    @NonNull
    private final UUID mId;
    private final long mModificationDate;
    /**
     * Not written by serialize; every deserialized object starts at 0 until setTimestamp is
     * called.
     */
    private volatile long mTimestamp;
    private final boolean mImmutable;
    private final String mFileType;
    private final long mFileSize;
    private final String mFileSignature;
    @Nullable
    private volatile String mFilePathName;
    private volatile long mUploaded;
    private volatile long mDownloaded;

    public FileObjectImpl(@NonNull UUID id, long modificationDate, long timestamp, boolean immutable, String fileType,
                   long fileSize, String fileSignature, long uploaded, long downloaded){

        mId = id;
        mModificationDate = modificationDate;
        mTimestamp = timestamp;
        mImmutable = immutable;
        mFileType = fileType;
        mFileSize = fileSize;
        mFileSignature = fileSignature;
        mUploaded = uploaded;
        mDownloaded = downloaded;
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

    public String getFileType() {
        if (DEBUG) Log.d(LOG_TAG, "getFileType");

        return mFileType;
    }

    public long getFileSize() {
        if (DEBUG) Log.d(LOG_TAG, "getFileSize");

        return mFileSize;
    }

    @Nullable
    public String getFilePathName() {
        if (DEBUG) Log.d(LOG_TAG, "getFilePathName");

        return mFilePathName;
    }

    public void setFilePathName(String filePathName) {
        if (DEBUG) Log.d(LOG_TAG, "setFilePathName: filePathName=" + filePathName);

        mFilePathName = filePathName;
    }

    public long getUploaded() {
        if (DEBUG) Log.d(LOG_TAG, "getUploaded");

        return mUploaded;
    }

    public void setUploaded(long uploaded) {
        if (DEBUG) Log.d(LOG_TAG, "setUploaded: uploaded=" + uploaded);

        mUploaded = uploaded;
    }

    public long getDownloaded() {
        if (DEBUG) Log.d(LOG_TAG, "getDownloaded");

        return mDownloaded;
    }

    public void setDownloaded(long downloaded) {
        if (DEBUG) Log.d(LOG_TAG, "setDownloaded: downloaded=" + downloaded);

        mDownloaded = downloaded;
    }

    /**
     * The write order is the stored format and must match deserialize. Timestamp and path are not
     * written. Errors are logged and not rethrown; false tells the caller that a record is
     * incomplete.
     */
    public boolean serialize(@NonNull DataOutputStream dataOutputStream) {
        if (DEBUG) Log.d(LOG_TAG, "serialize: dataOutputStream=" + dataOutputStream);

        try {
            // A UUID is stored as two longs, most significant half first; deserialize relies on
            // the same order.
            dataOutputStream.writeLong(mId.getMostSignificantBits());
            dataOutputStream.writeLong(mId.getLeastSignificantBits());
            dataOutputStream.writeLong(mModificationDate);
            dataOutputStream.writeBoolean(mImmutable);
            // writeUTF stores a two-byte length plus modified UTF-8, so a type or signature that
            // is null or whose encoding exceeds 65535 bytes throws, and serialize returns false
            // after the earlier fields have already reached the stream.
            dataOutputStream.writeUTF(mFileType);
            dataOutputStream.writeLong(mFileSize);
            dataOutputStream.writeUTF(mFileSignature);
            dataOutputStream.writeLong(mUploaded);
            dataOutputStream.writeLong(mDownloaded);

        } catch (Exception exception) {
            Log.e(LOG_TAG, "serialize exception=" + exception);

            return false;
        }

        return true;
    }

    @Nullable
    public static FileObjectImpl deserialize(@NonNull DataInputStream dataInputStream) {
        if (DEBUG) Log.d(LOG_TAG, "deserialize: dataInputStream=" + dataInputStream);

        try {
            // Java evaluates constructor arguments left to right, so the first readLong supplies
            // the most significant bits, as they were written.
            final UUID id = new UUID(dataInputStream.readLong(), dataInputStream.readLong());
            final long modificationDate = dataInputStream.readLong();
            final boolean immutable = dataInputStream.readBoolean();
            final String fileType = dataInputStream.readUTF();
            final long fileSize = dataInputStream.readLong();
            final String fileSignature = dataInputStream.readUTF();
            final long uploaded = dataInputStream.readLong();
            final long downloaded = dataInputStream.readLong();

            // Timestamp and path are not stored, so the result has timestamp 0 and a null path,
            // while the upload and download counters are restored.
            return new FileObjectImpl(id, modificationDate, 0 /*timestamp*/, immutable, fileType, fileSize, fileSignature, uploaded, downloaded);

        } catch (Exception exception) {
            Log.e(LOG_TAG, "deserialize exception=" + exception);
        }

        return null;
    }

    @NonNull
    @Override
    public String toString() {

        return  " FileObject" +
                "\n  objectId:      " + mId +
                "\n  immutable:     " + mImmutable +
                "\n  fileType:      " + mFileType +
                "\n  fileSize:      " + mFileSize +
                "\n  fileSignature: " + mFileSignature +
                "\n  filePathName:  " + mFilePathName +
                "\n  uploaded:      " + mUploaded +
                "\n  downloaded:    " + mDownloaded + '\n';
    }

    /**
     * A snapshot taken at construction: later setFilePathName calls on the source are not
     * reflected, and the counters and timestamp are not copied.
     */
    static class ToFileObject implements RepositoryService.FileObject {

        @NonNull
        final private UUID mId;
        final private long mModificationDate;
        final private boolean mImmutable;
        final private String mFileType;
        final private long mFileSize;
        final private String mFileSignature;
        @Nullable
        final private String mFilePathName;

        public ToFileObject(@NonNull FileObjectImpl fileObjectImpl) {

            mId = fileObjectImpl.mId;
            mModificationDate = fileObjectImpl.mModificationDate;
            mImmutable = fileObjectImpl.mImmutable;
            mFileType = fileObjectImpl.mFileType;
            mFileSize = fileObjectImpl.mFileSize;
            mFileSignature = fileObjectImpl.mFileSignature;
            mFilePathName = fileObjectImpl.mFilePathName;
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

        @Override
        public String getFileType() {

            return mFileType;
        }

        @Override
        public long getFileSize() {

            return mFileSize;
        }

        @Override
        public String getFileSignature() {

            return mFileSignature;
        }

        @Override
        @Nullable
        public String getFilePathName() {
            if (DEBUG) Log.d(LOG_TAG, "getFilePathName");

            return mFilePathName;
        }

        /**
         * Equality uses only id and modification date, so two snapshots of the same version are
         * equal even when their paths differ.
         */
        @Override
        public boolean equals(@Nullable Object object) {

            if ((object == null) || !(object instanceof ToFileObject)) {

                return false;
            }

            final ToFileObject objectImpl = (ToFileObject) object;

            return objectImpl.mId.equals(mId) && (objectImpl.mModificationDate == mModificationDate);
        }

        /**
         * Hashes the same two fields that equals compares, so equal snapshots always get equal
         * hash codes.
         */
        @Override
        public int hashCode() {

            final int result = 17;
            final int multiplier = 31;
            int hash = result;

            hash = multiplier * hash + mId.hashCode();
            // Folds the 64-bit date into 32 bits by XOR of its high and low halves, as
            // Long.hashCode does; for 0x100000001 that gives 0x100000000, which the int cast turns
            // into 0.
            hash = multiplier * hash + (int) (mModificationDate ^ (mModificationDate >>> 32));

            return hash;
        }

        @NonNull
        @Override
        public String toString() {

            return  " Object" +
                    "\n  objectId:   " + mId +
                    "\n  immutable:     " + mImmutable +
                    "\n  fileType:      " + mFileType +
                    "\n  fileSize:      " + mFileSize +
                    "\n  fileSignature: " + mFileSignature +
                    "\n  filePathName: " + mFilePathName + '\n';
        }
    }
}
