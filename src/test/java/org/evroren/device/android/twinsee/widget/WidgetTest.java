/*
 * Tests the home-screen widget the way a launcher drives it. Before each test a server is started
 * and the app is launched; the tests then sign in. Broadcasting ACTION_APPWIDGET_ENABLED to
 * TwinseeWidgetProvider starts TwinseeRemoteViewsService: startedService waits for that intent,
 * and the service is built with it. The service's RemoteViewsFactory supplies the slots. slot()
 * renders one slot into the grid of a shadow widget so that clicks on it go through the grid's
 * template. Clicks on slot buttons come back to the service as new start commands, which
 * deliverStartedService hands over by calling onStartCommand, since nothing else does. tearDown
 * destroys the service and closes the buddy only if a test created them.
 */
package org.evroren.device.android.twinsee.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.evroren.device.android.twinsee.AppTestHelper;
import org.evroren.device.android.twinsee.BuddyClient;
import org.evroren.device.android.twinsee.ChatActivity;
import org.evroren.device.android.twinsee.R;
import org.evroren.device.android.twinsee.RosterActivity;
import org.evroren.device.android.twinsee.SelectBuddyActivity;
import org.evroren.server.EvrorenServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The home-screen widget of a signed-in account, driven as the launcher drives it: the provider's
 * broadcasts, the service's start commands and its RemoteViewsFactory, whose items are laid out
 * in the widget's grid so that their clicks go through the grid's PendingIntent template.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private EvrorenServer mServer;
    private BuddyClient mBuddy;
    private Application mApplication;
    /**
     * Null unless a test builds the service; tearDown checks for null before destroying it.
     */
    private ServiceController<TwinseeRemoteViewsService> mService;
    private RemoteViewsService.RemoteViewsFactory mFactory;
    /**
     * Set only by the first test; slot() renders into it, so any test that calls slot() must
     * create a widget first.
     */
    private GridView mGrid;

    @Before
    public void setUp() throws Exception {
        mServer = AppTestHelper.startServer();
        AppTestHelper.launch();
        mApplication = AppTestHelper.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        if (mService != null) {
            mService.destroy();
        }
        if (mBuddy != null) {
            mBuddy.close();
        }
        // The server is stopped last, after the service and buddy that may still use it.
        AppTestHelper.stop(mServer);
    }

    @Test
    public void buddyAddedToSlotShowsButtonsOpensChatAndIsRemoved() throws Exception {
        AppTestHelper.createAccount("ann", "ann-pw");
        AppTestHelper.signIn("ann", "ann-pw");
        // Makes "eve" a friend of the signed-in account; "Evie" is the nickname the picker and the
        // slot are expected to show.
        mBuddy = BuddyClient.befriend(mServer, "eve", "Evie", "Friends");

        // The widget is placed: the provider is enabled, which starts the service, then updated.
        new TwinseeWidgetProvider().onReceive(mApplication, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        // The service is built with the same intent the provider started it with, so its onCreate
        // sees that start.
        mService = Robolectric.buildService(TwinseeRemoteViewsService.class, startedService()).create();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mApplication);
        // Creates a widget from R.layout.widget; its grid is the parent that each slot is rendered
        // into.
        int widgetId = shadowOf(appWidgetManager).createWidget(TwinseeWidgetProvider.class, R.layout.widget);
        mGrid = (GridView) shadowOf(appWidgetManager).getViewFor(widgetId).findViewById(R.id.widget_grid_view);
        mFactory = mService.get().onGetViewFactory(new Intent());
        mFactory.onCreate();
        // The factory reloads only when onDataSetChanged is called, so it is called on every poll
        // until the three slots appear.
        assertTrue(AppTestHelper.idleUntil(() -> {
            mFactory.onDataSetChanged();

            return mFactory.getCount() == 3;
        }));

        // An empty slot opens the picker; the buddy picked fills the slot.
        slot(0).findViewById(R.id.widget_item_anonymous).performClick();
        SelectBuddyActivity select = AppTestHelper.startedActivity(SelectBuddyActivity.class).get();
        final GridView buddies = (GridView) select.findViewById(R.id.select_buddy_grid);
        // Waits until the picker grid holds exactly one child, the only buddy, before reading it.
        assertTrue(AppTestHelper.idleUntil(() -> buddies.getChildCount() == 1));
        assertEquals("Evie", ((TextView) buddies.getChildAt(0).findViewById(R.id.select_buddy_item_nickname)).getText().toString());
        buddies.performItemClick(buddies.getChildAt(0), 0, 0);
        assertTrue(select.isFinishing());
        // slot() re-runs onDataSetChanged on each poll, so a visible avatar means the factory now
        // has the picked buddy in slot 0.
        assertTrue(AppTestHelper.idleUntil(() -> slot(0).findViewById(R.id.widget_item_avatar).getVisibility() == View.VISIBLE));
        View item = slot(0);
        assertEquals(View.INVISIBLE, item.findViewById(R.id.widget_item_anonymous).getVisibility());
        assertEquals("Evie", ((TextView) item.findViewById(R.id.widget_item_nickname)).getText().toString());
        assertEquals(View.INVISIBLE, item.findViewById(R.id.widget_item_chat_button).getVisibility());
        // The pick is stored in the "TwinseeRemoteViewsService" preferences under a key ending in
        // the slot position, here 0.
        assertEquals(mBuddy.getJid(), mApplication.getSharedPreferences("TwinseeRemoteViewsService", 0).getString("RemoteViewsDescriptorJid0", null));

        // The avatar shows the slot's buttons.
        item.findViewById(R.id.widget_item_avatar).performClick();
        // The avatar click reaches the service as a start command; slot 0 is rendered again only
        // after that command is handed over.
        deliverStartedService();
        item = slot(0);
        assertEquals(View.VISIBLE, item.findViewById(R.id.widget_item_chat_button).getVisibility());
        assertEquals(View.VISIBLE, item.findViewById(R.id.widget_item_video_button).getVisibility());
        assertEquals(View.VISIBLE, item.findViewById(R.id.widget_item_delete_button).getVisibility());
        assertEquals(View.INVISIBLE, item.findViewById(R.id.widget_item_nickname).getVisibility());

        // The chat button opens the buddy's chat.
        item.findViewById(R.id.widget_item_chat_button).performClick();
        // The chat button starts the roster before the chat, so the roster's start is taken first
        // and the ChatActivity is taken next.
        AppTestHelper.startedActivity(RosterActivity.class);
        ChatActivity chat = AppTestHelper.startedActivity(ChatActivity.class).get();
        assertEquals(mBuddy.getJid(), chat.getIntent().getStringExtra(ChatActivity.INTENT_JID));

        // The delete button empties the slot.
        item.findViewById(R.id.widget_item_delete_button).performClick();
        deliverStartedService();
        assertEquals(View.VISIBLE, slot(0).findViewById(R.id.widget_item_anonymous).getVisibility());
        // The slot is emptied, not removed: there are still three slots.
        assertEquals(3, mFactory.getCount());
    }

    // The running service shows the slots again when the account signs out and in again.
    @Test
    public void slotsComeBackAfterSignOutAndSignIn() throws Exception {
        AppTestHelper.createAccount("ann", "ann-pw");
        AppTestHelper.signIn("ann", "ann-pw");
        new TwinseeWidgetProvider().onReceive(mApplication, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        mService = Robolectric.buildService(TwinseeRemoteViewsService.class, startedService()).create();
        mFactory = mService.get().onGetViewFactory(new Intent());
        mFactory.onCreate();
        assertTrue(AppTestHelper.idleUntil(() -> slotCount() == 3));

        AppTestHelper.getTwinseeContext().getAccountService().signOut();
        // Signing out empties the factory, and signing in again brings back all three slots
        // without the service being rebuilt.
        assertTrue(AppTestHelper.idleUntil(() -> slotCount() == 0));
        AppTestHelper.signIn("ann", "ann-pw");

        assertTrue(AppTestHelper.idleUntil(() -> slotCount() == 3));
    }

    @Test
    public void pickerShowsEmptyViewWhenNotSignedIn() throws Exception {
        Intent intent = new Intent(mApplication, SelectBuddyActivity.class);
        // Builds the picker directly with a slot position and view id, as a slot click would send
        // them, but with no account signed in.
        intent.putExtra(TwinseeWidgetProvider.EXTRA_POSITION, 0);
        intent.putExtra(TwinseeWidgetProvider.EXTRA_VIEW_ID, R.id.widget_item_anonymous);
        SelectBuddyActivity select = Robolectric.buildActivity(SelectBuddyActivity.class, intent).setup().get();

        assertEquals(0, ((GridView) select.findViewById(R.id.select_buddy_grid)).getCount());
        assertEquals(View.VISIBLE, select.findViewById(R.id.select_buddy_empty_view).getVisibility());
    }

    //
    // Private methods
    //

    /**
     * The slot as the widget host shows it after a data change: the factory's item laid out in the
     * widget's grid.
     */
    private View slot(int position) {
        mFactory.onDataSetChanged();
        RemoteViews remoteViews = mFactory.getViewAt(position);
        // Marks the views as a collection item, so their click fill-in intents combine with the
        // grid's PendingIntent template instead of firing on their own.
        remoteViews.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        // Inflates the views with the widget's grid as parent, so the item picks up that grid's
        // click setup.
        final View item = remoteViews.apply(mApplication, mGrid);
        // A one-item adapter that returns the built view makes it a real child of the grid, so its
        // clicks are routed through the grid.
        mGrid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {

                return 1;
            }

            @Override
            public Object getItem(int position) {

                return null;
            }

            @Override
            public long getItemId(int position) {

                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                return item;
            }
        });
        // An exact 500-by-500 measure and layout give the grid a laid-out child, which the clicks
        // in the tests act on.
        mGrid.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        mGrid.layout(0, 0, 500, 500);

        return item;
    }

    /**
     * The number of slots the widget host gets after a data change.
     */
    private int slotCount() {
        // Without onDataSetChanged the factory would report its count from the last reload.
        mFactory.onDataSetChanged();

        return mFactory.getCount();
    }

    /**
     * Waits for the intent that starts TwinseeRemoteViewsService (other started services are
     * skipped).
     */
    private Intent startedService() throws InterruptedException {
        // A one-element array lets the lambda pass the matching intent out.
        final Intent[] started = new Intent[1];
        assertTrue("TwinseeRemoteViewsService not started", AppTestHelper.idleUntil(() -> {
            Intent intent;
            // Drains the queue of started services and skips other services; intents taken off the
            // queue are not put back.
            while ((intent = shadowOf(mApplication).getNextStartedService()) != null) {
                if (TwinseeRemoteViewsService.class.getName().equals(intent.getComponent().getClassName())) {
                    started[0] = intent;

                    return true;
                }
            }

            return false;
        }));

        // Null only if the assertion above has already failed.
        return started[0];
    }

    /**
     * Hands the service the command the provider started it with, as Android does.
     */
    private void deliverStartedService() throws InterruptedException {
        // Passes 0 as the flags and 1 as the start id; the intent is the one the provider started
        // the service with most recently.
        mService.get().onStartCommand(startedService(), 0, 1);
    }
}
