/*
 * Backs an app widget's grid of contact slots: a RemoteViewsService whose factory serves one
 * RemoteViews per slot, each slot either empty or bound to a JID with avatar, nickname and
 * presence. Events arrive from three directions: local broadcasts for avatar, presence and click
 * updates, startService intents for item clicks, and the TwinseeContext observer for readiness,
 * disconnect and sign-out. Each event edits a working list of slots under one lock, then calls
 * notifyAppWidgetViewDataChanged, which makes the factory's onDataSetChanged publish that list and
 * start a fresh working copy. The slot count grows and shrinks in steps of three and is saved with
 * the slot JIDs in SharedPreferences, keyed to the signed-in account.
 */
package org.evroren.device.android.twinsee.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

import org.evroren.device.android.evroren.AccountService;
import org.evroren.device.android.evroren.ConnectivityService;
import org.evroren.device.android.evroren.RosterService;
import org.evroren.device.android.twinsee.R;
import org.evroren.device.android.twinsee.TwinseeApplication;
import org.evroren.device.android.twinsee.context.TwinseeContext;

public class TwinseeRemoteViewsService extends RemoteViewsService {
    static String LOG_TAG = "TwinseeRemoteViewsService";
    static final boolean DEBUG = false;

    /**
     * SharedPreferences file that holds the account's bare JID, the slot count, and one JID entry
     * per bound slot. Each JID entry is stored under the JID key with the slot index appended, so
     * slot 2 uses the key plus "2".
     */
    private static final String SHARED_PREFERENCES = "TwinseeRemoteViewsService";
    private static final String SHARED_PREFERENCES_REMOTE_VIEWS_DESCRIPTOR_BARE_JID = "RemoteViewsDescriptorBareJid";
    private static final String SHARED_PREFERENCES_REMOTE_VIEWS_DESCRIPTORS_SIZE = "RemoteViewsDescriptorsSize";
    private static final String SHARED_PREFERENCES_REMOTE_VIEWS_DESCRIPTOR_JID = "RemoteViewsDescriptorJid";
    /**
     * Set in onCreate and cleared in onDestroy; isStarted reports whether it is set.
     */
    private static TwinseeRemoteViewsService sInstance;

    /**
     * One widget slot: the data shown for it plus the RemoteViews built from that data. The
     * service edits the fields directly and must then call update() to push them into remoteViews.
     * position is the slot's index in the list and is written into every click fill-in intent.
     */
    private class RemoteViewsDescriptor {
        int position;
        String jid;
        Bitmap avatar;
        String nickname;
        RosterService.Buddy.Presence presence;
        boolean buttonsVisible;
        RemoteViews remoteViews;

        /**
         * reset() first fills placeholder data (anonymous avatar, label nickname, OFFLINE), so a
         * slot loaded with a JID can render before its roster data is fetched.
         */
        public RemoteViewsDescriptor(int position, String jid) {
            reset();
            this.position = position;
            this.jid = jid;
            update();
        }

        /**
         * Copy used when a new working list is built. The data fields are shared, but a fresh
         * RemoteViews is created and rebuilt by update(), so later edits to the copy never touch
         * the RemoteViews the factory is currently serving.
         */
        public RemoteViewsDescriptor(RemoteViewsDescriptor remoteViewsDescriptor) {
            position = remoteViewsDescriptor.position;
            jid = remoteViewsDescriptor.jid;
            avatar = remoteViewsDescriptor.avatar;
            nickname = remoteViewsDescriptor.nickname;
            presence = remoteViewsDescriptor.presence;
            buttonsVisible = remoteViewsDescriptor.buttonsVisible;
            remoteViews = new RemoteViews(getPackageName(), R.layout.widget_item);
            update();
        }

        /**
         * Returns the slot to the empty state. A new RemoteViews is made because RemoteViews
         * records every setter call as an action; reusing the old object would keep piling up the
         * earlier avatar, text and click intents.
         */
        private void reset() {
            jid = null;
            avatar = mTwinseeApplication.getAnonymousAvatar();
            nickname = getApplication().getString(R.string.twinsee_widget_provider_nickname_label);
            presence = RosterService.Buddy.Presence.OFFLINE;
            buttonsVisible = false;
            remoteViews = new RemoteViews(getPackageName(), R.layout.widget_item);
        }

