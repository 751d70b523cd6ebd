/*
 * Presents a sign-in form, hands the entered credentials or a Facebook token to the account
 * service, and then waits for TwinseeContext callbacks to decide whether to close. The inner
 * observer is registered in onResume only while the Evroren application is running, and removed in
 * onPause. Each of its callbacks moves to the UI thread before touching views or finishing. When a
 * connection is reported, the form may be prefilled with a stored username and remembered
 * password, and mHidePassword records whether the field may hold such a password, so that
 * revealing it clears the field instead. A reported sign-in finishes the screen, and a reported
 * failure shows a dialog.
 */
package org.evroren.device.android.twinsee;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.evroren.device.android.evroren.AccountService;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.toolbox.EvrorenActivity;
import org.evroren.device.android.twinsee.context.TwinseeContext;
import org.evroren.device.android.twinsee.util.TwinseeActivityImpl;

/**
 * Sign-in screen. It closes itself once the account service reports a sign-in, or when Evroren is
 * ready and the account is already signed in or reconnectable.
 */
public class SignInActivity extends TwinseeActivityImpl {
    static final String LOG_TAG = "SignInActivity";
    static final boolean DEBUG = false;

    /**
     * Only ever decremented, by onOperation. From its starting value of 0, the first decrement
     * gives -1, which already meets the <= 0 test that restores the form.
     */
    private int mPendingOperations = 0;
    private ProgressBar mProgressBarView;
    private View mScrollView;

    private EditText mUsernameEditText;
    private EditText mPasswordEditText;
    private CheckBox mShowCheckBox;
    /**
     * True while the password field may hold a stored password that must not be shown. It is set
     * in onCreate and cleared either by the first reveal or by onConnect when no password is
     * remembered.
     */
    private boolean mHidePassword;
    private CheckBox mRememberCheckBox;
    /**
     * Mirrors the remember checkbox and is passed to signIn, so the service is told whether to
     * keep the password.
     */
    private boolean mRememberPassword;

