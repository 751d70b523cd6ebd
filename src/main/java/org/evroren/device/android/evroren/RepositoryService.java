/*
 * Declares the repository API for schema-typed objects with text content, for file objects, and
 * for converting between attribute lists and serialized text. Requests take a requestId. The
 * ServiceObserver callbacks receive a requestId with the resulting Object, FileObject, list of
 * typed ids or deleted id. DefaultServiceObserver supplies empty versions of all of them, and
 * RepositoryServiceConfiguration registers the service under its repository id with VERSION.
 */
package org.evroren.device.android.evroren;

import java.util.List;
import java.util.UUID;

public interface RepositoryService extends BaseService {

    static final String VERSION = "1.3.1";

    /**
     * A serializer name constant, of the same String type as the serializer parameters below.
     */
    static final String XML_SERIALIZER = "XML";

    /**
     * Only createObject takes AccessRights; updateObject has no rights parameter.
     */
    enum AccessRights {
        PRIVATE, PUBLIC, EXCLUSIVE
    }

    /**
     * A mutable pair with public fields; the constructor stores both ids as given, with no null
     * check.
     */
    static class TypedObjectId {
        public UUID objectId;
        public UUID schemaId;

        public TypedObjectId(UUID objectId, UUID schemaId) {
            this.objectId = objectId;
            this.schemaId = schemaId;
        }
    }

    /**
     * Because it is named Object, the simple name Object inside RepositoryService and classes
     * implementing it refers to this interface and not java.lang.Object. The observer signatures
     * below use this type.
     */
    interface Object {

        UUID getId();

        long getModificationDate();

        UUID getSchemaId();

        int getSchemaVersion();

        String getContent();

        boolean getImmutable();

        UUID getKey();

        String getSerializer();

        List<String> getExclusiveContents();
    }

    interface FileObject {

        UUID getId();

        long getModificationDate();

        String getFileType();

        String getFilePathName();

        String getFileSignature();

        long getFileSize();
    }

    interface ServiceObserver extends BaseService.ServiceObserver {

        void onGetObject(long requestId, Object object);

        /**
         * Delivers a list of objectId and schemaId pairs for the given requestId.
         */
        void onGetTypedObjectIds(long requestId, List<TypedObjectId> objectIds);

        void onCreateObject(long requestId, Object object);

        void onUpdateObject(long requestId, Object object);

        void onDeleteObject(long requestId, UUID objectId);

        void onGetFileObject(long requestId, FileObject fileObject);

        void onCreateFileObject(long requestId, FileObject fileObject);

        void onDeleteFileObject(long requestId, UUID fileObjectId);

    }

    class DefaultServiceObserver extends BaseService.DefaultServiceObserver implements ServiceObserver {

        @Override
        public void onGetObject(long requestId, Object object) {

        }

        @Override
        public void onGetTypedObjectIds(long requestId, List<TypedObjectId> typedObjectIds) {

        }

        @Override
        public void onCreateObject(long requestId, Object object) {

        }

        @Override
        public void onUpdateObject(long requestId, Object object) {

        }

        @Override
        public void onDeleteObject(long requestId, UUID objectId) {

        }

        @Override
        public void onGetFileObject(long requestId, FileObject fileObject) {

        }

        @Override
        public void onCreateFileObject(long requestId, FileObject fileObject) {

        }

        @Override
        public void onDeleteFileObject(long requestId, UUID fileObjectId) {

        }
    }

    static class RepositoryServiceConfiguration extends BaseService.BaseServiceConfiguration {

        public RepositoryServiceConfiguration() {

            super(BaseService.BaseServiceId.REPOSITORY_SERVICE_ID,  VERSION, false);
        }
    }

    /**
     * The serializer name picks the format. Unlike the request methods, these two return their
     * result directly rather than through the observer.
     */
    List<AttributeNameValue> deserialize(String serializer, String contents);

    String serialize(String serializer, List<AttributeNameValue> attributes);

    //
    // Service Interface
    //

    void getObject(long requestId, UUID objectId, UUID schemaId);

    void getTypedObjectIds(long requestId, UUID schemaId, List<UUID> objectIds);

    /**
     * createObject and updateObject take the same content fields. Creation adds AccessRights and
     * has no objectId, while update takes the objectId and no rights.
     */
    void createObject(long requestId, AccessRights accessRights, UUID schemaId, int schemaVersion, String content, boolean immutable, UUID key, String serializer, List<String> exclusiveContent);

    void updateObject(long requestId, UUID objectId, UUID schemaId, int schemaVersion, String content, boolean immutable, UUID key, String serializer, List<String> exclusiveContent);

    void deleteObject(long requestId, UUID objectId, UUID schemaId);

    void getFileObject(long requestId, UUID objectId);

    /**
     * File objects are created from a path and later fetched or deleted by id alone, with no
     * schema argument, unlike the typed objects above.
     */
    void createFileObject(long requestId, String path, boolean immutable);

    void deleteFileObject(long requestId, UUID objectId);
}
