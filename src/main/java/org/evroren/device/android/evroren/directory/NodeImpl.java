/*
 * Holds one directory entry, either a context root or a child node, as an id, modification date,
 * context, parent, name, content id, child id list and attribute list, and converts it to and from
 * the byte layout that the provider keeps as a blob. Seven fields are final; only the child list
 * and a timestamp can change, both volatile, and the child list is replaced rather than edited in
 * place. Equality and hashing use only the id and modification date. The nested ToNode copies a
 * node into a snapshot that implements DirectoryService.Node.
 */
package org.evroren.device.android.evroren.directory;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.BaseServiceImpl;
import org.evroren.device.android.evroren.DirectoryService;

/**
 * Directory node.
 */
class NodeImpl {
    private static final String LOG_TAG = "NodeImpl";
    private static final boolean DEBUG = false;

    private final UUID mId;
    private final long mModificationDate;
    private final UUID mContextId;
    private final UUID mParentId;
    private final String mName;
    private final UUID mContentId;
    private final List<BaseService.AttributeNameValue> mAttributes;
    /**
     * Volatile so that the list swapped in by deleteNodeId is visible to other threads without
     * locking.
     */
    private volatile List<UUID> mNodeIds;
    /**
     * Not part of the byte form and not compared by equals.
     */
    private volatile long mTimestamp;

    /**
     * Both lists are kept by reference without copying, so later changes the caller makes to them
     * show through this node.
     */
    public NodeImpl(UUID id, long modificationDate, long timestamp, UUID contextId, UUID parentId, String name, UUID contentId, List<UUID> nodeIds, List<BaseService.AttributeNameValue> attributes) {
        if (DEBUG) {
            Log.d(LOG_TAG, "NodeImpl: id=" + id + " modificationDate=" + modificationDate + " timestamp=" + timestamp + " contextId=" + contextId + " parentId=" + parentId + " name=" + name + " contentId=" + contentId + " nodeIds=" + nodeIds + " attributes=" + attributes);
        }

        mId = id;
        mModificationDate = modificationDate;
        mTimestamp = timestamp;
        mContextId = contextId;
        mParentId = parentId;
        mName = name;
        mContentId = contentId;
        mNodeIds = nodeIds;
        mAttributes = attributes;
    }

    //
    // Override Object methods
    //

    /**
     * Returns true if the given NodeImpl is the same (identity, or UUID and modification date).
     *
     * @return true if both Node are equal.
     */
    @Override
    public boolean equals(Object object) {
        if (DEBUG) {
            Log.d(LOG_TAG, "equals: object=" + object);
        }

        boolean result;
        if (this == object) {
            result = true;

        } else if (object != null && object instanceof NodeImpl) {
            NodeImpl o2 = (NodeImpl) object;

            // Timestamp, name, parent and lists are ignored: two nodes with the same id and
            // modification date are equal even if their children differ.
            result =  o2.mId.equals(mId) && o2.mModificationDate == mModificationDate;

        } else {
            result = false;
        }

        if (DEBUG) {
            Log.d(LOG_TAG, "equals: result=" + result);
        }
        return result;
    }

    @Override
    public int hashCode() {

        // Uses the same inputs as equals. The long is folded by XORing its halves; for example
        // 0x0000000100000005 contributes 5 ^ 1 = 4.
        return (527 + mId.hashCode()) * 31 + (int) (mModificationDate ^ (mModificationDate >>> 32));
    }

    UUID getId() {

        return mId;
    }

    long getModificationDate() {

        return mModificationDate;
    }

    long getTimestamp() {

        return mTimestamp;
    }

