/*
 * Drives the buddy and circle screens the way a user would: select a row of RosterActivity, pick
 * Edit or Delete from its menu, take the activity that was started, fill its fields and press OK.
 * Setup signs the app in as ann and befriends a second account, bob, shown as Bobby in both Family
 * and Work, so each test starts from those two circles. Results are read back from the roster's
 * expandable list groups through circles(), polled with idleUntil where the change has to come
 * back from the server.
 */
package org.evroren.device.android.twinsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.evroren.device.android.evroren.RosterService;
import org.evroren.server.EvrorenServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The buddy and circle screens opened from the roster's selection and menu, with a second account
 * as the buddy.
 */
@RunWith(RobolectricTestRunner.class)
public class BuddyScreensTest {

    /**
     * The bare JID the tests expect for the app's account signed in as ann; the buddy looks up the
     * app's presence in its own roster by it.
     */
    private static final String JID = "ann@messaging.example";

    private EvrorenServer mServer;
    private RosterActivity mRoster;
    private BuddyClient mBuddy;

    @Before
    public void setUp() throws Exception {
        // Order matters: befriend adds bob through the app's roster service, so the server and the
        // signed-in app must exist first.
        mServer = AppTestHelper.startServer();
        mRoster = AppTestHelper.launchSignedIn("ann", "ann-pw").get();
        mBuddy = BuddyClient.befriend(mServer, "bob", "Bobby", "Family,Work");
    }

    @After
    public void tearDown() throws Exception {
        // The buddy's connection is closed before its server is stopped.
        mBuddy.close();
        AppTestHelper.stop(mServer);
    }

    // A circle created through the circles field.
    @Test
    public void editBuddyChangesNicknameAndCircles() throws Exception {
        // The row is found by circle and nickname; selecting it first is what makes the menu's
        // Edit apply to Bobby in Work.
        AppTestHelper.clickRow(mRoster, AppTestHelper.rosterRow(mRoster, "Work", "Bobby"));
        shadowOf(mRoster).clickMenuItem(R.id.roster_activity_menuitem_edit);
        EditBuddyActivity edit = AppTestHelper.startedActivity(EditBuddyActivity.class).get();
        assertEquals("bob", text(edit, R.id.edit_buddy_activity_username));
        assertEquals("Bobby", text(edit, R.id.edit_buddy_activity_nickname));
        // The circles field lists the buddy's circles joined by commas without spaces, in the
        // order given to befriend.
        assertEquals("Family,Work", text(edit, R.id.edit_buddy_activity_circles));

        ((TextView) edit.findViewById(R.id.edit_buddy_activity_nickname)).setText("Robert");
        // As the field's CommaTokenizer leaves circles picked from its suggestions.
        ((TextView) edit.findViewById(R.id.edit_buddy_activity_circles)).setText("Work, Golf, ");
        // Expected outcome: the trailing separator and spaces are dropped, Family is left, Golf is
        // created, and the list shows Golf before Work although it was typed after it.
        edit.findViewById(R.id.edit_buddy_activity_ok_button).performClick();

        assertTrue(edit.isFinishing());
        // Waits, running the main looper, until the roster's groups match; assertTrue fails if
        // that does not happen before the timeout.
        assertTrue(AppTestHelper.idleUntil(() -> "[Golf, Work]".equals(circles())));
        // Looks up the renamed buddy's row in each of its two circles.
        AppTestHelper.rosterRow(mRoster, "Golf", "Robert");
        AppTestHelper.rosterRow(mRoster, "Work", "Robert");
    }

    // A cleared nickname gives the username, cleared circles stay as they were.
    @Test
    public void editBuddyWithEmptyFields() throws Exception {
        AppTestHelper.clickRow(mRoster, AppTestHelper.rosterRow(mRoster, "Work", "Bobby"));
        shadowOf(mRoster).clickMenuItem(R.id.roster_activity_menuitem_edit);
        EditBuddyActivity edit = AppTestHelper.startedActivity(EditBuddyActivity.class).get();

        ((TextView) edit.findViewById(R.id.edit_buddy_activity_nickname)).setText("");
        ((TextView) edit.findViewById(R.id.edit_buddy_activity_circles)).setText("");
        edit.findViewById(R.id.edit_buddy_activity_ok_button).performClick();

        assertTrue(edit.isFinishing());
        // With the nickname cleared, the row is labelled with the username bob instead.
        AppTestHelper.rosterRow(mRoster, "Family", "bob");
        AppTestHelper.rosterRow(mRoster, "Work", "bob");
        // Cleared circles leave the buddy in Family and Work.
        assertEquals("[Family, Work]", circles());
    }

