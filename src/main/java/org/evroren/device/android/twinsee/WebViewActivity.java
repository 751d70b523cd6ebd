/*
 * Shows, in a WebView, the page whose URL the launching intent carries under
 * INTENT_WEB_VIEW_ACTIVITY_URL, with up navigation enabled in the action bar.
 */
package org.evroren.device.android.twinsee;

import android.app.ActionBar;
import android.os.Bundle;
import android.webkit.WebView;

import org.evroren.device.android.twinsee.util.TwinseeActivityImpl;

public class WebViewActivity extends TwinseeActivityImpl {
    private static final String LOG_TAG = "WebviewActivity";
    static private final boolean DEBUG = false;

    public static final String INTENT_WEB_VIEW_ACTIVITY_URL = "org.evroren.device.android.evroren.Url";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_view_activity);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        WebView webView = (WebView) findViewById(R.id.web_view_activity_web_view);
        // The URL is read once on creation, and the WebView loads it.
        webView.loadUrl(getIntent().getStringExtra(INTENT_WEB_VIEW_ACTIVITY_URL));
    }
}
