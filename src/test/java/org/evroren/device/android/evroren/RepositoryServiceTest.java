/*
 * Exercises the repository service end to end against a local EvrorenServer, with alice's
 * EvrorenContextImpl as the owner and a second EvrorenImpl signed in as bob as the reader. setUp
 * starts the server before either client, since startServer sets the host and port the clients
 * connect to. Each client gets an Observer that records its repository events into its own Events.
 * Every call carries a request id unique within its test, and the test reads the answer back by
 * that id and the observer method's name. tearDown stops the clients before the server, the
 * reverse of setUp.
 */
package org.evroren.device.android.evroren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.evroren.server.EvrorenServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The repository service through EvrorenContextImpl and the stand-in server's repository
 * component, with a second client as another user. A plain Application: the app's own would
 * configure the SDK first, with the data services off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RepositoryServiceTest {

    private EvrorenServer mServer;
    private EvrorenContextImpl mContext;
    private EvrorenImpl mSecond;
    /**
     * Two separate event records, so an answer seen by bob can never be mistaken for one seen by
     * alice.
     */
    private final DataServiceTestHelper.Events mEvents = new DataServiceTestHelper.Events();
    private final DataServiceTestHelper.Events mSecondEvents = new DataServiceTestHelper.Events();

    @Before
    public void setUp() throws Exception {
        mServer = ServerTestHelper.startServer();
        mContext = DataServiceTestHelper.startSignedInContext(new ServerTestHelper.EventObserver(), "alice");
        mSecond = DataServiceTestHelper.startSecondClient("bob");
        // Set once both clients are signed in; each Observer writes only into the Events it was
        // given.
        mContext.getRepositoryService().setServiceObserver(new Observer(mEvents));
        mSecond.getRepositoryService().setServiceObserver(new Observer(mSecondEvents));
        // Robolectric's MIME type map starts empty.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("bin", "application/octet-stream");
    }

    @After
    public void tearDown() throws Exception {
        mSecond.stop();
        mContext.stop();
        mServer.stop();
    }

    /**
     * Creates a public and a private object under one key and schema and updates the public one,
     * then checks what bob can list and read before alice deletes it.
     */
    @Test
    public void objectsWithAccessRightsAndTypedIds() throws Exception {
        RepositoryService repository = mContext.getRepositoryService();
        UUID schemaId = UUID.randomUUID();
        UUID key = UUID.randomUUID();

        // Arguments in order: request id, access rights, schema id, schema version 1, content, a
        // flag left false here, the key that getTypedObjectIds lists by, the serializer, and no
        // exclusive contents.
        repository.createObject(1, RepositoryService.AccessRights.PUBLIC, schemaId, 1, "<a/>", false, key, RepositoryService.XML_SERIALIZER, null);
        RepositoryService.Object object = (RepositoryService.Object) mEvents.take("onCreateObject", 1);
        assertEquals("<a/>", object.getContent());
        // Raises the schema version to 2 and adds one exclusive content; bob's read at request 5
        // must return both, so the update has to be stored on the server and not only in alice's
        // copy.
        repository.updateObject(2, object.getId(), schemaId, 2, "<b/>", false, key, RepositoryService.XML_SERIALIZER, Collections.singletonList("<x/>"));
        RepositoryService.Object updated = (RepositoryService.Object) mEvents.take("onUpdateObject", 2);
        assertEquals("<b/>", updated.getContent());
        assertEquals(RepositoryService.XML_SERIALIZER, updated.getSerializer());
        // The update must move the modification date, so the two values compare unequal.
        assertNotEquals(object.getModificationDate(), updated.getModificationDate());
        repository.createObject(3, RepositoryService.AccessRights.PRIVATE, schemaId, 1, "<p/>", false, key, RepositoryService.XML_SERIALIZER, null);
        RepositoryService.Object privateObject = (RepositoryService.Object) mEvents.take("onCreateObject", 3);

        // The other user sees the public object only.
        RepositoryService second = mSecond.getRepositoryService();
        // Two objects share this key and schema, one public and one private, so bob must get
        // exactly one entry: the public object's id paired with its schema id.
        second.getTypedObjectIds(4, key, Collections.singletonList(schemaId));
        List<?> typedObjectIds = (List<?>) mSecondEvents.take("onGetTypedObjectIds", 4);
        assertEquals(1, typedObjectIds.size());
        assertEquals(object.getId(), ((RepositoryService.TypedObjectId) typedObjectIds.get(0)).objectId);
        assertEquals(schemaId, ((RepositoryService.TypedObjectId) typedObjectIds.get(0)).schemaId);
        second.getObject(5, object.getId(), schemaId);
        RepositoryService.Object read = (RepositoryService.Object) mSecondEvents.take("onGetObject", 5);
        assertEquals(Collections.singletonList("<x/>"), read.getExclusiveContents());
        assertEquals(2, read.getSchemaVersion());
        second.getObject(6, privateObject.getId(), schemaId);
        // Bob gets ITEM_NOT_FOUND for alice's private object, the same code alice gets at request
        // 8 for a deleted one.
        assertEquals(BaseService.ErrorCode.ITEM_NOT_FOUND, mSecondEvents.take("onError", 6));

        // Deletion is confirmed with the object's id rather than the object, and a later read by
        // the owner fails as for any missing item.
        repository.deleteObject(7, object.getId(), schemaId);
        assertEquals(object.getId(), mEvents.take("onDeleteObject", 7));
        repository.getObject(8, object.getId(), schemaId);
        assertEquals(BaseService.ErrorCode.ITEM_NOT_FOUND, mEvents.take("onError", 8));
    }

    /**
     * Uploads a file through alice and downloads it through bob, checking the size, a separate
     * local copy and the content byte for byte.
     */
    @Test
    public void fileOfThreeChunksUploadedByOneDownloadedByAnother() throws Exception {
        // At 65536 bytes a chunk, the size the resume test waits on, 150000 bytes make three
        // chunks: 65536, 65536 and 18928. The fixed seed gives the same content on every run.
        byte[] content = new byte[150000];
        new Random(33).nextBytes(content);
        // The .bin extension matches the MIME mapping added in setUp.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "upload.bin");
        Files.write(file.toPath(), content);

        mContext.getRepositoryService().createFileObject(1, file.getPath(), true);
        RepositoryService.FileObject created = (RepositoryService.FileObject) mEvents.take("onCreateFileObject", 1);
        // The reported size must equal the 150000 bytes written.
        assertEquals(content.length, created.getFileSize());

        mSecond.getRepositoryService().getFileObject(2, created.getId());
        RepositoryService.FileObject downloaded = (RepositoryService.FileObject) mSecondEvents.take("onGetFileObject", 2);
        // Bob's copy lands at a path of its own, so reading it proves that the bytes crossed the
        // server rather than being read back from alice's file.
        assertNotEquals(created.getFilePathName(), downloaded.getFilePathName());
        assertArrayEquals(content, Files.readAllBytes(new File(downloaded.getFilePathName()).toPath()));

        // Alice, the owner, deletes; the answer carries the file object's id.
        mContext.getRepositoryService().deleteFileObject(3, created.getId());
        assertEquals(created.getId(), mEvents.take("onDeleteFileObject", 3));
    }

    /**
     * Interrupts bob's download partway and deletes the partial file, then checks that a fresh
     * client instance still ends with the full content.
     */
    @Test
    public void downloadStoppedAndPartialFileRemovedRestartsFromFirstChunk() throws Exception {
        // 32 full chunks plus 1000 bytes, 2098152 bytes in all, so the download is far from done
        // when two chunks have arrived.
        byte[] content = new byte[32 * 65536 + 1000];
        new Random(5).nextBytes(content);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "resume.bin");
        Files.write(file.toPath(), content);
        mContext.getRepositoryService().createFileObject(1, file.getPath(), true);
        RepositoryService.FileObject created = (RepositoryService.FileObject) mEvents.take("onCreateFileObject", 1);

        // The second application stops after two chunks at least, then its partial file is removed.
        String id = created.getId().toString();
        // The partial download's path is derived from the id: an id starting "1234abcd" gives
        // 12/34/abcd followed by the rest of the id and .bin, under bob's files directory.
        File partial = new File(mSecond.getFilesDir(), id.substring(0, 2) + "/" + id.substring(2, 4) + "/" + id.substring(4) + ".bin");
        mSecond.getRepositoryService().getFileObject(2, created.getId());
        // idleUntil runs the main looper while polling, so the download keeps progressing until
        // 131072 bytes, two chunks, are on disk.
        assertTrue(ServerTestHelper.idleUntil(() -> partial.length() >= 2 * 65536));
        mSecond.stop();
        // A chunk already received may still be written.
        Thread.sleep(500);
        // The deletion must succeed, which proves the file existed and leaves nothing for the
        // restart to resume from.
        assertTrue(partial.delete());

        // Started again, it signs in with the account it kept.
        mSecond = Robolectric.buildService(SecondEvrorenImpl.class).create().get();
        assertTrue(mSecond.configure(DataServiceTestHelper.configuration()));
        assertTrue(ServerTestHelper.idleUntil(mSecond.getAccountService()::isSignIn));
        // The earlier observer belongs to the stopped instance's service, so the new service needs
        // its own, still writing into mSecondEvents.
        mSecond.getRepositoryService().setServiceObserver(new Observer(mSecondEvents));
        mSecond.getRepositoryService().getFileObject(3, created.getId());
        RepositoryService.FileObject downloaded = (RepositoryService.FileObject) mSecondEvents.take("onGetFileObject", 3);
        // Full equality shows that the restarted download delivered every chunk, the first ones
        // included.
        assertArrayEquals(content, Files.readAllBytes(new File(downloaded.getFilePathName()).toPath()));
    }

    /**
     * A source file removed after createFileObject is issued, but before its copy is made, must
     * end in BAD_REQUEST.
     */
    @Test
    public void sourceRemovedBeforeCopyIsReported() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "removed.bin");
        Files.write(file.toPath(), new byte[1000]);
        RepositoryService repository = mContext.getRepositoryService();

        // The service handles the reply under its own lock: holding it, the file goes first.
        synchronized (repository) {
            repository.createFileObject(1, file.getPath(), true);
            assertTrue(file.delete());
        }
        // The error code is all the Observer keeps; the error parameter is dropped.
        assertEquals(BaseService.ErrorCode.BAD_REQUEST, mEvents.take("onError", 1));
    }

    //
    // Inner classes
    //

    private static class Observer extends RepositoryService.DefaultServiceObserver {

        /**
         * Shared with the test, which reads back what these overrides add.
         */
        private final DataServiceTestHelper.Events mEvents;

        Observer(DataServiceTestHelper.Events events) {
            mEvents = events;
        }

        /**
         * Each override records its method name, the request id and the one value the tests check;
         * callbacks not overridden keep DefaultServiceObserver's behaviour.
         */
        @Override
        public void onGetObject(long requestId, RepositoryService.Object object) {
            mEvents.add("onGetObject", requestId, object);
        }

        @Override
        public void onGetTypedObjectIds(long requestId, List<RepositoryService.TypedObjectId> typedObjectIds) {
            mEvents.add("onGetTypedObjectIds", requestId, typedObjectIds);
        }

        @Override
        public void onCreateObject(long requestId, RepositoryService.Object object) {
            mEvents.add("onCreateObject", requestId, object);
        }

        @Override
        public void onUpdateObject(long requestId, RepositoryService.Object object) {
            mEvents.add("onUpdateObject", requestId, object);
        }

        @Override
        public void onDeleteObject(long requestId, UUID objectId) {
            mEvents.add("onDeleteObject", requestId, objectId);
        }

        @Override
        public void onGetFileObject(long requestId, RepositoryService.FileObject fileObject) {
            mEvents.add("onGetFileObject", requestId, fileObject);
        }

        @Override
        public void onCreateFileObject(long requestId, RepositoryService.FileObject fileObject) {
            mEvents.add("onCreateFileObject", requestId, fileObject);
        }

        @Override
        public void onDeleteFileObject(long requestId, UUID fileObjectId) {
            mEvents.add("onDeleteFileObject", requestId, fileObjectId);
        }

        @Override
        public void onError(long requestId, BaseService.ErrorCode errorCode, String errorParameter) {
            // Only the code is recorded, since that is what the assertions compare.
            mEvents.add("onError", requestId, errorCode);
        }
    }
}
