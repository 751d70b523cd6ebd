/*
 * Models a directory context as a node that is its own context and has no parent, reusing the
 * NodeImpl fields and deserializer. Deserializing reads a NodeImpl from the stream and copies its
 * fields into a new ContextImpl. ToContext wraps a ContextImpl as a DirectoryService.Context
 * through NodeImpl.ToNode. Both classes accept only their own type in equals before deferring to
 * the parent comparison, and both build multi-line debug text in which Bitmap attribute values
 * print as "-".
 */
package org.evroren.device.android.evroren.directory;

import android.graphics.Bitmap;

import java.io.DataInputStream;
import java.util.List;
import java.util.UUID;

import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.DirectoryService;

public class ContextImpl extends NodeImpl {

    private static final String LOG_TAG = "ContextImpl";
    private static final boolean DEBUG = false;

    /**
     * Hides the static NodeImpl.deserialize, so a call through ContextImpl returns a ContextImpl
     * typed as NodeImpl. It returns null when the stream yields no node.
     */
    public static NodeImpl deserialize(DataInputStream dataInputStream) {
        return deserializeContext(dataInputStream);
    }

    public ContextImpl(UUID id, long modificationDate, long timestamp, String name, UUID contentId, List<UUID> nodeIds, List<BaseService.AttributeNameValue> attributes) {
        // The context id is set to the node's own id and the parent id to null, so a context built
        // here is its own root.
        super(id, modificationDate, timestamp, id, null/*parentId*/, name, contentId, nodeIds, attributes);
    }

    public ContextImpl(NodeImpl nodeImpl) {
        // Copies every field as the source node holds it, including contextId and parentId. A
        // deserialized context therefore keeps whatever those fields held in the stream, not the
        // id/null pair the other constructor sets.
        super(nodeImpl.getId(), nodeImpl.getModificationDate(), nodeImpl.getTimestamp(), nodeImpl.getContextId(), nodeImpl.getParentId(), nodeImpl.getName(), nodeImpl.getContentId(), nodeImpl.getNodeIds(), nodeImpl.getAttributes());
    }

    public boolean equals(Object obj) {

        // Because && binds tighter than ?:, this reads as (obj is a non-null ContextImpl) ?
        // super.equals(obj) : false. A plain NodeImpl with identical fields never equals a
        // ContextImpl here.
        return obj != null && obj instanceof ContextImpl ? super.equals(obj) : false;
    }

    public static ContextImpl deserializeContext(DataInputStream dataInputStream) {
        NodeImpl nodeImpl = NodeImpl.deserialize(dataInputStream);

        // A null from NodeImpl.deserialize passes through as null instead of producing an empty
        // context.
        return nodeImpl != null ? new ContextImpl(nodeImpl) : null;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        // LOG_TAG doubles as the heading line of the text.
        stringBuilder.append(LOG_TAG);
        stringBuilder.append("\n");
        stringBuilder.append("  id:              ");
        stringBuilder.append(getId());
        stringBuilder.append("\n");
        stringBuilder.append(" modificationDate: ");
        stringBuilder.append(getModificationDate());
        stringBuilder.append("\n");
        stringBuilder.append(" timeStamp:        ");
        stringBuilder.append(getTimestamp());
        stringBuilder.append("\n");
        stringBuilder.append(" contextId:        ");
        stringBuilder.append(getContextId());
        stringBuilder.append("\n");
        stringBuilder.append(" parentId:         ");
        stringBuilder.append(getParentId());
        stringBuilder.append("\n");
        stringBuilder.append(" contentId:        ");
        stringBuilder.append(getContentId());
        stringBuilder.append("\n");
        stringBuilder.append(" name:             ");
        stringBuilder.append(getName());
        stringBuilder.append("\n");
        stringBuilder.append(" nodeIds:");
        stringBuilder.append("\n");
        for (UUID nodeId : getNodeIds()) {
            stringBuilder.append("  ");
            stringBuilder.append(nodeId);
            stringBuilder.append("\n");
        }
        stringBuilder.append(" attributes:");
        stringBuilder.append("\n");
        for (BaseService.AttributeNameValue attributeNameValue : getAttributes()) {
            stringBuilder.append("  ");
            stringBuilder.append(attributeNameValue.name);
            stringBuilder.append(": ");
            // A Bitmap value prints as "-" so image content is kept out of the text.
            if (attributeNameValue.value instanceof Bitmap) {
                stringBuilder.append("-");
            } else {
                stringBuilder.append(attributeNameValue.value);
            }
            stringBuilder.append("\n");
        }

        return stringBuilder.toString();
    }

    /**
     * Adapter that exposes a ContextImpl through the DirectoryService.Context interface, with
     * field access inherited from NodeImpl.ToNode.
     */
    static class ToContext extends NodeImpl.ToNode implements DirectoryService.Context {

        public ToContext(ContextImpl contextImpl) {

            super(contextImpl);
        }

        public boolean equals(Object obj) {
            if (this == obj) {

                return true;
            }

            // Apart from identity, only another ToContext goes on to ToNode.equals.
            return obj != null && obj instanceof ToContext ? super.equals(obj) : false;
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();

            // Unlike ContextImpl.toString, this text omits the modification date and the
            // timestamp.
            stringBuilder.append("Context");
            stringBuilder.append("\n");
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
            stringBuilder.append(" nodeIds:");
            stringBuilder.append("\n");
            for (UUID nodeId : getNodeIds()) {
                stringBuilder.append("   ");
                stringBuilder.append(nodeId);
                stringBuilder.append("\n");
            }
            stringBuilder.append(" attributes:");
            stringBuilder.append("\n");
            for (BaseService.AttributeNameValue attributeNameValue : getAttributes()) {
                stringBuilder.append("  ");
                stringBuilder.append(attributeNameValue.name);
                stringBuilder.append(": ");
                if (attributeNameValue.value instanceof Bitmap) {
                    stringBuilder.append("-");
                } else {
                    stringBuilder.append(attributeNameValue.value);
                }
                stringBuilder.append("\n");
            }

            return stringBuilder.toString();
        }
    }
}
