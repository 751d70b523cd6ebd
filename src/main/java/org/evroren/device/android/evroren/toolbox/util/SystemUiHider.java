package org.evroren.device.android.evroren.toolbox.util;

import android.annotation.SuppressLint;
import android.view.View;

/**
 * Hides and shows the system UI through the system UI visibility flags of an anchor view.
 */
public class SystemUiHider {

    /**
     * Fullscreen
     */
    public static final int FLAG_FULLSCREEN = 1;

    /**
     * Fullscreen and hide the navigation
     */
    public static final int FLAG_HIDE_NAVIGATION = 3;

    private View mAnchorView;

    private int mShowFlags;
    private int mHideFlags;
    /**
     * Starts true and changes only in the system callback, never directly in hide() or show().
     */
    private boolean mVisible = true;

    private OnVisibilityChangeListener mOnVisibilityChangeListener;
    private View.OnSystemUiVisibilityChangeListener mSystemUiVisibilityChangeListener;

    /**
     * Construct an instance of the class and set its anchor.
     *
     * @param anchorView The <code>View</code> on which setSystemUiVisibility will be called.
     * @param flags      Either {@link #FLAG_FULLSCREEN} or {@link #FLAG_HIDE_NAVIGATION}
     */
    @SuppressLint("InlinedApi")
    public SystemUiHider(View anchorView, int flags) {

        mAnchorView = anchorView;

        // The show flags start from the visible value, and hide always adds low profile, so even
        // flags 0 dims the bars on hide.
        mShowFlags = View.SYSTEM_UI_FLAG_VISIBLE;
        mHideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

        // FLAG_HIDE_NAVIGATION is 3, which includes bit 1, so it also applies the fullscreen flags
        // here (3 & 1 = 1).
        if ((flags & FLAG_FULLSCREEN) != 0) {
            // Layout fullscreen is kept in both show and hide flags so the content layout does not
            // shift when the bars toggle.
            mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if ((flags & FLAG_HIDE_NAVIGATION) != 0) {
            mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // Track the system UI visibility changes.
        mSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {

            @Override
            public void onSystemUiVisibilityChange(int vis) {
                // The hide navigation or the fullscreen flag tells whether the system UI is hidden.
                if ((vis & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN)) != 0) {   // system UI hidden
                    // The listener runs before mVisible changes, so isVisible() inside the
                    // callback still returns the previous state.
                    if (null != mOnVisibilityChangeListener) {
                        mOnVisibilityChangeListener.onVisibilityChange(false);
                    }

                    mVisible = false;
                } else {     // system UI visible, restore the show flags
                    // Re-apply the show flags so the layout flags stay set once the system has
                    // revealed the bars.
                    mAnchorView.setSystemUiVisibility(mShowFlags);

                    if (null != mOnVisibilityChangeListener) {
                        mOnVisibilityChangeListener.onVisibilityChange(true);
                    }

                    mVisible = true;
                }
            }
        };

        // Visibility tracking depends on this listener; replacing the anchor's listener elsewhere
        // stops mVisible from updating.
        mAnchorView.setOnSystemUiVisibilityChangeListener(mSystemUiVisibilityChangeListener);
    }

    /**
     * Set the visibility listener.
     *
     * @param onVisibilityChangeListener The listener to receive callbacks when visibility changes.
     */
    public void setOnVisibilityChangeListener(
            OnVisibilityChangeListener onVisibilityChangeListener) {
        mOnVisibilityChangeListener = onVisibilityChangeListener;
    }

    /**
     * Hide system bar
     */
    public void hide() {
        mAnchorView.setSystemUiVisibility(mHideFlags);
    }

    /**
     * Show system bar
     */
    public void show() {
        mAnchorView.setSystemUiVisibility(mShowFlags);
    }

    /**
     * Switch visibility status
     */
    public void toggle() {
        // The decision uses mVisible, which updates only after the system callback, so two quick
        // toggles can both hide.
        if (isVisible()) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Test if system bar is visible
     * @return true if the system bar is visible
     */
    public boolean isVisible() {
        return mVisible;
    }

    /**
     * A listener interface that can be used to react to visibility changes in
     * the system UI.
     *
     */
    public interface OnVisibilityChangeListener {

        /**
         * Called when the system UI visibility has changed.
         *
         * @param visible true if the system UI is visible.
         */
        public void onVisibilityChange(boolean visible);
    }

}