        // This method must be called within synchronized (mRemoteViewDescriptorsLock) context!
        private void update() {
            // Rebuilds the item's visibility, click intents, nickname, avatar and border from the
            // fields alone, so it can be called again after any field change.
            Intent fillInIntent;

            if (DEBUG) Log.d(LOG_TAG, "RemoteViewsDescriptor.update: jid=" + jid + " nickname=" + nickname + " presence=" + presence + " buttonsVisible="+buttonsVisible);

            // Empty slot: only the placeholder is shown and clickable. Its fill-in carries the
            // position and view id but no JID, and the broadcast handler binds a slot only when
            // the click intent carries a JID extra.
            if (jid == null) {
                remoteViews.setViewVisibility(R.id.widget_item_anonymous, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widget_item_avatar, View.INVISIBLE);
                fillInIntent = new Intent();
                fillInIntent.putExtra("org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.POSITION", position);
                fillInIntent.putExtra("org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.VIEW_ID", R.id.widget_item_anonymous);
                remoteViews.setOnClickFillInIntent(R.id.widget_item_anonymous, fillInIntent);
            } else {
                // Bound slot: avatar, delete, chat and video each get their own fill-in intent
                // with position, view id and JID, so the click handler can tell which control of
                // which slot was hit.
                remoteViews.setViewVisibility(R.id.widget_item_anonymous, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.widget_item_avatar, View.VISIBLE);
                fillInIntent = new Intent();
                fillInIntent.putExtra("org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.POSITION", position);
                fillInIntent.putExtra("org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.VIEW_ID", R.id.widget_item_avatar);
                fillInIntent.putExtra("org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.JID", jid);
                remoteViews.setOnClickFillInIntent(R.id.widget_item_avatar, fillInIntent);

                fillInIntent = new Intent();
                fillInIntent.putExtra("org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.POSITION", position);
                fillInIntent.putExtra("org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.VIEW_ID", R.id.widget_item_delete_button);
                fillInIntent.putExtra("org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.JID", jid);
                remoteViews.setOnClickFillInIntent(R.id.widget_item_delete_button, fillInIntent);

                fillInIntent = new Intent();
                fillInIntent.putExtra("org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.POSITION", position);
                fillInIntent.putExtra("org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.VIEW_ID", R.id.widget_item_chat_button);
                fillInIntent.putExtra("org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.JID", jid);
                remoteViews.setOnClickFillInIntent(R.id.widget_item_chat_button, fillInIntent);

                fillInIntent = new Intent();
                fillInIntent.putExtra("org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.POSITION", position);
                fillInIntent.putExtra("org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.VIEW_ID", R.id.widget_item_video_button);
                fillInIntent.putExtra("org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.JID", jid);
                remoteViews.setOnClickFillInIntent(R.id.widget_item_video_button, fillInIntent);
            }

            // buttonsVisible swaps the nickname for the three action buttons; an avatar click in
            // onStartCommand toggles it.
            if (buttonsVisible) {
                remoteViews.setViewVisibility(R.id.widget_item_delete_button, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widget_item_chat_button, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widget_item_video_button, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widget_item_nickname, View.INVISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.widget_item_delete_button, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.widget_item_chat_button, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.widget_item_video_button, View.INVISIBLE);
                remoteViews.setViewVisibility(R.id.widget_item_nickname, View.VISIBLE);
            }

            remoteViews.setCharSequence(R.id.widget_item_nickname, "setText", nickname);
            // Only AVAILABLE shows the avatar in colour. Every other presence shows a grayscale
            // copy with its own border colour and, when buttons are showing, hides the video
            // button, leaving delete and chat.
            switch (presence) {
                case AVAILABLE:
                    remoteViews.setImageViewBitmap(R.id.widget_item_avatar, avatar);
                    remoteViews.setInt(R.id.widget_item_avatar_border, "setBackgroundColor", Color.GREEN);
                    break;

                case BUSY:
                    remoteViews.setImageViewBitmap(R.id.widget_item_avatar, setOfflineBitmap(avatar));
                    remoteViews.setInt(R.id.widget_item_avatar_border, "setBackgroundColor", Color.RED);
                    if (buttonsVisible) {
                        remoteViews.setViewVisibility(R.id.widget_item_video_button, View.INVISIBLE);
                    }
                    break;

                case DND:
                    remoteViews.setImageViewBitmap(R.id.widget_item_avatar, setOfflineBitmap(avatar));
                    remoteViews.setInt(R.id.widget_item_avatar_border, "setBackgroundColor", Color.YELLOW);
                    if (buttonsVisible) {
                        remoteViews.setViewVisibility(R.id.widget_item_video_button, View.INVISIBLE);
                    }
                    break;

                case OFFLINE:
                    remoteViews.setImageViewBitmap(R.id.widget_item_avatar, setOfflineBitmap(avatar));
                    remoteViews.setInt(R.id.widget_item_avatar_border, "setBackgroundColor", Color.GRAY);
                    if (buttonsVisible) {
                        remoteViews.setViewVisibility(R.id.widget_item_video_button, View.INVISIBLE);
                    }
                    break;

                case PENDING:
                    remoteViews.setImageViewBitmap(R.id.widget_item_avatar, setOfflineBitmap(avatar));
                    remoteViews.setInt(R.id.widget_item_avatar_border, "setBackgroundColor", Color.BLUE);
                    if (buttonsVisible) {
                        remoteViews.setViewVisibility(R.id.widget_item_video_button, View.INVISIBLE);
                    }
                    break;
            }
        }
    }

