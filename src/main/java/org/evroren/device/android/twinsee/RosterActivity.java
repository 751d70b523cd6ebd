/*
 * Shows the signed-in account as a list header, buddy circles as groups and their buddies as
 * children, and the account presence as an action-bar drop-down. A selection is kept as two
 * positions plus the matching circle and buddy objects. The header, the list clicks, the button
 * listeners, the options menu and sign-in handling all share that selection, and it drives row
 * highlighting and the chat pane. Local broadcasts and context observer callbacks (run on the UI
 * thread) refresh the two parallel lists and redraw through the adapter. Chat opens as a fragment
 * when the layout shows a chat pane, otherwise as its own activity.
 */
package org.evroren.device.android.twinsee;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;
import org.evroren.device.android.evroren.AccountService;
import org.evroren.device.android.evroren.RosterService.Buddy;
import org.evroren.device.android.evroren.RosterService.BuddyCircle;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.toolbox.EvrorenActivity;
import org.evroren.device.android.twinsee.context.TwinseeContext;
import org.evroren.device.android.twinsee.util.TwinseeExpandableListActivity;

public class RosterActivity extends TwinseeExpandableListActivity {
    private static final String LOG_TAG = "RosterActivity";
    /**
     * Every log call in this class is guarded by this flag, so with false none of them run.
     */
    private static final boolean DEBUG = false;

    /**
     * Highlight colour for the selected row or the header. It is static but is read from resources
     * again in each onCreate, before any view uses it.
     */
    private static int sColorHoloBlueLight;

    /**
     * Set by onResume and cleared by onPause. The connection callbacks read it so that their
     * toasts appear only while this screen is in front.
     */
    private volatile boolean mResumed = false;
    /**
     * Tracks the link state so that onConnect toasts only on a change from disconnected to
     * connected. onDisconnect sets it back to false.
     */
    private volatile boolean mConnected = false;
    /**
     * One-shot request set in onSignIn for a buddy named by a chat notification intent. It makes
     * getChildView click that buddy's chat button the next time the row is bound.
     */
    private boolean mShowChatFragment = false;
    private ActionBar mActionBar;
    /**
     * Header row views. updateBuddies and onSignIn write the nickname and avatar into them, and
     * setPresence writes the presence icon.
     */
    private View mHeadView;
    private TextView mHeadTextView;
    private ImageView mHeadImageView;
    private ImageView mHeadAvatar;
    /**
     * Selection as list positions. Both -1 means the header, that is the account itself. A group
     * with child -1 means a circle, and both set means a buddy within that circle. The options
     * menu picks its target screen from these values.
     */
    private int mSelectedGroupPosition;
    private int mSelectedChildPosition;
    /**
     * List view state saved at each selection change and restored by onConfigurationChanged after
     * it rebuilds the layout, so group expansion and scroll carry over.
     */
    private Parcelable mBuddiesExpandableListViewState;
    private ExpandableListView mBuddiesExpandableListView;
    private BaseExpandableListAdapter mBaseExpandableListAdapter;
    /**
     * Objects behind the selected positions. onSignIn compares their name and jid with the
     * refreshed lists to detect a position that now holds something else.
     */
    private BuddyCircle mSelectedCircleTuple;
    private Buddy mSelectedBuddyTuple;
    /**
     * Parallel lists: entry i of mSortedBuddies holds the buddies of circle i. The adapter indexes
     * both with the same group position, so they must be replaced together, as updateBuddies does.
     */
    private ArrayList<BuddyCircle> mSortedCircleTuples;
    private ArrayList<ArrayList<Buddy>> mSortedBuddies;
    /**
     * Presence last shown in the drop-down and header. While it is OFFLINE the drop-down refuses
     * user changes.
     */
    private AccountService.Presence mPresence;
    private NotificationManager mNotificationManager;
    /**
     * Kept so that onDestroy can remove the same observer instance it registered.
     */
    private TwinseeContextObserver mTwinseeContextObserver;

    @Override
    public void onCreate(Bundle bundle) {
        //
        //  General activity stuff
        //

        super.onCreate(bundle);

        getTwinseeApplication().restart();

        //
        // Initialise static members
        //

        sColorHoloBlueLight = getResources().getColor(android.R.color.holo_blue_light);

        //
        //  Now; GUI stuff
        //

        setContentView(R.layout.roster_activity);

        mActionBar = getActionBar();

        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // The drop-down lists presences by position. A position becomes a presence through
        // actionBarAdapterPositionToPresence, and a presence becomes a position through its enum
        // ordinal, so the enum order fixes the item order.
        mActionBar.setListNavigationCallbacks(new BaseAdapter() {
            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public int getCount() {
                if (DEBUG)
                    Log.d(LOG_TAG, ".onCreate.getCount");

                // One entry fewer than Presence has constants. For example, five constants give
                // positions 0 to 3.
                return (AccountService.Presence.values().length - 1);
            }

            @Override
            public Object getItem(int position) {
                if (DEBUG)
                    Log.d(LOG_TAG, ".onCreate.getItem: position=" + position);
                AccountService.Presence presence = actionBarAdapterPositionToPresence(position);

                return getTwinseeApplication().getPresenceDescription(presence);
            }

            @Override
            public long getItemId(int position) {
                if (DEBUG)
                    Log.d(LOG_TAG, ".onCreate.getItemId: position=" + position);

                // Ids equal positions. This matches hasStableIds because the entries come from a
                // fixed enum.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (DEBUG)
                    Log.d(LOG_TAG, ".onCreate.getView: position=" + position + ", convertView=" + convertView + ", parent=" +
                            parent);

                // Recycled rows are reused, and only their text and icon are rewritten.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(
                            R.layout.roster_activity_status, parent, false);
                }
                AccountService.Presence presence = actionBarAdapterPositionToPresence(position);

                TextView status = (TextView) convertView.findViewById(R.id.roster_activity_status_text);

                status.setText(getTwinseeApplication().getPresenceDescription(presence));

                ImageView imageView = (ImageView) convertView.findViewById(R.id.roster_activity_status_image);

                imageView.setImageBitmap(getTwinseeApplication().getPresenceIcon(presence));

                return convertView;
            }
        }, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                if (DEBUG)
                    Log.d(LOG_TAG, ".onCreate.onNavigationItemSelected: itemPosition=" + itemPosition + ", itemId=" + itemId);

