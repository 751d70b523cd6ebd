/*
 * Exercises chat between the app's account ann and a second account through the roster's chat
 * button, ChatActivity, the notification posted while the app is off screen, and the toast shown
 * while the roster is on screen. Messages sent from the chat screen are read on the buddy side
 * with BuddyClient.nextMessage, and the buddy's replies are read back from the chat list's
 * adapter. The roster's ActivityController is kept so that tests can pause, stop and resume it as
 * the system would. Each test befriends a buddy under a different username, because chat history
 * outlives a single test.
 */
package org.evroren.device.android.twinsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.evroren.device.android.evroren.RosterService;
import org.evroren.server.EvrorenServer;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Chat between the app's signed-in account and a second account, through the roster's chat
 * button, ChatActivity and the chat notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The app account's bare JID, to which the buddy sends its messages.
     */
    private static final String JID = "ann@messaging.example";

    private EvrorenServer mServer;
    private ActivityController<RosterActivity> mRoster;
    private BuddyClient mBuddy;

    @Before
    public void setUp() throws Exception {
        mServer = AppTestHelper.startServer();
        mRoster = AppTestHelper.launchSignedIn("ann", "ann-pw");
    }

    @After
    public void tearDown() throws Exception {
        // The pending-buddy test never creates a BuddyClient, so mBuddy may still be null here.
        if (mBuddy != null) {
            mBuddy.close();
        }
        AppTestHelper.stop(mServer);
    }

    @Test
    public void chatBothWaysWithHistory() throws Exception {
        // Each test has its own buddy: the chat screen keeps its history for the process.
        mBuddy = BuddyClient.befriend(mServer, "cat", "Cathy", "Friends");
        // The status line is the nickname, a space and the presence description.
        ActivityController<ChatActivity> chat = openChat("Cathy");
        assertEquals("Cathy " + AppTestHelper.getApplication().getBuddyPresenceDescription(RosterService.Buddy.Presence.AVAILABLE),
                text(chat.get(), R.id.chat_fragment_chat_status_text));

        // An empty message is not sent.
        chat.get().findViewById(R.id.chat_fragment_chat_send).performClick();
        ((TextView) chat.get().findViewById(R.id.chat_fragment_chat_message)).setText("hello");
        // If the empty send had gone out, its body "" would have been queued first and nextMessage
        // would return "" instead of "hello".
        chat.get().findViewById(R.id.chat_fragment_chat_send).performClick();
        assertEquals("hello", mBuddy.nextMessage());
        // The message field is cleared after a send.
        assertEquals("", text(chat.get(), R.id.chat_fragment_chat_message));

        mBuddy.sendMessage(JID, "hi ann");
        final ListView list = (ListView) chat.get().findViewById(R.id.chat_fragment_chat_list);
        // The sent and the received message share one list, in arrival order: 0 is "hello", 1 is
        // "hi ann".
        assertTrue(AppTestHelper.idleUntil(() -> list.getAdapter().getCount() == 2));
        assertEquals("hello", body(list, 0));
        assertEquals("hi ann", body(list, 1));

        // Closed and opened again, the chat shows the same history.
        chat.pause().stop().destroy();
        // openChat paused the roster, so it is resumed before the chat is opened from it again.
        mRoster.resume();
        ListView history = (ListView) openChat("Cathy").get().findViewById(R.id.chat_fragment_chat_list);
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("hello", body(history, 0));
        assertEquals("hi ann", body(history, 1));
    }

    @Test
    public void chatWithBuddyYetToAnswerShowsPending() throws Exception {
        // No account named fay exists to answer the request, so the buddy stays pending.
        AppTestHelper.getTwinseeContext().getRosterService().addBuddy("fay", "Fay", "Friends");

        ChatActivity chat = openChat("Fay").get();
        assertEquals("Fay " + chat.getString(R.string.buddy_presence_pending), text(chat, R.id.chat_fragment_chat_status_text));
    }

    @Test
    public void messageWhileChatNotOnScreenIsNotifiedAndOpensChat() throws Exception {
        mBuddy = BuddyClient.befriend(mServer, "dan", "Danny", "Friends");
        // The app leaves the screen.
        mRoster.pause().stop();

        // With the roster paused and stopped, no screen of the app is showing, so the message is
        // expected as a notification rather than a toast.
        mBuddy.sendMessage(JID, "ping");
        NotificationManager notificationManager = (NotificationManager) AppTestHelper.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected for the single message.
        assertTrue(AppTestHelper.idleUntil(() -> shadowOf(notificationManager).getAllNotifications().size() == 1));
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        // The title is the notification message string followed by the buddy's nickname.
        assertEquals(AppTestHelper.getApplication().getString(R.string.twinsee_application_notification_message) + "Danny",
                shadowOf(notification).getContentTitle().toString());
        assertEquals("ping", shadowOf(notification).getContentText().toString());
        // The default sound of the settings, which were never opened.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification.sound);

        // The notification's intent opens RosterActivity and then ChatActivity; they are taken in
        // that order.
        notification.contentIntent.send();
        AppTestHelper.startedActivity(RosterActivity.class);
        ChatActivity chat = AppTestHelper.startedActivity(ChatActivity.class).get();
        // The chat is opened for the buddy's bare JID, passed as the INTENT_JID extra.
        assertEquals(mBuddy.getJid(), chat.getIntent().getStringExtra(ChatActivity.INTENT_JID));
        ListView list = (ListView) chat.findViewById(R.id.chat_fragment_chat_list);
        // The message that came in while the chat screen was closed is already in its history.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("ping", body(list, 0));
    }

    // The roster on screen announces the message itself.
    @Test
    public void messageWithRosterOnScreenIsAnnounced() throws Exception {
        mBuddy = BuddyClient.befriend(mServer, "eve", "Evie", "Friends");

        // The roster is on screen here, so the message is announced with a toast instead.
        mBuddy.sendMessage(JID, "ping");

        String banner = AppTestHelper.getApplication().getString(R.string.chat_fragment_buddy_message_banner) + "Evie";
        // The banner is the banner string followed by the nickname.
        assertTrue(AppTestHelper.idleUntil(() -> banner.equals(ShadowToast.getTextOfLatestToast())));
    }

    // The chat screen rebuilt by the system from its saved state keeps its buddy.
    @Test
    public void recreatedChatKeepsItsBuddy() throws Exception {
        mBuddy = BuddyClient.befriend(mServer, "gus", "Gussy", "Friends");
        ActivityController<ChatActivity> chat = openChat("Gussy");
        ((TextView) chat.get().findViewById(R.id.chat_fragment_chat_message)).setText("hello");
        chat.get().findViewById(R.id.chat_fragment_chat_send).performClick();
        assertEquals("hello", mBuddy.nextMessage());

        // Rebuilds the activity from its saved state; the history and the buddy the next message
        // goes to must survive.
        chat.recreate();
        ListView list = (ListView) chat.get().findViewById(R.id.chat_fragment_chat_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("hello", body(list, 0));
        ((TextView) chat.get().findViewById(R.id.chat_fragment_chat_message)).setText("again");
        chat.get().findViewById(R.id.chat_fragment_chat_send).performClick();
        assertEquals("again", mBuddy.nextMessage());

        // The buddy's presence change reaches the rebuilt screen's status line.
        mBuddy.setPresence(Presence.Mode.dnd);
        String dnd = "Gussy " + AppTestHelper.getApplication().getBuddyPresenceDescription(RosterService.Buddy.Presence.DND);
        assertTrue(AppTestHelper.idleUntil(() -> dnd.equals(text(chat.get(), R.id.chat_fragment_chat_status_text))));
    }

    //
    // Private methods
    //

    /**
     * Taps the chat button of the buddy's roster row; the chat screen then covers the roster.
     */
    private ActivityController<ChatActivity> openChat(String nickname) throws InterruptedException {
        // The row is looked up in the Friends circle, the one every test here befriends its buddy
        // into; pausing the roster mirrors the chat screen covering it.
        AppTestHelper.rosterRow(mRoster.get(), "Friends", nickname).findViewById(R.id.roster_activity_buddy_chat_button).performClick();
        mRoster.pause();

        return AppTestHelper.startedActivity(ChatActivity.class);
    }

    private static String body(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();

        // getView is given no recycled view, so it builds a fresh row for the position, whose
        // message text is read.
        return ((TextView) adapter.getView(position, null, list).findViewById(R.id.chat_fragment_message_text)).getText().toString();
    }

    private static String text(Activity activity, int id) {

        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
