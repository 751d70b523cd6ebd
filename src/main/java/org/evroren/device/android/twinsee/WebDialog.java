/*
 * Shows a translucent, title-less dialog with a WebView that loads a URL built from the base URL
 * and the request pairs, then waits for a navigation to a URL that begins with the complete
 * prefix. The caller must set the base URL, the request pairs, the expected response names and the
 * prefix before the dialog is first shown, because onCreate builds and loads the URL.
 * WebDialogWebViewClient shows the spinner while a page loads. It turns the completion URL into a
 * Bundle for the OnCompleteListener and reports load or SSL errors as OPERATION_FAILURE. The close
 * button and cancelling the spinner report CANCELED_OPERATION. The dialog and its client share
 * mListenerCalled and mIsDetached.
 */
package org.evroren.device.android.twinsee;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evroren.device.android.evroren.AccountService;
import org.evroren.device.android.evroren.EvrorenException;

/**
 * WebView dialog.
 * <p>
 * Loads a URL built from the base URL and the request parameters and reports the response
 * parameters found in the URL that starts with the complete prefix.
 */
public class WebDialog extends Dialog {
    private static final String LOG_TAG = "WebDialog";
    private static final boolean DEBUG = false;

    public static final int WEB_DIALOG_THEME = android.R.style.Theme_Translucent_NoTitleBar;

    /**
     * Receives either a Bundle of response values with a null exception, or a null Bundle with the
     * exception for a cancel or failure.
     */
    public interface OnCompleteListener {
        void onComplete(Bundle values, EvrorenException exception);
    }

    /**
     * Decides how a response value is stored: Long parses it, String keeps the text, and
     * StringArray gathers every value seen under the name into one array.
     */
    enum ResponseParameterType {
        Long,
        String,
        StringArray
    }

    // Send URL and receive the parameters through the WebDialogWebViewClient.
    private String mBaseUrl;
    /**
     * A repeated name replaces the earlier value, so each name is sent once.
     */
    private Map<String, String> mRequestParameters = new HashMap<>();
    /**
     * Only names listed here are copied into the result Bundle; any other name in the completion
     * URL is ignored.
     */
    private Map<String, ResponseParameterType> mResponseParameters = new HashMap<>();
    /**
     * Must be set before any navigation happens, since shouldOverrideUrlLoading checks every URL
     * against it.
     */
    private String mCompletePrefix;

    // Progress dialog shown while a page is loading in the WebView
    private ProgressDialog mSpinner;
    private WebView mWebView;
    private String mLoadingMessage;
    private OnCompleteListener mOnCompleteListener;
    /**
     * Set by the first cancel or error report, so any later cancel or error report is dropped.
     */
    private boolean mListenerCalled = false;
    /**
     * True from onDetachedFromWindow until onAttachedToWindow. While it is set, dismiss and the
     * page callbacks leave both dialogs alone.
     */
    private boolean mIsDetached = false;

    public WebDialog(Context context, AccountService.AuthenticationAuthority authenticationAuthority,
                     OnCompleteListener onCompleteListener) {

        super(context, WEB_DIALOG_THEME);

        mOnCompleteListener = onCompleteListener;
        mLoadingMessage = context.getString(R.string.web_dialog_loading_message);
    }

    void setBaseUrl(String url) {
        mBaseUrl = url;
    }

    void setRequestParameter(String parameter, String value) {
        mRequestParameters.put(parameter, value);
    }

    void setResponseParameter(String parameter, ResponseParameterType parameterType) {
        mResponseParameters.put(parameter, parameterType);
    }

    void setCompletePrefix(String prefix) {
        mCompletePrefix = prefix;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_dialog);

        mWebView = (WebView) findViewById(R.id.web_dialog_web_view);

