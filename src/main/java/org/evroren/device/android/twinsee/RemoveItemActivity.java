/*
 * Reads the Jid and CircleName extras once in onCreate, then makes the same three-way choice
 * twice. The first time it builds the confirmation text; the second time, when OK is pressed, it
 * picks removeBuddy, deleteCircle or deleteAccount. A Jid takes precedence over a circle name, and
 * having neither means the account. Success finishes the activity, and an EvrorenException goes to
 * onFailure instead.
 */
package org.evroren.device.android.twinsee;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.twinsee.util.TwinseeActivityImpl;

/**
 * Confirms and removes the item selected in the roster: a buddy from a circle (Jid, Nickname and
 * CircleName extras), a circle (CircleName only) or the account itself (no extras).
 */
public class RemoveItemActivity extends TwinseeActivityImpl {
    private static final String LOG_TAG = "RemoveItemActivity";
    private static final boolean DEBUG = false;

    /**
     * A non-null value selects buddy removal, whatever mCircleName holds.
     */
    private String mJid;
    private String mCircleName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onCreate: savedInstanceState=" + savedInstanceState);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.remove_item_activity);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        mJid = intent.getStringExtra("org.evroren.device.android.twinsee.Jid");
        // Null when the extra is absent; alongside a Jid, it names the circle the buddy is removed
        // from.
        mCircleName = intent.getStringExtra("org.evroren.device.android.twinsee.CircleName");

        String message;
        if (mJid != null) {
            // Read only in the buddy case; a missing Nickname appears as the text null, because
            // string concatenation writes null that way.
            String nickname = intent.getStringExtra("org.evroren.device.android.twinsee.Nickname");
            // Example: Nickname Bob and circle Friends give the pre text, Bob, the middle text,
            // Friends, then the post text.
            message = getString(R.string.remove_item_activity_confirm_buddy_removal_pre) + nickname
                    + getString(R.string.remove_item_activity_confirm_buddy_removal_middle) + mCircleName
                    + getString(R.string.remove_item_activity_confirm_buddy_removal_post);
        } else if (mCircleName != null) {
            message = getString(R.string.remove_item_activity_confirm_circle_removal_pre) + mCircleName
                    + getString(R.string.remove_item_activity_confirm_circle_removal_post);
        } else {
            message = getString(R.string.remove_item_activity_confirm_account_removal);
        }
        TextView messageTextView = (TextView) findViewById(R.id.remove_item_activity_message);
        messageTextView.setText(message);

        Button okButton = (Button) findViewById(R.id.remove_item_activity_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                remove();
            }
        });
        tooltip(R.id.remove_item_activity_ok_button_tooltip, R.string.remove_item_activity_ok_button_tooltip);

        Button cancelButton = (Button) findViewById(R.id.remove_item_activity_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RemoveItemActivity.this.finish();
            }
        });
        tooltip(R.id.remove_item_activity_cancel_button_tooltip, R.string.remove_item_activity_cancel_button_tooltip);
    }

    //
    // Private methods
    //

    private void remove() {
        if (DEBUG) {
            Log.d(LOG_TAG, "remove: jid=" + mJid + " circleName=" + mCircleName);
        }

        try {
            if (mJid != null) {
                // Uses the same precedence as the message built in onCreate, so the removal
                // matches what the user confirmed.
                getTwinseeContext().getRosterService().removeBuddy(mJid, mCircleName);
            } else if (mCircleName != null) {
                getTwinseeContext().getRosterService().deleteCircle(mCircleName);
            } else {
                getTwinseeContext().getAccountService().deleteAccount();
                // RosterActivity.onResume sees the application not running, stops it and
                // finishes. Stopping it here too would stop the context twice.
                getEvrorenApplication().setNotRunning();
            }
        } catch (EvrorenException exception) {
            // The failure dialog finishes this activity when acknowledged.
            onFailure(exception);
            return;
        }

        // Reached only when the chosen removal call did not throw.
        finish();
    }
}
