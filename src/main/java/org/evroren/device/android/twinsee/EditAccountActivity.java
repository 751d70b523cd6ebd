/*
 * Lets the signed-in user change their nickname, first name, last name, avatar and, when shown,
 * password. onCreate binds the views and wires the avatar, show-password checkbox, cancel and OK
 * handlers, and onResume fills the fields from the AccountService. A tap on the avatar creates an
 * EditableView, and onActivityResult passes picker results to it until it yields a bitmap, which
 * is held in mUpdatedAvatar. OK runs editAccount, which uploads that avatar, collects changed
 * fields into one attribute map, sends them in a single call and then closes the screen.
 */
package org.evroren.device.android.twinsee;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import org.evroren.device.android.evroren.AccountService;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.toolbox.EvrorenActivity;
import org.evroren.device.android.twinsee.util.EditableView;
import org.evroren.device.android.twinsee.util.TwinseeActivityImpl;

/**
 * Activity for editing an Account.
 * 
 */
public class EditAccountActivity extends TwinseeActivityImpl {
    /**
     * Edits the signed-in account: profile fields, avatar and, for accounts whose authentication
     * authority is EVROREN, the password. Only fields that are non-empty and differ from the
     * stored value are sent.
     */
    private static final String LOG_TAG = "EditAccountActivity";
    private static final boolean DEBUG = false;

    private EditText mUsernameEditText;
    private EditText mNicknameEditText;
    private EditText mFirstnameEditText;
    private EditText mLastnameEditText;
    private ImageView mAvatarView;
    private EditText mPasswordEditText;
    private EditText mNewPasswordEditText;
    private EditText mConfirmNewPasswordEditText;
    private LinearLayout mPasswordManagementLinearLayout;
    /**
     * Created on each avatar tap and kept so onActivityResult can pass results to it; cleared only
     * once it has produced a bitmap.
     */
    private EditableView mEditableView;
    /**
     * Avatar picked during this visit, or null. It takes priority over the stored avatar in
     * onResume and is uploaded by editAccount.
     */
    private Bitmap mUpdatedAvatar;

    @Override
    public void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        setContentView(R.layout.edit_account_activity);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        mUsernameEditText = (EditText) findViewById(R.id.edit_account_activity_username);
        tooltip(R.id.edit_account_activity_username_tooltip, R.string.edit_account_activity_username_tooltip);

        mNicknameEditText = (EditText) findViewById(R.id.edit_account_activity_nickname);
        tooltip(R.id.edit_account_activity_nickname_tooltip, R.string.edit_account_activity_nickname_tooltip);

        mFirstnameEditText = (EditText) findViewById(R.id.edit_account_activity_firstname);
        tooltip(R.id.edit_account_activity_firstname_tooltip, R.string.edit_account_activity_firstname_tooltip);

        mLastnameEditText = (EditText) findViewById(R.id.edit_account_activity_lastname);
        tooltip(R.id.edit_account_activity_lastname_tooltip, R.string.edit_account_activity_lastname_tooltip);

        mPasswordManagementLinearLayout = (LinearLayout) findViewById(R.id.edit_account_activity_password_management);

        mPasswordEditText = (EditText) findViewById(R.id.edit_account_activity_password);
        // All three password fields start masked; the checkbox below switches them together.
        mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        tooltip(R.id.edit_account_activity_password_tooltip, R.string.edit_account_activity_password_tooltip);

        mNewPasswordEditText = (EditText) findViewById(R.id.edit_account_activity_new_password);
        mNewPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        tooltip(R.id.edit_account_activity_new_password_tooltip, R.string.edit_account_activity_new_password_tooltip);

        mConfirmNewPasswordEditText = (EditText) findViewById(R.id.edit_account_activity_confirm_new_password);
        mConfirmNewPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        tooltip(
                R.id.edit_account_activity_confirm_new_password_tooltip,
                R.string.edit_account_activity_confirm_new_password_tooltip);

