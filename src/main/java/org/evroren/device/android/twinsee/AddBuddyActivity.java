/*
 * Form screen for adding a buddy by username with an optional nickname and comma-separated
 * circles, or for inviting contacts through a Facebook requests dialog. onStart fills the circle
 * suggestions from an intent extra, onResume caches the signed-in username, and addBuddy checks
 * the form against that cached name before handing it to the roster service. The Facebook path
 * signs in first when the account service reports no Facebook authentication, then opens the
 * invite dialog, whose chosen recipients go to the roster service. Both add paths close the
 * activity after the roster call, whether it succeeded or reported a failure.
 */
package org.evroren.device.android.twinsee;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;

import org.evroren.device.android.evroren.AccountService;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.toolbox.EvrorenActivity;
import org.evroren.device.android.twinsee.util.TwinseeActivityImpl;

public class AddBuddyActivity extends TwinseeActivityImpl {
	/**
	 * Intent extra key for a comma-separated list of the existing circles, offered as suggestions
	 * in the circles field.
	 */
	public static final String ADD_BUDDY_ACTIVITY_ALL_CIRCLES = "org.evroren.device.android.twinsee.AllCircles";

	private static final boolean DEBUG = false;
	private static final String LOG_TAG = "AddBuddyActivity";

	private EditText mUsernameEditText;
	private EditText mNicknameEditText;
	private MultiAutoCompleteTextView mCirclesTextView;

	private String mUsername;
	private String mCircles;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.add_buddy_activity);
		// Keeps the soft keyboard hidden when the screen opens instead of popping it up for the
		// first field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mUsernameEditText = (EditText) findViewById(R.id.add_buddy_activity_username);
		tooltip(R.id.add_buddy_activity_username_tooltip, R.string.add_buddy_activity_username_tooltip);
		mNicknameEditText = (EditText) findViewById(R.id.add_buddy_activity_nickname);
		tooltip(R.id.add_buddy_activity_nickname_tooltip, R.string.add_buddy_activity_nickname_tooltip);
		mCirclesTextView = (MultiAutoCompleteTextView) findViewById(R.id.add_buddy_activity_circles);
		// CommaTokenizer lets several circles be entered, each suggestion completing only the text
		// after the last comma.
		mCirclesTextView.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		tooltip(R.id.add_buddy_activity_circles_tooltip, R.string.add_buddy_activity_circles_tooltip);

		Button cancelButton = (Button) findViewById(R.id.add_buddy_activity_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				AddBuddyActivity.this.finish();
			}
		});
		tooltip(R.id.add_buddy_activity_cancel_button_tooltip, R.string.add_buddy_activity_cancel_button_tooltip);
		Button okButton = (Button) findViewById(R.id.add_buddy_activity_ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				addBuddy();
			}
		});
		tooltip(R.id.add_buddy_activity_ok_button_tooltip, R.string.add_buddy_activity_ok_button_tooltip);
		Button addFacebookBuddyButton = (Button) findViewById(R.id.add_buddy_activity_add_buddies_button);
		addFacebookBuddyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (getTwinseeContext().getAccountService().isAuthenticatedIn(AccountService.AuthenticationAuthority.FACEBOOK)) {
					addFacebookBuddyDialog();
				} else {
					// Sign in first, then open the invite dialog
					FacebookSignInDialog facebookSignInDialog = new FacebookSignInDialog(AddBuddyActivity.this, new WebDialog.OnCompleteListener() {

						@Override
						public void onComplete(Bundle bundle, EvrorenException exception) {
							// The cookie sync runs whether or not sign-in succeeded.
							CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(AddBuddyActivity.this);
							cookieSyncManager.sync();
							if (exception == null) {
								String accessToken = bundle.getString("access_token");
								// expires_in is read as a long and passed unchanged to
								// authenticateIn as the expiration value; a failure there is
								// swallowed.
								long expirationDate = bundle.getLong("expires_in");
								try {
									getTwinseeContext().getAccountService().authenticateIn(AccountService.AuthenticationAuthority.FACEBOOK, accessToken,
											expirationDate);
								} catch (EvrorenException exception2) {
								}
							}
							// Opened even when sign-in reported an error, using whatever access
							// token the account service holds at that point.
							addFacebookBuddyDialog();
						}
					});
					facebookSignInDialog.show();
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		Intent intent = getIntent();
		mCircles = intent.getStringExtra(ADD_BUDDY_ACTIVITY_ALL_CIRCLES);
		// Without the extra the list is empty; "".split(",") still yields one empty suggestion,
		// while "work,family" would yield two.
		if (mCircles == null) {
			mCircles = "";
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, mCircles.split(","));
		mCirclesTextView.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Read on each resume so the self-check in addBuddy compares against the currently
		// signed-in account.
		mUsername = getTwinseeContext().getAccountService().getUsername();
	}

	private void addBuddy() {
		String username = mUsernameEditText.getText().toString();
		// The username is required and may not be the user's own. The comparison ignores the
		// letter case, as the roster service lower-cases the username.
		if (username.isEmpty()) {
			error(getString(R.string.add_buddy_activity_all_fields_marked_required), new EvrorenActivity.DefaultErrorCallback(R.string.twinsee_application_ok_button_label));
		} else if (username.equalsIgnoreCase(mUsername)) {
			error(getString(R.string.add_buddy_activity_add_self), new EvrorenActivity.DefaultErrorCallback(R.string.twinsee_application_ok_button_label));
		} else {
			String nickname = mNicknameEditText.getText().toString();
			// An empty nickname falls back to the username and empty circles to a default circle
			// label from resources, so the roster call never gets an empty nickname.
			if (nickname.isEmpty()) {
				nickname = username;
			}
			String circles = mCirclesTextView.getText().toString();
			if (circles.isEmpty()) {
				circles = getString(R.string.add_buddy_activity_circles_label);
			}
			try {
				// On failure onFailure handles the exception and the activity still finishes on
				// the next step.
				getTwinseeContext().getRosterService().addBuddy(username, nickname, circles);
			} catch (EvrorenException exception) {
				onFailure(exception);
			}
			finish();
		}
	}

	private void addFacebookBuddyDialog() {
		String accessToken = getTwinseeContext().getAccountService().getAccessToken();
		AddFacebookBuddyDialog addFacebookBuddyDialog = new AddFacebookBuddyDialog(this, accessToken, new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle bundle, EvrorenException exception) {
				if (exception == null) {
					// If the dialog reports an error or returns no to array, addFacebookBuddies is
					// not reached and the activity stays open.
					String[] to = bundle.getStringArray("to");
					if (to != null) {
						addFacebookBuddies(to);
					}
				}
			}
		});
		addFacebookBuddyDialog.show();
	}

	private void addFacebookBuddies(String[] to) {
		try {
			// The recipient array is passed as returned by the dialog, together with the literal
			// "facebook".
			getTwinseeContext().getRosterService().addFacebookBuddies(to, "facebook");
		} catch (EvrorenException exception) {
			onFailure(exception);
		}
		finish();
	}
}
