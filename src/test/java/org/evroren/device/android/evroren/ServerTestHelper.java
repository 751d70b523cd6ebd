/*
 * Starts a local EvrorenServer and points the SDK at it through system properties, builds the test
 * configuration, starts EvrorenContextImpl instances, and offers two polling waits bounded by
 * TIMEOUT. idleUntil drains Robolectric's main looper between checks, since callbacks posted there
 * run only when it is idled; awaitRequest only inspects the server's recorded requests.
 * EventObserver records event names, and its await counts them through idleUntil.
 */
package org.evroren.device.android.evroren;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.evroren.server.EvrorenServer;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: starts the stand-in server on a free port of 127.0.0.1, points the SDK at it, and
 * starts an EvrorenContextImpl whose observer events the tests wait for.
 */
public class ServerTestHelper {

    /**
     * Shared bound of 20 seconds for both polling waits.
     */
    static final long TIMEOUT = 20000; // ms.

    public static EvrorenServer startServer() throws Exception {
        EvrorenServer server = new EvrorenServer();
        // Port 0 lets the server pick a free port; getPort then gives the port chosen, which is
        // why the properties are set after start.
        server.start(0);
        System.setProperty("evroren.server.host", "127.0.0.1");
        System.setProperty("evroren.server.port", Integer.toString(server.getPort()));
        System.setProperty("evroren.server.secure", "false");

        return server;
    }

    /**
     * The SDK's configuration for the tests: the account service on, with the anonymous avatar it
     * needs to be configured.
     */
    static Evroren.EvrorenConfiguration configuration() {
        Evroren.EvrorenConfiguration configuration = new Evroren.EvrorenConfiguration();
        configuration.serviceId = "test-service";
        configuration.applicationId = "test-application";
        configuration.applicationName = "test";
        configuration.applicationVersion = "1.0";
        configuration.accountServiceConfiguration.serviceOn = true;
        configuration.accountServiceConfiguration.defaultAuthenticationAuthority = AccountService.AuthenticationAuthority.EVROREN;
        // A 1 by 1 ARGB_8888 bitmap is enough to meet the avatar requirement.
        configuration.accountServiceConfiguration.anonymousAvatar = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        return configuration;
    }

    static EvrorenContextImpl startContext(EventObserver observer) {

        return startContext(observer, configuration());
    }

    static EvrorenContextImpl startContext(EventObserver observer, Evroren.EvrorenConfiguration configuration) {
        EvrorenContextImpl context = new EvrorenContextImpl(configuration);
        // The observer is set before start, so events raised by starting reach it.
        context.setObserver(observer);
        context.start(RuntimeEnvironment.getApplication());

        return context;
    }

    /**
     * Runs the main looper until the condition holds; false after TIMEOUT.
     */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (true) {
            // Idling first lets callbacks already queued run before the condition is read, so a
            // condition that already holds returns true on the first pass without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {

                return true;
            }
            // Checked after the condition, so one last idle and check happen even once the
            // deadline has passed.
            if (System.currentTimeMillis() > end) {

                return false;
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the server has recorded a request of this type and content.
     */
    static boolean awaitRequest(EvrorenServer server, String type, String content) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            for (EvrorenServer.Request request : server.getRequests()) {
                // A null content matches any request of the given type.
                if (type.equals(request.getType()) && (content == null || content.equals(request.getContent()))) {

                    return true;
                }
            }
            Thread.sleep(20);
        }

        return false;
    }

    /**
     * Records the name of every observer event, e.g. "onSignIn".
     */
    static class EventObserver implements EvrorenContext.Observer {

        /**
         * Copy-on-write, so count can iterate while an event is being added without failing.
         */
        private final List<String> mEvents = new CopyOnWriteArrayList<>();

        /**
         * Waits, running the main looper, until the event has come count times.
         */
        boolean await(String event, int count) throws InterruptedException {

            // At least, not exactly: extra events still satisfy the wait, and each repeat of a
            // name counts once.
            return idleUntil(() -> count(event) >= count);
        }

        int count(String event) {
            int count = 0;
            for (String name : mEvents) {
                if (name.equals(event)) {
                    count++;
                }
            }

            return count;
        }

        @Override
        public void onEvrorenReady() {
            mEvents.add("onEvrorenReady");
        }

        @Override
        public void onEvrorenContextReady() {
            mEvents.add("onEvrorenContextReady");
        }

        @Override
        public void onFatalError(BaseService.ErrorCode errorCode) {
            // Only the name is kept; error codes are dropped in both error callbacks.
            mEvents.add("onFatalError");
        }

        @Override
        public void onError(long requestId, BaseService.ErrorCode errorCode, String errorParameter) {
            mEvents.add("onError");
        }

        @Override
        public void onNetworkConnect() {
            mEvents.add("onNetworkConnect");
        }

        @Override
        public void onNetworkDisconnect() {
            mEvents.add("onNetworkDisconnect");
        }

        @Override
        public void onConnect() {
            mEvents.add("onConnect");
        }

        @Override
        public void onDisconnect() {
            mEvents.add("onDisconnect");
        }

        @Override
        public void onSignIn() {
            mEvents.add("onSignIn");
        }

        @Override
        public void onSignInError() {
            mEvents.add("onSignInError");
        }

        @Override
        public void onSignOut() {
            mEvents.add("onSignOut");
        }
    }
}
