/*
 * Collects an email address, a password and its confirmation, checks them on the device, and asks
 * the account service to create an account that uses the email as username. The checks run in a
 * fixed order: empty passwords, then email pattern, then password match. The first one that fails
 * shows a dialog and stops. If the service throws a EvrorenException, a readable error is shown
 * and the form stays open. On success a confirmation message appears, and acknowledging it closes
 * the screen. One checkbox masks or unmasks both password fields together.
 */
package org.evroren.device.android.twinsee;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.toolbox.EvrorenActivity;
import org.evroren.device.android.twinsee.util.TwinseeActivityImpl;

public class SignUpActivity extends TwinseeActivityImpl {
    private static final String LOG_TAG = "SignUpActivity";
    private static final boolean DEBUG = false;

    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private EditText mConfirmPasswordEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sign_up_activity);

        mEmailEditText = (EditText) findViewById(R.id.sign_up_activity_email);
        tooltip(R.id.sign_up_activity_email_tooltip, R.string.sign_up_activity_email_tooltip);

        mPasswordEditText = (EditText) findViewById(R.id.sign_up_activity_password);
        // Both password fields start masked. The checkbox below always switches the two together.
        mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        tooltip(R.id.sign_up_activity_password_tooltip, R.string.sign_up_activity_password_tooltip);

        mConfirmPasswordEditText = (EditText) findViewById(R.id.sign_up_activity_confirm_password);
        mConfirmPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        tooltip(R.id.sign_up_activity_confirm_password_tooltip, R.string.sign_up_activity_confirm_password_tooltip);

        CheckBox checkbox = (CheckBox) findViewById(R.id.sign_up_activity_checkbox);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mConfirmPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mConfirmPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        Button cancelButton = (Button) findViewById(R.id.sign_up_activity_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel closes the screen without contacting the account service.
                finish();
            }
        });
        tooltip(R.id.sign_up_activity_cancel_button_tooltip, R.string.sign_up_activity_cancel_button_tooltip);

        Button okButton = (Button) findViewById(R.id.sign_up_activity_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createAccount();
            }
        });
        tooltip(R.id.sign_up_activity_ok_button_tooltip, R.string.sign_up_activity_ok_button_tooltip);
    }

    private void createAccount() {
        String email = mEmailEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();
        String confirmPassword = mConfirmPasswordEditText.getText().toString();
        // Only the password fields are tested for emptiness. An empty email fails the pattern
        // below, because it requires at least one word character before the @.
        if (password.isEmpty() || confirmPassword.isEmpty()) {
            error(getString(R.string.sign_up_activity_all_fields_marked_required), new EvrorenActivity.DefaultErrorCallback(R.string.twinsee_application_ok_button_label));
        } else if (!email.matches("\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*")) {
            error(getString(R.string.sign_up_activity_not_valid_email), new EvrorenActivity.DefaultErrorCallback(R.string.twinsee_application_ok_button_label));
        } else if (!password.equals(confirmPassword)) {
            // Only the confirmation is cleared, and the first password is kept for the retry.
            mConfirmPasswordEditText.setText("");
            error(getString(R.string.sign_up_activity_not_valid_password), new EvrorenActivity.DefaultErrorCallback(R.string.twinsee_application_ok_button_label));
        } else {
            Map<String,String> attributes = new HashMap<String,String>();
            attributes.put("email", email);
            // The language comes from the device configuration's locale, for example "fr". It is
            // sent with the email as account attributes.
            attributes.put("language", getResources().getConfiguration().locale.getLanguage());

            // Use the email as username.
            String username = email;
            // A EvrorenException is shown as a readable error, and the form stays open with its
            // input intact.
            try {
                getTwinseeContext().getAccountService().signUp(username, password, attributes);
            } catch (EvrorenException exception) {
                error(getTwinseeApplication().exceptionToString(exception), new EvrorenActivity.DefaultErrorCallback(R.string.twinsee_application_ok_button_label));
                return;
            }

            // Reached only when signUp returned without throwing. Overriding onClick makes
            // acknowledgement of the message close the screen.
            message(getString(R.string.sign_up_activity_validation_message_pre) + email + getString(R.string.sign_up_activity_validation_message_post), new EvrorenActivity.DefaultMessageCallback(R.string.twinsee_application_ok_button_label) {
                @Override
                public void onClick(DialogInterface dialog) {
                    finish();
                }
            });
        }
    }
}