        ImageButton crossImage = (ImageButton) findViewById(R.id.web_dialog_close_button);
        crossImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The cancel is reported before the dialog closes, because dismiss itself tells
                // the listener nothing.
                sendCancelToListener();
                dismiss();
            }
        });

        // Built here but shown only from onPageStarted. Cancelling it, for example with the back
        // key during a load, closes this dialog as a cancel too.
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage(mLoadingMessage);
        mSpinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                sendCancelToListener();
                dismiss();
            }
        });

        // Runs last, because the load it starts needs mWebView and mSpinner in place for the page
        // callbacks.
        setUpWebView();
    }

    @Override
    public void dismiss() {
        // mWebView and mSpinner are null if dismiss runs before onCreate. Loading is stopped first
        // so no further page callbacks follow the close.
        if (mWebView != null) {
            mWebView.stopLoading();
        }

        // Once detached, super.dismiss is skipped, so closing a dialog whose window is gone only
        // stops the load.
        if (!mIsDetached) {
            if (mSpinner != null && mSpinner.isShowing()) {
                mSpinner.dismiss();
            }

            super.dismiss();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        mIsDetached = true;

        super.onDetachedFromWindow();
    }

    @Override
    public void onAttachedToWindow() {
        mIsDetached = false;

        super.onAttachedToWindow();
    }

    private void sendCancelToListener() {
        sendErrorToListener(new EvrorenException(EvrorenException.ErrorCode.CANCELED_OPERATION));
    }

    private void sendErrorToListener(EvrorenException exception) {

        // A null listener drops the report.
        if ((mOnCompleteListener != null) && !mListenerCalled) {
            mListenerCalled = true;
            mOnCompleteListener.onComplete(null, exception);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new WebDialogWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Prevent saving the password
        mWebView.getSettings().setSavePassword(false);

        // The pairs go straight after mBaseUrl and no separator is added, so the base must end
        // with whatever introduces them. With pairs a=1 and b=2 the result is the base followed by
        // "a=1&b=2" or "b=2&a=1", since HashMap order is not defined.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(mBaseUrl);

        // Puts "&" before every pair except the first.
        boolean hasFirst = false;
        for (String key : mRequestParameters.keySet()) {
            if (hasFirst) {
                urlBuilder.append("&");
            }
            hasFirst = true;

            urlBuilder.append(key);
            urlBuilder.append("=");
            urlBuilder.append(mRequestParameters.get(key));
        }

        mWebView.loadUrl(urlBuilder.toString());
    }

    private class WebDialogWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // No spinner is shown for a dialog whose window is already detached.
            if (!mIsDetached) {
                mSpinner.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!mIsDetached) {
                mSpinner.dismiss();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(mCompletePrefix)) {
                // The text after the prefix is split on both "&" and "=", so tokens alternate
                // name, value. "a=1&b=2" gives [a, 1, b, 2]. A value holding "=" or "&" shifts the
                // pairing, and a last name without a value is dropped.
                String[] params = url.substring(url.indexOf(mCompletePrefix) + mCompletePrefix.length()).split("&|=");

                String parameterName;
                String parameterValue;
                Bundle bundleValues = new Bundle();
                Map<String, List<String>> stringArrayValues = new HashMap<>();
                // Each step reads one name and the value that follows it.
                for (int i = 0; i + 1 < params.length; i += 2) {
                    parameterName = params[i];
                    parameterValue = params[i + 1];

                    // Handle array parameters sent as "name%5Bindex%5D=..."
                    String[] arrayComponentParts = parameterName.split("%5B|%5D");
                    // "ids%5B0%5D" splits into [ids, 0] because the trailing empty token is
                    // dropped, so the name becomes ids. A name without brackets splits into one
                    // part and stays as it is.
                    if (arrayComponentParts.length == 2) {
                        parameterName = arrayComponentParts[0];
                        Integer.parseInt(arrayComponentParts[1]);
                    }

                    ResponseParameterType parameterType = mResponseParameters.get(parameterName);
                    if (parameterType != null) {
                        switch (parameterType) {
                            case Long:
                                try {
                                    // A value that is not a decimal long is left out of the
                                    // Bundle.
                                    bundleValues.putLong(parameterName, Long.parseLong(parameterValue));

                                } catch (NumberFormatException exception) {
                                }
                                break;

                            case String:
                                bundleValues.putString(parameterName, parameterValue);
                                break;

                            case StringArray:
                                // Values join the list in the order they appear in the URL.
                                if (stringArrayValues.get(parameterName) == null) {
                                    stringArrayValues.put(parameterName, new ArrayList<>());
                                }
                                stringArrayValues.get(parameterName).add(parameterValue);
                                break;
                        }
                    }
                }
                // Each gathered list becomes one String[] entry; "ids%5B0%5D=x&ids%5B1%5D=y" gives
                // ids -> [x, y].
                for (String arrayParameterName : stringArrayValues.keySet()) {
                    List<String> parameterValueList = stringArrayValues.get(arrayParameterName);
                    String[] parameterStringArray = new String[parameterValueList.size()];
                    int parameterValueCount = parameterValueList.size();
                    for (int i = 0; i < parameterValueCount; i++) {
                        parameterStringArray[i] = parameterValueList.get(i);
                    }
                    bundleValues.putStringArray(arrayParameterName, parameterStringArray);
                }

                // Success goes straight to the listener. dismiss then stops loading and closes the
                // dialog, and returning true keeps the WebView from loading the completion URL.
                mOnCompleteListener.onComplete(bundleValues, null);
                dismiss();
                return true;
            }

            // Any other URL is loaded by the WebView itself.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error ends the flow as OPERATION_FAILURE, unless a report was already made,
            // and closes the dialog.
            sendErrorToListener(new EvrorenException(EvrorenException.ErrorCode.OPERATION_FAILURE));
            dismiss();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            sendErrorToListener(new EvrorenException(EvrorenException.ErrorCode.OPERATION_FAILURE));
            // cancel() tells the WebView not to continue past the certificate error before the
            // dialog closes.
            handler.cancel();
            dismiss();
        }
    }
}
