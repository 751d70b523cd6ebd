/*
 * Hosts a ChatFragment for the buddy JID given by the launching intent and keeps a status line
 * with that buddy's nickname and presence. A local receiver rewrites the status line on each
 * presence-updated broadcast, and onResume refreshes it directly. onResume also switches the chat
 * service's message-listener flag on when the application is running, and onPause switches it off.
 * A configuration change that reaches this activity closes it instead of laying it out again.
 */
package org.evroren.device.android.twinsee;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.evroren.device.android.twinsee.util.TwinseeActivityImpl;

public class ChatActivity extends TwinseeActivityImpl {
    static final boolean DEBUG = false;
    static final String LOG_TAG = "ChatActivity";

    public static final String INTENT_JID = "org.evroren.device.android.evroren.Jid";

    private ActionBar mActionBar;
    private String mJid;
    private TextView mBuddyTextView;
    private ChatFragment mChatFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActionBar = getActionBar();
        // Shows the up affordance in the action bar.
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation, because the framework restores an added
        // fragment on recreation and adding it again would stack a second one. On a recreated
        // instance mChatFragment is not set here, and onResume checks mChatFragment before
        // touching the status line.
        mJid = getIntent().getStringExtra(INTENT_JID);
        if (savedInstanceState == null) {
            mChatFragment = ChatFragment.newInstance(mJid);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, mChatFragment);
            transaction.commit();
        }
        
        // The status view belongs to the fragment's layout, so it is looked up again on every
        // broadcast instead of being cached at creation.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if("org.evroren.device.android.evroren.action.PRESENCE_UPDATED".equals(intent.getAction())) {
                    mBuddyTextView = (TextView) findViewById(R.id.chat_fragment_chat_status_text);
                    mBuddyTextView.setText(getTwinseeContext().getRosterService().getNickname(mJid) + " " + getTwinseeApplication().getBuddyPresenceDescription(getTwinseeContext().getRosterService().getPresence(mJid)));
                    mBuddyTextView.setVisibility(View.VISIBLE);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("org.evroren.device.android.evroren.action.PRESENCE_UPDATED");
        // The receiver and its filter are handed to the base class through setLocalReceiver.
        setLocalReceiver(broadcastReceiver, intentFilter);

    }
    
    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the call in onResume, so the flag is true only between a resume and the next
        // pause.
        getTwinseeContext().getChatService().hasMessageListener(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // While the application is not running, neither the listener flag nor the status line is
        // touched.
        if(getEvrorenApplication().isRunning()) {
            getTwinseeContext().getChatService().hasMessageListener(true);
            if (mChatFragment != null) {
                mBuddyTextView = (TextView) findViewById(R.id.chat_fragment_chat_status_text);
                String nickname = getTwinseeContext().getRosterService().getNickname(mJid);
                // With no nickname in the roster, the status line keeps its layout default and is
                // not made visible.
                if (nickname != null) {
                    mBuddyTextView.setText(nickname + " " + getTwinseeApplication().getBuddyPresenceDescription(getTwinseeContext().getRosterService().getPresence(mJid)));
                    mBuddyTextView.setVisibility(View.VISIBLE);
                }
            }    
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This callback runs only for changes the manifest lists in configChanges. For those
        // changes the activity closes instead of being recreated.
        finish();
    }
}
