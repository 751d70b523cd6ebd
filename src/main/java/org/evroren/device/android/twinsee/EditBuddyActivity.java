/*
 * Edits one buddy's nickname and circle list. onStart reads the buddy's JID, nickname and circles
 * from the launching Intent, fills the form, and offers all known circle names as comma-separated
 * suggestions. OK runs editBuddy, which fills empty fields with defaults and asks the
 * RosterService to update the buddy only when something differs from the values passed in.
 */
package org.evroren.device.android.twinsee;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;

import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.util.Utils;
import org.evroren.device.android.twinsee.util.TwinseeActivityImpl;

/**
 * Activity for editing a Buddy.
 * 
 */
public class EditBuddyActivity extends TwinseeActivityImpl {
    private static final String LOG_TAG = "EditBuddyActivity";
    private static final boolean DEBUG = false;

    /**
     * Intent extra keys the caller must set. Circles and all circles are comma-separated strings,
     * and a missing circles value is treated as empty.
     */
    public static final String EDIT_BUDDY_ACTIVITY_JID = "org.evroren.device.android.twinsee.JId";
    public static final String EDIT_BUDDY_ACTIVITY_NICKNAME = "org.evroren.device.android.twinsee.Nickname";
    public static final String EDIT_BUDDY_ACTIVITY_CIRCLES = "org.evroren.device.android.twinsee.Circles";
    public static final String EDIT_BUDDY_ACTIVITY_ALL_CIRCLES = "org.evroren.device.android.twinsee.AllCircles";

    private EditText mUsernameEditText;
    private EditText mNicknameEditText;
    private MultiAutoCompleteTextView mCirclesTextView;
    private String mJid;
    private String mNickname;
    /**
     * Circle list as passed in. It is the baseline for change detection and the fallback when the
     * field is left empty.
     */
    private String mCircles;
    private String mAllCircles;

    @Override
    public void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        setContentView(R.layout.edit_buddy_activity);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        mUsernameEditText = (EditText) findViewById(R.id.edit_buddy_activity_username);
        tooltip(R.id.edit_buddy_activity_username_tooltip, R.string.edit_buddy_activity_username_tooltip);

        mNicknameEditText = (EditText) findViewById(R.id.edit_buddy_activity_nickname);
        tooltip(R.id.edit_buddy_activity_nickname_tooltip, R.string.edit_buddy_activity_nickname_tooltip);

        mCirclesTextView = (MultiAutoCompleteTextView) findViewById(R.id.edit_buddy_activity_circles);
        // The comma tokenizer lets several circle names be typed in one field, with a suggestion
        // offered for each one after a comma.
        mCirclesTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        tooltip(R.id.edit_buddy_activity_circles_tooltip, R.string.edit_buddy_activity_circles_tooltip);

        Button cancelButton = (Button) findViewById(R.id.edit_buddy_activity_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                EditBuddyActivity.this.finish();
            }
        });
        tooltip(R.id.edit_buddy_activity_cancel_button_tooltip, R.string.edit_buddy_activity_cancel_button_tooltip);

        Button okButton = (Button) findViewById(R.id.edit_buddy_activity_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                EditBuddyActivity.this.editBuddy();
            }
        });
        tooltip(R.id.edit_buddy_activity_ok_button_tooltip, R.string.edit_buddy_activity_ok_button_tooltip);
    }

    /**
     * Runs on every start, so the fields are reset from the Intent each time the screen becomes
     * visible again, replacing any unsaved edits.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();

        mJid = intent.getStringExtra(EDIT_BUDDY_ACTIVITY_JID);
        mNickname = intent.getStringExtra(EDIT_BUDDY_ACTIVITY_NICKNAME);
        mCircles = intent.getStringExtra(EDIT_BUDDY_ACTIVITY_CIRCLES);
        // Null becomes "" so editBuddy's equals and the split below never see null.
        if (mCircles == null)
            mCircles = "";
        mAllCircles = intent.getStringExtra(EDIT_BUDDY_ACTIVITY_ALL_CIRCLES);
        if (mAllCircles == null)
            mAllCircles = "";
        // The username field shows a value derived from the JID. editBuddy reuses the same
        // derivation as the nickname fallback.
        mUsernameEditText.setText(Utils.toUsername(mJid));
        mNicknameEditText.setText(mNickname);
        mCirclesTextView.setText(mCircles);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, mAllCircles.split(","));
        mCirclesTextView.setAdapter(arrayAdapter);
    }

    private void editBuddy() {
        String nickname = mNicknameEditText.getText().toString();
        // An empty nickname falls back to the username, and an empty circle list keeps the
        // circles passed in.
        if (nickname.isEmpty()) {
            nickname = Utils.toUsername(mJid);
        }

        String circles = mCirclesTextView.getText().toString();
        if (circles.isEmpty()) {
            circles = mCircles;
        }

        // The service is called only when something differs from the values passed in. A
        // EvrorenException is reported and the screen still closes.
        if (!nickname.equals(mNickname) || !circles.equals(mCircles)) {
            try {
                // Example: passed nickname "al", circles "Work"; a field with "Al" differs, so
                // editBuddy(jid, "Al", "Work") is sent.
                getTwinseeContext().getRosterService().editBuddy(mJid, nickname, circles);
            } catch (EvrorenException exception) {
                onFailure(exception);
            }
        }

        finish();
    }
}