    @Test
    public void deleteBuddyRemovesItFromThatCircle() throws Exception {
        // Only the Work membership is removed; the confirmation text is the pre string, the
        // nickname, the middle string, the circle and the post string concatenated.
        RemoveItemActivity remove = remove(AppTestHelper.rosterRow(mRoster, "Work", "Bobby"));
        assertEquals(remove.getString(R.string.remove_item_activity_confirm_buddy_removal_pre) + "Bobby"
                + remove.getString(R.string.remove_item_activity_confirm_buddy_removal_middle) + "Work"
                + remove.getString(R.string.remove_item_activity_confirm_buddy_removal_post),
                text(remove, R.id.remove_item_activity_message));
        assertTrue(remove.isFinishing());
        // Bob is still listed under Family after leaving Work.
        assertTrue(AppTestHelper.idleUntil(() -> "[Family]".equals(circles())));

        // From its last circle, the buddy leaves the roster and no longer sees the account.
        remove(AppTestHelper.rosterRow(mRoster, "Family", "Bobby"));
        // Removing the last circle also takes bob off the app's roster, so the buddy's view of the
        // app's presence turns unavailable.
        assertTrue(AppTestHelper.idleUntil(() -> "[]".equals(circles()) && !mBuddy.getRoster().getPresence(JID).isAvailable()));
    }

    @Test
    public void circleRenamedAndDeleted() throws Exception {
        // A null nickname selects the circle's header row rather than a buddy row, so Edit opens
        // the circle editor.
        AppTestHelper.clickRow(mRoster, AppTestHelper.rosterRow(mRoster, "Work", null));
        shadowOf(mRoster).clickMenuItem(R.id.roster_activity_menuitem_edit);
        EditCircleActivity edit = AppTestHelper.startedActivity(EditCircleActivity.class).get();
        assertEquals("Work", text(edit, R.id.edit_circle_activity_circle_name));
        ((TextView) edit.findViewById(R.id.edit_circle_activity_circle_name)).setText("Office");
        edit.findViewById(R.id.edit_circle_activity_ok_button).performClick();

        assertTrue(edit.isFinishing());
        // Family sorts before Office in the expected list.
        assertTrue(AppTestHelper.idleUntil(() -> "[Family, Office]".equals(circles())));
        AppTestHelper.rosterRow(mRoster, "Office", "Bobby");

        RemoveItemActivity remove = remove(AppTestHelper.rosterRow(mRoster, "Family", null));
        assertEquals(remove.getString(R.string.remove_item_activity_confirm_circle_removal_pre) + "Family"
                + remove.getString(R.string.remove_item_activity_confirm_circle_removal_post),
                text(remove, R.id.remove_item_activity_message));
        // Deleting the Family circle leaves bob in Office only.
        assertTrue(AppTestHelper.idleUntil(() -> "[Office]".equals(circles())));

        // The buddy's last circle goes with it.
        remove(AppTestHelper.rosterRow(mRoster, "Office", null));
        // Deleting Office, bob's only remaining circle, removes him from the roster, as in the
        // buddy deletion test.
        assertTrue(AppTestHelper.idleUntil(() -> "[]".equals(circles()) && !mBuddy.getRoster().getPresence(JID).isAvailable()));
    }

    //
    // Private methods
    //

    /**
     * Selects the row and confirms Delete of the roster menu.
     */
    private RemoveItemActivity remove(View row) throws InterruptedException {
        // Returns the activity after OK so callers can still read its confirmation message and
        // check that it is finishing.
        AppTestHelper.clickRow(mRoster, row);
        shadowOf(mRoster).clickMenuItem(R.id.roster_activity_menuitem_delete);
        RemoveItemActivity remove = AppTestHelper.startedActivity(RemoveItemActivity.class).get();
        remove.findViewById(R.id.remove_item_activity_ok_button).performClick();

        return remove;
    }

    /**
     * The names of the circles the roster screen lists, in their order.
     */
    private String circles() {
        // Each group of the roster's expandable list is a RosterService.BuddyCircle, whose name is
        // collected.
        ExpandableListAdapter adapter = mRoster.getExpandableListView().getExpandableListAdapter();
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            names.add(((RosterService.BuddyCircle) adapter.getGroup(i)).name);
        }

        // ArrayList.toString gives "[Family, Work]" for two names and "[]" for none, which is the
        // form the tests compare against.
        return names.toString();
    }

    private static String text(Activity activity, int id) {

        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
