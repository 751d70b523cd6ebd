/*
 * Exercises the directory service end to end for one signed-in user: a context and its node tree
 * are added, fetched, updated, evicted from memory, refreshed, deleted and renamed, and each reply
 * is checked. setUp starts the server and a signed-in context and routes every directory callback
 * into mEvents by name and request id; each step then waits for its reply with take. Requests use
 * distinct ids, so each reply matches exactly one call, while refreshes are taken under id 0.
 */
package org.evroren.device.android.evroren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.evroren.server.EvrorenServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The directory service through EvrorenContextImpl and the stand-in server's directory component.
 * A plain Application: the app's own would configure the SDK first, with the data services off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DirectoryServiceTest {

    private EvrorenServer mServer;
    private EvrorenContextImpl mContext;
    /**
     * Written by the observer and read by the test thread; an event that is never taken stays in
     * the list and can still be found by has.
     */
    private final DataServiceTestHelper.Events mEvents = new DataServiceTestHelper.Events();

    @Before
    public void setUp() throws Exception {
        mServer = ServerTestHelper.startServer();
        mContext = DataServiceTestHelper.startSignedInContext(new ServerTestHelper.EventObserver(), "alice");
        mContext.getDirectoryService().setServiceObserver(new DirectoryService.DefaultServiceObserver() {
            @Override
            public void onGetContext(long requestId, DirectoryService.Context context) {
                mEvents.add("onGetContext", requestId, context);
            }

            @Override
            public void onRefreshContext(long requestId, DirectoryService.Context context) {
                mEvents.add("onRefreshContext", requestId, context);
            }

            @Override
            public void onAddContext(long requestId, DirectoryService.Context context) {
                mEvents.add("onAddContext", requestId, context);
            }

            @Override
            public void onUpdateContext(long requestId, DirectoryService.Context context) {
                mEvents.add("onUpdateContext", requestId, context);
            }

            @Override
            public void onGetNode(long requestId, DirectoryService.Node node) {
                mEvents.add("onGetNode", requestId, node);
            }

            @Override
            public void onRefreshNode(long requestId, DirectoryService.Node node) {
                mEvents.add("onRefreshNode", requestId, node);
            }

            @Override
            public void onAddNode(long requestId, DirectoryService.Node node) {
                mEvents.add("onAddNode", requestId, node);
            }

            @Override
            public void onUpdateNode(long requestId, DirectoryService.Node node) {
                mEvents.add("onUpdateNode", requestId, node);
            }

            @Override
            public void onDeleteNode(long requestId, UUID nodeId) {
                mEvents.add("onDeleteNode", requestId, nodeId);
            }

            @Override
            public void onError(long requestId, BaseService.ErrorCode errorCode, String errorParameter) {
                // Only the error code is recorded and errorParameter is dropped, so take on
                // onError returns a BaseService.ErrorCode.
                mEvents.add("onError", requestId, errorCode);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // The context is stopped before the server it is connected to.
        mContext.stop();
        mServer.stop();
    }

    @Test
    public void contextAndNodeTreeKeptOnServerAndCachedInSQLite() throws Exception {
        DirectoryService directory = mContext.getDirectoryService();
        UUID contentId = UUID.randomUUID();
        List<BaseService.AttributeNameValue> color = Collections.<BaseService.AttributeNameValue>singletonList(
                new BaseService.AttributeNameStringValue("color", "red"));

        // true asks for the context to be created if it is absent, so a fresh user gets
        // onAddContext; with false, as for work under id 9, a missing name gives ITEM_NOT_FOUND.
        directory.getOrAddContext(1, "home", true);
        DirectoryService.Context home = (DirectoryService.Context) mEvents.take("onAddContext", 1);
        assertEquals("home", home.getName());

        // Two levels added at once: the content id and attributes go to the last one.
        directory.getOrAddNode(2, home.getId(), new String[] { "a", "b" }, contentId, color, true);
        DirectoryService.Node b = (DirectoryService.Node) mEvents.take("onAddNode", 2);
        assertEquals(home.getId(), b.getContextId());
        assertEquals(contentId, b.getContentId());
        assertEquals("red", b.getAttribute("color"));
        // Asking for path a alone, with add false, finds the intermediate node made by request 2
        // and reports it through onGetNode, with b as its only child.
        directory.getOrAddNode(3, home.getId(), new String[] { "a" }, null, null, false);
        DirectoryService.Node a = (DirectoryService.Node) mEvents.take("onGetNode", 3);
        assertEquals(home.getId(), a.getParentId());
        assertEquals(a.getId(), b.getParentId());
        assertEquals(Collections.singletonList(b.getId()), a.getNodeIds());

        // Applied to b's id: it renames the node to c, adds the size attribute and removes color.
        directory.updateNode(4, b.getId(), new String[] { "c" }, null,
                Collections.<BaseService.AttributeNameValue>singletonList(new BaseService.AttributeNameStringValue("size", "big")),
                Collections.singletonList("color"));
        DirectoryService.Node c = (DirectoryService.Node) mEvents.take("onUpdateNode", 4);
        assertEquals("c", c.getName());
        assertEquals("big", c.getAttribute("size"));
        assertFalse(c.hasAttribute("color"));
        directory.getNode(5, b.getId());
        // Fetching by b's id yields the updated node, so the update kept the node's id.
        assertEquals(c, mEvents.take("onGetNode", 5));

        // A child added under a: its cached copy is stale, the refresh brings the new one; the
        // next refresh finds it unchanged and tells no observer.
        directory.getOrAddNode(6, a.getId(), new String[] { "d" }, null, null, true);
        DirectoryService.Node d = (DirectoryService.Node) mEvents.take("onAddNode", 6);
        directory.evictNode(a.getId());
        directory.getNode(7, a.getId());
        // After eviction the first answer still equals the earlier a, without d; the current node
        // follows as a refresh under request id 0, with its children in the order b, then d.
        assertEquals(a, mEvents.take("onGetNode", 7));
        assertEquals(Arrays.asList(b.getId(), d.getId()), ((DirectoryService.Node) mEvents.take("onRefreshNode", 0)).getNodeIds());
        directory.evictNode(a.getId());
        directory.getNode(8, a.getId());
        mEvents.take("onGetNode", 8);
        // This reply is awaited before the has() check below, so a second refresh of a, had one
        // been sent, would have had time to be recorded.
        directory.getOrAddContext(9, "work", false);
        assertEquals(BaseService.ErrorCode.ITEM_NOT_FOUND, mEvents.take("onError", 9));
        assertFalse(mEvents.has("onRefreshNode", 0));

        // Deleting a deletes its subtree on the server and updates home.
        directory.deleteNode(10, a.getId());
        assertEquals(a.getId(), mEvents.take("onDeleteNode", 10));
        // Path a/c under home no longer resolves once a is deleted, and with add false that gives
        // ITEM_NOT_FOUND.
        directory.getOrAddNode(11, home.getId(), new String[] { "a", "c" }, null, null, false);
        assertEquals(BaseService.ErrorCode.ITEM_NOT_FOUND, mEvents.take("onError", 11));
        directory.evictContext(home.getId());
        directory.getOrAddContext(12, "home", false);
        mEvents.take("onGetContext", 12);
        // The refreshed home lists no node ids, since a was its only child.
        assertTrue(((DirectoryService.Context) mEvents.take("onRefreshContext", 0)).getNodeIds().isEmpty());

        // Renamed: found by the new name only, from memory and, after sign-out, from SQLite.
        directory.updateContext(13, home.getId(), "house", null, null, null);
        DirectoryService.Context house = (DirectoryService.Context) mEvents.take("onUpdateContext", 13);
        directory.getOrAddContext(14, "house", false);
        assertEquals(house, mEvents.take("onGetContext", 14));
        directory.getOrAddContext(15, "home", false);
        assertEquals(BaseService.ErrorCode.ITEM_NOT_FOUND, mEvents.take("onError", 15));

        mContext.getAccountService().signOut();
        directory.getOrAddContext(16, "home", false);
        directory.getOrAddContext(17, "house", false);
        // Request 17 is awaited first, so when it has been answered and 16, sent earlier, still
        // has no reply, only the new name was found.
        assertEquals(house, mEvents.take("onGetContext", 17));
        assertFalse(mEvents.has("onGetContext", 16));
    }
}