        mAvatarView = (ImageView) findViewById(R.id.edit_account_activity_avatar);
        mAvatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                // Each tap replaces any earlier EditableView, so only the most recent one receives
                // the next activity result.
                EditAccountActivity.this.mEditableView = new EditableView(EditAccountActivity.this, mAvatarView);
            }
        });

        CheckBox checkbox = (CheckBox) findViewById(R.id.edit_account_activity_checkbox);
        // Checked shows all three password fields as plain text; unchecked masks them again, so
        // they always share one state.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mNewPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mConfirmNewPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                } else {
                    mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mNewPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mConfirmNewPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        Button cancelButton = (Button) findViewById(R.id.edit_account_activity_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                EditAccountActivity.this.finish();
            }
        });
        tooltip(R.id.edit_account_activity_cancel_button_tooltip, R.string.edit_account_activity_cancel_button_tooltip);

        Button okButton = (Button) findViewById(R.id.edit_account_activity_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View aView) {
                EditAccountActivity.this.editAccount();
            }
        });
        tooltip(R.id.edit_account_activity_ok_button_tooltip, R.string.edit_account_activity_ok_button_tooltip);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The password section is only made visible here, and only for the EVROREN authority.
            // Otherwise it keeps whatever visibility the layout gives it.
            if (getTwinseeContext().getAccountService().getAuthenticationAuthority() == AccountService.AuthenticationAuthority.EVROREN) {
                mPasswordManagementLinearLayout.setVisibility(View.VISIBLE);
            }

            String username = getTwinseeContext().getAccountService().getUsername();
            // The username is set as a hint, not as text, so the field shows it greyed out and
            // editAccount never reads it.
            mUsernameEditText.setHint(username);

            // A stored value fills only an empty field, so text typed before a trip to the avatar
            // picker is kept.
            String nickname = getTwinseeContext().getAccountService().getNickname();
            if (nickname != null && mNicknameEditText.length() == 0) {
                mNicknameEditText.setText(nickname);
            }

            String firstname = getTwinseeContext().getAccountService().getAccountAttribute(AccountService.AccountAttribute.FIRSTNAME);
            if (firstname != null && mFirstnameEditText.length() == 0) {
                mFirstnameEditText.setText(firstname);
            }

            String lastname = getTwinseeContext().getAccountService().getAccountAttribute(AccountService.AccountAttribute.LASTNAME);
            if (lastname != null && mLastnameEditText.length() == 0) {
                mLastnameEditText.setText(lastname);
            }

            // Showing the picked bitmap first keeps the new avatar visible when onResume runs
            // again after the picker returns, instead of reverting to the stored one.
            if (mUpdatedAvatar != null) {
                mAvatarView.setImageBitmap(mUpdatedAvatar);
            } else {
                Bitmap avatar = getTwinseeContext().getAccountService().getAvatar();
                if (avatar != null) {
                    mAvatarView.setImageBitmap(avatar);
                }
            }
        } catch (EvrorenException exception) {
            // Any service failure while loading stops the remaining fields from being filled, so
            // fields after the failing call keep their layout defaults.
            onFailure(exception);
        }
    }

    /**
     * Passes every result to the current EditableView. If getBitmap is still null, the view is
     * kept so a later result can complete it. Once a bitmap arrives it becomes the pending avatar
     * and the view is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (mEditableView != null) {
            mEditableView.onActivityResult(requestCode, resultCode, resultData);
            Bitmap bitmap = mEditableView.getBitmap();
            if (bitmap != null) {
                mUpdatedAvatar = bitmap;
                mAvatarView.setImageBitmap(mUpdatedAvatar);
                mEditableView = null;
            }
        }
    }

    /**
     * Applies the changes and closes the screen. Empty fields mean "leave unchanged", so a field
     * can never be cleared from here. On a validation error it returns early and the screen stays
     * open. On a EvrorenException it reports the error and still closes.
     */
    private void editAccount() {
        String nickname = mNicknameEditText.getText().toString();
        String firstname = mFirstnameEditText.getText().toString();
        String lastname = mLastnameEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();
        String newPassword = mNewPasswordEditText.getText().toString();
        String confirmNewPassword = mConfirmNewPasswordEditText.getText().toString();

        // Gathers only the changed fields so setAccountAttributes is called at most once per OK
        // press.
        Map<AccountService.AccountAttribute, String> attributes = new HashMap<AccountService.AccountAttribute, String>();

        try {
            // The avatar is uploaded before any validation, so it is saved even if a password
            // check below returns early or nothing else changed.
            if (mUpdatedAvatar != null) {
                getTwinseeContext().getAccountService().setAvatar(mUpdatedAvatar);
            }

            // The nickname goes into the attribute map, and through setNickname once the map has
            // been sent.
            if (!nickname.isEmpty() && !nickname.equals(getTwinseeContext().getAccountService().getNickname())) {
                attributes.put(AccountService.AccountAttribute.NICKNAME, nickname);
            }

            // Example: stored first name "Ann". The text "Ann" is skipped and "Anna" is added. If
            // the stored value is null, any non-empty text is added because equals(null) is false.
            if (!firstname.isEmpty()) {
                String attribute = getTwinseeContext().getAccountService().getAccountAttribute(
                        AccountService.AccountAttribute.FIRSTNAME);
                if (!firstname.equals(attribute)) {
                    attributes.put(AccountService.AccountAttribute.FIRSTNAME, firstname);
                }
            }

            if (!lastname.isEmpty()) {
                String attribute = getTwinseeContext().getAccountService().getAccountAttribute(
                        AccountService.AccountAttribute.LASTNAME);
                if (!lastname.equals(attribute)) {
                    attributes.put(AccountService.AccountAttribute.LASTNAME, lastname);
                }
            }

            // The password change is checked only when a new password is typed. The
            // current-password field is compared with the service's stored password, then the new
            // password must match its confirmation.
            if (!newPassword.isEmpty()) {
                if (!password.equals(getTwinseeContext().getAccountService().getPassword())) {
                    error(
                            getString(R.string.edit_account_activity_not_valid_password),
                            new EvrorenActivity.DefaultErrorCallback(R.string.twinsee_application_ok_button_label));
                    return;
                }

                if (!newPassword.equals(confirmNewPassword)) {
                    // Only the confirmation is cleared, so the user retypes that one field while
                    // the current and new passwords stay filled in.
                    mConfirmNewPasswordEditText.setText("");
                    error(
                            getString(R.string.edit_account_activity_not_valid_confirm_new_passwords),
                            new EvrorenActivity.DefaultErrorCallback(R.string.twinsee_application_ok_button_label));
                    return;
                }

                // The new password travels in the same attribute map as the profile fields.
                attributes.put(AccountService.AccountAttribute.PASSWORD, newPassword);
            }

            // With nothing to send, the service call is skipped. An avatar change has already been
            // saved above.
            if (attributes.isEmpty()) {
                finish();
                return;
            }

            getTwinseeContext().getAccountService().setAccountAttributes(attributes);
            // setNickname runs only after setAccountAttributes returns without throwing. A failure
            // there skips it and goes to onFailure.
            if (attributes.containsKey(AccountService.AccountAttribute.NICKNAME)) {
                getTwinseeContext().getAccountService().setNickname(nickname);
            }
        } catch (EvrorenException exception) {
            onFailure(exception);
        }

        // Reached after success and after onFailure, so a service error still closes the screen.
        finish();
    }
}
