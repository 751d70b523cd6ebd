/*
 * Checks the roster screen and buddy management of an app signed in as ann, with a BuddyClient
 * logged in as bob acting as the other account. setUp starts the server and the signed-in
 * RosterActivity. Each test then makes bob a buddy with BuddyClient.befriend, or has one side send
 * a request to the other. Rows are found with AppTestHelper.rosterRow by circle and nickname, and
 * their texts and presence icons are compared. Icons are compared with assertSame, so each
 * presence is expected to map to one Bitmap instance from the application. JID is ann's address as
 * seen in bob's roster.
 */
package org.evroren.device.android.twinsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.evroren.device.android.evroren.AccountService;
import org.evroren.device.android.evroren.RosterService;
import org.evroren.device.android.twinsee.context.TwinseeContext;
import org.evroren.server.EvrorenServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The roster screen of a signed-in account, with a second account as the buddy.
 */
@RunWith(RobolectricTestRunner.class)
public class RosterTest {

    /**
     * Used to read ann's entry and presence from bob's roster.
     */
    private static final String JID = "ann@messaging.example";

    private EvrorenServer mServer;
    private RosterActivity mRoster;
    /**
     * Stays null until a test creates it, so tearDown closes it only when present.
     */
    private BuddyClient mBuddy;

    @Before
    public void setUp() throws Exception {
        mServer = AppTestHelper.startServer();
        // launchSignedIn returns a controller; get() gives the activity that every test drives.
        mRoster = AppTestHelper.launchSignedIn("ann", "ann-pw").get();
    }

    @After
    public void tearDown() throws Exception {
        if (mBuddy != null) {
            mBuddy.close();
        }
        AppTestHelper.stop(mServer);
    }

    @Test
    public void rosterShowsCirclesWithPresenceAndOwnHead() throws Exception {
        // The circle list 'Family,Work' puts Bobby in two circles, and both are checked below.
        mBuddy = BuddyClient.befriend(mServer, "bob", "Bobby", "Family,Work");
        TwinseeApplication application = AppTestHelper.getApplication();

        // A null nickname asks rosterRow for the circle's header row rather than a buddy row.
        assertEquals("Family", text(AppTestHelper.rosterRow(mRoster, "Family", null), R.id.roster_activity_circle_name));
        assertEquals("Work", text(AppTestHelper.rosterRow(mRoster, "Work", null), R.id.roster_activity_circle_name));
        View row = AppTestHelper.rosterRow(mRoster, "Work", "Bobby");
        assertEquals("Bobby", text(row, R.id.roster_activity_buddy_nickname));
        assertSame(application.getBuddyPresenceIcon(RosterService.Buddy.Presence.AVAILABLE), image(row, R.id.roster_activity_buddy_status));
        // Listed in each of its circles.
        AppTestHelper.rosterRow(mRoster, "Family", "Bobby");

        mBuddy.setPresence(Presence.Mode.dnd);
        final Bitmap dnd = application.getBuddyPresenceIcon(RosterService.Buddy.Presence.DND);
        // Presence changes arrive asynchronously and rows may be rebuilt, so each poll looks the
        // row up again through row() instead of reusing the view found above.
        assertTrue(AppTestHelper.idleUntil(() -> image(row("Work", "Bobby"), R.id.roster_activity_buddy_status) == dnd));

        // The account's own head, with ann's name, presence icon and avatar, is found in the
        // expandable list view.
        View head = mRoster.getExpandableListView();
        assertEquals("ann", text(head, R.id.roster_activity_head_text));
        assertSame(application.getPresenceIcon(AccountService.Presence.AVAILABLE), image(head, R.id.roster_activity_head_image));
        assertSame(AppTestHelper.getTwinseeContext().getAccountService().getAvatar(), image(head, R.id.roster_activity_head_avatar));
    }

    @Test
    public void buddyWithoutNicknameJoinsACircleWithOthers() throws Exception {
        mBuddy = BuddyClient.befriend(mServer, "bob", "Bobby", "Family");
        RosterService rosterService = AppTestHelper.getTwinseeContext().getRosterService();

        // carol has no nickname. Adding her to Family next to a nicknamed buddy must not keep
        // Abby's row from being listed.
        rosterService.addBuddy("carol", null, "Family");
        rosterService.addBuddy("dave", "Abby", "Family");

        AppTestHelper.rosterRow(mRoster, "Family", "Abby");
    }

