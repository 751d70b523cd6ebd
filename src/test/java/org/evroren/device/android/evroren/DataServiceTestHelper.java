package org.evroren.device.android.evroren;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.Robolectric;

/**
 * Test helper for the directory, repository and twincode services: the SDK configured with those
 * services on, a second signed-in client in the same JVM, and a record of observer events.
 */
class DataServiceTestHelper {

    /**
     * The configuration of ServerTestHelper with the data services on (they are off by default).
     */
    static Evroren.EvrorenConfiguration configuration() {
        Evroren.EvrorenConfiguration configuration = ServerTestHelper.configuration();
        configuration.directoryServiceConfiguration.serviceOn = true;
        configuration.repositoryServiceConfiguration.serviceOn = true;
        configuration.twincodeFactoryServiceConfiguration.serviceOn = true;
        configuration.twincodeInboundServiceConfiguration.serviceOn = true;
        configuration.twincodeOutboundServiceConfiguration.serviceOn = true;
        configuration.twincodeSwitchServiceConfiguration.serviceOn = true;

        return configuration;
    }

    /**
     * Starts an EvrorenContextImpl with the data services on and signs up and in a new user.
     */
    static EvrorenContextImpl startSignedInContext(ServerTestHelper.EventObserver observer, String username) throws Exception {
        EvrorenContextImpl context = ServerTestHelper.startContext(observer, configuration());
        assertTrue(observer.await("onConnect", 1));
        context.getAccountService().signUp(username, username + "-pw", new HashMap<String, String>());
        context.getAccountService().signIn(username, username + "-pw", true);
        assertTrue(observer.await("onSignIn", 1));

        return context;
    }

    /**
     * A second installation in the same application (own preferences, database and files), signed
     * up and in as a new user.
     */
    static EvrorenImpl startSecondClient(String username) throws Exception {
        EvrorenImpl evrorenImpl = Robolectric.buildService(SecondEvrorenImpl.class).create().get();
        assertTrue(evrorenImpl.configure(configuration()));
        // The connection is made once the main looper runs, after this observer is set.
        final AtomicBoolean connected = new AtomicBoolean();
        evrorenImpl.getConnectivityService().setServiceObserver(new ConnectivityService.DefaultServiceObserver() {
            @Override
            public void onConnect() {
                connected.set(true);
            }
        });
        assertTrue(ServerTestHelper.idleUntil(connected::get));
        evrorenImpl.getAccountService().signUp(username, username + "-pw", new HashMap<String, String>());
        evrorenImpl.getAccountService().signIn(username, username + "-pw", true);
        assertTrue(evrorenImpl.getAccountService().isSignIn());

        return evrorenImpl;
    }

    /**
     * The observer events of the services: a name, a request id and the values.
     */
    static class Events {

        private final List<Object[]> mEvents = new CopyOnWriteArrayList<>();

        void add(String name, long requestId, Object... values) {
            Object[] event = new Object[values.length + 2];
            event[0] = name;
            event[1] = requestId;
            System.arraycopy(values, 0, event, 2, values.length);
            mEvents.add(event);
        }

        /**
         * Waits for the first event of this name and request id, takes it and returns its first
         * value.
         */
        Object take(String name, long requestId) throws Exception {
            Object[] event = takeEvent(name, requestId);

            return event.length > 2 ? event[2] : null;
        }

        Object[] takeEvent(final String name, final long requestId) throws Exception {
            final Object[][] found = new Object[1][];
            assertTrue(name + " " + requestId + " in " + this, ServerTestHelper.idleUntil(() -> {
                found[0] = find(name, requestId);
                return found[0] != null;
            }));
            mEvents.remove(found[0]);

            return found[0];
        }

        boolean has(String name, long requestId) {

            return find(name, requestId) != null;
        }

        private Object[] find(String name, long requestId) {
            for (Object[] event : mEvents) {
                if (name.equals(event[0]) && requestId == (Long) event[1]) {

                    return event;
                }
            }

            return null;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (Object[] event : mEvents) {
                sb.append(event[0]).append('(').append(event[1]).append(") ");
            }

            return sb.toString();
        }
    }
}
