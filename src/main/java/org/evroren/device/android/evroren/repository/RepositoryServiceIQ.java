/*
 * Defines the repository service's IQ vocabulary: the element name and namespace that repository
 * stanzas travel under, the operation name for each request and its "on-" reply, and the attribute
 * keys each operation carries. It also defines chunk sizes, upload marker values and access-rights
 * codes. The constructor passes the name and namespace to EvrorenIQ and sets the version string,
 * so every instance belongs to this namespace. RepositoryServiceIQProvider builds one such
 * instance for each incoming repository IQ and lets it parse itself.
 */
package org.evroren.device.android.evroren.repository;

import org.evroren.device.android.evroren.EvrorenIQ;

//
// Class: RepositoryServiceIQ
//

public class RepositoryServiceIQ extends EvrorenIQ {

    //
    //  Evroren IQ schema
    //

    public static final String EVROREN_NAME_SPACE = "urn:xmpp:evroren:repository:1";
    /**
     * Together with EVROREN_NAME_SPACE, this name is the pair the constructor passes up and that
     * RepositoryServiceIQProvider registers with Smack's ProviderManager, so changing either
     * string changes which incoming IQs reach this class.
     */
    public static final String EVROREN_NAME = "repository";

    //
    //  Repository error IQ schema
    //

    public static final String ON_ERROR = "evroren:repository:on-error";
    /**
     * Error replies have their own operation name, ON_ERROR, and report their details under the
     * "code" and "parameter" keys.
     */
    public static final String ON_ERROR_CODE = "code";
    public static final String ON_ERROR_PARAMETER = "parameter";

    //
    //  FileObject IQS schema
    //

    public static final String FILE_OBJECT_ID = "id";
    /**
     * File object keys are plain strings that recur with identical values in the create, delete,
     * get and chunk groups below ("id", "file-size", "immutable" and so on), so a key is told
     * apart only by the operation it appears in.
     */
    public static final String FILE_OBJECT_FILE_SIZE = "file-size";
    public static final String FILE_OBJECT_FILE_TYPE = "file-type";
    public static final String FILE_OBJECT_FILE_SIGNATURE = "file-signature";
    /**
     * The same "modification-date" string also names the date in object, get and refresh messages.
     */
    public static final String FILE_OBJECT_MODIFICATION_DATE = "modification-date";
    public static final String FILE_OBJECT_IMMUTABLE = "immutable";

    //
    //  Object IQs schema
    //

    public static final String OBJECT_ID = "id";
    /**
     * Object keys repeat in the create and update groups with identical strings, so the create and
     * update messages share one field naming.
     */
    public static final String OBJECT_SCHEMA_ID = "schema-id";
    public static final String OBJECT_SCHEMA_VERSION = "schema-version";
    public static final String OBJECT_CONTENT = "content";
    public static final String OBJECT_EXCLUSIVE_CONTENTS = "exclusive-contents";
    public static final String OBJECT_SERIALIZER = "serializer";
    public static final String OBJECT_KEY = "key";
    public static final String OBJECT_MODIFICATION_DATE = "modification-date";
    public static final String OBJECT_IMMUTABLE = "immutable";

    //
    //  Create File Object IQs schema
    //

    public static final String CREATE_FILE_OBJECT_FILE_SIZE = "file-size";
    public static final String CREATE_FILE_OBJECT_FILE_TYPE = "file-type";
    public static final String CREATE_FILE_OBJECT_FILE_SIGNATURE = "file-signature";
    public static final String CREATE_FILE_OBJECT_IMMUTABLE = "immutable";
    /**
     * The create request and its on-create reply both use the string "cookie" for this field.
     */
    public static final String CREATE_FILE_OBJECT_COOKIE = "cookie";

    //
    //  On Create File Object IQs schema
    //

    public static final String ON_CREATE_FILE_OBJECT_COOKIE = "cookie";

    //
    //  Upload File Chunk IQs schema
    //

    public static final int UPLOAD_FILE_CHUNK_SIZE = 64 * 1024;
    /**
     * Upload chunks are 64 * 1024 = 65,536 bytes. If every chunk but the last is full, a
     * 200,000-byte file takes 4 chunks: three of 65,536 bytes and a last one of 3,392.
     */
    public static final String UPLOAD_FILE_CHUNK_FILE_OBJECT_ID = "id";
    public static final String UPLOAD_FILE_CHUNK_CHUNK_INDEX = "chunk-index";
    public static final String UPLOAD_FILE_CHUNK_CHUNK_CONTENT = "chunk-content";

    //
    //  On Upload File Chunk IQs schema
    //

    public static final long ON_UPLOAD_FILE_CHUNK_DONE = -1;
    /**
     * ON_UPLOAD_FILE_CHUNK_DONE (-1) and this value are longs. -1 lies below every non-negative
     * index, while 0 is numerically the same as an index of zero.
     */
    public static final long ON_UPLOAD_FILE_CHUNK_RESET = 0;