    @Test
    public void ownPresencePickedInActionBarIsSeenByBuddy() throws Exception {
        mBuddy = BuddyClient.befriend(mServer, "bob", "Bobby", "Family");

        // Navigation items follow the order of AccountService.Presence, so ordinal() selects the
        // matching entry. XMPP has no busy mode, and bob is expected to see BUSY as away.
        mRoster.getActionBar().setSelectedNavigationItem(AccountService.Presence.BUSY.ordinal());
        assertTrue(AppTestHelper.idleUntil(() -> mBuddy.getRoster().getPresence(JID).getMode() == Presence.Mode.away));
        assertSame(AppTestHelper.getApplication().getPresenceIcon(AccountService.Presence.BUSY),
                image(mRoster.getExpandableListView(), R.id.roster_activity_head_image));

        mRoster.getActionBar().setSelectedNavigationItem(AccountService.Presence.DND.ordinal());
        assertTrue(AppTestHelper.idleUntil(() -> mBuddy.getRoster().getPresence(JID).getMode() == Presence.Mode.dnd));

        mRoster.getActionBar().setSelectedNavigationItem(AccountService.Presence.AVAILABLE.ordinal());
        // AVAILABLE must reach bob as available and no longer away.
        assertTrue(AppTestHelper.idleUntil(() -> mBuddy.getRoster().getPresence(JID).isAvailable() && !mBuddy.getRoster().getPresence(JID).isAway()));
    }

    @Test
    public void addBuddySendsRequestAndRefusesMissingUsernameAndOneself() throws Exception {
        // A plain client that is not yet a buddy, used to receive ann's request.
        mBuddy = new BuddyClient(mServer, "bob", "bob-pw");
        shadowOf(mRoster).clickMenuItem(R.id.roster_activity_menuitem_add);
        AddBuddyActivity add = AppTestHelper.startedActivity(AddBuddyActivity.class).get();

        // The form is still empty, so OK must be refused with the required-fields message.
        add.findViewById(R.id.add_buddy_activity_ok_button).performClick();
        assertEquals(add.getString(R.string.add_buddy_activity_all_fields_marked_required), AppTestHelper.dialogMessage());
        AppTestHelper.clickDialogButton();
        // 'Ann' differs from ann only in case, yet it is refused as oneself, so the check does not
        // depend on case.
        edit(add, R.id.add_buddy_activity_username, "Ann");
        add.findViewById(R.id.add_buddy_activity_ok_button).performClick();
        assertEquals(add.getString(R.string.add_buddy_activity_add_self), AppTestHelper.dialogMessage());
        AppTestHelper.clickDialogButton();
        assertFalse(add.isFinishing());

        edit(add, R.id.add_buddy_activity_username, "bob");
        edit(add, R.id.add_buddy_activity_nickname, "Bobby");
        edit(add, R.id.add_buddy_activity_circles, "Friends");
        add.findViewById(R.id.add_buddy_activity_ok_button).performClick();
        assertTrue(add.isFinishing());

        // The buddy's roster accepts the request; the app then sees it.
        assertTrue(AppTestHelper.idleUntil(() -> mBuddy.getRoster().getEntry(JID) != null));
        // Once bob's side has accepted, the new buddy is listed under the circle typed in and
        // shown as available.
        View row = AppTestHelper.rosterRow(mRoster, "Friends", "Bobby");
        assertSame(AppTestHelper.getApplication().getBuddyPresenceIcon(RosterService.Buddy.Presence.AVAILABLE),
                image(row, R.id.roster_activity_buddy_status));
    }

