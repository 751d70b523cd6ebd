package org.evroren.device.android.evroren;

import android.content.Context;

import java.util.Iterator;
import java.util.concurrent.Executor;

/**
 * Evroren Application Context.
 * <p>
 * Gives access to the evroren framework and its different services.
 * </p>
 */
public interface EvrorenContext {

    /**
     * Takes the Android Context that getContext later returns.
     */
    void start(Context context);

    /**
     * Counterpart of start.
     */
    void stop();

    boolean hasEvroren();

    /**
     * Callers pass this value as requestId to service operations and match observer callbacks
     * against it. Each operation should take a fresh id so replies and errors are not confused
     * with another request.
     */
    long newRequestId();

    /**
     * Pairs with removeObserver, and observersIterator walks the registered observers, so more
     * than one observer can be attached.
     */
    void setObserver(EvrorenContext.Observer observer);

    /**
     * Takes the same arguments as Observer.onError. errorParameter may be null, since that
     * callback documents it as optional.
     */
    void fireOnError(long requestId, BaseService.ErrorCode errorCode, String errorParameter);

    /**
     * Evroren context Observer.
     * <p>
     * The evroren context Observer defines the delegate for the EvrorenContext.
     * The basics observers are being notified of the most important steps (ready, signing in, signing off,
     * connect/disconnect, errors).
     * </p>
     */
    public interface Observer {

        /**
         * The evroren framework is ready to be used.
         */
        public void onEvrorenReady();

        /**
         * The evroren framework is ready to be used.  All the basic services are correctly setup.
         */
        public void onEvrorenContextReady();

        /**
         * Received when a fatal error occurred.  When a fatal error is reported to this observer, it means that the evroren
         * is not operational and must be restarted.
         *
         * @param errorCode the fatal error that could not be solved.
         */
        public void onFatalError(BaseService.ErrorCode errorCode);

        /**
         * An error occurred for the given requestId and the operation was aborted.
         * <p>
         * A fatal error is not reported to this interface but through the onFatalError method.
         *
         * @param requestId the request id associated with the request that generated the error.
         * @param errorCode the error while processing the request.
         * @param errorParameter optional parameter that correspond to the error (used for binding or connectivity errors).
         */
        public void onError(long requestId, BaseService.ErrorCode errorCode, String errorParameter);

        /**
         * The network is now connected.
         */
        public void onNetworkConnect();

        /**
         * The network is now disconnected.
         */
        public void onNetworkDisconnect();

        /**
         * The evroren framework is now connected to the server.
         */
        public void onConnect();

        /**
         * The evroren framework is now disconnected from the server.
         */
        public void onDisconnect();

        /**
         * Sign-in operation has successfully completed.
         */
        public void onSignIn();

        /**
         * Sign-in operation failed.
         */
        public void onSignInError();

        /**
         * Sign-out operation has completed.
         */
        public void onSignOut();
    }

    /**
     * Every callback has an empty body. An observer extends this class and overrides only what it
     * needs, and anything not overridden, including fatal errors, is ignored.
     */
    public static class DefaultObserver implements Observer {

        @Override
        public void onEvrorenReady() {

        }

        @Override
        public void onEvrorenContextReady() {

        }

        /**
         * A fatal error means the framework is not operational and must be restarted, so a real
         * observer should override this instead of keeping the empty default.
         */
        @Override
        public void onFatalError(BaseService.ErrorCode errorCode) {

        }

        /**
         * Fatal errors never arrive here; they come only through onFatalError, so an observer that
         * cares about both must override both.
         */
        @Override
        public void onError(long requestId, BaseService.ErrorCode errorCode, String errorParameter) {

        }

        @Override
        public void onNetworkConnect() {

        }

        @Override
        public void onNetworkDisconnect() {

        }

        @Override
        public void onConnect() {

        }

        @Override
        public void onDisconnect() {

        }

        @Override
        public void onSignIn() {

        }

        @Override
        public void onSignInError() {

        }

        @Override
        public void onSignOut() {

        }
    }

    /**
     * Counterpart of setObserver; after removal the observer no longer appears in
     * observersIterator.
     */
    public void removeObserver(EvrorenContext.Observer observer);

    /*
     * Evroren Context service
     */

    /**
     * Get the AccountService instance.
     *
     * @return the AccountService instance.
     */
    public AccountService getAccountService();

    /**
     * Get the ConnectivityService instance.
     *
     * @return the ConnectivityService instance.
     */
    public ConnectivityService getConnectivityService();