    /**
     * Serves the published list to the widget host. It reads mRemoteViewsDescriptors, which only
     * onDataSetChanged replaces; all event handlers edit mUpdatedRemoteViewsDescriptors instead.
     */
    private class TwinseeRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
        /**
         * @inheritDoc
         */
        @Override
        public void onCreate() {
            if (DEBUG) Log.d(LOG_TAG, "TwinseeRemoteViewsFactory.onCreate");
        }

        /**
         * @inheritDoc
         */
        @Override
        public void onDestroy() {
            if (DEBUG) Log.d(LOG_TAG, "TwinseeRemoteViewsFactory.onDestroy");
        }

        /**
         * @inheritDoc
         */
        @Override
        public int getCount() {
            // Counts the served list, not the working one, so the count matches what getViewAt
            // returns until the next onDataSetChanged.
            return mRemoteViewsDescriptors.size();
        }

        /**
         * @inheritDoc
         */
        @Override
        public RemoteViews getViewAt(int position) {
            if (DEBUG) Log.d(LOG_TAG, "TwinseeRemoteViewsFactory.getViewAt: position=" + position);

            // A position past the current list returns a blank item instead of throwing, for
            // example index 5 asked for after the list shrank from 6 slots to 3.
            if (position >= mRemoteViewsDescriptors.size()) {
                return new RemoteViews(getPackageName(), R.layout.widget_item);
            }

            return mRemoteViewsDescriptors.get(position).remoteViews;
        }

        /**
         * @inheritDoc
         */
        @Override
        public RemoteViews getLoadingView() {
            if (DEBUG) Log.d(LOG_TAG, "TwinseeRemoteViewsFactory.getLoadingView");

            // Null lets the host show its default loading view.
            return null;
        }

        /**
         * @inheritDoc
         */
        @Override
        public int getViewTypeCount() {
            if (DEBUG) Log.d(LOG_TAG, "TwinseeRemoteViewsFactory.getViewTypeCount");

            // Every slot uses the single widget_item layout.
            return 1;
        }

        /**
         * @inheritDoc
         */
        @Override
        public long getItemId(int position) {
            // Ids are positions; with hasStableIds true, the host treats the item at a given index
            // as the same item across refreshes.
            return position;
        }

        /**
         * @inheritDoc
         */
        @Override
        public boolean hasStableIds() {
            if (DEBUG) Log.d(LOG_TAG, "TwinseeRemoteViewsFactory.hasStableIds");

            return true;
        }

