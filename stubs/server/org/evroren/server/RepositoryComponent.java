/*
 * Part of a plain stand-in for the Evroren XMPP server, not the real thing: the repository
 * component (repository.messaging.example). It keeps objects (schema, key, access rights, content)
 * and file objects (uploaded and downloaded in base64 chunks of 64 KiB, the SHA-1 signature checked
 * once all bytes are in) in memory. A private object is seen by its creator only; other objects
 * and complete files by every user; only the creator changes or deletes them.
 */
package org.evroren.server;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;

class RepositoryComponent implements Component {
    private static final String LOG_TAG = "RepositoryComponent";
    private static final boolean DEBUG = false;

    static final String NAME = "repository";
    static final String NAMESPACE = "urn:xmpp:evroren:repository:1";
    static final String PREFIX = "evroren:repository:";

    static final String PRIVATE = "1";
    static final int CHUNK_SIZE = 65536;

    private final Map<String, RepositoryObject> mObjects = new HashMap<String, RepositoryObject>();
    private final Map<String, FileObject> mFileObjects = new HashMap<String, FileObject>();
    private long mModificationDate;

    //
    // Implement Component methods
    //

    @Override
    public void iq(Session session, Element iq) {
        Element repository = DirectoryComponent.request(session, iq, NAME, NAMESPACE);
        if (repository == null) {
            return;
        }

        String action = Xml.attr(repository, "action");
        Element record = DirectoryComponent.record(repository);
        if (DEBUG) {
            System.out.println(LOG_TAG + " iq: action=" + action + " from=" + session.getFullJid());
        }
        if (record == null || action == null) {
            DirectoryComponent.reply(session, iq, PREFIX + "on-error", DirectoryComponent.error("bad-request", "x"));
            return;
        }

        String owner = session.getBareJid();
        String id = DirectoryComponent.value(record, "id");
        RepositoryObject object = id == null ? null : mObjects.get(id);
        FileObject fileObject = id == null ? null : mFileObjects.get(id);
        boolean isOwner = (object != null && object.mOwner.equals(owner)) || (fileObject != null && fileObject.mOwner.equals(owner));
        String verb = action.startsWith(PREFIX) ? action.substring(PREFIX.length()) : action;
        StringBuilder sb = new StringBuilder();

        if ("create-object".equals(verb)) {
            object = new RepositoryObject(owner, DirectoryComponent.value(record, "access-rights"));
            object.set(record, nextModificationDate());
            mObjects.put(object.mId, object);
            DirectoryComponent.reply(session, iq, PREFIX + "on-create-object", object.toXml());

        } else if ("get-typed-object-ids".equals(verb)) {
            String key = DirectoryComponent.value(record, "key");
            List<String> schemaIds = DirectoryComponent.values(record, "schema-ids");
            sb.append("<field name='typed-object-ids' type='array'>");
            for (RepositoryObject candidate : mObjects.values()) {
                if (candidate.isReadable(owner) && key != null && key.equals(candidate.mKey) && schemaIds != null && schemaIds.contains(candidate.mSchemaId)) {
                    sb.append("<field type='record'>");
                    DirectoryComponent.entry(sb, "object-id", "string", candidate.mId);
                    DirectoryComponent.entry(sb, "schema-id", "string", candidate.mSchemaId);
                    sb.append("</field>");
                }
            }
            sb.append("</field>");
            DirectoryComponent.reply(session, iq, PREFIX + "on-get-typed-object-ids", sb.toString());

        } else if (verb.endsWith("-object") && !verb.endsWith("file-object")) {
            // get-object, refresh-object, update-object, delete-object: the schema must match too.
            if (object == null || !object.isReadable(owner) || !object.mSchemaId.equals(DirectoryComponent.value(record, "schema-id"))
                    || (!verb.equals("get-object") && !verb.equals("refresh-object") && !isOwner)) {
                DirectoryComponent.reply(session, iq, PREFIX + "on-error", DirectoryComponent.error("item-not-found", id));

            } else if ("update-object".equals(verb)) {
                if (object.mImmutable) {
                    DirectoryComponent.reply(session, iq, PREFIX + "on-error", DirectoryComponent.error("bad-request", "immutable"));
                    return;
                }
                object.set(record, nextModificationDate());
                DirectoryComponent.reply(session, iq, PREFIX + "on-update-object", object.toXml());

            } else if ("delete-object".equals(verb)) {
                mObjects.remove(id);
                DirectoryComponent.entry(sb, "id", "string", id);
                DirectoryComponent.reply(session, iq, PREFIX + "on-delete-object", sb.toString());

            } else {
                // get-object and refresh-object are both answered with on-get-object.
                DirectoryComponent.reply(session, iq, PREFIX + "on-get-object", record, id, object.mModificationDate, object.toXml());
            }

        } else if ("create-file-object".equals(verb)) {
            long fileSize = Long.parseLong(DirectoryComponent.value(record, "file-size"));
            if (fileSize <= 0 || fileSize > Integer.MAX_VALUE) {
                DirectoryComponent.reply(session, iq, PREFIX + "on-error", DirectoryComponent.error("bad-request", "file-size"));
                return;
            }
            fileObject = new FileObject(owner, record, (int) fileSize, nextModificationDate());
            mFileObjects.put(fileObject.mId, fileObject);
            // The cookie goes back exactly as it came.
            DirectoryComponent.entry(sb, "cookie", "string", DirectoryComponent.value(record, "cookie"));
            DirectoryComponent.reply(session, iq, PREFIX + "on-create-file-object", fileObject.toXml() + sb);

        } else if (fileObject == null || fileObject.mComplete == "upload-file-chunk".equals(verb)
                && !"delete-file-object".equals(verb) || !isOwner && !"get-file-object".equals(verb) && !"download-file-chunk".equals(verb)) {
            // Chunks go up until the file is complete, a complete file is read by anyone, and only
            // the creator deletes it.
            DirectoryComponent.reply(session, iq, PREFIX + "on-error", DirectoryComponent.error("item-not-found", id));

        } else if ("upload-file-chunk".equals(verb)) {
            long chunkIndex = Long.parseLong(DirectoryComponent.value(record, "chunk-index"));
            byte[] chunk = Base64.getMimeDecoder().decode(DirectoryComponent.value(record, "chunk-content"));
            long offset = chunkIndex * CHUNK_SIZE;
            if (chunkIndex < 0 || chunk.length > CHUNK_SIZE || offset + chunk.length > fileObject.mContent.length) {
                DirectoryComponent.reply(session, iq, PREFIX + "on-error", DirectoryComponent.error("bad-request", "chunk-index"));
                return;
            }
            System.arraycopy(chunk, 0, fileObject.mContent, (int) offset, chunk.length);
            fileObject.mChunks.set((int) chunkIndex);

            // -1 once every chunk is in and the signature holds; 0 (start again) when it does not.
            long nextChunkIndex = chunkIndex + 1;
            if (fileObject.mChunks.cardinality() == (fileObject.mContent.length + CHUNK_SIZE - 1) / CHUNK_SIZE) {
                fileObject.mComplete = fileObject.mSignature.equalsIgnoreCase(sha1(fileObject.mContent));
                nextChunkIndex = fileObject.mComplete ? -1 : 0;
                fileObject.mChunks.clear();
            }
            DirectoryComponent.entry(sb, "id", "string", id);
            DirectoryComponent.entry(sb, "chunk-index", "long", Long.toString(chunkIndex));
            DirectoryComponent.entry(sb, "next-chunk-index", "long", Long.toString(nextChunkIndex));
            DirectoryComponent.reply(session, iq, PREFIX + "on-upload-file-chunk", sb.toString());

        } else if ("download-file-chunk".equals(verb)) {
            long chunkIndex = Long.parseLong(DirectoryComponent.value(record, "chunk-index"));
            long offset = chunkIndex * CHUNK_SIZE;
            if (chunkIndex < 0 || offset >= fileObject.mContent.length) {
                DirectoryComponent.reply(session, iq, PREFIX + "on-error", DirectoryComponent.error("bad-request", "chunk-index"));
                return;
            }
            byte[] chunk = Arrays.copyOfRange(fileObject.mContent, (int) offset, (int) Math.min(fileObject.mContent.length, offset + CHUNK_SIZE));
            DirectoryComponent.entry(sb, "id", "string", id);
            DirectoryComponent.entry(sb, "chunk-index", "long", Long.toString(chunkIndex));
            DirectoryComponent.entry(sb, "chunk-content", "string", Base64.getEncoder().encodeToString(chunk));
            DirectoryComponent.reply(session, iq, PREFIX + "on-download-file-chunk", sb.toString());

        } else if ("get-file-object".equals(verb)) {
            DirectoryComponent.reply(session, iq, PREFIX + "on-get-file-object", record, id, fileObject.mModificationDate, fileObject.toXml());

        } else if ("delete-file-object".equals(verb)) {
            mFileObjects.remove(id);
            DirectoryComponent.entry(sb, "id", "string", id);
            DirectoryComponent.reply(session, iq, PREFIX + "on-delete-file-object", sb.toString());

        } else {
            DirectoryComponent.reply(session, iq, PREFIX + "on-error", DirectoryComponent.error("feature-not-implemented", action));
        }
    }

