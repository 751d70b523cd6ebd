/*
 * Drives a home-screen widget whose grid items are supplied by TwinseeRemoteViewsService. onUpdate
 * binds each widget instance's grid to that service and installs one click template that
 * broadcasts ACTION_CLICK back to this provider. The position, view id and JID extras read in
 * onReceive arrive through the fill-in intents merged into that template, and the view id picks
 * the target: the service, buddy selection, the roster chat or an outgoing video call. onEnabled
 * and onDisabled start and stop the service with the first and last widget instance.
 */
package org.evroren.device.android.twinsee.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import org.evroren.device.android.twinsee.R;
import org.evroren.device.android.twinsee.RosterActivity;
import org.evroren.device.android.twinsee.SelectBuddyActivity;
import org.evroren.device.android.twinsee.TwinseeApplication;
import org.evroren.device.android.twinsee.VideoCallActivity;
import org.evroren.device.android.twinsee.context.TwinseeContext;

public class TwinseeWidgetProvider extends AppWidgetProvider {
    static String LOG_TAG = "TwinseeWidgetProvider";
    static final boolean DEBUG = false;
    
    public static final String EXTRA_JID = "org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.JID";
    public static final String EXTRA_VIEW_ID = "org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.VIEW_ID";
    public static final String EXTRA_POSITION = "org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.POSITION";
    public static final String ACTION_CLICK = "org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.action.CLICK";
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            // Intent for the service that supplies the grid items
            Intent intent = new Intent(context, TwinseeRemoteViewsService.class);

            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Intent equality ignores extras, so the widget id is folded into the data URI to keep
            // each instance's adapter intent distinct; otherwise every widget could be bound to
            // the same collection.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
            rv.setRemoteAdapter(R.id.widget_grid_view, intent);

            // The empty view is displayed when the collection has no items.  It should be a sibling of the collection view.
            rv.setEmptyView(R.id.widget_grid_view, R.id.widget_text_view);

            Intent onClickIntent = new Intent(context, TwinseeWidgetProvider.class);
            onClickIntent.setAction(ACTION_CLICK);
            onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Same reason as the adapter intent: with request code 0 and FLAG_UPDATE_CURRENT,
            // identical data would make all widgets share one PendingIntent, and each update would
            // overwrite the others' extras.
            onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(context, 0, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setPendingIntentTemplate(R.id.widget_grid_view, onClickPendingIntent);

            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
    }
    
    @Override
    public void onEnabled(Context context) {
        // The guard skips a second start request when the service is already running.
        if (!TwinseeRemoteViewsService.isStarted()) {
            context.startService(new Intent(context, TwinseeRemoteViewsService.class));
        }
    }
    
    @Override
    public void onDisabled(Context context) {
        // Called when the last widget instance is removed, so the service does not outlive the
        // widgets.
        context.stopService(new Intent(context, TwinseeRemoteViewsService.class));
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (ACTION_CLICK.equals(action)) {
            int position = intent.getIntExtra(EXTRA_POSITION, -1);
            int viewIndex = intent.getIntExtra(EXTRA_VIEW_ID, -1);
            String jid = intent.getStringExtra(EXTRA_JID);

            // -1 is the default when an extra is absent, so clicks whose fill-in lacks a position
            // or view id are ignored; a missing JID is not checked and passes on as null.
            if (position == -1 || viewIndex == -1) {
                return;
            }

            Intent clickIntent;

            switch (viewIndex) {

                case R.id.widget_item_avatar:
                case R.id.widget_item_delete_button:

                    // Avatar and delete clicks go back to the service with the same action and
                    // extras.
                    clickIntent = new Intent(context, TwinseeRemoteViewsService.class);
                    clickIntent.setAction(ACTION_CLICK);
                    clickIntent.putExtra(EXTRA_POSITION, position);
                    clickIntent.putExtra(EXTRA_VIEW_ID, viewIndex);
                    clickIntent.putExtra(EXTRA_JID, jid);
                    context.startService(clickIntent);
                    break;

                case R.id.widget_item_anonymous:

                    clickIntent = new Intent(context, SelectBuddyActivity.class);
                    clickIntent.putExtra(EXTRA_POSITION, position);
                    clickIntent.putExtra(EXTRA_VIEW_ID, viewIndex);
                    // A receiver's context is not an activity, so NEW_TASK is required to start
                    // one from here.
                    clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(clickIntent);
                    break;

                case R.id.widget_item_chat_button:

                    clickIntent = new Intent(context, RosterActivity.class);
                    clickIntent.setAction("org.evroren.device.android.evroren.action.NEW_CHAT_MESSAGE");
                    clickIntent.putExtra("org.evroren.device.android.evroren.Jid", jid);
                    clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(clickIntent);
                    break;

                case R.id.widget_item_video_button:

                    // Busy is claimed first, as the roster's video button does.
                    TwinseeContext twinseeContext = ((TwinseeApplication) context.getApplicationContext()).getTwinseeContext();
                    // No call is started without an Evroren connection or if setBusy(true) fails.
                    if (!twinseeContext.hasEvroren() || !twinseeContext.setBusy(true)) {
                        break;
                    }
                    clickIntent = new Intent(context, VideoCallActivity.class);
                    clickIntent.putExtra("org.evroren.device.android.evroren.PeerId", jid);
                    clickIntent.putExtra("org.evroren.device.android.evroren.OutgoingCall", true);
                    clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(clickIntent);
                    break;

                default:
                    break;
            }
        }

        // Lets the base class route the standard widget broadcasts to onUpdate, onEnabled and
        // onDisabled; ACTION_CLICK is not one of them, so passing it on has no further effect.
        super.onReceive(context, intent);
    }
}
