/*
 * Drives the app's Facebook sign-in and friend-invitation flows under Robolectric, against an
 * EvrorenServer and a GraphStandIn started fresh for each test. Each UI test clicks a button, then
 * passes AppTestHelper.completeWebDialog the redirect URL that ends the open web dialog, and
 * checks the account, roster or dialog state that results. Expected names come from GraphStandIn's
 * static helpers applied to the token or the friend ids, so the assertions follow whatever those
 * helpers derive. One test calls FacebookSocialNetwork directly to check that a Graph error leaves
 * no username behind.
 */
package org.evroren.device.android.twinsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.evroren.device.android.evroren.AccountService;
import org.evroren.device.android.evroren.FacebookSocialNetwork;
import org.evroren.device.android.evroren.RosterService;
import org.evroren.facebook.GraphStandIn;
import org.evroren.server.EvrorenServer;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Facebook sign-in and friend invitations, the dialogs ended by the redirects Facebook sends, the
 * Graph answered by its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    // The Graph stand-in takes tokens of this shape and derives their user from them.
    private static final String TOKEN = "EAAtwinseetest";

    /**
     * The token travels in the URL fragment after '#', next to expires_in. The same redirect
     * serves both the sign-in test and the sign-in step that comes before an invitation.
     */
    private static final String SIGN_IN_REDIRECT = "fbconnect://success#access_token=" + TOKEN + "&expires_in=5183999";

    private EvrorenServer mServer;
    private GraphStandIn mGraph;

    /**
     * Both servers start before each test so that the app's account and roster calls and its Graph
     * reads can be answered. tearDown stops them in the same order.
     */
    @Before
    public void setUp() throws Exception {
        mServer = AppTestHelper.startServer();
        mGraph = AppTestHelper.startGraph();
    }

    @After
    public void tearDown() throws Exception {
        AppTestHelper.stop(mServer);
        mGraph.stop();
    }

    @Test
    public void facebookSignInTakesTheNamesFromTheGraph() throws Exception {
        AppTestHelper.launch();
        // The activity that launch starts is expected to be SignInActivity; get() returns its
        // instance.
        SignInActivity signIn = AppTestHelper.startedActivity(SignInActivity.class).get();

        signIn.findViewById(R.id.sign_in_activity_facebook_sign_in_button).performClick();
        // This redirect closes the web dialog opened by the click, and its fragment hands the
        // token to the app.
        AppTestHelper.completeWebDialog(SIGN_IN_REDIRECT);

        // Sign-in completes asynchronously, so the test idles until the activity finishes before
        // it reads the account.
        assertTrue(AppTestHelper.idleUntil(signIn::isFinishing));
        AccountService accountService = AppTestHelper.getTwinseeContext().getAccountService();
        // The id is derived from TOKEN, so the expected username is 'facebook.com/' followed by
        // GraphStandIn.username of that id.
        String id = GraphStandIn.userId(TOKEN);
        assertEquals("facebook.com/" + GraphStandIn.username(id), accountService.getUsername());
        assertEquals(GraphStandIn.firstName(id), accountService.getAccountAttribute(AccountService.AccountAttribute.FIRSTNAME));
        assertEquals(GraphStandIn.lastName(id), accountService.getAccountAttribute(AccountService.AccountAttribute.LASTNAME));
    }

    @Test
    public void facebookErrorLeavesTheUserSignedOutWithAMessage() throws Exception {
        AppTestHelper.launch();
        SignInActivity signIn = AppTestHelper.startedActivity(SignInActivity.class).get();

        signIn.findViewById(R.id.sign_in_activity_facebook_sign_in_button).performClick();
        // This redirect carries error=access_denied in place of access_token. The app must show
        // the failure alert, stay signed out and keep SignInActivity open for another try.
        AppTestHelper.completeWebDialog("fbconnect://success#error=access_denied&error_code=200&error_description=Permissions+error");

        assertTrue(AppTestHelper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(signIn.getString(R.string.sign_in_activity_sign_in_failure), shadowOf(message).getMessage().toString());
        assertFalse(AppTestHelper.getTwinseeContext().getAccountService().isSignIn());
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void graphErrorFailsTheProfileRead() throws Exception {
        FacebookSocialNetwork facebook = new FacebookSocialNetwork();
        // The object is built outside the app with a token for which getMe is expected to throw.
        // 0L is passed as the expiry.
        facebook.setAccessToken("expired", 0L);

        // Any exception type passes. The real check follows: a failed read must leave getUsername
        // null, not a partial value.
        try {
            facebook.getMe();
            fail("getMe returned on a Graph error");
        } catch (Exception expected) {
        }
        assertNull(facebook.getUsername());
    }

    @Test
    public void invitedFriendsJoinTheRosterUnderTheirGraphUsernames() throws Exception {
        AppTestHelper.launch();
        // Invitations need an account that is already signed in to the server.
        AppTestHelper.createAccount("alice", "alice-pw");
        AppTestHelper.signIn("alice", "alice-pw");
        AddBuddyActivity addBuddy = Robolectric.buildActivity(AddBuddyActivity.class).setup().get();

        addBuddy.findViewById(R.id.add_buddy_activity_add_buddies_button).performClick();
        // Not yet authenticated in Facebook: the sign-in dialog comes first.
        AppTestHelper.completeWebDialog(SIGN_IN_REDIRECT);
        String[] friends = { "100000000000001", "100000000000002" };
        // The invite redirect lists the chosen friends as to[0] and to[1] in the query string,
        // with the brackets percent-encoded as %5B and %5D.
        AppTestHelper.completeWebDialog("fbconnect://success?request=1&to%5B0%5D=" + friends[0] + "&to%5B1%5D=" + friends[1]);

        assertTrue(AppTestHelper.idleUntil(addBuddy::isFinishing));
        final RosterService rosterService = AppTestHelper.getTwinseeContext().getRosterService();
        // Roster additions arrive asynchronously, so the test waits until the 'facebook' group
        // holds exactly as many buddies as friends were invited.
        assertTrue(AppTestHelper.idleUntil(() -> rosterService.getBuddies("facebook").size() == friends.length));
        List<String> buddies = new ArrayList<>();
        for (RosterService.Buddy buddy : rosterService.getBuddies("facebook")) {
            // Each buddy is flattened to 'jid nickname' so that one contains() check can match
            // both parts.
            buddies.add(buddy.jid + " " + buddy.nickname);
        }
        for (String friend : friends) {
            String username = GraphStandIn.username(friend);
            // Each friend is expected under escapeNode('facebook.com/' + username)@DOMAIN, with
            // the plain username as nickname. escapeNode escapes characters XMPP forbids in a node
            // part, such as '/'.
            assertTrue(buddies.contains(StringUtils.escapeNode("facebook.com/" + username) + "@" + EvrorenServer.DOMAIN + " " + username));
        }
    }

    // An invitation sent to no one redirects with nothing after the prefix.
    @Test
    public void invitationToNoOneClosesTheDialogAndAddsNoBuddy() throws Exception {
        AppTestHelper.launch();
        AppTestHelper.createAccount("alice", "alice-pw");
        AppTestHelper.signIn("alice", "alice-pw");
        AddBuddyActivity addBuddy = Robolectric.buildActivity(AddBuddyActivity.class).setup().get();

        addBuddy.findViewById(R.id.add_buddy_activity_add_buddies_button).performClick();
        AppTestHelper.completeWebDialog(SIGN_IN_REDIRECT);
        // The query after '?' is empty, so no to[] ids reach the app.
        AppTestHelper.completeWebDialog("fbconnect://success?");

        // The dialog has closed, yet AddBuddyActivity stays open because nobody was invited.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(addBuddy.isFinishing());
    }
}