        /**
         * @inheritDoc
         */
        @Override
        public void onDataSetChanged() {
            if (DEBUG) Log.d(LOG_TAG, "TwinseeRemoteViewsFactory.onDataSetChanged");

            // The host calls this on a binder thread while broadcasts arrive on the main thread,
            // hence the lock. The working list becomes the served list, and a new working list of
            // copies with their own RemoteViews replaces it. Example: 6 working slots are
            // published, and 6 copies take their place, so any later edit changes only what the
            // next refresh publishes.
            synchronized (mRemoteViewDescriptorsLock) {
                mRemoteViewsDescriptors = mUpdatedRemoteViewsDescriptors;
                mUpdatedRemoteViewsDescriptors = new ArrayList<>();
                for (RemoteViewsDescriptor remoteViewsDescriptor : mRemoteViewsDescriptors) {
                    mUpdatedRemoteViewsDescriptors.add(new RemoteViewsDescriptor(remoteViewsDescriptor));
                }
            }
        }
    }

    /**
     * Relays TwinseeContext lifecycle events: readiness loads or refreshes slots, disconnect greys
     * out bound slots, and sign-out drops them.
     */
    private class TwinseeContextObserver extends TwinseeContext.DefaultObserver {
        /**
         * @inheritDoc
         */
        @Override
        public void onEvrorenContextReady() {
            if (DEBUG) Log.d(LOG_TAG, "TwinseeContextObserver.onEvrorenContextReady");

            TwinseeRemoteViewsService.this.onEvrorenContextReady();
        }

        /**
         * @inheritDoc
         */
        @Override
        public void onDisconnect() {
            if (DEBUG) Log.d(LOG_TAG, "TwinseeContextObserver.onDisconnect");

            synchronized (mRemoteViewDescriptorsLock) {
                // Only presence changes; avatar and nickname are kept. Empty slots are skipped
                // because their avatar view is hidden.
                for (int i = 0, remoteViewsDescriptorsSize = mUpdatedRemoteViewsDescriptors.size(); i < remoteViewsDescriptorsSize; i++) {
                    RemoteViewsDescriptor remoteViewsDescriptor = mUpdatedRemoteViewsDescriptors.get(i);

                    if (remoteViewsDescriptor.jid != null) {
                        remoteViewsDescriptor.presence = RosterService.Buddy.Presence.OFFLINE;
                        remoteViewsDescriptor.update();
                    }
                }

                notifyAppWidgetViewDataChanged();
            }
        }

        /**
         * @inheritDoc
         */
        @Override
        public void onSignOut() {
            if (DEBUG) Log.d(LOG_TAG, "TwinseeContextObserver.onSignOut");

            synchronized (mRemoteViewDescriptorsLock) {
                // Clears all slots in memory only. The stored preferences are left as is and are
                // loaded again at the next sign-in.
                mUpdatedRemoteViewsDescriptors = new ArrayList<>();
                // Clearing this flag lets onEvrorenContextReady rebuild slots from the
                // preferences; if it stayed true, that handler would only refresh the now empty
                // list.
                mInitialized = false;
                // The factory keeps serving the old slots until this notify makes onDataSetChanged
                // publish the empty list.
                notifyAppWidgetViewDataChanged();
            }
        }
    }

    private TwinseeApplication mTwinseeApplication;
    private TwinseeContext mTwinseeContext;
    private TwinseeContextObserver mTwinseeContextObserver;
    private AppWidgetManager mAppWidgetManager;
    private LocalBroadcastManager mLocalBroadcastManager;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Bare JID of the signed-in account, set on each context-ready event. update() stores it with
     * the slots, and onEvrorenContextReady compares it to decide whether stored slots belong to
     * another account.
     */
    String mBareJid;
    /**
     * False until slots are built from preferences; sign-out sets it false again.
     */
    private boolean mInitialized;
    /**
     * Guards both lists and every slot's fields across main-thread events and the factory's binder
     * calls.
     */
    private Object mRemoteViewDescriptorsLock = new Object();
    /**
     * At least three slots are loaded, and update() adds or removes slots three at a time.
     */
    private static int MIN_REMOTE_VIEWS_DESCRIPTORS_SIZE = 3;
    private static int REMOTE_VIEWS_DESCRIPTORS_STEP = 3;
    /**
     * List the factory serves; only onDataSetChanged replaces it.
     */
    private ArrayList<RemoteViewsDescriptor> mRemoteViewsDescriptors = new ArrayList<>();
    /**
     * Working list edited by events; it is published on the next onDataSetChanged.
     */
    private ArrayList<RemoteViewsDescriptor> mUpdatedRemoteViewsDescriptors = new ArrayList<>();

    /**
     * Handles item clicks sent by startService. An avatar click toggles the slot's buttons, delete
     * empties the slot and lets update() resize and save the list, and chat and video are ignored
     * here. START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DEBUG) Log.d(LOG_TAG, "onStartCommand: intent=" + intent + " flags=" + flags + " startId=" + startId);

        if (intent != null && "org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.action.CLICK".equals(intent.getAction())) {
            int position = intent.getIntExtra("org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.POSITION", -1);
            int viewId = intent.getIntExtra("org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.VIEW_ID", -1);

            synchronized (mRemoteViewDescriptorsLock) {
                // Position and view id default to -1 when missing, so such an intent fails this
                // range check or falls to default and changes nothing.
                if (position >= 0 && position < mUpdatedRemoteViewsDescriptors.size()) {
                    RemoteViewsDescriptor remoteViewsDescriptor = mUpdatedRemoteViewsDescriptors.get(position);

                    switch (viewId) {
                        case R.id.widget_item_avatar:
                            remoteViewsDescriptor.buttonsVisible = !remoteViewsDescriptor.buttonsVisible;
                            remoteViewsDescriptor.update();
                            notifyAppWidgetViewDataChanged();
                            break;

                        case R.id.widget_item_delete_button:
                            // reset() clears the JID first, so the service-level update() counts
                            // this slot as empty when resizing and drops its stored JID; the
                            // slot's own update() redraws it as the placeholder.
                            remoteViewsDescriptor.reset();
                            remoteViewsDescriptor.update();
                            update();
                            notifyAppWidgetViewDataChanged();
                            break;

                        case R.id.widget_item_chat_button:
                            // DO NOTHING!!!
                            break;

                        case R.id.widget_item_video_button:
                            // DO NOTHING!!!
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        return START_STICKY;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onCreate() {
        if (DEBUG) Log.d(LOG_TAG, "onCreate");

        // sInstance stays set until onDestroy, which is what isStarted checks.
        sInstance = this;

        mTwinseeApplication = (TwinseeApplication) getApplication();
        mTwinseeContext = mTwinseeApplication.getTwinseeContext();
        mAppWidgetManager = AppWidgetManager.getInstance(this);
        mInitialized = false;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplication());
        // Local receiver for avatar, presence and click events. Each branch edits only the working
        // list under the lock and notifies the host only when some slot actually changed.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DEBUG) Log.d(LOG_TAG, "onReceive: context=" + context + " intent=" + intent);

                if ("org.evroren.device.android.evroren.action.AVATAR_UPDATED".equals(intent.getAction())) {
                    String jid = intent.getStringExtra("org.evroren.device.android.evroren.Jid");
                    if (jid != null) {
                        boolean updated = false;
                        synchronized (mRemoteViewDescriptorsLock) {
                            for (int i = 0, remoteViewsDescriptorsSize = mUpdatedRemoteViewsDescriptors.size(); i < remoteViewsDescriptorsSize; i++) {
                                RemoteViewsDescriptor remoteViewsDescriptor = mUpdatedRemoteViewsDescriptors.get(i);
                                // Binding does not check for duplicates, so the same JID may sit
                                // in several slots; the loop updates every match instead of
                                // stopping at the first.
                                if (remoteViewsDescriptor.jid != null && jid.equals(remoteViewsDescriptor.jid)) {
                                    // Falls back to the anonymous avatar when the roster returns
                                    // none.
                                    remoteViewsDescriptor.avatar = getRosterService().getAvatar(remoteViewsDescriptor.jid);
                                    if (remoteViewsDescriptor.avatar == null) {
                                        remoteViewsDescriptor.avatar = mTwinseeApplication.getAnonymousAvatar();
                                    }
                                    remoteViewsDescriptor.update();
                                    updated = true;
                                }
                            }
                            if (updated) {
                                notifyAppWidgetViewDataChanged();
                            }
                        }
                    }
                } else if ("org.evroren.device.android.evroren.action.PRESENCE_UPDATED".equals(intent.getAction())) {
                    String jid = intent.getStringExtra("org.evroren.device.android.evroren.Jid");
                    if (jid != null) {
                        boolean updated = false;
                        synchronized (mRemoteViewDescriptorsLock) {
                            for (int i = 0, remoteViewsDescriptorsSize = mUpdatedRemoteViewsDescriptors.size(); i < remoteViewsDescriptorsSize; i++) {
                                RemoteViewsDescriptor remoteViewsDescriptor = mUpdatedRemoteViewsDescriptors.get(i);
                                if (remoteViewsDescriptor.jid != null && jid.equals(remoteViewsDescriptor.jid)) {
                                    // Presence is read back from the roster; the intent supplies
                                    // only the JID.
                                    remoteViewsDescriptor.presence = getRosterService().getPresence(remoteViewsDescriptor.jid);
                                    remoteViewsDescriptor.update();
                                    updated = true;
                                }
                            }
                            if (updated) {
                                notifyAppWidgetViewDataChanged();
                            }
                        }
                    }
                } else if ("org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.action.CLICK".equals(intent.getAction())) {
                    int position = intent.getIntExtra("org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.POSITION", -1);
                    int viewId = intent.getIntExtra("org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.VIEW_ID", -1);
                    String jid = intent.getStringExtra("org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.extra.JID");

                    synchronized (mRemoteViewDescriptorsLock) {
                        if (position >= 0 && position < mUpdatedRemoteViewsDescriptors.size()) {
                            switch (viewId) {
                                // A placeholder click with a JID extra binds that contact to the
                                // slot at position. Avatar, nickname and presence are fetched,
                                // falling back to the anonymous avatar and an empty name. The
                                // service-level update() then appends three empty slots if none
                                // remain and saves the JIDs. Without a JID extra nothing happens.
                                case R.id.widget_item_anonymous:
                                    if (jid != null) {
                                        RemoteViewsDescriptor remoteViewsDescriptor = mUpdatedRemoteViewsDescriptors.get(position);
                                        remoteViewsDescriptor.jid = jid;
                                        remoteViewsDescriptor.avatar = getRosterService().getAvatar(jid);
                                        if (remoteViewsDescriptor.avatar == null) {
                                            remoteViewsDescriptor.avatar = mTwinseeApplication.getAnonymousAvatar();
                                        }
                                        remoteViewsDescriptor.nickname = getRosterService().getNickname(jid);
                                        if (remoteViewsDescriptor.nickname == null) {
                                            remoteViewsDescriptor.nickname = "";
                                        }
                                        remoteViewsDescriptor.presence = getRosterService().getPresence(jid);
                                        remoteViewsDescriptor.update();
                                        TwinseeRemoteViewsService.this.update();
                                        notifyAppWidgetViewDataChanged();
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        };
        // The context observer is set and then the receiver registered; onDestroy removes both in
        // the same order.
        mTwinseeContextObserver = new TwinseeContextObserver();
        mTwinseeContext.setObserver(mTwinseeContextObserver);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("org.evroren.device.android.evroren.action.AVATAR_UPDATED");
        intentFilter.addAction("org.evroren.device.android.evroren.action.PRESENCE_UPDATED");
        intentFilter.addAction("org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider.action.CLICK");
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onDestroy() {
        if (DEBUG) Log.d(LOG_TAG, "onDestroy");

        mTwinseeContext.removeObserver(mTwinseeContextObserver);
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);

        sInstance = null;
    }

    /**
     * @inheritDoc
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        if (DEBUG) Log.d(LOG_TAG, "onGetViewFactory: intent=" + intent);

        // Each call builds a new factory, but every factory reads the same service-level lists, so
        // all placed widgets show the same slots.
        return new TwinseeRemoteViewsFactory();
    }

    /**
     * Uses the static sInstance, so it can be asked without a reference to the service.
     */
    public static boolean isStarted() {
        if (DEBUG) Log.d(LOG_TAG, "isStarted: sInstance=" + sInstance);

        return sInstance != null;
    }

    //
    // Private Methods
    //

    private void onEvrorenContextReady() {
        if (DEBUG) Log.d(LOG_TAG, "onEvrorenContextReady");

        // The bare JID is read before the lock so the account comparison and the later save both
        // use the current account.
        mBareJid = getAccountService().getBareJid();
        synchronized (mRemoteViewDescriptorsLock) {
            // Preferences are loaded only once per service instance and again after a sign-out.
            // Later calls only refresh the roster data of the existing slots.
            if (!mInitialized) {
                mInitialized = true;
                SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES, 0);
                String bareJid = sharedPreferences.getString(SHARED_PREFERENCES_REMOTE_VIEWS_DESCRIPTOR_BARE_JID, null);
                // Stored slots from a different account are discarded: the stored bare JID is
                // removed, the size is set to 0 and each indexed JID key is removed. A missing
                // size reads as -1 and skips the loop. When no bare JID is stored, or it matches,
                // the stored slots are kept.
                if (bareJid != null && !bareJid.equals(mBareJid)) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove(SHARED_PREFERENCES_REMOTE_VIEWS_DESCRIPTOR_BARE_JID);
                    int size = sharedPreferences.getInt(SHARED_PREFERENCES_REMOTE_VIEWS_DESCRIPTORS_SIZE, -1);
                    editor.putInt(SHARED_PREFERENCES_REMOTE_VIEWS_DESCRIPTORS_SIZE, 0);
                    for (int i = 0; i < size; i++) {
                        editor.remove(SHARED_PREFERENCES_REMOTE_VIEWS_DESCRIPTOR_JID + i);
                    }
                    editor.commit();
                }
                // Loads at least three slots. A stored size of 0, or a missing one read as -1,
                // gives 3 empty slots; a stored size of 6 reads JID keys 0 to 5, and a missing key
                // makes that slot empty.
                int size = sharedPreferences.getInt(SHARED_PREFERENCES_REMOTE_VIEWS_DESCRIPTORS_SIZE, -1);
                if (size < MIN_REMOTE_VIEWS_DESCRIPTORS_SIZE) {
                    size = MIN_REMOTE_VIEWS_DESCRIPTORS_SIZE;
                }
                for (int i = 0; i < size; i++) {
                    String jid = sharedPreferences.getString(SHARED_PREFERENCES_REMOTE_VIEWS_DESCRIPTOR_JID + i, null);
                    mUpdatedRemoteViewsDescriptors.add(new RemoteViewsDescriptor(i, jid));
                }
            }
            // Runs on every ready event, first load or not. Bound slots get fresh avatar, nickname
            // and presence with the same fallbacks as elsewhere, and every slot, bound or empty,
            // is redrawn.
            for (int i = 0, remoteViewsDescriptorsSize = mUpdatedRemoteViewsDescriptors.size(); i < remoteViewsDescriptorsSize; i++) {
                RemoteViewsDescriptor remoteViewsDescriptor = mUpdatedRemoteViewsDescriptors.get(i);
                if (remoteViewsDescriptor.jid != null) {
                    remoteViewsDescriptor.avatar = getRosterService().getAvatar(remoteViewsDescriptor.jid);
                    if (remoteViewsDescriptor.avatar == null) {
                        remoteViewsDescriptor.avatar = mTwinseeApplication.getAnonymousAvatar();
                    }
                    remoteViewsDescriptor.nickname = getRosterService().getNickname(remoteViewsDescriptor.jid);
                    if (remoteViewsDescriptor.nickname == null) {
                        remoteViewsDescriptor.nickname = "";
                    }
                    remoteViewsDescriptor.presence = getRosterService().getPresence(remoteViewsDescriptor.jid);
                }
                remoteViewsDescriptor.update();
            }
        }
        // Called after leaving the lock; the host then publishes the refreshed working list
        // through onDataSetChanged.
        notifyAppWidgetViewDataChanged();
    }

    /**
     * These services are looked up through TwinseeContext on each call, not stored in fields.
     */
    public RosterService getRosterService() {
        return mTwinseeContext.getRosterService();
    }

    public AccountService getAccountService() {
        return mTwinseeContext.getAccountService();
    }

    public ConnectivityService getConnectivityService() {
        return mTwinseeContext.getConnectivityService();
    }

    /**
     * Resizes the working list and saves it. Three slots are appended when no slot is empty. The
     * last three are removed when they are all empty and at least one earlier slot is also empty,
     * which leaves one spare row.
     */
    private void update() {
        if (DEBUG) Log.d(LOG_TAG, "update");

        synchronized (mRemoteViewDescriptorsLock) {
            int remoteViewsDescriptorsSize = mUpdatedRemoteViewsDescriptors.size();
            boolean addDescriptors = true;
            int unknownNumber = 0;
            // unknownNumber counts empty slots. At index size-4, the last before the final three,
            // any count above 1 is capped to 1, so the total is at most 1 plus the empties among
            // the last three.
            for (int i = 0; i < remoteViewsDescriptorsSize; i++) {
                RemoteViewsDescriptor remoteViewsDescriptor = mUpdatedRemoteViewsDescriptors.get(i);
                if (remoteViewsDescriptor.jid == null) {
                    addDescriptors = false;
                    unknownNumber++;
                }
                // Example with 6 slots [a, empty, c, empty, empty, empty]: at i=2 the count is 1,
                // the last three add 3, and the total of 4 is over 3, so indices 5, 4 and 3 go,
                // leaving [a, empty, c]. With [a, b, c, empty, empty, empty] the total is 3 and
                // nothing is removed. With 3 slots, i never equals -1 and the total tops out at 3,
                // so a list of three is never shrunk.
                if (i == remoteViewsDescriptorsSize - REMOTE_VIEWS_DESCRIPTORS_STEP - 1 && unknownNumber > 1) {
                    unknownNumber = 1;
                }
            }
            if (DEBUG) Log.d(LOG_TAG, "update: addDescriptors=" + addDescriptors + " unknownNumber=" + unknownNumber);
            // Example: 3 slots, all bound, give addDescriptors true and append empty slots at
            // indices 3, 4 and 5.
            if (addDescriptors) {
                for (int i = remoteViewsDescriptorsSize; i < remoteViewsDescriptorsSize + REMOTE_VIEWS_DESCRIPTORS_STEP; i++) {
                    mUpdatedRemoteViewsDescriptors.add(new RemoteViewsDescriptor(i, null));
                }
            }
            if (unknownNumber > REMOTE_VIEWS_DESCRIPTORS_STEP) {
                // Removes from the end downward so the lower indices still to be removed stay in
                // place.
                for (int i = remoteViewsDescriptorsSize - 1; i >= remoteViewsDescriptorsSize - REMOTE_VIEWS_DESCRIPTORS_STEP; i--) {
                    mUpdatedRemoteViewsDescriptors.remove(i);
                }
            }

            // Saves the account, the new size and each slot's JID under its index. The key is
            // removed for empty slots so a reload sees them as empty. commit() writes
            // synchronously while the lock is still held.
            SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES, 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(SHARED_PREFERENCES_REMOTE_VIEWS_DESCRIPTOR_BARE_JID, mBareJid);
            int size = mUpdatedRemoteViewsDescriptors.size();
            editor.putInt(SHARED_PREFERENCES_REMOTE_VIEWS_DESCRIPTORS_SIZE, size);
            for (int i = 0; i < size; i++) {
                RemoteViewsDescriptor remoteViewsDescriptor = mUpdatedRemoteViewsDescriptors.get(i);
                if (remoteViewsDescriptor.jid != null) {
                    editor.putString(SHARED_PREFERENCES_REMOTE_VIEWS_DESCRIPTOR_JID + i, remoteViewsDescriptor.jid);
                } else {
                    editor.remove(SHARED_PREFERENCES_REMOTE_VIEWS_DESCRIPTOR_JID + i);
                }
            }
            editor.commit();
        }
    }

    /**
     * Returns a new grayscale copy of avatar and leaves the input unchanged. Each gray level is
     * 0.3 red + 0.59 green + 0.11 blue, truncated; red 200, green 100 and blue 50 give 60 + 59 +
     * 5.5 = 124.5, so 124 (0x7C), and the pixel becomes 0xFF7C7C7C. Source alpha is ignored and
     * alpha is forced to 0xFF.
     */
    Bitmap setOfflineBitmap(Bitmap avatar) {
        if (DEBUG) Log.d(LOG_TAG, "setOfflineBitmap: avatar=" + avatar);

        // Use int for calculations since the pixels are stored as int in the bitmap
        int verticalBars = avatar.getHeight();
        int horizontalBars = avatar.getWidth();
        int grayTemp;
        int red;
        int green;
        int blue;
        int alpha = 0xFF << 24;

        int[] pixels = new int[verticalBars * horizontalBars];
        // With the stride equal to the width, rows are packed back to back, so pixel (row, col)
        // sits at row * width + col.
        avatar.getPixels(pixels, 0, horizontalBars, 0, 0, horizontalBars, verticalBars);

        for (int row = 0; row < verticalBars; row++)
            for (int col = 0; col < horizontalBars; col++) {

                red = (0xFF & (pixels[row * horizontalBars + col] >> 16)) ;
                green = (0xFF & (pixels[row * horizontalBars + col] >> 8));
                blue = (0xFF & pixels[row * horizontalBars + col]);

                grayTemp = (int) ((red * 0.3) + (green * 0.59) + (blue * 0.11));

                red = grayTemp << 16;
                green = grayTemp << 8;
                blue = grayTemp;

                pixels[row * horizontalBars + col] = alpha | red | green | blue;
            }

        // RGB_565 has no alpha channel and keeps only 5 or 6 bits per colour, so the stored gray
        // levels are coarser than the computed ones.
        Bitmap resultBitmap = Bitmap.createBitmap(horizontalBars, verticalBars, Bitmap.Config.RGB_565);
        resultBitmap.setPixels(pixels, 0, horizontalBars, 0, 0, horizontalBars, verticalBars);

        return resultBitmap;
    }

    /**
     * Tells every placed TwinseeWidgetProvider instance that the grid's data changed, which makes
     * the host call the factory's onDataSetChanged and then read the items again.
     */
    void notifyAppWidgetViewDataChanged() {
        if (DEBUG) Log.d(LOG_TAG, "notifyAppWidgetViewDataChanged");

        ComponentName componentName = new ComponentName(getApplicationContext(), TwinseeWidgetProvider.class);
        int[] appWidgetIds = mAppWidgetManager.getAppWidgetIds(componentName);
        if (appWidgetIds != null) {
            mAppWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_grid_view);
            if (DEBUG) Log.d(LOG_TAG, "AppWidgetManager.notifyAppWidgetViewDataChanged " + appWidgetIds.length);
        } else {
            if (DEBUG) Log.d(LOG_TAG, "No AppWidgetIds");
        }
    }
}