    //
    // Private methods
    //

    private long nextModificationDate() {
        mModificationDate = Math.max(mModificationDate + 1, System.currentTimeMillis());

        return mModificationDate;
    }

    private static String sha1(byte[] content) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(content)) {
                sb.append(String.format("%02x", b & 0xff));
            }

            return sb.toString();

        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static String cdata(String value) {

        return "<![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    //
    // Inner classes
    //

    private static class RepositoryObject {
        final String mId = UUID.randomUUID().toString();
        final String mOwner;
        final String mAccessRights;
        long mModificationDate;
        String mSchemaId;
        String mSchemaVersion;
        String mSerializer;
        boolean mImmutable;
        String mKey;
        String mContent;
        List<String> mExclusiveContents;

        RepositoryObject(String owner, String accessRights) {
            mOwner = owner;
            mAccessRights = accessRights;
        }

        boolean isReadable(String bareJid) {

            return mOwner.equals(bareJid) || !PRIVATE.equals(mAccessRights);
        }

        /**
         * Takes the fields of a create-object or update-object request.
         */
        void set(Element record, long modificationDate) {
            mModificationDate = modificationDate;
            mSchemaId = DirectoryComponent.value(record, "schema-id");
            mSchemaVersion = DirectoryComponent.value(record, "schema-version");
            mSerializer = DirectoryComponent.value(record, "serializer");
            mImmutable = "true".equals(DirectoryComponent.value(record, "immutable"));
            mKey = DirectoryComponent.value(record, "key");
            mContent = DirectoryComponent.value(record, "content");
            mExclusiveContents = DirectoryComponent.values(record, "exclusive-contents");
        }

        String toXml() {
            StringBuilder sb = new StringBuilder();
            DirectoryComponent.entry(sb, "id", "string", mId);
            DirectoryComponent.entry(sb, "modification-date", "long", Long.toString(mModificationDate));
            DirectoryComponent.entry(sb, "schema-id", "string", mSchemaId);
            DirectoryComponent.entry(sb, "schema-version", "long", mSchemaVersion);
            DirectoryComponent.entry(sb, "serializer", "string", mSerializer);
            DirectoryComponent.entry(sb, "immutable", "boolean", Boolean.toString(mImmutable));
            if (mKey != null) {
                DirectoryComponent.entry(sb, "key", "string", mKey);
            }
            sb.append("<field name='content' type='cdata'>").append(cdata(mContent == null ? "" : mContent)).append("</field>");
            sb.append("<field name='exclusive-contents' type='array'>");
            if (mExclusiveContents != null) {
                for (String exclusiveContent : mExclusiveContents) {
                    sb.append("<field type='cdata'>").append(cdata(exclusiveContent)).append("</field>");
                }
            }
            sb.append("</field>");

            return sb.toString();
        }
    }

    private static class FileObject {
        final String mId = UUID.randomUUID().toString();
        final String mOwner;
        final long mModificationDate;
        final boolean mImmutable;
        final String mFileType;
        final String mSignature;
        final byte[] mContent;
        final BitSet mChunks = new BitSet();
        boolean mComplete;

        FileObject(String owner, Element record, int fileSize, long modificationDate) {
            mOwner = owner;
            mModificationDate = modificationDate;
            mImmutable = "true".equals(DirectoryComponent.value(record, "immutable"));
            mFileType = DirectoryComponent.value(record, "file-type");
            mSignature = String.valueOf(DirectoryComponent.value(record, "file-signature"));
            mContent = new byte[fileSize];
        }

        String toXml() {
            StringBuilder sb = new StringBuilder();
            DirectoryComponent.entry(sb, "id", "string", mId);
            DirectoryComponent.entry(sb, "modification-date", "long", Long.toString(mModificationDate));
            DirectoryComponent.entry(sb, "immutable", "boolean", Boolean.toString(mImmutable));
            DirectoryComponent.entry(sb, "file-type", "string", mFileType);
            DirectoryComponent.entry(sb, "file-size", "long", Integer.toString(mContent.length));
            DirectoryComponent.entry(sb, "file-signature", "string", mSignature);

            return sb.toString();
        }
    }
}
