/*
 * Declares the asynchronous directory API for contexts and the nodes inside them. Each request
 * takes a caller-chosen requestId. The ServiceObserver callbacks mirror the get, refresh, add,
 * delete and update operations and receive a requestId plus a Context or Node, or only the id for
 * deletes. DefaultServiceObserver lets a listener override only the callbacks it needs.
 * DirectoryServiceConfiguration registers the service under its directory id with VERSION.
 */
package org.evroren.device.android.evroren;

import java.util.List;
import java.util.UUID;

public interface DirectoryService extends BaseService {

    /**
     * Passed by DirectoryServiceConfiguration to its base constructor as the service version.
     */
    static final String VERSION = "1.6.4";

    interface Node {

        UUID getId();

        UUID getParentId();

        String getName();

        UUID getContentId();

        UUID getContextId();

        Object getAttribute(String name);

        boolean hasAttribute(String name);

        List<BaseService.AttributeNameValue> getAttributes();

        List<UUID> getNodeIds();
    }

    /**
     * Adds no members, so any code that accepts a Node also accepts a Context.
     */
    interface Context extends Node {

    }

    interface ServiceObserver extends BaseService.ServiceObserver {

        void onGetContext(long requestId, Context context);

        void onRefreshContext(long requestId, Context context);

        void onAddContext(long requestId, Context context);

        void onDeleteContext(long requestId, UUID contextId);

        void onUpdateContext(long requestId, Context context);

        void onGetNode(long requestId, Node node);

        void onRefreshNode(long requestId, Node node);

        void onAddNode(long requestId, Node node);

        void onDeleteNode(long requestId, UUID nodeId);

        void onUpdateNode(long requestId, Node node);
    }

    /**
     * Every callback is empty, so a subclass overrides only the events it handles and the rest are
     * ignored.
     */
    class DefaultServiceObserver extends BaseService.DefaultServiceObserver implements ServiceObserver {

        @Override
        public void onGetContext(long requestId, Context context) {

        }

        @Override
        public void onRefreshContext(long requestId, Context context) {

        }

        @Override
        public void onAddContext(long requestId, Context context) {

        }

        @Override
        public void onDeleteContext(long requestId, UUID contextId) {

        }

        @Override
        public void onUpdateContext(long requestId, Context context) {

        }

        @Override
        public void onGetNode(long requestId, Node node) {

        }

        @Override
        public void onRefreshNode(long requestId, Node node) {

        }

        @Override
        public void onAddNode(long requestId, Node node) {

        }

        @Override
        public void onDeleteNode(long requestId, UUID nodeId) {

        }

        @Override
        public void onUpdateNode(long requestId, Node node) {

        }
    }

    static class DirectoryServiceConfiguration extends BaseService.BaseServiceConfiguration {

        public DirectoryServiceConfiguration() {

            // The third argument is false here, while ManagementServiceConfiguration passes true.
            super(BaseService.BaseServiceId.DIRECTORY_SERVICE_ID, VERSION, false);
        }
    }

    void getOrAddContext(long requestId, String contextKey, boolean create);

    void getNode(long requestId, UUID nodeId);

    /**
     * This overload has no parentId argument; the next one is otherwise identical.
     */
    void getOrAddNode(long requestId, String[] factoryKeys, UUID contextId, List<BaseService.AttributeNameValue> attributes, boolean create);

    void getOrAddNode(long requestId, UUID parentId, String[] factoryKeys, UUID contextId, List<BaseService.AttributeNameValue> attributes, boolean create);

    /**
     * Node ids are passed here as String values, unlike the UUID list that Node.getNodeIds
     * returns.
     */
    void updateContext(long requestId, UUID contextId, String name, UUID contentId, List<BaseService.AttributeNameValue> attributes, List<String> nodeIds);

    /**
     * Takes node ids as a String array, plus a separate list of attribute names to drop from the
     * node.
     */
    void updateNode(long requestId, UUID nodeId, String[] nodeIds, UUID contentId, List<BaseService.AttributeNameValue> attributes, List<String> removeAttributeNames);

    void deleteContext(long requestId, UUID contextId);

    void deleteNode(long requestId, UUID nodeId);

    /**
     * The evict methods take no requestId, unlike the request methods above.
     */
    void evictContext(UUID contextId);

    void evictNode(UUID nodeId);

    void evictAll();
}