    public static final String ON_UPLOAD_FILE_CHUNK_FILE_OBJECT_ID = "id";
    public static final String ON_UPLOAD_FILE_CHUNK_CHUNK_INDEX = "chunk-index";
    /**
     * Upload replies echo the id and the chunk index received, and add a separate next-chunk-index
     * field.
     */
    public static final String ON_UPLOAD_FILE_CHUNK_NEXT_CHUNK_INDEX = "next-chunk-index";

    //
    //  Download File Chunk IQs schema
    //

    public static final int DOWNLOAD_FILE_CHUNK_SIZE = 64 * 1024;
    /**
     * Downloads use the same 65,536-byte size as uploads, but as a separate constant, so each size
     * can change without the other.
     */
    public static final String DOWNLOAD_FILE_CHUNK_FILE_OBJECT_ID = "id";
    public static final String DOWNLOAD_FILE_CHUNK_FILE_CHUNK_INDEX = "chunk-index";

    //
    //  On Download File Chunk IQs schema
    //

    public static final String ON_DOWNLOAD_FILE_CHUNK_FILE_OBJECT_ID = "id";
    /**
     * A download reply carries id, index and content under the same three strings that an upload
     * request uses.
     */
    public static final String ON_DOWNLOAD_FILE_CHUNK_CHUNK_INDEX = "chunk-index";
    public static final String ON_DOWNLOAD_FILE_CHUNK_CHUNK_CONTENT = "chunk-content";

    //
    //  Create File Object IQs schema
    //

    public static final String CREATE_FILE_OBJECT = "evroren:repository:create-file-object";

    //
    //  Create File Object Result IQs schema
    //

    public static final String ON_CREATE_FILE_OBJECT = "evroren:repository:on-create-file-object";

    //
    //  Upload File Chunk IQs schema
    //

    public static final String UPLOAD_FILE_CHUNK = "evroren:repository:upload-file-chunk";

    //
    //  Upload File Chunk Result IQs schema
    //

    public static final String ON_UPLOAD_FILE_CHUNK = "evroren:repository:on-upload-file-chunk";

    //
    //  Delete File Object IQs schema
    //

    public static final String DELETE_FILE_OBJECT = "evroren:repository:delete-file-object";
    /**
     * Operation names follow one pattern: a request is "evroren:repository:<op>" and its reply is
     * "evroren:repository:on-<op>". Delete-file-object and its reply both name the target under
     * "id".
     */
    public static final String DELETE_FILE_OBJECT_ID = "id";

    //
    //  Delete File Object Result IQs schema
    //

    public static final String ON_DELETE_FILE_OBJECT = "evroren:repository:on-delete-file-object";
    public static final String ON_DELETE_FILE_OBJECT_ID = "id";

    //
    //  Get File Object IQs schema
    //

    public static final String GET_FILE_OBJECT = "evroren:repository:get-file-object";
    public static final String GET_FILE_OBJECT_ID = "id";
    /**
     * A get request may carry a modification date, and the reply returns one under the same key.
     */
    public static final String GET_FILE_OBJECT_MODIFICATION_DATE = "modification-date";

    //
    //  Get File Object Result IQs schema
    //

    public static final String ON_GET_FILE_OBJECT = "evroren:repository:on-get-file-object";
    public static final String ON_GET_FILE_OBJECT_ID = "id";
    public static final String ON_GET_FILE_OBJECT_MODIFICATION_DATE = "modification-date";

    //
    //  Download File Chunk IQs schema
    //

    public static final String DOWNLOAD_FILE_CHUNK = "evroren:repository:download-file-chunk";

    //
    //  Download File Chunk Result IQs schema
    //

    public static final String ON_DOWNLOAD_FILE_CHUNK = "evroren:repository:on-download-file-chunk";

    //
    //  Create Object IQs schema
    //

    public static final String CREATE_OBJECT = "evroren:repository:create-object";
    /**
     * Create-object requests carry schema, content, serializer, key and immutability plus an
     * access-rights value. The reply name ON_CREATE_OBJECT declares no keys of its own here.
     */
    public static final String CREATE_OBJECT_SCHEMA_ID = "schema-id";
    public static final String CREATE_OBJECT_SCHEMA_VERSION = "schema-version";
    public static final String CREATE_OBJECT_CONTENT = "content";
    public static final String CREATE_OBJECT_EXCLUSIVE_CONTENTS = "exclusive-contents";
    public static final String CREATE_OBJECT_SERIALIZER = "serializer";
    public static final String CREATE_OBJECT_IMMUTABLE = "immutable";
    public static final String CREATE_OBJECT_KEY = "key";
    public static final String CREATE_OBJECT_ACCESS_RIGHTS = "access-rights";

