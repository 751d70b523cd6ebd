/*
 * Connects an app to the Evroren background service and relays the service's events to registered
 * observers. start launches the service if it is not running, then binds to it. onServiceConnected
 * takes the in-process instance, configures it once, attaches three inner service observers and
 * announces readiness. onServiceDisconnected detaches those observers, reports a fatal error and
 * drops the instance. The inner classes forward connectivity, account and management callbacks to
 * protected methods, which queue one task per registered observer on the service's executor. The
 * service getters and most dispatch paths dereference the bound instance, so they depend on the
 * binding being in place.
 */
package org.evroren.device.android.evroren;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

//
// Implementation: EvrorenContextImpl class
//
public class EvrorenContextImpl implements EvrorenContext, ServiceConnection {
    private static final String LOG_TAG = "EvrorenContextImpl";
    /**
     * Constant false, so every Log.d branch guarded by it is skipped.
     */
    private static final boolean DEBUG = false;

    /**
     * Null until start runs; stop and getContext read it, so stop needs a prior start.
     */
    private volatile Context mContext;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; the getters, the dispatch
     * loops and sendProblemReport all go through it.
     */
    private volatile Evroren mEvroren;
    /**
     * Held from construction and passed to configure() on the first connection to a service that
     * is not yet configured.
     */
    private final Evroren.EvrorenConfiguration mEvrorenConfiguration;
    /**
     * Starts at 0 and is only incremented, so newRequestId hands out 1, 2, 3 and so on, distinct
     * even across threads.
     */
    private AtomicLong mRequestId = new AtomicLong(0);
    /**
     * Iteration runs over a snapshot, so an observer added or removed while a dispatch loop runs
     * does not disturb that loop, and a duplicate add is ignored.
     */
    private CopyOnWriteArraySet<Observer> mObservers;

    /**
     * Each of the three instances is created once, so the same object that is attached in
     * onServiceConnected can later be passed to removeServiceObserver in onServiceDisconnected.
     */
    private ConnectivityServiceObserver mConnectivityServiceObserver;
    private AccountServiceObserver mAccountServiceObserver;
    private ManagementServiceObserver mManagementServiceObserver;

    public EvrorenContextImpl(Evroren.EvrorenConfiguration evrorenConfiguration) {
        if (DEBUG) {
            Log.d(LOG_TAG, "EvrorenContextImpl: evrorenConfiguration=" + evrorenConfiguration);
        }

        // Only stored here; nothing is bound or started until start is called.
        mEvrorenConfiguration = evrorenConfiguration;
        mObservers = new CopyOnWriteArraySet<>();
        mConnectivityServiceObserver = new ConnectivityServiceObserver();
        mAccountServiceObserver = new AccountServiceObserver();
        mManagementServiceObserver = new ManagementServiceObserver();
    }

    @Override
    public final void start(Context context) {
        if (DEBUG) {
            Log.d(LOG_TAG, "start");
        }

        mContext = context;
        // A service launched with startService stays running after clients unbind, so it outlives
        // this binding.
        if (!EvrorenImpl.isStarted()) {
            Intent startIntent = new Intent(context, EvrorenImpl.class);
            context.startService(startIntent);
        }

        Intent intent = new Intent(context, EvrorenImpl.class);
        // The binding completes later in onServiceConnected. If bindService returns false, that
        // callback does not come from this call and hasEvroren() stays as it was.
        boolean result = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        if (!result) {
            Log.e(LOG_TAG, "bindService: bindService failed");
        }
    }

    @Override
    public final void stop() {
        if (DEBUG) {
            Log.d(LOG_TAG, "stop");
        }

        // mEvroren is null before onServiceConnected and after onServiceDisconnected; the
        // binding is released all the same.
        if (mEvroren != null) {
            mEvroren.stop();
        }

        mContext.unbindService(this);
    }