                // Any selection in the drop-down first dismisses all notifications this app has
                // posted.
                mNotificationManager.cancelAll();


                AccountService.Presence presence = actionBarAdapterPositionToPresence(itemPosition);

                // While offline the user cannot pick a presence: reapplying mPresence moves the
                // drop-down back to the OFFLINE item. A different choice first updates the header
                // and drop-down. It is then sent to the account service only when the context has
                // an Evroren instance. A failure goes to onFailure and the local display keeps the
                // new value.
                if (mPresence == AccountService.Presence.OFFLINE)
                    setPresence(mPresence);

                else if (mPresence != presence) {
                    setPresence(presence);

                    if (getTwinseeContext().hasEvroren())
                        try {
                            getTwinseeContext().getAccountService().setPresence(presence);

                        } catch (EvrorenException evrorenException) {
                            if (DEBUG)
                                Log.d(LOG_TAG, ".onCreate.onNavigationItemSelected: EvrorenException=" + evrorenException);

                            onFailure(evrorenException);
                        }
                }

                // Returning true marks the navigation selection as handled.
                return true;
            }
        });
        // Inflated against the list so its layout parameters fit, but not attached here;
        // initExpandableListView adds it as the list header. It must exist before that call.
        mHeadView = getLayoutInflater().inflate(R.layout.roster_activity_head, getExpandableListView(),
                false);
        mHeadTextView = (TextView) mHeadView.findViewById(R.id.roster_activity_head_text);
        mHeadImageView = (ImageView) mHeadView.findViewById(R.id.roster_activity_head_image);
        mHeadAvatar = (ImageView) mHeadView.findViewById(R.id.roster_activity_head_avatar);
        // The header starts highlighted because the initial selection, set below, is the account
        // itself.
        mHeadView.setBackgroundColor(sColorHoloBlueLight);
        mHeadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DEBUG)
                    Log.d(LOG_TAG, ".onCreate.onClick: view=" + view);
                // Tapping the header resets the selection to the account (-1, -1), saves the list
                // state, drops the selected objects and redraws so that only the header stays
                // highlighted. It then removes any chat fragment, since no buddy is selected any
                // more.
                view.setBackgroundColor(sColorHoloBlueLight);
                mSelectedGroupPosition  = -1;
                mSelectedChildPosition = -1;
                mBuddiesExpandableListViewState = mBuddiesExpandableListView.onSaveInstanceState();
                mSelectedBuddyTuple = null;
                mSelectedCircleTuple = null;
                mBaseExpandableListAdapter.notifyDataSetChanged();

                ChatFragment lChatFragment = (ChatFragment) getFragmentManager().findFragmentById(
                        R.id.roster_activity_chat_fragment);
                if (lChatFragment != null) {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.remove(lChatFragment);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.commit();
                }
            }
        });

        mSelectedGroupPosition = -1;
        mSelectedChildPosition = -1;

        // Must run after mHeadView exists, because it adds the header to the list view and
        // installs the click listeners.
        initExpandableListView();

        // Empty until updateBuddies fills them, so the adapter reports zero groups at first.
        mSortedCircleTuples = new ArrayList<>();
        mSortedBuddies = new ArrayList<>();
        // Reads the parallel lists directly by position. A change to them shows only after
        // notifyDataSetChanged is called.
        mBaseExpandableListAdapter = new BaseExpandableListAdapter() {
            @Override
            public Object getChild(int groupPosition, int childPosition) {
                return mSortedBuddies.get(groupPosition).get(childPosition);
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                // hasStableIds returns true, so these buddy and circle ids must stay the same for
                // a given entry across refreshes.
                return mSortedBuddies.get(groupPosition).get(childPosition).id;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                     View convertView, ViewGroup parent) {
                if (DEBUG)
                    Log.d(LOG_TAG, ".onCreate.getChildView: groupPosition=" + groupPosition + ", childPosition=" + childPosition + ", isLastChild=" + isLastChild + ", convertView=" + convertView +
                            ", parent=" + parent);

                if (convertView == null)
                    convertView = getLayoutInflater().inflate(R.layout.roster_activity_buddy,
                            parent, false);
                // Only the child whose group and child positions both match is highlighted. Every
                // other row, recycled or not, is reset to transparent so that it does not keep a
                // stale highlight.
                if (mSelectedGroupPosition == groupPosition && mSelectedChildPosition == childPosition)
                    convertView.setBackgroundColor(sColorHoloBlueLight);
                else
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                Buddy buddy = mSortedBuddies.get(groupPosition).get(childPosition);
                TextView nickname = (TextView) convertView.findViewById(R.id.roster_activity_buddy_nickname);

                nickname.setText(buddy.nickname);

                ImageView status = (ImageView) convertView.findViewById(R.id.roster_activity_buddy_status);

                status.setImageBitmap(getTwinseeApplication().getBuddyPresenceIcon(buddy.presence));

                ImageView avatar = (ImageView) convertView.findViewById(R.id.roster_activity_buddy_avatar);

                // The avatar may be the anonymous one if the receiver found none for this jid.
                avatar.setImageBitmap(buddy.avatar);

                ImageButton chatImageButtonView = (ImageButton) convertView.findViewById(R.id.roster_activity_buddy_chat_button);

                // A new listener is made at each bind and captures this row's positions, so a
                // recycled row acts on the buddy it now shows.
                chatImageButtonView.setOnClickListener(new ChatButtonListener(groupPosition, childPosition));
                // Consumes the one-shot request from onSignIn. The flag is cleared before the
                // click, so the redraw that the click triggers through notifyDataSetChanged cannot
                // click again.
                if (mShowChatFragment && mSelectedGroupPosition == groupPosition && mSelectedChildPosition == childPosition) {
                    mShowChatFragment = false;

                    chatImageButtonView.performClick();
                }
                ImageButton imageButtonView = (ImageButton) convertView.findViewById(R.id.roster_activity_buddy_video_button);

                // Same position capture as the chat button, for starting a video call.
                imageButtonView.setOnClickListener(new VideoButtonListener(groupPosition, childPosition));

                return convertView;
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                return mSortedBuddies.get(groupPosition).size();
            }

            @Override
            public Object getGroup(int groupPosition) {
                return mSortedCircleTuples.get(groupPosition);
            }

            @Override
            public int getGroupCount() {
                return mSortedCircleTuples.size();
            }

            @Override
            public long getGroupId(int groupPosition) {
                return mSortedCircleTuples.get(groupPosition).id;
            }

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                     ViewGroup parent) {
                if (DEBUG)
                    Log.d(LOG_TAG, ".onCreate.getGroupView: groupPosition=" + groupPosition + ", isExpanded=" + isExpanded + ", convertView=" + convertView + ", parent=" +
                            parent);

                if (convertView == null)
                    convertView = getLayoutInflater().inflate(R.layout.roster_activity_circle,
                            parent, false);
                // A circle row is highlighted only when its group is selected with no child, so
                // the circle of a selected buddy stays plain.
                if (mSelectedGroupPosition == groupPosition && mSelectedChildPosition == -1)
                    convertView.setBackgroundColor(sColorHoloBlueLight);
                else
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                BuddyCircle circleTuple = mSortedCircleTuples.get(groupPosition);
                TextView textView = (TextView) convertView.findViewById(R.id.roster_activity_circle_name);

                textView.setText(circleTuple.name);

                return convertView;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                // Every buddy row is selectable, so the child click listener set in
                // initExpandableListView always fires.
                return true;
            }
        };
        mBuddiesExpandableListView.setAdapter(mBaseExpandableListAdapter);
        mNotificationManager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);

        //
        //  Now; services stuff
        //

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DEBUG)
                    Log.d(LOG_TAG, ".onCreate.onReceive: context=" + context + ", intent=" + intent);

                // When the roster service has no avatar for the jid, the anonymous avatar is used.
                // The scan covers every circle because one jid may be listed in several circles.
                // The break leaves only the inner loop, so the first match in each circle is
                // updated.
                if ("org.evroren.device.android.evroren.action.AVATAR_UPDATED".equals(intent.getAction())) {
                    String jid = intent.getStringExtra("org.evroren.device.android.evroren.Jid");
                    Bitmap avatar = getTwinseeContext().getRosterService().getAvatar(jid);


                    if (avatar == null) {
                        avatar = getTwinseeApplication().getAnonymousAvatar();
                    }
                    for (int i = 0, iSize = mSortedCircleTuples.size(); i < iSize; i++) {
                        ArrayList<Buddy> buddies = mSortedBuddies.get(i);

                        for (int j = 0, jSize = buddies.size(); j < jSize; j++) {
                            Buddy buddy = buddies.get(j);

                            if (jid.equals(buddy.jid)) {
                                buddy.avatar = avatar;

                                break;
                            }
                        }
                    }
                    mBaseExpandableListAdapter.notifyDataSetChanged();

                } else if ("org.evroren.device.android.evroren.action.BUDDIES_ADDED".equals(intent.getAction())) {

                    // All three roster-change actions rebuild both lists from the roster service
                    // through updateBuddies.
                    updateBuddies();
                } else if ("org.evroren.device.android.evroren.action.BUDDIES_DELETED".equals(intent.getAction())) {

                    updateBuddies();
                } else if ("org.evroren.device.android.evroren.action.BUDDIES_UPDATED".equals(intent.getAction())) {

                    updateBuddies();
                } else if ("org.evroren.device.android.evroren.action.PRESENCE_UPDATED".equals(intent.getAction())) {
                    String jid = intent.getStringExtra("org.evroren.device.android.evroren.Jid");
                    int presence = intent.getIntExtra("org.evroren.device.android.evroren.Presence", -1);

                    // A missing Jid extra, or a missing Presence extra (read as the -1 default),
                    // skips both the update and the redraw.
                    if (jid != null && presence != -1) {
                        // The int from the broadcast is converted back to Buddy.Presence once. It
                        // is then applied to each circle's first matching buddy, as with avatars.
                        Buddy.Presence buddyPresence = Buddy.Presence.presence(presence);

                        for (int i = 0, iSize = mSortedCircleTuples.size(); i < iSize; i++) {
                            ArrayList<Buddy> buddies = mSortedBuddies.get(i);

                            for (int j = 0, jSize = buddies.size(); j < jSize; j++) {
                                Buddy buddy = buddies.get(j);

                                if (jid.equals(buddy.jid)) {
                                    buddy.presence = buddyPresence;
                                    break;
                                }
                            }
                        }
                        mBaseExpandableListAdapter.notifyDataSetChanged();
                    }
                } else if ("org.evroren.device.android.evroren.action.NEW_CHAT_MESSAGE".equals(intent.getAction())) {
                    // -1 is the id used when the extra is absent. newChatMessage only logs the id.
                    long id = intent.getLongExtra("org.evroren.device.android.evroren.Id", -1L);
                    String jid = intent.getStringExtra("org.evroren.device.android.evroren.Jid");

                    newChatMessage(jid, id);
                }
            }
        };

        // The observer is registered only while the application is running. onDestroy removes it
        // in either case.
        mTwinseeContextObserver = new TwinseeContextObserver();
        if (getTwinseeApplication().isRunning())
            getTwinseeContext().setObserver(mTwinseeContextObserver);
        // The screen counts as connected only when there is both an Evroren instance and a live
        // connection. Then the account's current presence is shown. Otherwise the drop-down and
        // header show OFFLINE, which also locks the drop-down.
        if (getTwinseeContext().hasEvroren() && getTwinseeContext().getConnectivityService().isConnected()) {
            mConnected = true;

            setPresence(getTwinseeContext().getAccountService().getPresence());
        }
        if (!mConnected)
            setPresence(AccountService.Presence.OFFLINE);

        // Each action added here has a branch in the receiver above; an action added without a
        // branch would be received and ignored.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("org.evroren.device.android.evroren.action.AVATAR_UPDATED");
        intentFilter.addAction("org.evroren.device.android.evroren.action.BUDDIES_ADDED");
        intentFilter.addAction("org.evroren.device.android.evroren.action.BUDDIES_UPDATED");
        intentFilter.addAction("org.evroren.device.android.evroren.action.BUDDIES_DELETED");
        intentFilter.addAction("org.evroren.device.android.evroren.action.PRESENCE_UPDATED");
        intentFilter.addAction("org.evroren.device.android.evroren.action.NEW_CHAT_MESSAGE");
        setLocalReceiver(broadcastReceiver, intentFilter);
    }

    //
    //  Menus
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (DEBUG)
            Log.d(LOG_TAG, ".onCreateOptionsMenu: menu=" + menu);

        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.roster_activity_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (DEBUG)
            Log.d(LOG_TAG, ".onOptionsItemSelected: menuItem=" + menuItem);

        Intent intent = new Intent();

        // The add, edit and delete items pass circle names as one comma-joined string built by
        // getAllCircles or getCircles.
        switch (menuItem.getItemId()) {

            case R.id.roster_activity_menuitem_sign_out:
                getTwinseeContext().getAccountService().signOut();
                getEvrorenApplication().stop();
                mNotificationManager.cancelAll();
                finish();

                return true;

            case R.id.roster_activity_menuitem_add:
                // Add passes every current circle name, comma-joined.
                intent.putExtra("org.evroren.device.android.twinsee.AllCircles", getAllCircles());
                intent.setClass(this, AddBuddyActivity.class);
                startActivity(intent);

                return true;

            case R.id.roster_activity_menuitem_edit:
                // The edit target follows the selection. The header (-1, -1) opens account
                // editing, and a circle opens circle editing by name. A buddy opens buddy editing
                // with its jid, nickname, its own circles and all circles; for example, a buddy
                // listed in Family and Work sends Circles as "Family,Work".
                if (mSelectedGroupPosition == -1 && mSelectedChildPosition == -1) {
                    intent.setClass(this, EditAccountActivity.class);
                    startActivity(intent);

                    return true;
                }
                if (mSelectedChildPosition == -1) {
                    intent.putExtra("org.evroren.device.android.twinsee.CircleName", mSelectedCircleTuple.name);
                    intent.setClass(this, EditCircleActivity.class);
                    startActivity(intent);

                    return true;
                }
                intent.putExtra("org.evroren.device.android.twinsee.JId", mSelectedBuddyTuple.jid);
                intent.putExtra("org.evroren.device.android.twinsee.Nickname", mSelectedBuddyTuple.nickname);
                intent.putExtra("org.evroren.device.android.twinsee.Circles", getCircles(mSelectedBuddyTuple.jid));
                intent.putExtra("org.evroren.device.android.twinsee.AllCircles", getAllCircles());
                intent.setClass(this, EditBuddyActivity.class);
                startActivity(intent);

                return true;

            case R.id.roster_activity_menuitem_delete:
                // Delete always opens RemoveItemActivity, and the extras name the target. There
                // are none for the header and a circle name for a circle. For a buddy it gets jid,
                // nickname and the selected circle's name.
                if (mSelectedGroupPosition == -1 && mSelectedChildPosition == -1) {
                    intent.setClass(this, RemoveItemActivity.class);
                    startActivity(intent);

                    return true;
                }
                if (mSelectedChildPosition == -1) {
                    intent.putExtra("org.evroren.device.android.twinsee.CircleName", mSelectedCircleTuple.name);
                    intent.setClass(this, RemoveItemActivity.class);
                    startActivity(intent);

                    return true;
                }
                intent.putExtra("org.evroren.device.android.twinsee.Jid", mSelectedBuddyTuple.jid);
                intent.putExtra("org.evroren.device.android.twinsee.Nickname", mSelectedBuddyTuple.nickname);
                intent.putExtra("org.evroren.device.android.twinsee.CircleName", mSelectedCircleTuple.name);
                intent.setClass(this, RemoveItemActivity.class);
                startActivity(intent);

                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    //
    //  Activity life cycle
    //

    @Override
    protected void onPause() {
        if (DEBUG)
            Log.d(LOG_TAG, ".onPause");

        super.onPause();

        // From here on, connection changes no longer show toasts.
        mResumed = false;
        // Without a listener, new chat messages are notified while the roster is not on screen.
        if (getTwinseeContext().hasEvroren())
            getTwinseeContext().getChatService().hasMessageListener(false);
    }

    @Override
    protected void onResume() {
        if (DEBUG)
            Log.d(LOG_TAG, ".onResume");

        //
        //  General activity stuff
        //

        super.onResume();

        // On return the message listener is turned back on, and presence and both lists are
        // re-read from the services.
        mResumed = true;
        if (getTwinseeApplication().isRunning()) {
            if (getTwinseeContext().hasEvroren()) {
                getTwinseeContext().getChatService().hasMessageListener(true);
                setPresence(getTwinseeContext().getAccountService().getPresence());

                updateBuddies();
            }
        } else {
            // When the application is no longer running, this screen stops it and finishes instead
            // of showing the roster.
            getTwinseeApplication().stop();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // After removal, later context callbacks no longer post work to this destroyed activity.
        getTwinseeContext().removeObserver(mTwinseeContextObserver);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (DEBUG)
            Log.d(LOG_TAG, ".onConfigurationChanged: configuration=" + configuration);

        //
        //  General activity stuff
        //

        super.onConfigurationChanged(configuration);

        // This activity rebuilds its own layout on a configuration change, so the list view is
        // new. The header and listeners are added to it and the existing adapter and data are
        // reattached. The state saved at the last selection change then restores group expansion
        // and scroll.
        setContentView(R.layout.roster_activity);
        initExpandableListView();
        mBuddiesExpandableListView.setAdapter(mBaseExpandableListAdapter);
        if (mBuddiesExpandableListViewState != null)
            getExpandableListView().onRestoreInstanceState(mBuddiesExpandableListViewState);
        {
            ViewGroup viewGroup = (ViewGroup) findViewById(
                    R.id.roster_activity_linear_layout);

            viewGroup.invalidate();
        }
        // A selected buddy is opened in ChatActivity when the new layout has no visible chat pane.
        // When a pane is visible, nothing is started here.
        if (mSelectedBuddyTuple != null) {
            View view = findViewById(R.id.roster_activity_chat_fragment);
            boolean dualPane;

            if (view != null && view.getVisibility() == View.VISIBLE) {
                dualPane = true;

            } else {
                dualPane = false;
            }
            if (!dualPane) {
                Intent intent = new Intent();

                intent.setClass(this, ChatActivity.class);
                intent.putExtra("org.evroren.device.android.evroren.Jid", mSelectedBuddyTuple.jid);
                startActivity(intent);
            }
        }
    }

    //
    //  Call back methods related to @link TwinseeContextObserver
    //

    private void onEvrorenReady() {
        if (DEBUG)
            Log.d(LOG_TAG, ".onEvrorenReady");

        // Turns the chat service's message listener on once Evroren is ready, as onResume does
        // when it is already available.
        getTwinseeContext().getChatService().hasMessageListener(true);
    }

    private void onEvrorenContextReady() {
        if (DEBUG)
            Log.d(LOG_TAG, ".onEvrorenContextReady");
    }

    private void onSignIn() {
        if (DEBUG)
            Log.d(LOG_TAG, ".onSignIn");

        // Sign-in refreshes the header, the presence and both lists before any selection is
        // checked against them.
        mHeadTextView.setText(getTwinseeContext().getAccountService().getNickname());

        setPresence(getTwinseeContext().getAccountService().getPresence());

        updateBuddies();

        ChatFragment lChatFragment = (ChatFragment) getFragmentManager().findFragmentById(
                R.id.roster_activity_chat_fragment);

        {
            Intent intent = getIntent();

            // When the activity was started for a new chat message, the intent is replaced so that
            // a later sign-in does not repeat this. The first buddy with that jid, scanning
            // circles in order, becomes the selection. Its group is expanded, and
            // mShowChatFragment makes getChildView open its chat when that row is bound. If no
            // buddy matches, the checks below run as usual.
            if ("org.evroren.device.android.evroren.action.NEW_CHAT_MESSAGE".equals(intent.getAction())) {
                String jid = intent.getStringExtra("org.evroren.device.android.evroren.Jid");

                setIntent(new Intent());
                for (int i = 0, iSize = mSortedCircleTuples.size(); i < iSize; i++) {
                    ArrayList<Buddy> buddies = mSortedBuddies.get(i);

                    for (int j = 0, jSize = buddies.size(); j < jSize; j++) {
                        Buddy buddy = buddies.get(j);

                        if (jid.equals(buddy.jid)) {
                            mHeadView.setBackgroundColor(Color.TRANSPARENT);
                            mSelectedGroupPosition = i;
                            mSelectedChildPosition = j;
                            mSelectedBuddyTuple = mSortedBuddies.get(i).get(j);
                            mSelectedCircleTuple = mSortedCircleTuples.get(mSelectedGroupPosition);
                            mBuddiesExpandableListView.expandGroup(i);
                            // Passing true also expands the group, so the selected buddy's row can
                            // be shown and bound.
                            setSelectedChild(i, j, true);
                            mShowChatFragment = true;
                            mBaseExpandableListAdapter.notifyDataSetChanged();

                            // Returning here skips the validity check and the fragment handling
                            // below, because the selection was just taken from the fresh lists.
                            return;
                        }
                    }
                }
            }
        }
        // A selection whose circle or buddy is no longer at its position after the sign-in is
        // cleared here and the screen returns to the header state, the same as a click on the header.
        if ((mSelectedGroupPosition != -1 || mSelectedCircleTuple != null) && (mSelectedGroupPosition < 0 || mSelectedGroupPosition >= mSortedCircleTuples.size() ||
                !mSelectedCircleTuple.name.equals(mSortedCircleTuples.get(mSelectedGroupPosition).name)) || (mSelectedChildPosition != -1 || mSelectedBuddyTuple != null) && (mSelectedChildPosition < 0 ||
                mSelectedChildPosition >= mSortedBuddies.get(mSelectedGroupPosition).size() || !mSelectedBuddyTuple.jid.equals(mSortedBuddies.get(
                        mSelectedGroupPosition).get(mSelectedChildPosition).jid))) {
            // For example, a circle selected at group 3 fails the range check (3 >= 3) after a
            // refresh that leaves three circles, and the selection returns to the header.
            mHeadView.setBackgroundColor(sColorHoloBlueLight);
            mSelectedGroupPosition = -1;
            mSelectedChildPosition = -1;
            mBuddiesExpandableListViewState = mBuddiesExpandableListView.onSaveInstanceState();
            mSelectedBuddyTuple = null;
            mSelectedCircleTuple = null;
            mBaseExpandableListAdapter.notifyDataSetChanged();

            lChatFragment = (ChatFragment) getFragmentManager().findFragmentById(R.id.roster_activity_chat_fragment);
            if (lChatFragment != null) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                fragmentTransaction.remove(lChatFragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                fragmentTransaction.commit();
            }
        }
        // A buddy selection that is still valid gets a fresh chat fragment for its jid on a
        // dual-pane layout, after any existing fragment is removed.
        if (mSelectedBuddyTuple != null) {
            View view = findViewById(R.id.roster_activity_chat_fragment);
            boolean dualPane;

            if (view != null && view.getVisibility() == View.VISIBLE) {
                dualPane = true;

            } else {
                dualPane = false;
            }
            if (dualPane) {
                lChatFragment = (ChatFragment) getFragmentManager().findFragmentById(R.id.roster_activity_chat_fragment);
                if (lChatFragment != null) {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                    fragmentTransaction.remove(lChatFragment);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.commit();
                }
                lChatFragment = ChatFragment.newInstance(mSelectedBuddyTuple.jid);

                {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                    fragmentTransaction.replace(R.id.roster_activity_chat_fragment, lChatFragment);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.commit();
                }
            }
        }
    }

    private void onConnect() {
        if (DEBUG)
            Log.d(LOG_TAG, ".onConnect");

        // Only a change from disconnected to connected shows a toast, and only while the screen is
        // resumed.
        if (!mConnected) {
            mConnected = true;

            if (mResumed)
                toast(getString(R.string.twinsee_application_connected));
        }
    }

    private void onDisconnect() {
        if (DEBUG)
            Log.d(LOG_TAG, ".onDisconnect");

        mConnected = false;

        if (mResumed)
            toast(getString(R.string.twinsee_application_not_connected));

        // Every listed buddy is also marked offline locally. Real values come back with later
        // PRESENCE_UPDATED broadcasts or with the new Buddy objects that updateBuddies loads.
        setPresence(AccountService.Presence.OFFLINE);

        for (int i = 0, iSize = mSortedCircleTuples.size(); i < iSize; i++) {
            ArrayList<Buddy> buddies = mSortedBuddies.get(i);

            for (int j = 0, jSize = buddies.size(); j < jSize; j++) {
                Buddy buddy = buddies.get(j);

                buddy.presence = Buddy.Presence.OFFLINE;
            }
        }
        mBaseExpandableListAdapter.notifyDataSetChanged();
    }

    //
    //  Methods related to @link TwinseeContextObserver
    //

    private class TwinseeContextObserver extends TwinseeContext.DefaultObserver {

        @Override
        public void onEvrorenReady() {
            if (DEBUG)
                Log.d(LOG_TAG, ".TwinseeContextObserver.onEvrorenReady");

            // Each callback reposts to the UI thread with runOnUiThread. The activity methods that
            // touch views and the shared lists then run there, whichever thread the context calls
            // from.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RosterActivity.this.onEvrorenReady();
                }
            });
        }

        @Override
        public void onEvrorenContextReady() {
            if (DEBUG)
                Log.d(LOG_TAG, ".TwinseeContextObserver.onEvrorenContextReady");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RosterActivity.this.onEvrorenContextReady();
                }
            });
        }

        @Override
        public void onConnect() {
            if (DEBUG)
                Log.d(LOG_TAG, ".TwinseeContextObserver.onConnect");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RosterActivity.this.onConnect();
                }
            });
        }

        @Override
        public void onDisconnect() {
            if (DEBUG)
                Log.d(LOG_TAG, ".TwinseeContextObserver.onDisconnect");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RosterActivity.this.onDisconnect();
                }
            });
        }

        @Override
        public void onSignIn() {
            if (DEBUG)
                Log.d(LOG_TAG, ".TwinseeContextObserver.onSignIn");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RosterActivity.this.onSignIn();
                }
            });
        }
    }

    //
    //  Internal methods
    //

    private void initExpandableListView() {
        if (DEBUG)
            Log.d(LOG_TAG, ".initExpandableListView");

        // Runs from onCreate and again after each layout rebuild. It binds the current list view,
        // adds the header as a selectable row without a divider and installs the click listeners.
        mBuddiesExpandableListView = getExpandableListView();
        mBuddiesExpandableListView.addHeaderView(mHeadView, null, true);
        mBuddiesExpandableListView.setHeaderDividersEnabled(false);
        mBuddiesExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view,
                                        int groupPosition, int childPosition, long id) {
                if (DEBUG)
                    Log.d(LOG_TAG, ".initExpandableListView.onChildClick: expandableListView=" + expandableListView + ", view=" + view + ", groupPosition=" + groupPosition + ", childPosition=" +
                            childPosition + ", id=" + id);

                // Tapping a buddy row only selects it and removes any open chat fragment; a chat
                // opens only through the row's chat button. Returning true consumes the click.
                mHeadView.setBackgroundColor(Color.TRANSPARENT);
                mSelectedGroupPosition = groupPosition;
                mSelectedChildPosition = childPosition;
                mBuddiesExpandableListViewState = mBuddiesExpandableListView.onSaveInstanceState();
                mSelectedBuddyTuple = mSortedBuddies.get(mSelectedGroupPosition).get(mSelectedChildPosition);
                mSelectedCircleTuple = mSortedCircleTuples.get(mSelectedGroupPosition);
                mBaseExpandableListAdapter.notifyDataSetChanged();


                ChatFragment lChatFragment = (ChatFragment) getFragmentManager().findFragmentById(R.id.roster_activity_chat_fragment);
                if (lChatFragment != null) {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                    fragmentTransaction.remove(lChatFragment);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.commit();
                }

                return true;
            }
        });
        mBuddiesExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view,
                                        int groupPosition, long id) {
                if (DEBUG)
                    Log.d(LOG_TAG, ".initExpandableListView.onGroupClick: expandableListView=" + expandableListView + ", view=" + view + ", groupPosition=" + groupPosition + ", id=" +
                            id);

                // Tapping a group selects the circle and clears any buddy selection. Returning
                // false lets the list still expand or collapse the group.
                mHeadView.setBackgroundColor(Color.TRANSPARENT);
                mSelectedGroupPosition  = groupPosition;
                mSelectedChildPosition = -1;
                mBuddiesExpandableListViewState = mBuddiesExpandableListView.onSaveInstanceState();
                mSelectedBuddyTuple = null;
                mSelectedCircleTuple = mSortedCircleTuples.get(mSelectedGroupPosition);
                mBaseExpandableListAdapter.notifyDataSetChanged();

                ChatFragment lChatFragment = (ChatFragment) getFragmentManager().findFragmentById(
                        R.id.roster_activity_chat_fragment);
                if (lChatFragment != null) {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                    fragmentTransaction.remove(lChatFragment);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.commit();
                }

                return false;
            }
        });
    }

    /**
     * Joins, in circle order and separated by commas, the names of every circle that lists jid.
     * The result is empty when no circle lists it; a buddy in Family and Work gives "Family,Work".
     */
    private String getCircles(String jid) {
        if (DEBUG)
            Log.d(LOG_TAG, ".getCircles: jid=" + jid);

        String circles = "";

        for (int i = 0, iSize = mSortedBuddies.size(); i < iSize; i++) {
            ArrayList<Buddy> buddies = mSortedBuddies.get(i);

            for (int j = 0, jSize = buddies.size(); j < jSize; j++) {
                Buddy buddy = buddies.get(j);

                if (jid.equals(buddy.jid)) {
                    if (circles.isEmpty())
                        circles += mSortedCircleTuples.get(i).name;

                    else
                        circles += ("," + mSortedCircleTuples.get(i).name);
                }
            }
        }

        return circles;
    }

    /**
     * Comma-joined names of all circles in list order, or an empty string when there are none. For
     * example, circles Family and Work give "Family,Work".
     */
    private String getAllCircles() {
        if (DEBUG)
            Log.d(LOG_TAG, ".getAllCircles");

        String circles = "";

        for (BuddyCircle circleTuple : mSortedCircleTuples) {
            if (circles.isEmpty())
                circles += circleTuple.name;

            else
                circles += ("," + circleTuple.name);
        }

        return circles;
    }

    private int presenceToActionBarAdapterPosition(AccountService.Presence presence) {
        if (DEBUG)
            Log.d(LOG_TAG, ".presenceToActionBarAdapterPosition: presence=" + presence);

        // The drop-down position equals the enum ordinal; actionBarAdapterPositionToPresence maps
        // the other way through Presence.presence.
        return presence.ordinal();
    }

    private AccountService.Presence actionBarAdapterPositionToPresence(int position) {
        if (DEBUG)
            Log.d(LOG_TAG, ".actionBarAdapterPositionToPresence: position=" + position);

        return AccountService.Presence.presence(position);
    }

    private void updateBuddies() {
        if (DEBUG)
            Log.d(LOG_TAG, ".updateBuddies");

        // The header's nickname and avatar are refreshed with every roster reload.
        mHeadTextView.setText(getTwinseeContext().getAccountService().getNickname());
        mHeadAvatar.setImageBitmap(getTwinseeContext().getAccountService().getAvatar());

        // Replaces both lists instead of editing them, so selected objects kept from before are no
        // longer the listed ones. onSignIn therefore compares the selection by circle name and
        // jid, not by identity.
        mSortedCircleTuples = getTwinseeContext().getRosterService().getBuddyCircles();
        mSortedBuddies = new ArrayList<>();
        // Built index by index so that entry i holds the buddies of circle i, looked up by that
        // circle's name.
        for (int i = 0, size = mSortedCircleTuples.size(); i < size; i++) {
            mSortedBuddies.add(i, getTwinseeContext().getRosterService().getBuddies(
                    mSortedCircleTuples.get(i).name));
        }

        String jid;

        // Drains pending subscription requests. getSubscription is called until it returns null,
        // and each requesting jid starts one BuddySubscriptionActivity with the current circle
        // names.
        while ((jid = getTwinseeContext().getRosterService().getSubscription()) != null) {
            if (DEBUG)
                Log.d(LOG_TAG, ".updateBuddies: jid=" + jid);

            Intent intent = new Intent();

            intent.putExtra("org.evroren.device.android.twinsee.From", jid);
            intent.putExtra("org.evroren.device.android.twinsee.AllCircles", getAllCircles());
            intent.setClass(this, BuddySubscriptionActivity.class);
            startActivity(intent);
        }
        // Redraws only after both lists are in place, so the adapter never sees them out of step.
        mBaseExpandableListAdapter.notifyDataSetChanged();
    }

    private void setPresence(AccountService.Presence presence) {
        if (DEBUG)
            Log.d(LOG_TAG, ".setPresence: presence=" + presence);

        // mPresence is assigned before the drop-down moves, so a navigation callback for the same
        // item finds no change to send.
        mPresence = presence;

        int position = presenceToActionBarAdapterPosition(mPresence);

        mActionBar.setSelectedNavigationItem(position);
        // The header shows the same presence icon as the drop-down item.
        mHeadImageView.setImageBitmap(getTwinseeApplication().getPresenceIcon(mPresence));
    }

    private void newChatMessage(String jid, long id) {
        if (DEBUG)
            Log.d(LOG_TAG, ".newChatMessage: jid=" + jid + " id=" + id);

        // The dual-pane chat fragment announces the message itself.
        if (getFragmentManager().findFragmentById(R.id.roster_activity_chat_fragment) == null) {
            // The banner toast names the sender by roster nickname.
            toast(getString(R.string.chat_fragment_buddy_message_banner) + getTwinseeContext().getRosterService().getNickname(jid));
        }
    }

    //
    //  Inner classes
    //

    private class ChatButtonListener implements View.OnClickListener {
        /**
         * Positions captured when the row was bound; they index the lists as they stood at that
         * bind.
         */
        private int mGroupPosition;
        private int mChildPosition;

        ChatButtonListener(int groupPosition, int childPosition) {
            if (DEBUG)
                Log.d(LOG_TAG, "ChatButtonListener: groupPosition=" + groupPosition + " childPosition=" + childPosition);

            mGroupPosition = groupPosition;
            mChildPosition = childPosition;
        }

        @Override
        public void onClick(View view) {
            if (DEBUG)
                Log.d(LOG_TAG, ".ChatButtonListener.onClick: view=" + view);
            // Tapping chat selects the row as a child click does, then opens the chat. With a
            // visible pane the old fragment is removed, a new one for this jid is added and the
            // soft keyboard is hidden. Otherwise ChatActivity opens for the jid.
            mSelectedGroupPosition = mGroupPosition;
            mSelectedChildPosition = mChildPosition;
            mSelectedBuddyTuple = mSortedBuddies.get(mGroupPosition).get(mChildPosition);
            mSelectedCircleTuple = mSortedCircleTuples.get(mSelectedGroupPosition);
            mBaseExpandableListAdapter.notifyDataSetChanged();

            View chatView = findViewById(R.id.roster_activity_chat_fragment);
            boolean dualPane;

            if (chatView != null && chatView.getVisibility() == View.VISIBLE) {
                dualPane = true;

            } else {
                dualPane = false;
            }
            if (dualPane) {
                ChatFragment lChatFragment = (ChatFragment) getFragmentManager().findFragmentById(
                        R.id.roster_activity_chat_fragment);
                if (lChatFragment != null) {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                    fragmentTransaction.remove(lChatFragment);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.commit();
                }
                lChatFragment = ChatFragment.newInstance(mSelectedBuddyTuple.jid);

                {
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                    fragmentTransaction.add(R.id.roster_activity_chat_fragment, lChatFragment);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    fragmentTransaction.commit();
                }
                {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                    // The keyboard is hidden through the tapped button's window token.
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

            } else {
                Intent intent = new Intent();

                intent.setClass(RosterActivity.this, ChatActivity.class);
                intent.putExtra("org.evroren.device.android.evroren.Jid", mSelectedBuddyTuple.jid);
                startActivity(intent);
            }
        }
    }

    private class VideoButtonListener implements View.OnClickListener {
        private int mGroupPosition;
        private int mChildPosition;

        VideoButtonListener(int groupPosition, int childPosition) {
            if (DEBUG)
                Log.d(LOG_TAG, "VideoButtonListener: groupPosition=" + groupPosition + " childPosition=" + childPosition);

            mGroupPosition = groupPosition;
            mChildPosition = childPosition;
        }

        @Override
        public void onClick(View view) {
            if (DEBUG)
                Log.d(LOG_TAG, ".VideoButtonListener.onClick: view=" + view);
            // Tapping video selects the row first, so the highlight and menu target follow the
            // buddy being called.
            mSelectedGroupPosition = mGroupPosition;
            mSelectedChildPosition = mChildPosition;
            mSelectedBuddyTuple = mSortedBuddies.get(mGroupPosition).get(mChildPosition);
            mSelectedCircleTuple = mSortedCircleTuples.get(mSelectedGroupPosition);
            mBaseExpandableListAdapter.notifyDataSetChanged();

            String peerJid = getTwinseeContext().getRosterService().getPeerFullJid(mSelectedBuddyTuple.jid);

            if (peerJid == null || StringUtils.parseResource(peerJid).isEmpty()) {
                String nickname = getTwinseeContext().getRosterService().getNickname(mSelectedBuddyTuple.jid);

                message(String.format(getString(R.string.roster_activity_not_available), nickname),
                        new EvrorenActivity.DefaultMessageCallback(R.string.twinsee_application_ok_button_label) {
                            @Override
                            public void onClick(DialogInterface dialogInterface) {
                                // The OK button's callback does nothing beyond the guarded log.
                                if (DEBUG)
                                    Log.d(LOG_TAG, ".VideoButtonListener.onClick.MessageCallback.onClick: dialogInterface=" + dialogInterface);
                            }
                        });

            } else if (getTwinseeContext().setBusy(true)) {
                // The call screen starts only when setBusy(true) returns true, with the full peer
                // jid and the outgoing flag. Otherwise the tap ends silently after selecting the
                // row.
                Intent intent = new Intent();

                intent.putExtra("org.evroren.device.android.evroren.PeerId", peerJid);
                intent.putExtra("org.evroren.device.android.evroren.OutgoingCall", true);
                intent.setClass(RosterActivity.this, VideoCallActivity.class);
                startActivity(intent);
            }
        }
    }
}
