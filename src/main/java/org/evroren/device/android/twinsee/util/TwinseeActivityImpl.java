/*
 * Base activity that ties each screen to the shared application object and gives it a common
 * options menu. onCreate fetches the application and its context into fields. The getters return
 * these fields, and tooltip, onError and onFailure forward to the application with this activity
 * as the first argument, so all of them depend on onCreate having run. The menu handler finishes
 * the activity on Home and opens the settings, help, FAQ, feedback, problem report or about screen
 * for the other items.
 */
package org.evroren.device.android.twinsee.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.toolbox.EvrorenActivity;
import org.evroren.device.android.evroren.toolbox.EvrorenActivityImpl;
import org.evroren.device.android.twinsee.AboutActivity;
import org.evroren.device.android.twinsee.FeedbackActivity;
import org.evroren.device.android.twinsee.ProblemReportActivity;
import org.evroren.device.android.twinsee.R;
import org.evroren.device.android.twinsee.SettingsActivity;
import org.evroren.device.android.twinsee.TwinseeActivity;
import org.evroren.device.android.twinsee.TwinseeApplication;
import org.evroren.device.android.twinsee.TwinseeApplicationImpl;
import org.evroren.device.android.twinsee.WebViewActivity;
import org.evroren.device.android.twinsee.context.TwinseeContext;

public class TwinseeActivityImpl extends EvrorenActivityImpl implements TwinseeActivity {
    static final String LOG_TAG = "TwinseeActivityImpl";
    static final boolean DEBUG = false;

    /**
     * Both fields stay null until onCreate assigns them.
     */
    private TwinseeApplication mTwinseeApplication;
    private TwinseeContext mTwinseeContext;

    //
    // Override TwinseeActivity methods
    //

    /**
     * Get the twinsee application instance.
     *
     * @return the twinsee application instance.
     */
    @Override
    public final TwinseeApplication getTwinseeApplication() {

        return mTwinseeApplication;
    }

    /**
     * Get the twinsee context instance.
     *
     * @return the twinsee context instance.
     */
    @Override
    public TwinseeContext getTwinseeContext() {

        return mTwinseeContext;
    }

    @Override
    public void tooltip(int viewId, int resourceId) {
        // Passes this activity so the application can place the tooltip on this screen's view.
        mTwinseeApplication.tooltip(this, viewId, resourceId);
    }

    @Override
    public void onError(BaseService.ErrorCode status, String errorMessage, EvrorenActivity.ErrorCallback cb) {
        mTwinseeApplication.onError(this, status, errorMessage, cb);
    }

    @Override
    public void onFailure(EvrorenException exception) {
        mTwinseeApplication.onFailure(this, exception);
    }

    /**
     * Initialize the activity.
     *
     * @param savedInstanceState passed to the parent implementation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (TwinseeActivityImpl.DEBUG) {
            Log.d(LOG_TAG, "onCreate: savedInstanceState=" + savedInstanceState);
        }
        // The parent setup runs before the fields are filled, so any overridden getter called
        // during that setup returns null.
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException if the running application object is not a
        // TwinseeApplicationImpl.
        mTwinseeApplication = (TwinseeApplicationImpl) this.getApplication();
        mTwinseeContext = mTwinseeApplication.getTwinseeContext();
    }

    //
    // Override Activity methods
    //

    /**
     * Inflate the option menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (TwinseeActivityImpl.DEBUG) {
            Log.d(LOG_TAG, "onCreateOptionsMenu");
        }

        // Every screen built on this class inflates the same menu resource; an item added there
        // does nothing here until a case below handles it.
        getMenuInflater().inflate(R.menu.twinsee_activity_menu, menu);
        return true;
    }

    /**
     * Handle the item selected in the option menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        if (TwinseeActivityImpl.DEBUG) {
            Log.d(LOG_TAG, "onOptionsItemSelected");
        }

        // One intent is built per selection; the Home and default cases leave it unused.
        Intent intent = new Intent();
        switch (menuItem.getItemId()) {
            // Close this activity.
            case android.R.id.home:
                this.finish();
                break;

            case R.id.twinsee_activity_menuitem_settings: {
                intent.setClass(this, SettingsActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target to the front
                // and closes the activities above it, instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }

            case R.id.twinsee_activity_menuitem_help: {
                // The help and FAQ pages are bundled HTML files, passed to WebViewActivity as a
                // URL under this extra key.
                intent.putExtra("org.evroren.device.android.evroren.Url", "file:///android_res/raw/help.html");
                intent.setClass(this, WebViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }

            case R.id.twinsee_activity_menuitem_faq: {
                intent.putExtra("org.evroren.device.android.evroren.Url", "file:///android_res/raw/faq.html");
                intent.setClass(this, WebViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }

            case R.id.twinsee_activity_menuitem_feedback: {
                intent.setClass(this, FeedbackActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }

            case R.id.twinsee_activity_menuitem_problem_report: {
                intent.setClass(this, ProblemReportActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }

            case R.id.twinsee_activity_menuitem_about: {
                intent.setClass(this, AboutActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }

            default:
                break;
        }

        // Returns true for every item, unmatched ones included, so the selection counts as handled
        // and is not passed on.
        return true;
    }

}
