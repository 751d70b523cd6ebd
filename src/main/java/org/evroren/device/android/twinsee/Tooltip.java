/*
 * A popup window that shows a scrollable text message just below an anchor view, centered across
 * the screen width. The three-argument constructor stores the activity, anchor, message and window
 * manager that show() relies on. The one-argument constructor leaves them null. show() inflates
 * the layout, sets the text, sizes the window against the display, and places it.
 */
package org.evroren.device.android.twinsee;

import android.app.Activity;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Tooltip extends PopupWindow {

    Activity mActivity;
    View mAnchor;
    String mMessage;
    WindowManager mWindowManager;

    //
    // Constructor
    //

    public Tooltip(Context context) {
        super(context);
    }

    public Tooltip(Activity activity, View anchor, String message) {
        super(activity);

        mActivity = activity;
        mAnchor = anchor;
        mMessage = message;
        mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    }

    //
    // Public methods
    //

    public void show() {
        LinearLayout layout = (LinearLayout) mActivity.findViewById(R.id.tooltip_linear_layout);

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.tooltip, layout);
        setContentView(view);

        TextView textView = (TextView) view.findViewById(R.id.tooltip_message);
        textView.setText(mMessage);
        // Text longer than the fixed popup height can be scrolled inside the view.
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int popupWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.tooltip_width);
        int popupHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.tooltip_height);

        // The width is capped at the screen width minus 4 pixels. For example, on a 720-pixel
        // screen with an 800-pixel dimension, the width becomes 716 and the x offset is (720 −
        // 716) / 2 = 2.
        if (popupWidth > (displayMetrics.widthPixels - 4)) {
            popupWidth = displayMetrics.widthPixels - 4;
        }
        setWidth(popupWidth);
        setHeight(popupHeight);
        // Focusable lets the popup receive key and touch input instead of passing it to the
        // activity.
        setFocusable(true);

        int[] location = new int[2];
        // The anchor's on-screen position supplies the top edge. Adding its height places the
        // popup just under it.
        mAnchor.getLocationOnScreen(location);

        // Center horizontally on the screen, just below the anchor.
        showAtLocation(mAnchor, Gravity.NO_GRAVITY, (displayMetrics.widthPixels - popupWidth) / 2, location[1]
                + mAnchor.getHeight());
    }
}
