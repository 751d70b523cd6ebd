/*
 * Adds a busy flag to the base context and ties it to the account presence, so only one incoming
 * call is taken at a time. Once the service is ready it installs an observer for incoming peer
 * connections and then either goes on as signed in or opens the sign-in screen. An incoming
 * connection either claims the busy flag and opens the incoming-call screen, or is terminated with
 * reason BUSY.
 */
package org.evroren.device.android.twinsee.context;

import android.content.Intent;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.evroren.device.android.evroren.AccountService;
import org.evroren.device.android.evroren.PeerConnectionService;
import org.evroren.device.android.evroren.Evroren;
import org.evroren.device.android.evroren.EvrorenContextImpl;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.twinsee.IncomingCallActivity;
import org.evroren.device.android.twinsee.SignInActivity;

/**
 * Context for typical Evroren app.
 */
public class TwinseeContextImpl extends EvrorenContextImpl implements TwinseeContext {
    private static final String LOG_TAG = "TwinseeContextImpl";
    private static final boolean DEBUG = false;

    /**
     * Atomic so that concurrent incoming connections cannot both claim the flag.
     */
    private AtomicBoolean mBusy = new AtomicBoolean(false);
    /**
     * One observer instance, created with the context and installed in onEvrorenReady.
     */
    private PeerConnectionServiceObserver mPeerConnectionServiceObserver = new PeerConnectionServiceObserver();

    //
    // Constructor
    //

    public TwinseeContextImpl(Evroren.EvrorenConfiguration evrorenConfiguration) {
        super(evrorenConfiguration);
    }

    //
    // Implementation of TwinseeContext interface
    //

    @Override
    public boolean isBusy() {
        return mBusy.get();
    }

    /**
     * Returns false only when asked to become busy while already busy. Clearing always returns
     * true and clears the flag even if setting AVAILABLE presence throws.
     */
    @Override
    public boolean setBusy(boolean isBusy) {
        boolean busyStatusChanged = true;
        if (isBusy) {
            // Only the call that moves the flag from false to true gets true. A second incoming
            // call while busy gets false.
            busyStatusChanged = mBusy.compareAndSet(false, true);
            if (busyStatusChanged) {
                try {
                    // Presence becomes BUSY only on that transition. If it fails, the flag stays
                    // set.
                    getAccountService().setPresence(AccountService.Presence.BUSY);

                } catch (EvrorenException exception) {}
            }

        } else {
            mBusy.set(false);
            try {
                getAccountService().setPresence(AccountService.Presence.AVAILABLE);

            } catch (EvrorenException exception) {}
        }

        return busyStatusChanged;
    }

    //
    // Override Evroren methods
    //

    @Override
    protected final void onEvrorenReady() {
        super.onEvrorenReady();

        // Installed once Evroren is ready, so incoming peer connections reach
        // onIncomingPeerConnection.
        getPeerConnectionService().setServiceObserver(mPeerConnectionServiceObserver);

        // When not signed in but reconnectable, nothing is launched here.
        if (getAccountService().isSignIn()){
            onSignIn();
        } else if (!getAccountService().isReconnectable()){
            Intent intent = new Intent();
            intent.setClass(getContext(), SignInActivity.class);
            // NEW_TASK lets the start work from a context that is not an activity.
            // EXCLUDE_FROM_RECENTS keeps the sign-in screen out of the recent-tasks list.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            getContext().startActivity(intent);
        }
    }

    //
    // Private methods
    //

    private void onIncomingPeerConnection(UUID peerConnectionId, String peerId) {
        // The first call claims the flag and opens IncomingCallActivity. A call arriving while the
        // flag is still set is refused.
        if (setBusy(true)) {
            Intent intent = new Intent();
            // The id is passed in its text form.
            intent.putExtra("org.evroren.device.android.evroren.PeerConnectionId", peerConnectionId.toString());
            intent.putExtra("org.evroren.device.android.evroren.PeerId", peerId);
            intent.setClass(getContext(), IncomingCallActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);

        } else {
            getPeerConnectionService().terminatePeerConnection(peerConnectionId,
                    PeerConnectionService.TerminateReason.BUSY);
        }
    }

    //
    // Inner Classes
    //

    private class PeerConnectionServiceObserver extends PeerConnectionService.DefaultServiceObserver {

        //
        // Implement PeerConnectionService Observer methods
        //

        @Override
        public void onIncomingPeerConnection(UUID peerConnectionId, String peerId) {
            // Forwards to the outer method, so the busy check and the launch happen in one place.
            TwinseeContextImpl.this.onIncomingPeerConnection(peerConnectionId, peerId);
        }
    }
}
