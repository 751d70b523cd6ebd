/*
 * Shows the message history with one buddy and sends new messages to that buddy through the chat
 * service. Messages are cached per JID in a static map that outlives fragment instances. The
 * adapter built in onCreateView shows the same list that the other paths append to. onResume
 * fetches only messages newer than the last cached one, and the NEW_CHAT_MESSAGE receiver,
 * registered from onResume until onPause, appends single messages as they arrive. MessageAdapter
 * picks a row layout and avatar by the message's recipient and adds a date header where the day
 * changes.
 */
package org.evroren.device.android.twinsee;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.evroren.device.android.evroren.ChatService;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.toolbox.EvrorenActivity;

public class ChatFragment extends Fragment {
    static final boolean DEBUG = false;
    static final String LOG_TAG = "ChatFragment";
    
    /**
     * Maps a buddy JID to its cached messages, oldest first. Being static, it is shared by every
     * ChatFragment in the process and survives recreation. A null JID is a valid HashMap key, so a
     * fragment without one still gets a list.
     */
    private static HashMap<String, ArrayList<ChatService.Message>> sMessages = new HashMap<String, ArrayList<ChatService.Message>>();

    private Bitmap mAvatar;
    private Bitmap mBuddyAvatar;
    private IntentFilter mIntentFilter;
    private BroadcastReceiver mBroadcastReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;
    private String mBuddyJid;
    private ListView mChatListView;
    private EditText mMessageEditText;
    
    //
    // Public methods
    //

