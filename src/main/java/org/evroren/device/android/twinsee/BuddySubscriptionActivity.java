/*
 * Shows an incoming buddy subscription request and lets the user accept it with a nickname and
 * circles, or decline it. onCreate binds the form views and wires the two buttons. onStart reads
 * the requesting JID and the comma-separated circle list from the launching intent and refills the
 * form. Each button path calls the roster service with the JID read in onStart, passes a service
 * failure to onFailure, and then finishes the activity.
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
import org.evroren.device.android.evroren.toolbox.EvrorenActivity;
import org.evroren.device.android.evroren.util.Utils;
import org.evroren.device.android.twinsee.util.TwinseeActivityImpl;

public class BuddySubscriptionActivity extends TwinseeActivityImpl {
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = "BuddySubscriptionActivity";

    public static final String BUDDY_SUBSCRIPTION_ACTIVITY_FROM = "org.evroren.device.android.twinsee.From";
    public static final String BUDDY_SUBSCRIPTION_ACTIVITY_ALL_CIRCLES = "org.evroren.device.android.twinsee.AllCircles";

    String mJid;
    String mUsername;
    EditText mUsernameEditText;
    EditText mNicknameEditText;
    MultiAutoCompleteTextView mCirclesTextView;
    private String mAllCircles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.buddy_subscription_activity);

        mUsernameEditText = (EditText) findViewById(R.id.buddy_subscription_activity_username);
        tooltip(R.id.buddy_subscription_activity_username_tooltip, R.string.buddy_subscription_activity_username_tooltip);
        mNicknameEditText = (EditText) findViewById(R.id.buddy_subscription_activity_nickname);
        tooltip(R.id.buddy_subscription_activity_nickname_tooltip, R.string.buddy_subscription_activity_nickname_tooltip);
        mCirclesTextView = (MultiAutoCompleteTextView) findViewById(R.id.buddy_subscription_activity_circles);
        // CommaTokenizer lets the circles field hold several comma-separated circle names, each
        // autocompleted on its own against the adapter set in onStart.
        mCirclesTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        tooltip(R.id.buddy_subscription_activity_circles_tooltip, R.string.buddy_subscription_activity_circles_tooltip);
       
        Button cancelButton = (Button) findViewById(R.id.buddy_subscription_activity_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                declineSubscription();            
            }
            
        });
        tooltip(R.id.buddy_subscription_activity_cancel_button_tooltip, R.string.buddy_subscription_activity_cancel_button_tooltip);
        
        Button okButton = (Button) findViewById(R.id.buddy_subscription_activity_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                acceptSubscription();            
            }
            
        });
        tooltip(R.id.buddy_subscription_activity_ok_button_tooltip, R.string.buddy_subscription_activity_ok_button_tooltip);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();
        // The JID and circle list are read here rather than in onCreate, so they are read again
        // each time the activity becomes visible.
        mJid = intent.getStringExtra(BUDDY_SUBSCRIPTION_ACTIVITY_FROM);
        mUsername = Utils.toUsername(mJid);
        mAllCircles = intent.getStringExtra(BUDDY_SUBSCRIPTION_ACTIVITY_ALL_CIRCLES);
        // A missing extra becomes an empty string, which split(",") turns into one empty entry, so
        // the adapter gets a single blank suggestion instead of a null array; "Family,Work" would
        // give two suggestions.
        if (mAllCircles == null) {
            mAllCircles = "";
        }

        // The username is both the hint and the starting nickname text, so accepting without
        // editing sends the username as the nickname.
        mUsernameEditText.setHint(mUsername);
        mNicknameEditText.setText(mUsername);
        // The circles field is preset to a default circle name, so the required check in
        // acceptSubscription passes unless the user clears it; any edits are replaced when onStart
        // runs again.
        mCirclesTextView.setText(R.string.buddy_subscription_activity_buddies);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, mAllCircles.split(","));
        mCirclesTextView.setAdapter(adapter);
    }
    
    //
    // Private Methods
    //
    
    private void declineSubscription() {
        try {
            // finish() follows the catch, so the activity closes whether or not the roster call
            // succeeded.
            getTwinseeContext().getRosterService().declineSubscription(mJid);
        } catch (EvrorenException exception) {
            onFailure(exception);
        }
        finish();
    }

    private void acceptSubscription() {
        String nickname = mNicknameEditText.getText().toString();
        String circles = mCirclesTextView.getText().toString();
        
        // Only the circles field is required and it is passed on exactly as typed, trailing
        // separator included. The activity stays open on this branch so the user can fill it in.
        if (circles.isEmpty()) {
            error(getString(R.string.buddy_subscription_activity_all_fields_marked_required), new EvrorenActivity.DefaultErrorCallback(R.string.twinsee_application_ok_button_label));
        } else {
            // An emptied nickname falls back to the username derived from the JID.
            if (nickname.isEmpty()) {
                nickname = mUsername;
            }
            try {
                getTwinseeContext().getRosterService().acceptSubscription(mJid, nickname, circles);
            } catch (EvrorenException exception) {
                onFailure(exception);
            }
            finish();
        }        
    }

}
