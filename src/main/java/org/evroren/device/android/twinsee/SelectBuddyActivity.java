/*
 * Lets the user pick one roster buddy for a widget slot. onCreate fills mBuddies once, keeping
 * each jid once, and BuddyAdapter draws that same list into a grid, so a clicked grid position
 * indexes straight into mBuddies. select then sends the chosen jid in a local broadcast, together
 * with the slot position and view id copied from the Intent that opened the activity, and
 * finishes. presenceColor tints each avatar's border by presence.
 */
package org.evroren.device.android.twinsee;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.evroren.device.android.evroren.RosterService.Buddy;
import org.evroren.device.android.twinsee.util.TwinseeActivityImpl;
import org.evroren.device.android.twinsee.widget.TwinseeWidgetProvider;

/**
 * The widget's buddy picker: lists the roster's buddies and hands the picked one to the widget
 * slot that started it.
 */
public class SelectBuddyActivity extends TwinseeActivityImpl {
    private static final String LOG_TAG = "SelectBuddyActivity";
    private static final boolean DEBUG = false;

    /**
     * Filled only in onCreate and read by both the adapter and the click listener; the two stay
     * aligned because nothing adds to or reorders the list after the grid gets its adapter.
     */
    private ArrayList<Buddy> mBuddies = new ArrayList<Buddy>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onCreate: savedInstanceState=" + savedInstanceState);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_buddy_activity);

        // getBuddies() gives a buddy once per circle, so each jid is kept once. Not signed in, the
        // list stays empty and the grid shows its empty view.
        if (getTwinseeContext().hasEvroren() && getTwinseeContext().getAccountService().isSignIn()) {
            HashSet<String> jids = new HashSet<String>();
            for (Buddy buddy : getTwinseeContext().getRosterService().getBuddies()) {
                if (jids.add(buddy.jid)) {
                    mBuddies.add(buddy);
                }
            }
        }

        GridView gridView = (GridView) findViewById(R.id.select_buddy_grid);
        gridView.setEmptyView(findViewById(R.id.select_buddy_empty_view));
        gridView.setAdapter(new BuddyAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from the grid, which takes its rows from BuddyAdapter over
                // this same list, so get(position) is the tapped buddy.
                select(mBuddies.get(position));
            }
        });
    }

    //
    // Private methods
    //

    private void select(Buddy buddy) {
        if (DEBUG) {
            Log.d(LOG_TAG, "select: jid=" + buddy.jid);
        }

        // Sent locally: TwinseeRemoteViewsService listens on LocalBroadcastManager, while a global
        // broadcast would reach TwinseeWidgetProvider and open this picker again.
        Intent intent = new Intent(TwinseeWidgetProvider.ACTION_CLICK);
        // Both slot values are echoed back from the launching Intent; if that Intent carried
        // neither extra, the receiver gets -1 for each.
        intent.putExtra(TwinseeWidgetProvider.EXTRA_POSITION, getIntent().getIntExtra(TwinseeWidgetProvider.EXTRA_POSITION, -1));
        intent.putExtra(TwinseeWidgetProvider.EXTRA_VIEW_ID, getIntent().getIntExtra(TwinseeWidgetProvider.EXTRA_VIEW_ID, -1));
        intent.putExtra(TwinseeWidgetProvider.EXTRA_JID, buddy.jid);
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);

        // The picker closes right after the send and returns the user to where it was started; it
        // sets no activity result.
        finish();
    }

    /**
     * Maps a presence to a color resource, e.g. BUSY gives R.color.red; every value not listed
     * takes grey.
     */
    private int presenceColor(Buddy.Presence presence) {
        switch (presence) {
            case AVAILABLE:
                return getResources().getColor(R.color.green);

            case BUSY:
                return getResources().getColor(R.color.red);

            case DND:
                return getResources().getColor(R.color.yellow);

            // OFFLINE and PENDING.
            default:
                return getResources().getColor(R.color.grey);
        }
    }

    //
    // Inner classes
    //

    private class BuddyAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return mBuddies.size();
        }

        @Override
        public Object getItem(int position) {

            return mBuddies.get(position);
        }

        @Override
        public long getItemId(int position) {

            // The position serves as the id; the click listener reads the position, not this id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A row the grid offers for reuse keeps its layout and only its three views are
            // refilled; a new row is inflated only when none is offered, with attachToRoot false
            // because the grid adds the row itself.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.select_buddy_item, parent, false);
            }

            // The roster fills in the anonymous avatar for a buddy without one.
            Buddy buddy = mBuddies.get(position);
            ((ImageView) view.findViewById(R.id.select_buddy_item_avatar)).setImageBitmap(buddy.avatar);
            ((TextView) view.findViewById(R.id.select_buddy_item_nickname)).setText(buddy.nickname);
            // The border behind the avatar takes the presence color, e.g. a DND buddy gets
            // R.color.yellow.
            view.findViewById(R.id.select_buddy_avatar_border).setBackgroundColor(presenceColor(buddy.presence));

            return view;
        }
    }
}
