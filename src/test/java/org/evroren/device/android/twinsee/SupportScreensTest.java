/*
 * Tests the screens reached from the roster's options menu. Before each test a server is started
 * and RosterActivity is launched. open clicks a menu item on that roster and returns the activity
 * it starts. Screens that send data are checked on the server side: hasRequest scans the server's
 * received requests for an exact type and content. The settings test sends chat messages to the
 * account's own bare JID and watches the shadowed NotificationManager. The About and settings
 * screens are driven through their ListViews using clickHeader and clickPreference.
 */
package org.evroren.device.android.twinsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Scanner;

import org.evroren.device.android.evroren.ChatService;
import org.evroren.device.android.twinsee.context.TwinseeContext;
import org.evroren.server.EvrorenServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The support screens, reached from the options menu: feedback, problem report, FAQ, help, about,
 * settings; and the tooltips beside the fields.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportScreensTest {

    private EvrorenServer mServer;
    /**
     * The roster created in setUp, which every call to open clicks its menu on.
     */
    private ActivityController<RosterActivity> mRoster;

    @Before
    public void setUp() throws Exception {
        mServer = AppTestHelper.startServer();
        mRoster = AppTestHelper.launch();
    }

    @After
    public void tearDown() throws Exception {
        AppTestHelper.stop(mServer);
    }

    @Test
    public void feedbackReachesServer() throws Exception {
        // signIn creates an account and signs it in, with the password set to the name plus "-pw"
        // (for example jack and jack-pw).
        signIn("jack");
        FeedbackActivity feedback = open(R.id.twinsee_activity_menuitem_feedback, FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.feedback_activity_description)).setText("Nice app");
        feedback.findViewById(R.id.feedback_activity_ok_button).performClick();

        assertTrue(feedback.isFinishing());
        // Waits for a request whose type and content both match exactly; a request differing in
        // either one is not counted.
        assertTrue(AppTestHelper.idleUntil(() -> hasRequest("evroren:iq:feedback", "Nice app")));
    }

    @Test
    public void problemReportReachesServer() throws Exception {
        signIn("kate");
        ProblemReportActivity report = open(R.id.twinsee_activity_menuitem_problem_report, ProblemReportActivity.class);
        ((EditText) report.findViewById(R.id.problem_report_activity_description)).setText("No sound");
        report.findViewById(R.id.problem_report_activity_ok_button).performClick();

        assertTrue(report.isFinishing());
        // The server is expected to receive the activity's simple name, a newline and then the
        // typed description, as a single content string.
        assertTrue(AppTestHelper.idleUntil(() -> hasRequest("evroren:iq:problem_report", "ProblemReportActivity\nNo sound")));
    }

    @Test
    public void faqAndHelpShowTheirRawPages() throws Exception {
        // FAQ and help both open WebViewActivity, so assertRawPage tells them apart by the URL
        // they loaded and by the raw file behind it.
        WebViewActivity faq = open(R.id.twinsee_activity_menuitem_faq, WebViewActivity.class);
        assertRawPage(faq, "faq");

        WebViewActivity help = open(R.id.twinsee_activity_menuitem_help, WebViewActivity.class);
        assertRawPage(help, "help");
    }

    @Test
    public void aboutShowsVersionAndLicences() throws Exception {
        AboutActivity about = open(R.id.twinsee_activity_menuitem_about, AboutActivity.class);
        ListView headers = about.getListView();
        // The About screen lists exactly four headers; headers 0 and 1 are opened below.
        assertEquals(4, headers.getAdapter().getCount());

        // On a phone the header's page replaces the headers in the same screen.
        clickHeader(headers, 0);
        TextView version = (TextView) about.findViewById(R.id.about_activity_fragment_version);
        // The version text is the resource prefix followed directly by "1.3.1 (1)", with no
        // separator added by the test.
        assertEquals(about.getString(R.string.about_activity_version) + "1.3.1 (1)", version.getText().toString());

        clickHeader(headers, 1);
        WebView content = (WebView) about.findViewById(R.id.about_activity_content);
        // Header 1 replaces the version page with a WebView that loads the raw licenses page.
        assertEquals("file:///android_res/raw/licenses.html", shadowOf(content).getLastLoadedUrl());
    }

    @Test
    public void chatNotificationSettingIsWhatTheChatServiceReads() throws Exception {
        signIn("ivy");
        SettingsActivity settings = open(R.id.twinsee_activity_menuitem_settings, SettingsActivity.class);
        NotificationManager notificationManager = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        // The roster is left: new messages are notified, with the settings' ringtone.
        mRoster.pause();

        // The message goes to the account's own bare JID, so the same signed-in app receives it
        // and may notify about it.
        sendToSelf("first");
        assertTrue(AppTestHelper.idleUntil(() -> shadowOf(notificationManager).size() == 1));
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        // The notification sound is expected to be the system default notification URI.
        assertEquals(Uri.parse("content://settings/system/notification_sound"), notification.sound);
        // Clears the first notification so that the zero count checked at the end covers only the
        // second message.
        notificationManager.cancelAll();

        // The preference list is found through the fragment placed in android.R.id.content, not
        // through the activity's own views.
        ListView preferences = (ListView) settings.getFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(android.R.id.list);
        // Clicks the chat notification preference; after this, the second message is expected to
        // arrive with no notification.
        clickPreference(preferences, settings.getString(R.string.settings_activity_chat_notification_title));
        sendToSelf("second");
        // Waits until both messages are stored, so the zero-notification check runs after the
        // second message has arrived and not before.
        assertTrue(AppTestHelper.idleUntil(() -> messageCount() == 2));
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void tooltipButtonShowsFieldHelp() throws Exception {
        // The launch in setUp had no account, so SignInActivity was started and is taken here.
        SignInActivity signIn = AppTestHelper.startedActivity(SignInActivity.class).get();
        // No popup exists before the click, so the popup found afterwards must be the tooltip.
        assertNull(shadowOf(AppTestHelper.getApplication()).getLatestPopupWindow());

        signIn.findViewById(R.id.sign_in_activity_password_tooltip).performClick();

        PopupWindow tooltip = shadowOf(AppTestHelper.getApplication()).getLatestPopupWindow();
        assertTrue(tooltip.isShowing());
        TextView message = (TextView) tooltip.getContentView().findViewById(R.id.tooltip_message);
        assertEquals(signIn.getString(R.string.sign_in_activity_password_tooltip), message.getText().toString());
    }

    //
    // Private methods
    //

    /**
     * Picks the item in the roster's options menu and returns the screen it starts.
     */
    private <T extends Activity> T open(int itemId, Class<T> activityClass) throws Exception {
        shadowOf(mRoster.get()).clickMenuItem(itemId);

        // Takes the activity started by the menu item; the cast to T relies on the caller naming
        // the right class.
        return AppTestHelper.startedActivity(activityClass).get();
    }

    private static void assertRawPage(WebViewActivity activity, String name) throws Exception {
        WebView webView = (WebView) activity.findViewById(R.id.web_view_activity_web_view);
        assertEquals("file:///android_res/raw/" + name + ".html", shadowOf(webView).getLastLoadedUrl());
        // getIdentifier returns 0 for a missing raw resource, and openRawResource then throws, so
        // a missing file fails the test.
        int id = activity.getResources().getIdentifier(name, "raw", activity.getPackageName());
        try (InputStream inputStream = activity.getResources().openRawResource(id)) {
            // The "\A" delimiter makes Scanner return the whole stream as one token, which must
            // contain "<html".
            assertTrue(new Scanner(inputStream).useDelimiter("\\A").next().contains("<html"));
        }
    }

    private static void clickHeader(ListView headers, int position) {
        // A fresh view for the position is passed in, with the position also used as the id.
        // Idling the main looper afterwards lets the header's page be shown before the caller
        // looks up its views.
        headers.performItemClick(headers.getAdapter().getView(position, null, headers), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickPreference(ListView preferences, String title) {
        // Builds each row's view and compares its android.R.id.title text; rows without a title
        // view are skipped. Only the first match is clicked.
        for (int position = 0; position < preferences.getAdapter().getCount(); position++) {
            View view = preferences.getAdapter().getView(position, null, preferences);
            TextView titleView = (TextView) view.findViewById(android.R.id.title);
            if (titleView != null && title.equals(titleView.getText().toString())) {
                preferences.performItemClick(view, position, preferences.getAdapter().getItemId(position));

                return;
            }
        }
        // Fails the test if no row has this exact title.
        throw new AssertionError("no preference " + title);
    }

    private static void signIn(String username) throws Exception {
        AppTestHelper.createAccount(username, username + "-pw");
        AppTestHelper.signIn(username, username + "-pw");
    }

    private void sendToSelf(String body) throws Exception {
        ChatService chatService = AppTestHelper.getTwinseeContext().getChatService();
        chatService.sendMessage(chatService.newMessage(AppTestHelper.getTwinseeContext().getAccountService().getBareJid(), body));
    }

    private int messageCount() {
        TwinseeContext twinseeContext = AppTestHelper.getTwinseeContext();

        // Counts the stored messages for the account's own bare JID, which is where sendToSelf
        // sends them.
        return twinseeContext.getChatService().getMessages(twinseeContext.getAccountService().getBareJid(), 0).size();
    }

    private boolean hasRequest(String type, String content) {
        // Checks every request the server has received, not just the latest one, so the order in
        // which requests arrive does not matter.
        for (EvrorenServer.Request request : mServer.getRequests()) {
            if (type.equals(request.getType()) && content.equals(request.getContent())) {

                return true;
            }
        }

        return false;
    }
}