    @Override
    public Context getContext() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getContext");
        }

        return mContext;
    }

    @Override
    public final boolean hasEvroren() {
        if (DEBUG) {
            Log.d(LOG_TAG, "hasEvroren");
        }

        return mEvroren != null;
    }

    @Override
    public final long newRequestId() {
        if (DEBUG) {
            Log.d(LOG_TAG, "newRequestId");
        }

        // The first call returns 1, so the ids it hands out differ from the 0 that onSignIn passes
        // to validateConfiguration.
        return mRequestId.incrementAndGet();
    }

    @Override
    public final void setObserver(final Observer observer) {
        if (DEBUG) {
            Log.d(LOG_TAG, "setObserver: observer=" + observer);
        }

        // Replay the current state to the newly added observer.
        if (mObservers.add(observer)) {
            // Before the service is bound nothing is replayed. The observer then gets
            // onEvrorenReady from onServiceConnected like every other observer. Replay only
            // happens when add() returned true, so registering an observer a second time replays
            // nothing. Each deeper event is replayed only if the earlier state holds (ready,
            // connected, signed in, configuration valid), and the tasks are queued in that order.
            if (hasEvroren()) {
                getEvrorenExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        observer.onEvrorenReady();
                    }
                });
                // The connection, sign-in and configuration checks are read now, on the caller's
                // thread, while the queued tasks run later, so the replay reflects the state at
                // registration time.
                if (getConnectivityService().isConnected()) {
                    mEvroren.getEvrorenExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            observer.onConnect();
                        }
                    });
                    if (getAccountService().isSignIn()) {
                        mEvroren.getEvrorenExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                observer.onSignIn();
                            }
                        });
                        if (getManagementService().hasValidConfiguration()) {
                            mEvroren.getEvrorenExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    observer.onEvrorenContextReady();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void removeObserver(final Observer observer) {
        if (DEBUG) {
            Log.d(LOG_TAG, "removeObserver: observer=" + observer);
        }

        // Removing an observer that is not registered does nothing, and tasks already queued for
        // it still run.
        mObservers.remove(observer);
    }

    @Override
    public Iterator<Observer> observersIterator() {
        if (DEBUG) {
            Log.d(LOG_TAG, "observersIterator");
        }

        // The iterator walks a snapshot of the set and does not support remove().
        return mObservers.iterator();
    }

    @Override
    public final Executor getEvrorenExecutor() {

        // This and the service getters below dereference mEvroren, so they may only be called
        // while hasEvroren() is true.
        return mEvroren.getEvrorenExecutor();
    }

    @Override
    public final AccountService getAccountService() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getAccountService");
        }

        // Like every getter here, this throws NullPointerException while mEvroren is null.
        return mEvroren.getAccountService();
    }

    @Override
    public final ChatService getChatService() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getChatService");
        }

        return mEvroren.getChatService();
    }

    @Override
    public final ConnectivityService getConnectivityService() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getConnectivityService");
        }

        return mEvroren.getConnectivityService();
    }

    @Override
    public final DirectoryService getDirectoryService() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getDirectoryService");
        }

        return mEvroren.getDirectoryService();
    }

    @Override
    public final ManagementService getManagementService() {

        return mEvroren.getManagementService();
    }

    @Override
    public final PeerConnectionService getPeerConnectionService() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getPeerConnectionService");
        }

        return mEvroren.getPeerConnectionService();
    }

    @Override
    public final RepositoryService getRepositoryService() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getRepositoryService");
        }

        return mEvroren.getRepositoryService();
    }

    @Override
    public final RosterService getRosterService() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getRosterService");
        }

        return mEvroren.getRosterService();
    }

    @Override
    public final TwincodeFactoryService getTwincodeFactoryService() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getTwincodeFactoryService");
        }

        return mEvroren.getTwincodeFactoryService();
    }

    @Override
    public final TwincodeInboundService getTwincodeInboundService() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getTwincodeInboundService");
        }

        return mEvroren.getTwincodeInboundService();
    }

    @Override
    public final TwincodeOutboundService getTwincodeOutboundService() {

        return mEvroren.getTwincodeOutboundService();
    }

    @Override
    public final TwincodeSwitchService getTwincodeSwitchService() {
        if (DEBUG) {
            Log.d(LOG_TAG, "getTwincodeSwitchService");
        }

        return mEvroren.getTwincodeSwitchService();
    }

    //
    // Assertions: failures are sent as problem reports
    //

    @Override
    public void assertNull(String TAG, Object object) {
        if (object != null) {
            try {
                // Throwing and catching locally yields an exception that carries a stack trace
                // from this point; it is then reported instead of propagating, so the caller
                // continues.
                throw new Exception("assertNull failed:");

            } catch (Exception exception) {
                exception.fillInStackTrace();
                sendProblemReport(TAG, exception);
            }
        }
    }

    @Override
    public void assertNotNull(String TAG, Object object) {

        if (object == null) {
            try {
                throw new Exception("assertNotNull failed:");

            } catch (Exception exception) {
                exception.fillInStackTrace();
                sendProblemReport(TAG, exception);
            }
        }
    }

    @Override
    public void assertEquals(String TAG, Object object1, Object object2) {

        // A null object1 always counts as a failure, even when object2 is also null, because
        // equals() is only called on object1.
        if ((object1 == null) || !object1.equals(object2)) {
            try {
                throw new Exception("assertEquals failed:\nobject1=" + object1 + "\nobject2=" + object2);

            } catch (Exception exception) {
                exception.fillInStackTrace();
                sendProblemReport(TAG, exception);
            }
        }
    }

    @Override
    public void assertSame(String TAG, Object object1, Object object2) {

        // Compares references, so two equal but distinct objects fail this check.
        if (object1 != object2) {
            try {
                throw new Exception("assertSame failed:\nobject1=" + object1 + "\nobject2=" + object2);

            } catch (Exception exception) {
                exception.fillInStackTrace();
                sendProblemReport(TAG, exception);
            }
        }
    }

    @Override
    public void assertInstanceOf(String TAG, Object object, Class<?> clazz) {

        // Passes for the class itself and any subclass or implementation; a null object fails.
        if ((object == null) || !clazz.isAssignableFrom(object.getClass())) {
            try {
                throw new Exception("assertInstanceOf failed:\nobject=" + object + "\nclazz=" + clazz);

            } catch (Exception exception) {
                exception.fillInStackTrace();
                sendProblemReport(TAG, exception);
            }
        }
    }

    @Override
    public void assertNullOrInstanceOf(String TAG, Object object, Class<?> clazz) {

        // Same test as assertInstanceOf, except that null passes.
        if ((object != null) && !clazz.isAssignableFrom(object.getClass())) {
            try {
                throw new Exception("assertNullOrInstanceOf failed:\nobject=" + object + "\nclazz=" + clazz);

            } catch (Exception exception) {
                exception.fillInStackTrace();
                sendProblemReport(TAG, exception);
            }
        }
    }

    @Override
    public void assertTrue(String TAG, boolean value) {

        if (!value) {
            try {
                throw new Exception("Assertion failed");

            } catch (Exception exception) {
                exception.fillInStackTrace();
                sendProblemReport(TAG, exception);
            }
        }
    }

    @Override
    public void assertFalse(String TAG, boolean value) {

        if (value) {
            try {
                throw new Exception("Assertion failed");

            } catch (Exception exception) {
                exception.fillInStackTrace();
                sendProblemReport(TAG, exception);
            }
        }
    }

    @Override
    public void assertNotReached(String TAG) {

        // Reports unconditionally, for code paths that should not run.
        try {
            throw new Exception("Assertion failed");

        } catch (Exception exception) {
            exception.fillInStackTrace();
            sendProblemReport(TAG, exception);
        }
    }

    @Override
    public void sendProblemReport(String TAG, String message) {
        if (DEBUG) {
            Log.d(LOG_TAG, "sendProblemReport: TAG=" + TAG + " message=" + message);
        }

        // While no service is bound, the report is dropped without any notice; every assertion
        // helper ends here through the Throwable overload.
        if (mEvroren != null) {
            mEvroren.getManagementService().sendProblemReport(TAG, message);
        }
    }

    @Override
    public void sendProblemReport(String TAG, Throwable exception) {
        if (DEBUG) {
            Log.d(LOG_TAG, "sendProblemReport: TAG=" + TAG + " exception=" + exception);
        }

        if (mEvroren != null) {
            mEvroren.getManagementService().sendProblemReport(TAG, exception);
        }
    }

    @Override
    public void fireOnError(final long requestId, final BaseService.ErrorCode errorCode, final String errorParameter) {
        if (DEBUG) {
            Log.d(LOG_TAG, "fireOnError: requestId=" + requestId + " errorCode=" + errorCode + " errorParameter=" + errorParameter);
        }

        // Calls getEvrorenExecutor, so it needs a bound service; with no observers registered,
        // nothing is queued.
        for (final EvrorenContext.Observer observer : mObservers) {
            getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    observer.onError(requestId, errorCode, errorParameter);
                }
            });
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder service) {

        if (DEBUG) {
            Log.d(LOG_TAG, "onServiceConnected: componentName=" + componentName + " service=" + service);
        }

        // The cast holds only for the local in-process binder returned by EvrorenImpl.
        EvrorenImpl.LocalBinder binder = (EvrorenImpl.LocalBinder) service;

        // getService hands back the running EvrorenImpl instance itself, so later calls go
        // straight to it.
        mEvroren = binder.getService();
        // configure() runs only the first time. A running service that is already configured is
        // reused, and mEvrorenConfiguration is then ignored.
        if (mEvroren.isConfigured() || mEvroren.configure(mEvrorenConfiguration)) {

            // Service observers are attached only when configuration succeeded. On failure
            // mEvroren stays set, so hasEvroren() is true, but no service events are relayed and
            // observers only get WRONG_LIBRARY_CONFIGURATION.
            getConnectivityService().setServiceObserver(mConnectivityServiceObserver);
            getAccountService().setServiceObserver(mAccountServiceObserver);
            getManagementService().setServiceObserver(mManagementServiceObserver);

            // Runs after the three service observers are attached, so later connectivity or
            // account events reach observers that have already been told the service is ready.
            onEvrorenReady();

        } else {
            // mEvroren is already set at this point, so the dispatch has an executor to queue
            // onto.
            onFatalError(BaseService.ErrorCode.WRONG_LIBRARY_CONFIGURATION);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

        if (DEBUG) {
            Log.d(LOG_TAG, "onServiceDisconnected: componentName=" + componentName);
        }

        // Detached while mEvroren is still set, because these getters go through it.
        getConnectivityService().removeServiceObserver(mConnectivityServiceObserver);
        getAccountService().removeServiceObserver(mAccountServiceObserver);
        getManagementService().removeServiceObserver(mManagementServiceObserver);

        // Observers are notified through the Evroren executor, so do it before dropping the reference.
        onFatalError(BaseService.ErrorCode.LIBRARY_ERROR);

        // From here hasEvroren() is false and the getters throw until the service is connected
        // again.
        mEvroren = null;
    }

    //
    // implement EvrorenContextImpl call-back service
    //

    protected void onEvrorenReady() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onEvrorenReady");
        }

        // Tasks only go onto the executor here, so observers are called on the executor's thread,
        // after this method returns.
        for (final Observer observer : mObservers) {
            mEvroren.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    observer.onEvrorenReady();
                }
            });
        }
    }

    protected void onEvrorenContextReady() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onEvrorenContextReady");
        }

        for (final Observer observer : mObservers) {
            mEvroren.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    observer.onEvrorenContextReady();
                }
            });
        }
    }

    protected void onNetworkConnect() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onNetworkConnect");
        }

        for (final Observer observer : mObservers) {
            mEvroren.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    observer.onNetworkConnect();
                }
            });
        }
    }

    protected void onNetworkDisconnect() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onNetworkDisconnect");
        }

        for (final Observer observer : mObservers) {
            mEvroren.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    observer.onNetworkDisconnect();
                }
            });
        }
    }

    protected void onConnect() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onConnect");
        }

        for (final Observer observer : mObservers) {
            mEvroren.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    observer.onConnect();
                }
            });
        }
    }

    protected void onDisconnect() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onDisconnect");
        }

        for (final Observer observer : mObservers) {
            mEvroren.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    observer.onDisconnect();
                }
            });
        }
    }

    protected void onSignIn() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onSignIn");
        }

        // Every sign-in triggers a configuration check with request id 0. Its completion arrives
        // in onValidateConfiguration and becomes onEvrorenContextReady, giving the order sign-in,
        // then context ready.
        mEvroren.getManagementService().validateConfiguration(0);
        // The validation request is sent before the sign-in tasks are queued.
        for (final Observer observer : mObservers) {
            mEvroren.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    observer.onSignIn();
                }
            });
        }
    }

    protected void onSignOut() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onSignOut");
        }

        for (final Observer observer : mObservers) {
            mEvroren.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    observer.onSignOut();
                }
            });
        }
    }

    private void onSignInError() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onSignInError");
        }

        for (final Observer observer : mObservers) {
            mEvroren.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    observer.onSignInError();
                }
            });
        }
    }

    private void onValidateConfiguration() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onValidateConfiguration");
        }

        // Ignores which request completed, so any successful validation, including one not started
        // from onSignIn, announces context readiness.
        onEvrorenContextReady();
    }

    /**
     * Called when configuration fails, when the service disconnects (LIBRARY_ERROR) and when the
     * management service reports any error, with that error's code.
     */
    private void onFatalError(final BaseService.ErrorCode errorCode) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onFatalError");
        }

        for (final Observer observer : mObservers) {
            mEvroren.getEvrorenExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    observer.onFatalError(errorCode);
                }
            });
        }
    }

    //
    // Private Class
    //

    private class ConnectivityServiceObserver extends ConnectivityService.DefaultServiceObserver {

        /**
         * Forwards the four connectivity events one to one to the outer class, which fans them out
         * to every registered observer.
         */
        @Override
        public void onNetworkConnect() {
            if (DEBUG) {
                Log.d(LOG_TAG, "ConnectivityServiceObserver.onNetworkConnect");
            }

            EvrorenContextImpl.this.onNetworkConnect();
        }

        @Override
        public void onNetworkDisconnect() {
            if (DEBUG) {
                Log.d(LOG_TAG, "ConnectivityServiceObserver.onNetworkDisconnect");
            }

            EvrorenContextImpl.this.onNetworkDisconnect();
        }

        @Override
        public void onConnect() {
            if (DEBUG) {
                Log.d(LOG_TAG, "ConnectivityServiceObserver.onConnect");
            }


            EvrorenContextImpl.this.onConnect();
        }

        @Override
        public void onDisconnect() {
            if (DEBUG) {
                Log.d(LOG_TAG, "ConnectivityServiceObserver.onDisconnect");
            }

            EvrorenContextImpl.this.onDisconnect();
        }
    }

    /**
     * Relays sign-in, sign-in failure and sign-out; the outer onSignIn also starts a configuration
     * check.
     */
    private class AccountServiceObserver extends AccountService.DefaultServiceObserver {

        @Override
        public void onSignIn() {
            if (DEBUG) {
                Log.d(LOG_TAG, "AccountServiceObserver.onSignIn");
            }

            EvrorenContextImpl.this.onSignIn();
        }

        @Override
        public void onSignInError() {
            if (DEBUG) {
                Log.d(LOG_TAG, "AccountServiceObserver.onSignInError");
            }

            EvrorenContextImpl.this.onSignInError();
        }

        @Override
        public void onSignOut() {
            if (DEBUG) {
                Log.d(LOG_TAG, "AccountServiceObserver.onSignOut");
            }

            EvrorenContextImpl.this.onSignOut();
        }
    }

    /**
     * Turns every management error into a fatal error for observers, whatever its request id, and
     * turns configuration validation into onEvrorenContextReady.
     */
    private class ManagementServiceObserver extends ManagementService.DefaultServiceObserver {

        @Override
        public void onError(final long requestId, BaseService.ErrorCode errorCode, String errorParameter) {
            if (DEBUG) {
                Log.d(LOG_TAG, "ManagementServiceObserver.onError: requestId=" + requestId + " errorCode=" + errorCode + " errorParameter=" + errorParameter);
            }

            // requestId and errorParameter are dropped; only the code reaches observers.
            EvrorenContextImpl.this.onFatalError(errorCode);
        }

        @Override
        public void onValidateConfiguration(long requestId) {
            if (DEBUG) {
                Log.d(LOG_TAG, "ManagementServiceObserver.onValidateConfiguration: requestId=" + requestId);
            }

            EvrorenContextImpl.this.onValidateConfiguration();
        }
    }
}