    /**
     * Access rights travel as the int codes 1, 2 and 3 under "access-rights". Only the create
     * group declares this field; the update group does not.
     */
    public static final int CREATE_OBJECT_ACCESS_RIGHTS_PRIVATE = 1;
    public static final int CREATE_OBJECT_ACCESS_RIGHTS_PUBLIC = 2;
    public static final int CREATE_OBJECT_ACCESS_RIGHTS_EXCLUSIVE = 3;

    //
    //  Create Object Result IQs schema
    //

    public static final String ON_CREATE_OBJECT = "evroren:repository:on-create-object";

    //
    //  Update Object IQ schema
    //

    public static final String UPDATE_OBJECT = "evroren:repository:update-object";
    /**
     * Update requests use the create fields plus "id" to select the object, and have no
     * access-rights key.
     */
    public static final String UPDATE_OBJECT_ID = "id";
    public static final String UPDATE_OBJECT_SCHEMA_ID = "schema-id";
    public static final String UPDATE_OBJECT_SCHEMA_VERSION = "schema-version";
    public static final String UPDATE_OBJECT_CONTENT = "content";
    public static final String UPDATE_OBJECT_EXCLUSIVE_CONTENTS = "exclusive-contents";
    public static final String UPDATE_OBJECT_SERIALIZER = "serializer";
    public static final String UPDATE_OBJECT_IMMUTABLE = "immutable";
    public static final String UPDATE_OBJECT_KEY = "key";

    //
    //  Update Object Result IQ schema
    //

    public static final String ON_UPDATE_OBJECT = "evroren:repository:on-update-object";

    //
    //  Delete Object IQs schema
    //

    public static final String DELETE_OBJECT = "evroren:repository:delete-object";
    public static final String DELETE_OBJECT_ID = "id";
    /**
     * DELETE_SCHEMA_ID, GET_SCHEMA_ID and REFRESH_SCHEMA_ID drop the OBJECT part from their names,
     * but hold the same "schema-id" string as the other schema keys.
     */
    public static final String DELETE_SCHEMA_ID = "schema-id";

    //
    //  Delete Object Result IQs schema
    //

    public static final String ON_DELETE_OBJECT = "evroren:repository:on-delete-object";
    public static final String ON_DELETE_OBJECT_ID = "id";

    //
    //  Get Object IQs schema
    //

    public static final String GET_OBJECT = "evroren:repository:get-object";
    public static final String GET_OBJECT_ID = "id";
    public static final String GET_OBJECT_MODIFICATION_DATE = "modification-date";
    public static final String GET_SCHEMA_ID = "schema-id";

    //
    //  Get Object Result IQs schema
    //

    public static final String ON_GET_OBJECT = "evroren:repository:on-get-object";
    public static final String ON_GET_OBJECT_ID = "id";
    public static final String ON_GET_OBJECT_MODIFICATION_DATE = "modification-date";

    //
    //  Get Typed Object Ids IQs schema
    //

    public static final String GET_TYPED_OBJECT_IDS = "evroren:repository:get-typed-object-ids";
    public static final String GET_TYPED_OBJECT_IDS_KEY = "key";
    /**
     * The typed-ids request sends a key and a list of schema ids. Its reply uses the keys
     * object-id, schema-id and typed-object-ids.
     */
    public static final String GET_TYPED_OBJECT_IDS_SCHEMA_IDS = "schema-ids";

    //
    //  Get Typed Object Ids Result IQs schema
    //

    public static final String ON_GET_TYPED_OBJECT_IDS = "evroren:repository:on-get-typed-object-ids";
    public static final String ON_GET_TYPED_OBJECT_IDS_OBJECT_ID = "object-id";
    public static final String ON_GET_TYPED_OBJECT_IDS_SCHEMA_ID = "schema-id";
    public static final String ON_GET_TYPED_OBJECT_IDS_TYPED_OBJECT_IDS = "typed-object-ids";

    //
    //  Refresh Object IQs schema
    //

    public static final String REFRESH_OBJECT = "evroren:repository:refresh-object";
    /**
     * Refresh requests use the same id, modification-date and schema-id strings as get-object
     * requests.
     */
    public static final String REFRESH_OBJECT_ID = "id";
    public static final String REFRESH_OBJECT_MODIFICATION_DATE = "modification-date";
    public static final String REFRESH_SCHEMA_ID = "schema-id";

    //
    //  Refresh Object Result IQs schema
    //

    public static final String ON_REFRESH_OBJECT = "evroren:repository:on-refresh-object";
    public static final String ON_REFRESH_OBJECT_ID = "id";
    public static final String ON_REFRESH_OBJECT_MODIFICATION_DATE = "modification-date";

    /**
     * Repository Service IQ constructor.
     */
    public RepositoryServiceIQ() {

        // Passing the same two constants that RepositoryServiceIQProvider.init registers ties
        // every instance to the registered element.
        super(EVROREN_NAME, EVROREN_NAME_SPACE);

        // Every new instance, including each one the provider creates before parsing, starts out
        // with the version "1.3.1".
        setVersion("1.3.1");
    }
}
