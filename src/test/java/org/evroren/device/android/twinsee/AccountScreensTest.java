/*
 * Robolectric tests that drive the app's account screens against a local EvrorenServer started
 * before each test and stopped after it. Each test launches RosterActivity through AppTestHelper,
 * picks up the activities it starts, types into fields and clicks buttons. It then runs the main
 * looper with idleUntil while server round trips complete. Results are checked on screen (dialog
 * messages, finishing activities, view text), on the server (bound JIDs, logged requests), or in a
 * new session after restart. mRoster holds the current RosterActivity controller and is replaced
 * whenever the app is launched again.
 */
package org.evroren.device.android.twinsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import com.android.camera.CropImage;

import org.evroren.device.android.evroren.AccountService;
import org.evroren.device.android.twinsee.context.TwinseeContext;
import org.evroren.server.EvrorenServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The account screens: sign up, sign in, forgot password, edit account, avatar, delete account.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountScreensTest {

    /**
     * Set fresh for each test in setUp and stopped in tearDown.
     */
    private EvrorenServer mServer;
    /**
     * Assigned by openSignIn, signedIn, restart or a direct launch; it always refers to the most
     * recently launched roster.
     */
    private ActivityController<RosterActivity> mRoster;

    @Before
    public void setUp() throws Exception {
        mServer = AppTestHelper.startServer();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the app's SDK first if it is still connected, then the server.
        AppTestHelper.stop(mServer);
    }

    // A password with & and < is written escaped and signs in as typed.
    @Test
    public void signUpCreatesAccountAndRefusesMismatchedPasswords() throws Exception {
        SignInActivity signIn = openSignIn();
        // The sign-up link on the sign-in screen starts SignUpActivity, which startedActivity
        // picks up from the application's started intents.
        signIn.findViewById(R.id.sign_in_activity_sign_up).performClick();
        SignUpActivity signUp = AppTestHelper.startedActivity(SignUpActivity.class).get();
        EditText confirm = (EditText) signUp.findViewById(R.id.sign_up_activity_confirm_password);

        type(signUp, R.id.sign_up_activity_email, "dave@example.org");
        type(signUp, R.id.sign_up_activity_password, "dave&<pw");
        // A confirmation that differs from the password is refused with the invalid-password
        // dialog. Only the confirmation field is cleared, as the next assertions show.
        confirm.setText("other-pw");
        signUp.findViewById(R.id.sign_up_activity_ok_button).performClick();
        assertEquals(signUp.getString(R.string.sign_up_activity_not_valid_password), AppTestHelper.dialogMessage());
        assertEquals("", confirm.getText().toString());
        AppTestHelper.clickDialogButton();

        // With a matching confirmation the account is created; the dialog names the email, and
        // dismissing it finishes the sign-up screen.
        confirm.setText("dave&<pw");
        signUp.findViewById(R.id.sign_up_activity_ok_button).performClick();
        assertTrue(AppTestHelper.dialogMessage().contains("dave@example.org"));
        AppTestHelper.clickDialogButton();
        assertTrue(signUp.isFinishing());

        // Signing in with the typed password, & and < included, on the same sign-in screen shows
        // the password was sent as typed.
        signIn(signIn, "dave@example.org", "dave&<pw", false);
        assertTrue(AppTestHelper.idleUntil(() -> AppTestHelper.getTwinseeContext().getAccountService().isSignIn()));
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneThenSignsIn() throws Exception {
        SignInActivity signIn = openSignIn();
        // createAccount needs a connected app, which openSignIn has already waited for.
        AppTestHelper.createAccount("bob", "bob-pw");

        signIn(signIn, "bob", "not-bob-pw", false);

        assertTrue(AppTestHelper.idleUntil(() -> AppTestHelper.dialogMessage() != null));
        assertEquals(signIn.getString(R.string.sign_in_activity_sign_in_failure), AppTestHelper.dialogMessage());
        assertFalse(signIn.isFinishing());
        // No bound JID on the server shows the refused sign-in opened no session.
        assertTrue(mServer.getBoundJids().isEmpty());
        AppTestHelper.clickDialogButton();

        signIn(signIn, "bob", "bob-pw", false);
        // The same screen finishing proves a successful sign-in after a refusal is not blocked.
        assertTrue(AppTestHelper.idleUntil(signIn::isFinishing));
    }

    @Test
    public void signInShowsRosterAndRememberedPasswordIsPrefilledAndKept() throws Exception {
        SignInActivity signIn = openSignIn();
        AppTestHelper.createAccount("carol", "carol-pw");

        // Remember is checked, so after sign-out the sign-in screen comes back with the username
        // and password filled in.
        signIn(signIn, "carol", "carol-pw", true);
        assertTrue(AppTestHelper.idleUntil(signIn::isFinishing));
        TextView head = (TextView) mRoster.get().findViewById(R.id.roster_activity_head_text);
        assertTrue(AppTestHelper.idleUntil(() -> "carol".equals(head.getText().toString())));

        // Sign out from the menu, then destroy the roster so openSignIn launches a fresh one and a
        // new sign-in screen.
        shadowOf(mRoster.get()).clickMenuItem(R.id.roster_activity_menuitem_sign_out);
        mRoster.pause().stop().destroy();
        signIn = openSignIn();
        assertEquals("carol", text(signIn, R.id.sign_in_activity_username));
        assertEquals("carol-pw", text(signIn, R.id.sign_in_activity_password));
        assertTrue(((CheckBox) signIn.findViewById(R.id.sign_in_activity_remember_checkbox)).isChecked());

        // No typing: the prefilled values are used, and after sign-in the remember flag and the
        // stored password are unchanged.
        signIn.findViewById(R.id.sign_in_activity_sign_in_button).performClick();
        assertTrue(AppTestHelper.idleUntil(signIn::isFinishing));
        assertTrue(AppTestHelper.getTwinseeContext().getAccountService().getRememberPassword());
        assertEquals("carol-pw", AppTestHelper.getTwinseeContext().getAccountService().getPassword());
    }

    @Test
    public void forgotPasswordRequestReachesServer() throws Exception {
        SignInActivity signIn = openSignIn();

        // With an empty username the screen only shows a dialog and sends no request.
        signIn.findViewById(R.id.sign_in_activity_forget_password).performClick();
        assertEquals(signIn.getString(R.string.sign_in_activity_forget_password_username_not_defined), AppTestHelper.dialogMessage());
        AppTestHelper.clickDialogButton();

        type(signIn, R.id.sign_in_activity_username, "erin");
        signIn.findViewById(R.id.sign_in_activity_forget_password).performClick();
        assertTrue(AppTestHelper.dialogMessage().contains("erin"));
        // The server logs a request of type evroren:iq:forget_password whose content is the
        // username; hasRequest is polled until it appears.
        assertTrue(AppTestHelper.idleUntil(() -> hasRequest("evroren:iq:forget_password", "erin")));
    }

    @Test
    public void deleteAccountRemovesItOnServer() throws Exception {
        signedIn("frank", "frank-pw");
        RosterActivity roster = mRoster.get();

        ((View) roster.findViewById(R.id.roster_activity_head_text).getParent()).performClick();
        shadowOf(roster).clickMenuItem(R.id.roster_activity_menuitem_delete);
        // The roster is paused while the removal screen is in front, as Android would do, so
        // resuming it later runs its onResume.
        mRoster.pause();
        RemoveItemActivity remove = AppTestHelper.startedActivity(RemoveItemActivity.class).get();
        assertEquals(remove.getString(R.string.remove_item_activity_confirm_account_removal), text(remove, R.id.remove_item_activity_message));
        remove.findViewById(R.id.remove_item_activity_ok_button).performClick();
        assertTrue(remove.isFinishing());
        // Once resumed after the removal, the roster finishes, and the server releases the
        // account's session.
        mRoster.resume();
        assertTrue(roster.isFinishing());
        assertTrue(AppTestHelper.idleUntil(() -> mServer.getBoundJids().isEmpty()));

        // The name is free again on the server.
        mRoster = AppTestHelper.launch();
        // A second sign-up under the same name is the check that the account is gone.
        AppTestHelper.createAccount("frank", "new-pw");
    }

    @Test
    public void editAccountSavesNamesAndChangesPassword() throws Exception {
        signedIn("gina", "gina-pw");
        EditAccountActivity edit = openEditAccount();
        assertEquals("gina", text(edit, R.id.edit_account_activity_nickname));
        // The password section is shown for this account, so the password fields below are in use.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_account_activity_password_management).getVisibility());

        type(edit, R.id.edit_account_activity_nickname, "Gigi");
        type(edit, R.id.edit_account_activity_firstname, "Gina");
        type(edit, R.id.edit_account_activity_lastname, "Lollo");
        // Both the current password and the confirmation are wrong here, yet the dialog is the
        // invalid-password one, so the current password is checked before the confirmation.
        type(edit, R.id.edit_account_activity_password, "wrong-pw");
        type(edit, R.id.edit_account_activity_new_password, "gina&<pw2");
        type(edit, R.id.edit_account_activity_confirm_new_password, "gina-pw2");
        edit.findViewById(R.id.edit_account_activity_ok_button).performClick();
        assertEquals(edit.getString(R.string.edit_account_activity_not_valid_password), AppTestHelper.dialogMessage());
        AppTestHelper.clickDialogButton();

        // With the right current password and a differing confirmation, the confirmation dialog
        // appears.
        type(edit, R.id.edit_account_activity_password, "gina-pw");
        type(edit, R.id.edit_account_activity_confirm_new_password, "other-pw");
        edit.findViewById(R.id.edit_account_activity_ok_button).performClick();
        assertEquals(edit.getString(R.string.edit_account_activity_not_valid_confirm_new_passwords), AppTestHelper.dialogMessage());
        AppTestHelper.clickDialogButton();

        // All three fields agree now, so saving succeeds and the screen finishes.
        type(edit, R.id.edit_account_activity_confirm_new_password, "gina&<pw2");
        edit.findViewById(R.id.edit_account_activity_ok_button).performClick();
        assertTrue(edit.isFinishing());
        // Back on the roster, its head shows the new nickname.
        mRoster.pause().resume();
        assertEquals("Gigi", text(mRoster.get(), R.id.roster_activity_head_text));

        // A new session reads the names from the server and signs in with the new password.
        restart();
        TwinseeContext twinseeContext = AppTestHelper.getTwinseeContext();
        assertEquals("Gigi", twinseeContext.getAccountService().getNickname());
        assertEquals("Gigi", twinseeContext.getAccountService().getAccountAttribute(AccountService.AccountAttribute.NICKNAME));
        assertEquals("Gina", twinseeContext.getAccountService().getAccountAttribute(AccountService.AccountAttribute.FIRSTNAME));
        assertEquals("Lollo", twinseeContext.getAccountService().getAccountAttribute(AccountService.AccountAttribute.LASTNAME));
        // A screen opened in the new session reads the first name loaded from the server.
        edit = openEditAccount();
        assertEquals("Gina", text(edit, R.id.edit_account_activity_firstname));
    }

    // Names typed before a trip to the avatar picker are kept when the screen comes back.
    @Test
    public void editAccountKeepsTypedNamesOverAvatarPick() throws Exception {
        signedIn("ivan", "ivan-pw");
        ((View) mRoster.get().findViewById(R.id.roster_activity_head_text).getParent()).performClick();
        shadowOf(mRoster.get()).clickMenuItem(R.id.roster_activity_menuitem_edit);
        ActivityController<EditAccountActivity> edit = AppTestHelper.startedActivity(EditAccountActivity.class);

        type(edit.get(), R.id.edit_account_activity_nickname, "Vanya");
        type(edit.get(), R.id.edit_account_activity_firstname, "Ivan");
        // A pause, stop and restart cycle on the same instance, as after the picker returns; the
        // typed names must not be overwritten by values reloaded from the account.
        edit.pause().stop().restart().start().resume();

        assertEquals("Vanya", text(edit.get(), R.id.edit_account_activity_nickname));
        assertEquals("Ivan", text(edit.get(), R.id.edit_account_activity_firstname));
    }

    @Test
    public void avatarPickedFromGalleryIsCroppedAndStored() throws Exception {
        signedIn("hugo", "hugo-pw");
        EditAccountActivity edit = openEditAccount();
        ShadowActivity shadowEdit = shadowOf(edit);

        // A 300x200 picture: a blue band on the left, red elsewhere; its centre square is red.
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // The band covers x 0 to 39. The centred square of a 300x200 picture spans x 50 to 249
        // ((300 - 200) / 2 = 50), so a centred crop holds no blue.
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 200; y++) {
                picture.setPixel(x, y, Color.BLUE);
            }
        }
        // The picture is written under the app's files directory so a file uri can be handed back
        // as the gallery result.
        File file = new File(edit.getFilesDir(), "picture.png");
        try (OutputStream outputStream = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        }

        edit.findViewById(R.id.edit_account_activity_avatar).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the avatar chooser is the gallery; the started intent wraps an
        // ACTION_GET_CONTENT intent in EXTRA_INTENT.
        shadowOf(chooser).clickOnItem(1);
        Intent gallery = shadowEdit.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Returning the file uri as the gallery result makes the edit screen start CropImage for
        // it.
        shadowEdit.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        Intent cropIntent = shadowEdit.getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), cropIntent.getComponent().getClassName());
        // The host cannot close the descriptor Android opens for a file uri (JDK module access):
        // the crop's output file is opened here, as Android would.
        final Uri output = cropIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes to the crop's output uri are routed to a real file at that path; a missing file
        // fails the test.
        shadowOf(edit.getContentResolver()).registerOutputStreamSupplier(output, () -> {
            try {
                return new FileOutputStream(output.getPath());
            } catch (FileNotFoundException exception) {
                throw new AssertionError(exception);
            }
        });
        // The crop screen runs with the intent the edit screen built; saving finishes it, and its
        // result code and intent are passed back to the edit screen.
        ActivityController<CropImage> crop = Robolectric.buildActivity(CropImage.class, cropIntent).setup();
        crop.get().findViewById(R.id.save).performClick();
        assertTrue(crop.get().isFinishing());
        shadowEdit.receiveResult(cropIntent, shadowOf(crop.get()).getResultCode(), shadowOf(crop.get()).getResultIntent());

        Bitmap shown = ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.edit_account_activity_avatar)).getDrawable()).getBitmap();
        // The cropped avatar shown on the edit screen is scaled to a 256x256 square.
        assertEquals(256, shown.getWidth());
        assertEquals(256, shown.getHeight());
        edit.findViewById(R.id.edit_account_activity_ok_button).performClick();
        assertTrue(edit.isFinishing());

        // A new session loads the avatar from the server's vCard.
        restart();
        Bitmap avatar = AppTestHelper.getTwinseeContext().getAccountService().getAvatar();
        // Both ends of the middle row are red; the left one would be blue if the crop had not been
        // taken from the centre.
        assertEquals(Color.RED, avatar.getPixel(0, avatar.getHeight() / 2));
        assertEquals(Color.RED, avatar.getPixel(avatar.getWidth() - 1, avatar.getHeight() / 2));
    }

    //
    // Private methods
    //

    private SignInActivity openSignIn() throws Exception {
        // Launching the app makes the roster start SignInActivity; the test waits until its
        // progress bar is gone so the screen is ready for input.
        mRoster = AppTestHelper.launch();
        SignInActivity signIn = AppTestHelper.startedActivity(SignInActivity.class).get();
        View progressBar = signIn.findViewById(R.id.sign_in_activity_progress_bar);
        assertTrue(AppTestHelper.idleUntil(() -> progressBar.getVisibility() == View.GONE));

        return signIn;
    }

    /**
     * Creates and signs in the account through the services rather than the screens, then waits
     * until the roster head shows the username.
     */
    private void signedIn(String username, String password) throws Exception {
        mRoster = AppTestHelper.launch();
        AppTestHelper.createAccount(username, password);
        AppTestHelper.signIn(username, password);
        TextView head = (TextView) mRoster.get().findViewById(R.id.roster_activity_head_text);
        assertTrue(AppTestHelper.idleUntil(() -> username.equals(head.getText().toString())));
    }

    /**
     * The app stopped as at the end of its process and launched again: the remembered account
     * signs in with a new session.
     */
    private void restart() throws Exception {
        // The application is stopped before the roster is destroyed. The relaunch then starts a
        // new session, which signs in with the password AppTestHelper.signIn remembered.
        AppTestHelper.getApplication().stop();
        mRoster.pause().stop().destroy();
        mRoster = AppTestHelper.launch();
        assertTrue(AppTestHelper.idleUntil(() -> AppTestHelper.getTwinseeContext().getAccountService().isSignIn()));
    }

    private EditAccountActivity openEditAccount() throws Exception {
        RosterActivity roster = mRoster.get();
        ((View) roster.findViewById(R.id.roster_activity_head_text).getParent()).performClick();
        shadowOf(roster).clickMenuItem(R.id.roster_activity_menuitem_edit);

        return AppTestHelper.startedActivity(EditAccountActivity.class).get();
    }

    /**
     * Fills in both fields, sets the remember box, and clicks sign in; waiting for the result is
     * left to the caller.
     */
    private static void signIn(SignInActivity signIn, String username, String password, boolean remember) {
        type(signIn, R.id.sign_in_activity_username, username);
        type(signIn, R.id.sign_in_activity_password, password);
        ((CheckBox) signIn.findViewById(R.id.sign_in_activity_remember_checkbox)).setChecked(remember);
        signIn.findViewById(R.id.sign_in_activity_sign_in_button).performClick();
    }

    /**
     * Scans every request the server has logged; both the type and the content must match exactly.
     */
    private boolean hasRequest(String type, String content) {
        for (EvrorenServer.Request request : mServer.getRequests()) {
            if (type.equals(request.getType()) && content.equals(request.getContent())) {

                return true;
            }
        }

        return false;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {

        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
