package org.evroren.device.android.twinsee;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.RosterService;
import org.evroren.device.android.evroren.ServerTestHelper;
import org.evroren.device.android.twinsee.context.TwinseeContext;
import org.evroren.facebook.GraphStandIn;
import org.evroren.server.EvrorenServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper for the app run in its host: the real TwinseeApplicationImpl (from the manifest), the
 * launcher RosterActivity and the stand-in server. The main looper is run by idleUntil.
 */
public class AppTestHelper {

    public static final long TIMEOUT = 20000; // ms.

    private static boolean sAndroidUrlHandler = false;

    /**
     * Starts the stand-in server on a free port of 127.0.0.1 and points the SDK at it. Call it
     * before the first idle: the SDK reads the address when its service is bound.
     */
    public static EvrorenServer startServer() throws Exception {

        return ServerTestHelper.startServer();
    }

    /**
     * Stops the app's SDK if it is still connected, then the server.
     */
    public static void stop(EvrorenServer server) throws Exception {
        TwinseeContext twinseeContext = getTwinseeContext();
        if (twinseeContext.hasEvroren() && twinseeContext.getConnectivityService().isConnected()) {
            twinseeContext.stop();
        }
        server.stop();
    }

    public static TwinseeApplicationImpl getApplication() {

        return (TwinseeApplicationImpl) RuntimeEnvironment.getApplication();
    }

    public static TwinseeContext getTwinseeContext() {

        return getApplication().getTwinseeContext();
    }

    /**
     * Runs the main looper until the condition holds; false after TIMEOUT.
     */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {

        return ServerTestHelper.idleUntil(condition);
    }

    /**
     * Launches RosterActivity as the launcher does and waits until the app is connected.
     */
    public static ActivityController<RosterActivity> launch() throws InterruptedException {
        // Android tells a spinner's listener of a new selection at the next layout, once; the host
        // by default calls it at once on every setSelection, which the presence dropdown loops on.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(getApplication(), RosterActivity.class);
        // The connection is up once the app is told so (isConnected turns true while the stream
        // is still opening).
        final AtomicBoolean connected = new AtomicBoolean(false);
        TwinseeContext.DefaultObserver observer = new TwinseeContext.DefaultObserver() {
            @Override
            public void onConnect() {
                connected.set(true);
            }
        };
        TwinseeContext twinseeContext = getTwinseeContext();
        twinseeContext.setObserver(observer);
        ActivityController<RosterActivity> controller = Robolectric.buildActivity(RosterActivity.class, intent).setup();
        assertTrue(idleUntil(connected::get));
        twinseeContext.removeObserver(observer);

        return controller;
    }

    /**
     * Creates an account on the server through the app's account service (the app must be
     * connected).
     */
    public static void createAccount(String username, String password) throws EvrorenException {
        getTwinseeContext().getAccountService().signUp(username, password, new HashMap<String, String>());
    }

    /**
     * Signs in through the app's account service, remembering the password, and waits for it.
     */
    public static void signIn(String username, String password) throws InterruptedException {
        final TwinseeContext twinseeContext = getTwinseeContext();
        twinseeContext.getAccountService().signIn(username, password, true);
        assertTrue(idleUntil(() -> twinseeContext.getAccountService().isSignIn()));
    }

    /**
     * Waits until an activity of this class is started (by an activity or by the application) and
     * creates, starts and resumes it with the intent it was given. Started intents of other
     * classes that come before it are dropped.
     */
    public static <T extends Activity> ActivityController<T> startedActivity(final Class<T> activityClass) throws InterruptedException {
        final Intent[] intent = new Intent[1];
        assertTrue("no " + activityClass.getSimpleName() + " started", idleUntil(() -> {
            Intent next;
            while ((next = shadowOf(getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && activityClass.getName().equals(next.getComponent().getClassName())) {
                    intent[0] = next;

                    return true;
                }
            }

            return false;
        }));

        return Robolectric.buildActivity(activityClass, intent[0]).setup();
    }

    /**
     * Starts the Facebook Graph stand-in on 127.0.0.1:443 and has https URLs opened by Android's
     * own handler, as on a device (the JDK's refuses the GETs in chunked streaming mode that
     * FacebookSocialNetwork sends). The JVM finds the stand-in through -Djdk.net.hosts.file and
     * trusts it through -Djavax.net.ssl.trustStore (surefire's argLine).
     */
    public static GraphStandIn startGraph() throws Exception {
        if (!sAndroidUrlHandler) {
            sAndroidUrlHandler = true;
            try {
                URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new com.android.okhttp.HttpsHandler() : null);
            } catch (Error error) {
                // Already set for the JVM by this class in another sandbox.
            }
        }
        GraphStandIn graph = new GraphStandIn();
        graph.start();

        return graph;
    }

    /**
     * Ends the WebDialog on screen as its page would: the dialog's WebViewClient is handed the URL
     * the page redirects to, which the dialog must take.
     */
    public static void completeWebDialog(String url) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = (WebView) dialog.findViewById(R.id.web_dialog_web_view);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
    }

    /**
     * A tap on a roster list row (the header, a circle or a buddy), as the list view reports it.
     */
    public static void clickRow(RosterActivity roster, View row) {
        ExpandableListView list = roster.getExpandableListView();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /**
     * The roster list row of this buddy in this circle (of the circle itself when nickname is null)
     * as the list lays it out, the circle expanded; fails after TIMEOUT.
     */
    public static View rosterRow(RosterActivity roster, final String circle, final String nickname) throws InterruptedException {
        final ExpandableListView list = roster.getExpandableListView();
        final View[] row = new View[1];
        assertTrue("no row " + circle + "/" + nickname, idleUntil(() -> {
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            for (int i = 0; i < list.getChildCount(); i++) {
                long position = list.getExpandableListPosition(list.getFirstVisiblePosition() + i);
                int type = ExpandableListView.getPackedPositionType(position);
                if (type == ExpandableListView.PACKED_POSITION_TYPE_NULL) {
                    continue;
                }
                int group = ExpandableListView.getPackedPositionGroup(position);
                if (!circle.equals(((RosterService.BuddyCircle) adapter.getGroup(group)).name)) {
                    continue;
                }
                if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    if (nickname == null) {
                        row[0] = list.getChildAt(i);

                        return true;
                    }
                    if (!list.isGroupExpanded(group)) {
                        list.expandGroup(group);
                    }
                } else if (nickname != null && nickname.equals(((RosterService.Buddy) adapter.getChild(group,
                        ExpandableListView.getPackedPositionChild(position))).nickname)) {
                    row[0] = list.getChildAt(i);

                    return true;
                }
            }

            return false;
        }));

        return row[0];
    }

    /**
     * The message of the latest alert dialog while it is showing, else null.
     */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Presses the positive button of the latest alert dialog.
     */
    public static void clickDialogButton() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Launches RosterActivity, creates the account and signs in. Unlike launch(), it waits for the
     * app's onConnect: the connection reports isConnected before the server's session header, and
     * a request sent in between fails.
     */
    public static ActivityController<RosterActivity> launchSignedIn(String username, String password) throws Exception {
        final AtomicBoolean connected = new AtomicBoolean();
        TwinseeContext.DefaultObserver observer = new TwinseeContext.DefaultObserver() {
            @Override
            public void onConnect() {
                connected.set(true);
            }
        };
        getTwinseeContext().setObserver(observer);
        ActivityController<RosterActivity> controller = launch();
        assertTrue(idleUntil(() -> connected.get()));
        getTwinseeContext().removeObserver(observer);
        createAccount(username, password);
        signIn(username, password);

        return controller;
    }
}