    private TwinseeContextObserver mTwinseeContextObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sign_in_activity);

        mScrollView = findViewById(R.id.sign_in_activity_scroll_view);
        mProgressBarView =(ProgressBar) findViewById(R.id.sign_in_activity_progress_bar);
        mUsernameEditText = (EditText) findViewById(R.id.sign_in_activity_username);
        tooltip(R.id.sign_in_activity_username_tooltip, R.string.sign_in_activity_username_tooltip);
        mPasswordEditText = (EditText) findViewById(R.id.sign_in_activity_password);
        // The password starts masked, and the show checkbox switches between masked and plain
        // text.
        mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action triggers the same checks as the sign-in button.
                // Returning false leaves the event unconsumed, so default editor handling still
                // runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    signIn();
                }
                return false;
            }
        });
        tooltip(R.id.sign_in_activity_password_tooltip, R.string.sign_in_activity_password_tooltip);

        mShowCheckBox = (CheckBox) findViewById(R.id.sign_in_activity_show_checkbox);
        mShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // A remembered password is cleared rather than revealed.
                    if (mHidePassword) {
                        mPasswordEditText.setText(null);
                        // The field is cleared only once. Later toggles of show just switch the
                        // masking and keep whatever the user typed.
                        mHidePassword = false;
                    }
                    mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        // Until onConnect resets this flag, the first tick of show erases whatever the password
        // field holds, including text the user typed.
        mHidePassword = true;

        mRememberCheckBox = (CheckBox) findViewById(R.id.sign_in_activity_remember_checkbox);
        mRememberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // onConnect's setChecked also lands here when it changes the box, so the flag
                    // and the box stay in step.
                    mRememberPassword = true;
                } else {
                    mRememberPassword = false;
                }
            }
        });

        Button signInButton = (Button) findViewById(R.id.sign_in_activity_sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signIn();
            }
        });
        tooltip(R.id.sign_in_activity_sign_in_button_tooltip, R.string.sign_in_activity_sign_in_button_tooltip);

        Button signUp = (Button) findViewById(R.id.sign_in_activity_sign_up);
        signUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An explicit intent opens the sign-up screen. This activity is not finished, so
                // it remains underneath.
                Intent intent = new Intent();
                intent.setClass(SignInActivity.this, SignUpActivity.class);
                startActivity(intent);
            }
        });

        Button forgetPassword = (Button) findViewById(R.id.sign_in_activity_forget_password);
        forgetPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String username = mUsernameEditText.getText().toString();
                // An empty username shows an error and sends no request.
                if (username.isEmpty()) {
                    error(getString(R.string.sign_in_activity_forget_password_username_not_defined), new EvrorenActivity.DefaultErrorCallback(R.string.twinsee_application_ok_button_label));
                } else {
                    message(getString(R.string.sign_in_activity_forget_password_message_pre) + username + getString(R.string.sign_in_activity_forget_password_message_post), new EvrorenActivity.DefaultMessageCallback(R.string.twinsee_application_ok_button_label));
                    // The confirmation is already on screen and a EvrorenException here is
                    // ignored, so the user sees the same message either way.
                    try {
                        getTwinseeContext().getAccountService().forgetPassword(username);
                    } catch (EvrorenException exception) {
                    }
                }
            }
        });

        Button facebookSignInButton = (Button) findViewById(R.id.sign_in_activity_facebook_sign_in_button);
        facebookSignInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FacebookSignInDialog signInDialog = new FacebookSignInDialog(SignInActivity.this, new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values, EvrorenException exception) {
                        // A failed or cancelled dialog result is ignored, and the form stays as it
                        // was. On success the token and lifetime come from the bundle, and a
                        // missing expires_in reads as 0.
                        if (exception == null) {
                            String token = values.getString("access_token");
                            long expires = values.getLong("expires_in");

                            signInFacebook(token, expires);
                        }
                    }
                });
                signInDialog.show();
            }
        });

        // The observer is created once here and is attached and detached by onResume and onPause.
        mTwinseeContextObserver = new TwinseeContextObserver();
    }

    @Override
    protected void onPause() {
        // Removing the observer while paused means no callback can finish the screen or touch its
        // views until it resumes.
        super.onPause();

        // Unregister our TwinseeContext observer.
        getTwinseeContext().removeObserver(mTwinseeContextObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the application is not running, no observer is attached, and this screen receives
        // none of the context events below.
        if (getEvrorenApplication().isRunning()) {
            getTwinseeContext().setObserver(mTwinseeContextObserver);
        }
    }

    @Override
    public void onBackPressed() {
        // The application is marked as not running before the default back handling closes the
        // screen.
        getEvrorenApplication().setNotRunning();
        super.onBackPressed();
    }

    /**
     * Called once each connection is reported. For example, with the counter at 0, the decrement
     * gives -1, so the form returns to full opacity and the progress bar is removed from layout.
     */
    private void onOperation() {
        if (--mPendingOperations <= 0) {
            mScrollView.setAlpha(1.0f);
            mProgressBarView.setVisibility(View.GONE);
        }
    }

    private void onEvrorenReady() {
        // The screen closes if the account is already signed in or can reconnect. Otherwise it
        // stays open for manual entry.
        if (getTwinseeContext().getAccountService().isSignIn() || getTwinseeContext().getAccountService().isReconnectable()) {
            finish();
        }
    }

    private void onConnect() {
        // Prefill only for accounts authenticated by Evroren itself. Other authorities, such as
        // FACEBOOK, leave the fields untouched.
        if (getTwinseeContext().hasEvroren() && getTwinseeContext().getAccountService().getAuthenticationAuthority() == AccountService.AuthenticationAuthority.EVROREN) {
            String username = getTwinseeContext().getAccountService().getUsername();
            if (username != null) {
                mUsernameEditText.setText(username);
            }
            mRememberPassword = getTwinseeContext().getAccountService().getRememberPassword();
            // Masking is reapplied before the stored password is written, so it goes into the
            // field hidden even if show had unmasked it earlier.
            if (mRememberPassword) {
                mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mPasswordEditText.setText(getTwinseeContext().getAccountService().getPassword());
            } else {
                if (username != null) {
                    // With a known username but no remembered password, focus goes straight to the
                    // password field.
                    mPasswordEditText.requestFocus();
                }
                // No stored password is in the field, so a later reveal must not clear what the
                // user types.
                mHidePassword = false;
            }
            // Syncs the checkbox with the stored choice. This also runs the listener, which sets
            // the same value again.
            mRememberCheckBox.setChecked(mRememberPassword);
        }
    }

    private void onSignIn() {
        // Signing in ends this screen, whichever of the two sign-in paths succeeded.
        finish();
    }

    private void onSignInError() {
        error(getString(R.string.sign_in_activity_sign_in_failure), new EvrorenActivity.DefaultErrorCallback(R.string.twinsee_application_ok_button_label));
    }

    private void signIn() {
        String username = mUsernameEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();
        // Both fields are required. Nothing is sent to the service if either is empty.
        if (username.isEmpty() || password.isEmpty()) {
            error(getString(R.string.sign_in_activity_all_fields_marked_required), new EvrorenActivity.DefaultErrorCallback(R.string.twinsee_application_ok_button_label));
        } else {
            // No result is read here. Success or failure reaches the screen through the observer's
            // onSignIn and onSignInError.
            getTwinseeContext().getAccountService().signIn(username, password, mRememberPassword);
        }
    }

    private void signInFacebook(String token, long expires) {
        // The token and lifetime are passed unchanged, tagged with the FACEBOOK authority.
        getTwinseeContext().getAccountService().signInSocialNetwork(AccountService.AuthenticationAuthority.FACEBOOK, token, expires);
    }
    
    /**
     * Every override wraps its work in runOnUiThread, so toasts, field updates and finish run on
     * the UI thread whichever thread delivers the event.
     */
    private class TwinseeContextObserver extends TwinseeContext.DefaultObserver {

        @Override
        public void onEvrorenReady() {
            runOnUiThread(new Runnable() {
                public void run() {
                    SignInActivity.this.onEvrorenReady();
                }
            });
        }

        @Override
        public void onNetworkConnect() {
            // Network changes only show a toast. They do not alter the form or the progress state.
            runOnUiThread(new Runnable() {
                public void run() {
                    SignInActivity.this.toast(getString(R.string.twinsee_application_network_connectivity));
                }
            });
        }

        @Override
        public void onNetworkDisconnect() {
            runOnUiThread(new Runnable() {
                public void run() {
                    SignInActivity.this.toast(getString(R.string.twinsee_application_no_network_connectivity));
                }
            });
        }

        @Override
        public void onConnect() {
            // The order matters. Fields are prefilled first, and onOperation then reveals the form
            // already filled in.
            runOnUiThread(new Runnable() {
                public void run() {
                    SignInActivity.this.toast(getString(R.string.twinsee_application_connected));
                    SignInActivity.this.onConnect();
                    SignInActivity.this.onOperation();
                }
            });
        }

        @Override
        public void onDisconnect() {
            // Only a toast is shown. The progress counter and the form are left unchanged.
            runOnUiThread(new Runnable() {
                public void run() {
                    SignInActivity.this.toast(getString(R.string.twinsee_application_not_connected));
                }
            });
        }

        @Override
        public void onSignIn() {
            runOnUiThread(new Runnable() {
                public void run() {
                    SignInActivity.this.onSignIn();
                }
            });
        }

        @Override
        public void onSignInError() {
            runOnUiThread(new Runnable() {
                public void run() {
                    SignInActivity.this.onSignInError();
                }
            });
        }
    }
}