    @Test
    public void subscriptionRequestAcceptedWithNicknameAndCircles() throws Exception {
        mBuddy = new BuddyClient(mServer, "bob", "bob-pw");
        // bob asks to add ann, which must make the app open BuddySubscriptionActivity. The
        // nickname field starts out as bob's username.
        mBuddy.addBuddy(JID, "Ann");
        BuddySubscriptionActivity subscription = AppTestHelper.startedActivity(BuddySubscriptionActivity.class).get();
        assertEquals("bob", ((EditText) subscription.findViewById(R.id.buddy_subscription_activity_nickname)).getText().toString());

        edit(subscription, R.id.buddy_subscription_activity_nickname, "Bobby");
        // As the field's CommaTokenizer leaves circles picked from its suggestions.
        edit(subscription, R.id.buddy_subscription_activity_circles, "Friends, Golf, ");
        subscription.findViewById(R.id.buddy_subscription_activity_ok_button).performClick();

        // Accepting puts Bobby in both circles typed in, and bob then sees ann as available.
        assertTrue(subscription.isFinishing());
        AppTestHelper.rosterRow(mRoster, "Friends", "Bobby");
        AppTestHelper.rosterRow(mRoster, "Golf", "Bobby");
        assertTrue(AppTestHelper.idleUntil(() -> mBuddy.getRoster().getPresence(JID).isAvailable()));
    }

    // A buddy selected before the connection drops stays selected through the sign-in after it.
    @Test
    public void selectedBuddyStaysSelectedOverReconnection() throws Exception {
        mBuddy = BuddyClient.befriend(mServer, "bob", "Bobby", "Family");
        AppTestHelper.clickRow(mRoster, AppTestHelper.rosterRow(mRoster, "Family", "Bobby"));
        // Written from the observer's callback and polled from the idleUntil lambda.
        final AtomicBoolean signedIn = new AtomicBoolean();
        TwinseeContext.DefaultObserver observer = new TwinseeContext.DefaultObserver() {
            @Override
            public void onSignIn() {
                signedIn.set(true);
            }
        };
        // Added after the roster's observer, so it hears of each sign-in after the roster.
        AppTestHelper.getTwinseeContext().setObserver(observer);
        assertTrue(AppTestHelper.idleUntil(signedIn::get));
        // Reset so the next wait succeeds only on the sign-in that follows the dropped session.
        signedIn.set(false);

        // Closing ann's sessions at the server drops the app's connection, and the app then signs
        // in again.
        mServer.closeSessions(JID);
        assertTrue(AppTestHelper.idleUntil(signedIn::get));
        // Drains what is still queued on the main looper after that sign-in before the menu is
        // used.
        shadowOf(Looper.getMainLooper()).idle();
        AppTestHelper.getTwinseeContext().removeObserver(observer);

        // Edit acts on the selected buddy. EditBuddyActivity showing Bobby proves the selection
        // survived the reconnection.
        shadowOf(mRoster).clickMenuItem(R.id.roster_activity_menuitem_edit);
        EditBuddyActivity edit = AppTestHelper.startedActivity(EditBuddyActivity.class).get();
        assertEquals("Bobby", ((EditText) edit.findViewById(R.id.edit_buddy_activity_nickname)).getText().toString());
    }

    @Test
    public void subscriptionRequestDeclined() throws Exception {
        mBuddy = new BuddyClient(mServer, "bob", "bob-pw");
        mBuddy.addBuddy(JID, "Ann");
        BuddySubscriptionActivity subscription = AppTestHelper.startedActivity(BuddySubscriptionActivity.class).get();

        subscription.findViewById(R.id.buddy_subscription_activity_cancel_button).performClick();

        assertTrue(subscription.isFinishing());
        // A declined request must leave bob's entry for ann with no pending status and
        // subscription type none.
        assertTrue(AppTestHelper.idleUntil(() -> {
            RosterEntry entry = mBuddy.getRoster().getEntry(JID);

            return entry.getStatus() == null && entry.getType() == RosterPacket.ItemType.none;
        }));
        // The app itself keeps no buddy from the declined request.
        assertTrue(AppTestHelper.getTwinseeContext().getRosterService().getBuddies().isEmpty());
    }

    //
    // Private methods
    //

    private View row(String circle, String nickname) {
        // Lets the idleUntil lambdas call rosterRow, since they cannot throw its checked
        // InterruptedException. An interruption becomes a test failure.
        try {

            return AppTestHelper.rosterRow(mRoster, circle, nickname);
        } catch (InterruptedException exception) {

            throw new AssertionError(exception);
        }
    }

    private static String text(View view, int id) {

        // The view found under id must be a TextView, or the cast fails.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Bitmap image(View view, int id) {

        // Assumes the ImageView holds a BitmapDrawable. The returned Bitmap is compared by
        // identity with the application's icons.
        return ((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap();
    }

    private static void edit(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
