package org.evroren.device.android.twinsee;

import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.toolbox.EvrorenActivity;
import org.evroren.device.android.twinsee.context.TwinseeContext;

/**
 * Services every Twinsee activity offers: access to the application and its context, user-facing
 * error and failure reporting, and tooltips.
 */
public interface TwinseeActivity extends EvrorenActivity {

    /**
     * Get the Twinsee application instance to provide access to the Twinsee application context.
     * 
     * @return the Twinsee application instance.
     */
    public TwinseeApplication getTwinseeApplication();

    /**
     * Get the Twinsee context instance.
     * 
     * @return the Twinsee context instance.
     */
    public TwinseeContext getTwinseeContext();

    /**
     * Handle an error somewhere in the Twinsee Application.  Display the error in a popup dialog.
     * @param errorCode error code
     * @param errorParameter error parameters or null
     * @param callback callback to notify user acknowledge
     */
    public void onError(BaseService.ErrorCode errorCode, String errorParameter, EvrorenActivity.ErrorCallback callback);

    /**
     * Handle a failure that happened somewhere in the Twinsee Application.
     * 
     * @param exception the error.
     */
    public void onFailure(EvrorenException exception);
    
    /**
     * viewId names a view in the current layout and resourceId a string resource. The callers
     * shown pass them from onCreate, after setContentView.
     */
    public void tooltip(final int viewId, final int resourceId);
}
