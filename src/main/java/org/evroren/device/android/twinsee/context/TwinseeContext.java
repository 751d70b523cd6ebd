package org.evroren.device.android.twinsee.context;

import org.evroren.device.android.evroren.EvrorenContext;

/**
 * Twinsee context interface.
 *
 */
public interface TwinseeContext extends EvrorenContext {

    /**
     * The TwinseeContext observer interface.
     */
    interface Observer extends EvrorenContext.Observer {
    }

    /**
     * The default TwinseeContext Observer implementation.
     */
    class DefaultObserver extends EvrorenContext.DefaultObserver implements Observer {
    }

    /**
     * Whether the user has a call in progress
     */
    boolean isBusy();

    /**
     * Set busy status
     */
    boolean setBusy(boolean isBusy);
}