    void setTimestamp(long timestamp) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setTimestamp: timestamp=" + timestamp);
        }

        mTimestamp = timestamp;
    }

    UUID getContextId() {

        return mContextId;
    }

    UUID getParentId() {

        return mParentId;
    }

    String getName() {

        return mName;
    }

    UUID getContentId() {

        return mContentId;
    }

    List<UUID> getNodeIds() {

        return mNodeIds;
    }

    List<BaseService.AttributeNameValue> getAttributes() {

        return mAttributes;
    }

    /**
     * Returns the value of the first attribute whose name matches, or null when none matches or
     * that value is null; name must be non-null because it is dereferenced.
     */
    Object getAttribute(String name) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getAttribute: name=" + name);
        }

        synchronized (this) {
            for (BaseService.AttributeNameValue attribute: mAttributes) {
                if (name.equals(attribute.name)) {
                    return attribute.value;
                }
            }
            return null;
        }
    }

    /**
     * A context has a context id and no parent; isValidNode differs only in requiring a parent, so
     * no node satisfies both.
     */
    boolean isValidContext() {
        if (DEBUG) {
            Log.d(LOG_TAG, "isValidContext");
        }

        return mContextId != null && mParentId == null && mName != null && mNodeIds != null;
    }

    boolean isValidNode() {
        if (DEBUG) {
            Log.d(LOG_TAG, "isValidNode");
        }

        return mContextId != null && mParentId != null && mName != null && mNodeIds != null;
    }

    /**
     * Copies the list, removes the first occurrence of the id from the copy, and publishes the
     * copy, so a reader iterating the old list is not disturbed. An absent id still replaces the
     * list with an equal copy.
     */
    void deleteNodeId(UUID nodeId) {
        if (DEBUG) {
            Log.d(LOG_TAG, "deleteNodeId nodeId=" + nodeId);
        }

        List<UUID> nodeIds = new ArrayList<UUID>(mNodeIds);
        nodeIds.remove(nodeId);
        mNodeIds = nodeIds;
    }

    /**
     * Layout, big-endian via DataOutputStream: id (16 bytes), modification date (8), contextId
     * (16), parentId (16), name as modified UTF-8 with a 2-byte length, contentId (16), node count
     * (4) plus 16 per id, attribute count (4) plus each attribute. A null UUID is written as two
     * zero longs. Example: a 3-byte name with no children and no attributes gives
     * 16+8+16+16+5+16+4+4 = 85 bytes. Returns false when the node could not be written whole.
     */
    public boolean serialize(DataOutputStream dataOutputStream) {
        if (DEBUG) {
            Log.d(LOG_TAG, "serialize: dataOutputStream=" + dataOutputStream);
        }

        // Any exception from a field, such as a null id, a null name or a name over 65535 encoded
        // bytes in writeUTF, or a failure inside BaseServiceImpl.serialize, ends the write early
        // and reaches the catch.
        try {
            //
            // UUID nodeId
            //
            dataOutputStream.writeLong(mId.getMostSignificantBits());
            dataOutputStream.writeLong(mId.getLeastSignificantBits());

            //
            // long modificationDate;
            //
            dataOutputStream.writeLong(mModificationDate);

            //
            // UUID contextId
            //
            if (mContextId != null) {
                dataOutputStream.writeLong(mContextId.getMostSignificantBits());
                dataOutputStream.writeLong(mContextId.getLeastSignificantBits());
            } else {
                // deserialize turns this zero pair back into null, so a missing id survives the
                // round trip.
                dataOutputStream.writeLong(0L);
                dataOutputStream.writeLong(0L);
            }

            //
            // UUID parentId
            //
            if (mParentId != null) {
                dataOutputStream.writeLong(mParentId.getMostSignificantBits());
                dataOutputStream.writeLong(mParentId.getLeastSignificantBits());
            } else {
                dataOutputStream.writeLong(0L);
                dataOutputStream.writeLong(0L);
            }

            //
            // String name
            //
            dataOutputStream.writeUTF(mName);

            //
            // UUID contentId
            //
            if (mContentId != null) {
                dataOutputStream.writeLong(mContentId.getMostSignificantBits());
                dataOutputStream.writeLong(mContentId.getLeastSignificantBits());
            } else {
                dataOutputStream.writeLong(0L);
                dataOutputStream.writeLong(0L);
            }

            //
            // List<UUID> nodeIds
            //
            dataOutputStream.writeInt(mNodeIds.size());
            // Child ids get no null check; a null entry throws, and the node is reported as not
            // written.
            for (UUID nodeId : mNodeIds) {
                dataOutputStream.writeLong(nodeId.getMostSignificantBits());
                dataOutputStream.writeLong(nodeId.getLeastSignificantBits());
            }

            //
            // List<BaseService.AttributeNameValue> attributes
            //
            dataOutputStream.writeInt(mAttributes.size());
            for (BaseService.AttributeNameValue attribute : mAttributes) {
                if (DEBUG) {
                    Log.d(LOG_TAG, "serialize: attribute.name=" + attribute.name);
                }
                // Each attribute's bytes come from BaseServiceImpl.serialize and are read back by
                // BaseServiceImpl.deserialize in the same position.
                BaseServiceImpl.serialize(attribute, dataOutputStream);
            }

        } catch (Exception exception) {
            // Exceptions are logged and not rethrown. The stream keeps whatever was written before
            // the failure, and the caller is told by the result.
            Log.e(LOG_TAG, "serialize exception=" + exception);

            return false;
        }

        return true;
    }

    /**
     * Reads the fields in the order serialize writes them, so a change to either layout must be
     * made in both. Returns null on any exception, for example EOFException when the blob ends
     * before all counted entries are read.
     */
    public static NodeImpl deserialize(DataInputStream dataInputStream) {
        if (DEBUG) {
            Log.d(LOG_TAG, "deserialize: dataInputStream=" + dataInputStream);
        }

        try {
            //
            // UUID nodeId
            //
            UUID id = new UUID(dataInputStream.readLong(), dataInputStream.readLong());

            //
            // long modificationDate;
            //
            long modificationDate = dataInputStream.readLong();

            //
            // UUID contextId
            //
            UUID contextId = new UUID(dataInputStream.readLong(), dataInputStream.readLong());
            // Only contextId, parentId and contentId get this mapping to null; child ids are kept
            // as read.
            if(contextId.getMostSignificantBits() == 0L && contextId.getLeastSignificantBits() == 0L){
                contextId = null;
            }

            //
            // UUID parentId
            //
            UUID parentId = new UUID(dataInputStream.readLong(), dataInputStream.readLong());
            if (parentId.getMostSignificantBits() == 0L && parentId.getLeastSignificantBits() == 0L){
                parentId = null;
            }

            //
            // String name
            //
            String name = dataInputStream.readUTF();

            //
            // UUID contentId
            //
            UUID contentId = new UUID(dataInputStream.readLong(), dataInputStream.readLong());
            if (contentId.getMostSignificantBits() == 0L && contentId.getLeastSignificantBits() == 0L){
                contentId = null;
            }

            //
            // List<UUID> nodeIds
            //
            List<UUID> nodeIds = new ArrayList<>();
            int n = dataInputStream.readInt();
            if (DEBUG) {
                Log.d(LOG_TAG, "deserialize: n=" + n);
            }
            // A count of zero or a negative count leaves the list empty.
            for (int i = 0; i < n; i++) {
                UUID nodeId = new UUID(dataInputStream.readLong(), dataInputStream.readLong());
                nodeIds.add(nodeId);
            }

            //
            // List<BaseService.AttributeNameValue> attributes
            //
            List<BaseService.AttributeNameValue> attributes = new ArrayList<>();
            n = dataInputStream.readInt();
            if (DEBUG) {
                Log.d(LOG_TAG, "deserialize: n=" + n);
            }
            for (int i = 0; i < n; i++) {
                BaseService.AttributeNameValue attribute = BaseServiceImpl.deserialize(dataInputStream);
                // Entries that BaseServiceImpl.deserialize returns as null are dropped, so the
                // list can be shorter than the stored count.
                if (attribute != null) {
                    if (DEBUG) {
                        Log.d(LOG_TAG, "deserialize: attribute.name=" + attribute.name);
                    }
                    attributes.add(attribute);
                }
            }

            // The timestamp is not in the byte form, so every loaded node starts at 0.
            return new NodeImpl(id, modificationDate, 0L, contextId, parentId, name, contentId, nodeIds, attributes);

        } catch (Exception exception) {

            Log.e(LOG_TAG, "deserialize exception=" + exception);

            return null;
        }
    }

    /**
     * Multi-line dump for logs; Bitmap attribute values are printed as a dash instead of their
     * content.
     */
    @Override
    public String toString() {
        if (DEBUG) {
            Log.d(LOG_TAG, "toString");
        }

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("\n");
        stringBuilder.append("NodeImpl\n");
        stringBuilder.append(" id:               ");
        stringBuilder.append(mId);
        stringBuilder.append("\n");
        stringBuilder.append(" modificationDate: ");
        stringBuilder.append(mModificationDate);
        stringBuilder.append("\n");
        stringBuilder.append(" timeStamp:        ");
        stringBuilder.append(mTimestamp);
        stringBuilder.append("\n");
        stringBuilder.append(" context:          ");
        stringBuilder.append(mContextId);
        stringBuilder.append("\n");
        stringBuilder.append(" parent:           ");
        stringBuilder.append(mParentId);
        stringBuilder.append("\n");
        stringBuilder.append(" name:             ");
        stringBuilder.append(mName);
        stringBuilder.append("\n");
        stringBuilder.append(" content:          ");
        stringBuilder.append(mContentId);
        stringBuilder.append("\n");
        stringBuilder.append(" nodeIds:");
        stringBuilder.append("\n");
        for (UUID nodeId : mNodeIds) {
            stringBuilder.append("  ");
            stringBuilder.append(nodeId);
            stringBuilder.append("\n");
        }
        stringBuilder.append(" attributes:");
        stringBuilder.append("\n");
        for (BaseService.AttributeNameValue attribute: mAttributes) {
            stringBuilder.append("  ");
            stringBuilder.append(attribute.name);
            stringBuilder.append(" ");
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
    // Inner Classes
    //

    static class ToNode implements DirectoryService.Node {

        /**
         * Mirrors NodeImpl's fields but all are final, and the timestamp is not carried over.
         */
        private final UUID mId;
        private final long mModificationDate;
        private final UUID mContextId;
        private final UUID mParentId;
        private final String mName;
        private final UUID mContentId;
        private final List<BaseService.AttributeNameValue> mAttributes;
        private final List<UUID> mNodeIds;

        /**
         * Copies both lists into new ArrayLists, so a later deleteNodeId on the source node leaves
         * this snapshot unchanged; the UUID and attribute objects themselves are shared.
         */
        public ToNode(NodeImpl node) {

            mId = node.mId;
            mModificationDate = node.mModificationDate;
            mContextId = node.mContextId;
            mParentId = node.mParentId;
            mName = node.mName;
            mContentId = node.mContentId;
            mNodeIds = new ArrayList<>(node.mNodeIds);
            mAttributes = new ArrayList<>(node.mAttributes);
        }

        //
        // Implementation of DirectoryService.Node interface
        //

        @Override
        public UUID getId() {

            return mId;
        }

        @Override
        public UUID getContextId() {

            return mContextId;
        }

        @Override
        public UUID getParentId() {

            return mParentId;
       }

        @Override
        public String getName() {

            return mName;
        }

        @Override
        public UUID getContentId() {

            return mContentId;
        }

        @Override
        public List<UUID> getNodeIds() {

            // Returns this snapshot's own list, not a further copy.
            return mNodeIds;
        }

        @Override
        public List<BaseService.AttributeNameValue> getAttributes() {

            return mAttributes;
        }

        /**
         * True when at least one attribute has this name, even if its value is null, a case
         * getAttribute cannot tell apart from a missing name.
         */
        @Override
        public boolean hasAttribute(String name) {
            if (DEBUG) {
                Log.d(LOG_TAG, "hasAttribute: name=" + name);
            }

            for (BaseService.AttributeNameValue attribute: mAttributes) {
                if (name.equals(attribute.name)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Object getAttribute(String name) {
            if (DEBUG) {
                Log.d(LOG_TAG, "getAttribute: name=" + name);
            }

            for (BaseService.AttributeNameValue attribute : mAttributes) {
                if (name.equals(attribute.name)) {
                    return attribute.value;
                }
            }
            return null;
        }

        //
        // Override Object methods
        //

        /**
         * Returns true if the given ToNode is the same (identity, or UUID and modification date).
         *
         * @param object the object with which to compare.
         * @return true if both Node are equal.
         */
        @Override
        public boolean equals(Object object) {
            if (DEBUG) {
                Log.d(LOG_TAG, "equals: object=" + object);
            }

            boolean result;
            if (this == object) {
                result = true;

            } else if (object != null && object instanceof ToNode) {
                ToNode o2 = (ToNode) object;

                // Only another ToNode can be equal; a NodeImpl with the same id and date is not.
                result =  o2.mId.equals(mId) && o2.mModificationDate == mModificationDate;

            } else {
                result = false;
            }

            if (DEBUG) {
                Log.d(LOG_TAG, "equals: result=" + result);
            }
            return result;
        }

        @Override
        public int hashCode() {

            // Same formula as NodeImpl.hashCode, so a snapshot and its source node hash alike even
            // though they never compare equal.
            return (527 + mId.hashCode()) * 31 + (int) (mModificationDate ^ (mModificationDate >>> 32));
        }

        @Override
        public String toString() {
            if (DEBUG) {
                Log.d(LOG_TAG, "toString");
            }

            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append("Node\n");
            stringBuilder.append(" id:        ");
            stringBuilder.append(getId());
            stringBuilder.append("\n");
            stringBuilder.append(" contextId: ");
            stringBuilder.append(getContextId());
            stringBuilder.append("\n");
            stringBuilder.append(" parentId:  ");
            stringBuilder.append(getParentId());
            stringBuilder.append("\n");
            stringBuilder.append(" contentId: ");
            stringBuilder.append(getContentId());
            stringBuilder.append("\n");
            stringBuilder.append(" name:      ");
            stringBuilder.append(getName());
            stringBuilder.append("\n");
            stringBuilder.append(" nodeIds:\n");
            for (UUID nodeId : getNodeIds()) {
                stringBuilder.append("  ");
                stringBuilder.append(nodeId);
                stringBuilder.append("\n");
            }
            stringBuilder.append(" attributes:\n");
            for (BaseService.AttributeNameValue attribute: getAttributes()) {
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