    public static ChatFragment newInstance(String buddyJid) {

        ChatFragment chatFragment = new ChatFragment();
        // The JID is held in the fragment arguments, which the framework restores on recreation.
        Bundle arguments = new Bundle();
        arguments.putString(ChatActivity.INTENT_JID, buddyJid);
        chatFragment.setArguments(arguments);

        return chatFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read from the arguments set in newInstance, which also holds after the framework
        // recreates the fragment.
        mBuddyJid = getArguments().getString(ChatActivity.INTENT_JID);
        // The application context makes this the process-wide manager, independent of the hosting
        // activity.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplication());
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                Log.d(LOG_TAG, "onReceive: intent=" + intent);

                if ("org.evroren.device.android.evroren.action.NEW_CHAT_MESSAGE".equals(intent.getAction())) {
                    // The list and adapter are updated on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // -1 is the fallback when the broadcast carries no id; it is passed on
                            // to getMessage unchanged.
                            long messageId = intent.getLongExtra("org.evroren.device.android.evroren.Id", -1);
                            String jid = intent.getStringExtra("org.evroren.device.android.evroren.Jid");
                            updateMessage(jid, messageId);
                           
                            // A message from another buddy is still cached under its own JID by
                            // updateMessage, and a toast names its sender. Example: while chatting
                            // with A, a message from B lands in B's list and the toast shows B's
                            // nickname.
                            if (mBuddyJid != null && !mBuddyJid.equals(jid)) {
                                TwinseeActivity twinseeActivity = (TwinseeActivity) getActivity();
                                twinseeActivity.toast(getString(R.string.chat_fragment_buddy_message_banner) +
                                                      twinseeActivity.getTwinseeContext().getRosterService().getNickname(jid));
                            }
                        }
                        
                    });
                }
            }
        };

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("org.evroren.device.android.evroren.action.NEW_CHAT_MESSAGE");

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity().getApplication());    
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration at the end of onResume, so broadcasts are handled only while
        // the fragment is resumed.
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        TwinseeActivity twinseeActivity = (TwinseeActivity) getActivity();
        mAvatar = twinseeActivity.getTwinseeContext().getAccountService().getAvatar();
        // With no buddy JID, mBuddyAvatar keeps its previous value, which starts as null.
        if (mBuddyJid != null) {
            // If we do not have a specific avatar for the user, we can use the default.
            mBuddyAvatar = twinseeActivity.getTwinseeContext().getRosterService().getAvatar(mBuddyJid);
            if (mBuddyAvatar == null) {
                mBuddyAvatar = twinseeActivity.getTwinseeApplication().getAnonymousAvatar();
            }
        }
        // The catch-up fetch runs before the receiver is registered.
        updateMessages();
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, mIntentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_fragment, container, false);
        mChatListView = (ListView) view.findViewById(R.id.chat_fragment_chat_list);
        mMessageEditText = (EditText) view.findViewById(R.id.chat_fragment_chat_message);
        mMessageEditText.requestFocus();
        mMessageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the send action is consumed. Returning false for other actions leaves them
                // to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    sendMessage(mMessageEditText.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
        
        ImageButton send = (ImageButton) view.findViewById(R.id.chat_fragment_chat_send);
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                sendMessage(mMessageEditText.getText().toString());
            }
            
        });
        
        // ArrayAdapter keeps a reference to this list, so later appends to the same list show up
        // after notifyDataSetChanged.
        ArrayList<ChatService.Message> messages = sMessages.get(mBuddyJid);
        if (messages == null) {
            messages = new ArrayList<ChatService.Message>();
            sMessages.put(mBuddyJid, messages);
        }
        ArrayAdapter<ChatService.Message> messagesAdapter = new MessageAdapter(getActivity(), R.layout.chat_fragment_chat, messages);
        mChatListView.setAdapter(messagesAdapter);

        return view;
    }
    
    //
    // Private Methods
    //

    private void updateMessage(String jid, long messageId) {
        TwinseeActivity twinseeActivity = (TwinseeActivity) getActivity();     
        ChatService.Message message = twinseeActivity.getTwinseeContext().getChatService().getMessage(jid, messageId);
        if (message != null) {
            ArrayList<ChatService.Message> messages = sMessages.get(jid);
            if (messages == null) {
                messages = new ArrayList<ChatService.Message>();
                sMessages.put(jid, messages);
            }
            messages.add(message);
            ((BaseAdapter) mChatListView.getAdapter()).notifyDataSetChanged();
        }
    }
    
    
    private void updateMessages() {
        // -1 is the request value when nothing is cached yet.
        long messageId = -1;
        ArrayList<ChatService.Message> messages = sMessages.get(mBuddyJid);
        if (messages == null) {
            messages = new ArrayList<ChatService.Message>();
            sMessages.put(mBuddyJid, messages);
        }
        // The last element's id is the starting point, so the list must stay ordered newest-last.
        // Example: with cached ids 3 and 7, the service is asked for messages after 7.
        if (messages.size() > 0) {
            messageId = messages.get(messages.size() - 1).messageId;
        }
        TwinseeActivity twinseeActivity = (TwinseeActivity) getActivity();
        java.util.ArrayList<ChatService.Message> lMessages = twinseeActivity.getTwinseeContext().getChatService().getMessages(mBuddyJid, messageId);
        // A null result leaves the cache unchanged, but the adapter is still refreshed.
        if (lMessages != null) {
            for (ChatService.Message message : lMessages) {
                messages.add(message);
            }
        }
        
        ((BaseAdapter) mChatListView.getAdapter()).notifyDataSetChanged();
    }
    
    private void sendMessage(String messageBody) {
        // Only a zero-length body is skipped; whitespace-only text is still sent.
        if (!messageBody.isEmpty()) {
            TwinseeActivity twinseeActivity = (TwinseeActivity) getActivity();
            ChatService.Message message;
            try {
                message = twinseeActivity.getTwinseeContext().getChatService().newMessage(mBuddyJid, messageBody);
                twinseeActivity.getTwinseeContext().getChatService().sendMessage(message);
            } catch (EvrorenException exception) {
                Log.e(LOG_TAG, "onClick: sendMessage failure exception=" + exception);
                
                ((EvrorenActivity) getActivity()).toast(getString(R.string.chat_fragment_failure));  
                
                return;
            }
            ArrayList<ChatService.Message> messages = sMessages.get(mBuddyJid);
            if (messages == null) {
                messages = new ArrayList<ChatService.Message>();
                sMessages.put(mBuddyJid, messages);
            }
            // The sent message is appended locally, and the input is cleared only after the send
            // call returned without an exception.
            messages.add(message);
            mMessageEditText.setText("");
            ((BaseAdapter) mChatListView.getAdapter()).notifyDataSetChanged();
        }
    }
    
    //
    // Private Classes
    //

    private class MessageAdapter extends ArrayAdapter<ChatService.Message> {
        /**
         * The same list passed to super, kept so rows can be read by position.
         */
        private ArrayList<ChatService.Message> mMessages;

        public MessageAdapter(Context context, int textViewResourceId, ArrayList<ChatService.Message> messages) {
            super(context, textViewResourceId, messages);
            mMessages = messages;        
        }

        @Override
        @SuppressLint("ViewHolder")
        public View getView(int position, View convertView, ViewGroup parent) {
            int layoutId;
            Bitmap avatar;
            ChatService.Message message = mMessages.get(position);
            // A message addressed to the buddy gets the buddy_layout row and the user's own avatar
            // mAvatar. Any other message, including a null entry, gets the user_layout row and the
            // buddy's avatar.
            if (message != null && message.toJid.equals(mBuddyJid)) {
                layoutId = R.layout.chat_fragment_message_buddy_layout;
                avatar = mAvatar;
            } else {
                layoutId = R.layout.chat_fragment_message_user_layout;
                avatar = mBuddyAvatar;
            }

            Calendar messageCalendar;
            Calendar previousMessageCalendar;
            // A fresh view is inflated for every row and convertView is never reused, which the
            // ViewHolder lint suppression acknowledges.
            View view = View.inflate(getActivity(), layoutId, null);
            if (message != null) {
                TextView textView = (TextView) view.findViewById(R.id.chat_fragment_message_text);
                textView.setText(message.body);
                TextView timeView = (TextView) view.findViewById(R.id.chat_fragment_message_time);
                if (message.timestamp != null) {
                    DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
                    timeView.setText(dateFormat.format(message.timestamp));
                }
                // Without a timestamp the calendar keeps the current time, but that value goes
                // unused because the header test below also requires a timestamp.
                messageCalendar = Calendar.getInstance();
                if (message.timestamp != null) {
                    messageCalendar.setTime(message.timestamp);
                }
                previousMessageCalendar = null;
                // The first row always gets a date header, and so does a row after one without a
                // timestamp.
                if (position > 0 && mMessages.get(position - 1) != null && mMessages.get(position - 1).timestamp != null) {
                    previousMessageCalendar = Calendar.getInstance();
                    previousMessageCalendar.setTime(mMessages.get(position - 1).timestamp);
                }
                // Show the date header only on the first message of a day; a message without a
                // timestamp gets none.
                if (message.timestamp != null && (previousMessageCalendar == null || messageCalendar.get(Calendar.DAY_OF_YEAR) != previousMessageCalendar.get(Calendar.DAY_OF_YEAR) || messageCalendar.get(Calendar.YEAR) != previousMessageCalendar.get(Calendar.YEAR))) {
                    TextView dateView = (TextView) view.findViewById(R.id.chat_fragment_message_date);
                    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
                    dateView.setText(dateFormat.format(message.timestamp));
                } else {
                    // Hides the whole header container, not just its text.
                    view.findViewById(R.id.chat_fragment_message_date_layout).setVisibility(View.GONE);
                }
            }
            
            // A null avatar leaves the layout's default image in place.
            if (avatar != null) {
                ImageView imageView = (ImageView) view.findViewById(R.id.chat_fragement_message_avatar);
                imageView.setImageBitmap(avatar);
            }
            
            return view;              
        }
    }
}