    /**
     * Get the ChatService instance.
     *
     * @return the ChatService instance.
     */
    public ChatService getChatService();

    /**
     * Get the DirectoryService instance.
     *
     * @return the DirectoryService instance.
     */
    public DirectoryService getDirectoryService();

    /**
     * Get the ManagementService instance.
     *
     * @return the ManagementService instance.
     */
    public ManagementService getManagementService();

    /**
     * Get the PeerConnectionService instance.
     *
     * @return the PeerConnectionService instance.
     */
    public PeerConnectionService getPeerConnectionService();

    /**
     * Get the RepositoryService instance.
     *
     * @return the RepositoryService instance.
     */
    public RepositoryService getRepositoryService();

    /**
     * Get the RosterService instance.
     *
     * @return the RosterService instance.
     */
    public RosterService getRosterService();

    /**
     * Get the TwincodeFactoryService instance.
     *
     * @return the TwincodeFactoryService instance.
     */
    public TwincodeFactoryService getTwincodeFactoryService();

    /**
     * Get the TwincodeInboundService instance.
     *
     * @return the TwincodeInboundService instance.
     */
    public TwincodeInboundService getTwincodeInboundService();

    /**
     * Get the TwincodeOutboundService instance.
     *
     * @return the TwincodeOutboundService instance.
     */
    public TwincodeOutboundService getTwincodeOutboundService();

    /**
     * Get the TwincodeSwitchService instance.
     *
     * @return the TwincodeSwitchService instance.
     */
    public TwincodeSwitchService getTwincodeSwitchService();

    /**
     * Get the executor that allows to schedule some work int the context of the Evroren framework.
     *
     * @return the executor or null.
     */
    public Executor getEvrorenExecutor();

    /**
     * Get the Android context instance.
     *
     * @return the Android context instance.
     */
    public Context getContext();
    /**
     * Utility method to report a problem.
     *
     * @param error the error that could occur.
     * @param message a description of the problem.
     */
    public void sendProblemReport(String error, String message);
    /**
     * Utility method to report a problem.
     *
     * @param error the error that could occur.
     * @param throwable the exception that was raised.
     */
    public void sendProblemReport(String error, Throwable throwable);
    /*
     * Debugging Assertion
     */
    /**
     * Assert equality of two objects.
     *
     * @param label the label to use in case the assert is triggered.
     * @param expected the expected value.
     * @param actual the actual value.
     */
    public void assertEquals(String label, Object expected, Object actual);
    /**
     * Assert reference equality.
     *
     * @param label the label to use in case the assert is triggered.
     * @param lhs the first instance to compare.
     * @param rhs the other instance to compare.
     */
    public void assertSame(String label, Object lhs, Object rhs);
    /**
     * Assert true/false equality.
     *
     * @param label the label to use in case the assert is triggered.
     * @param value the expression to evaluate.
     */
    public void assertTrue(String label, boolean value);
    /**
     * Assert false/true equality.
     *
     * @param label the label to use in case the assert is triggered.
     * @param value the expression to evaluate.
     */
    public void assertFalse(String label, boolean value);
    /**
     * Assert nullity of an object.
     *
     * @param label the label to use in case the assert is triggered.
     * @param object the reference to compare with null.
     */
    public void assertNull(String label, Object object);

    /**
     * Assert non-nullity of an object.
     *
     * @param label the label to use in case the assert is triggered.
     * @param object the reference to compare with null.
     */
    public void assertNotNull(String label, Object object);
    /**
     * Assert that an object is an instance of a given class.
     *
     * @param label the label to use in case the assert is triggered.
     * @param object the reference to test.
     * @param cls the class that the object must be an instance of.
     */
    public void assertInstanceOf(String label, Object object, Class<?> cls);
    /**
     * Assert that an object is an instance of a given class.  If the object is null, the assertion is ignored
     * and result is true.
     *
     * @param label the label to use in case the assert is triggered.
     * @param object the reference to test.
     * @param cls the class that the object must be an instance of, or null to ignore that test.
     */
    public void assertNullOrInstanceOf(String label, Object object, Class<?> cls);
    /**
     * Report an assert because the given program point should not be reached.
     *
     * @param label the label to use in case the assert is triggered.
     */
    public void assertNotReached(String label);

    /**
     * Exposes the registered observers so callbacks can be sent to each one, for example an error
     * raised through fireOnError.
     */
    public Iterator<EvrorenContext.Observer> observersIterator();
}
