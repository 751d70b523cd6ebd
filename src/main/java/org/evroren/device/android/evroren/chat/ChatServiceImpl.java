/*
 * Receives and sends XMPP one-to-one chat messages over a Smack connection and keeps received ones
 * in memory per sender. onCreate builds the listeners, and onConnect registers the chat-manager
 * listener, which attaches the message listener to each new chat. Incoming text is stored under
 * the sender's bare JID, then either announced by a local broadcast when a client has said it is
 * listening, or shown as a system notification. getMessage and getMessages copy stored entries out
 * by id, and sendMessage reuses or creates one chat per recipient, with map access guarded by the
 * instance's monitor.
 */
package org.evroren.device.android.evroren.chat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.BaseServiceImpl;
import org.evroren.device.android.evroren.ChatService;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.util.Utils;

public class ChatServiceImpl extends BaseServiceImpl implements ChatService {
    private static final String LOG_TAG = "ChatService";
    private static final boolean DEBUG = false;

    private static final int NOTIFICATION_ID = 1;
    public static final String EVROREN_SERVICE = SERVICE_NAMES[BaseService.BaseServiceId.CHAT_SERVICE_ID.ordinal()];

    /**
     * Set by hasMessageListener; when true, new messages are broadcast locally instead of raising
     * a notification.
     */
    private boolean mHasMessageListener;
    private ChatManagerListener mChatManagerListener;
    private MessageListener mMessageListener;

    /**
     * Chats keyed by JID; chatCreated keys by bare JID while sendMessage keys by message.toJid as
     * given.
     */
    private static HashMap<String,Chat> mChats;
    /**
     * Received messages per sender bare JID in arrival order, so ids within one list increase.
     */
    private static HashMap<String,ArrayList<MessageImpl>> mMessages;
    private NotificationManager mNotificationManager;

    public ChatServiceImpl(EvrorenImpl evrorenImpl, Connection connection) {
        super(evrorenImpl, connection);

        ChatServiceConfiguration serviceConfiguration = new ChatServiceConfiguration();
        // Notifications stay off until configure supplies a complete notification setup.
        serviceConfiguration.hasNotification = false;
        setServiceConfiguration(serviceConfiguration);

        mHasMessageListener = false;
        mChats = new HashMap<String,Chat>();
        mMessages = new HashMap<String,ArrayList<MessageImpl>>();
    }

    @Override
    public void configure(BaseServiceConfiguration baseServiceConfiguration) {

        // A null or wrong-typed configuration leaves the service unconfigured and the stored
        // configuration unchanged.
        if (baseServiceConfiguration == null || !(baseServiceConfiguration instanceof ChatServiceConfiguration)) {
            setConfigured(false);
            return;
        }

        // When the service is being turned off, this fresh configuration is stored without any of
        // the caller's notification fields.
        ChatServiceConfiguration chatServiceConfiguration = new ChatServiceConfiguration();
        if (baseServiceConfiguration.serviceOn) {
            ChatServiceConfiguration chatConfiguration = (ChatServiceConfiguration)baseServiceConfiguration;
            if (chatConfiguration.hasNotification) {
                // A notification needs a target activity class, a title prefix and a positive icon
                // resource id; missing any of them rejects the whole configuration.
                if (chatConfiguration.notificationHandler == null || chatConfiguration.notificationMessage == null || chatConfiguration.notificationSmallIconId <= 0) {
                    setConfigured(false);
                    return;
                }
            }

            chatServiceConfiguration.hasNotification = chatConfiguration.hasNotification;
            chatServiceConfiguration.notificationHandler = chatConfiguration.notificationHandler;
            chatServiceConfiguration.notificationMessage = chatConfiguration.notificationMessage;
            chatServiceConfiguration.notificationSmallIconId = chatConfiguration.notificationSmallIconId;
        }

        setServiceConfiguration(chatServiceConfiguration);
        setServiceOn(baseServiceConfiguration.serviceOn);
        setConfigured(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registers the parser for XEP-0203 delay elements so getExtension below returns a
        // DelayInfo for delayed messages.
        ProviderManager.getInstance().addExtensionProvider("delay", "urn:xmpp:delay", new DelayInfoProvider());

        // Must be created before mChatManagerListener, which attaches it to every new chat.
        mMessageListener = new MessageListener() {

            @Override
            public void processMessage(Chat chat, org.jivesoftware.smack.packet.Message message) {

                String from = message.getFrom();
                // The resource part is dropped so all of a contact's devices share one message
                // list.
                from = Utils.toBareJid(from);
                Collection<org.jivesoftware.smack.packet.Message.Body> messages = message.getBodies();

                // Multiple bodies are joined with newlines, e.g. bodies "hi" and "there" give
                // "hi\nthere"; a message with no body text is ignored.
                String body = new String();
                for (org.jivesoftware.smack.packet.Message.Body lBody : messages) {
                    if (!body.isEmpty()) {
                        body = body.concat("\n");
                    }
                    body = body.concat(lBody.getMessage());
                }

                if (!body.isEmpty()) {
                    DelayInfo timestamp = (DelayInfo) message.getExtension("delay", "urn:xmpp:delay");

                    // Uses the sender's delay stamp when present, otherwise the local receive
                    // time.
                    Date receiveDate =  new Date();
                    if (timestamp != null) {
                        receiveDate = timestamp.getStamp();
                    }

                    long messageId;
                    // Locks on the service instance, the same monitor used by getMessage,
                    // getMessages and sendMessage.
                    synchronized (ChatServiceImpl.this) {
                        ArrayList<MessageImpl> lMessages = mMessages.get(from);
                        if (lMessages == null) {
                            lMessages = new ArrayList<MessageImpl>();
                            mMessages.put(from, lMessages);
                        }

                        MessageImpl lMessage = new MessageImpl(from, mEvrorenImpl.getBareJid(), body, receiveDate);
                        lMessages.add(lMessage);
                        messageId = lMessage.getMessageId();
                    }

                    // The broadcast or notification runs outside the lock and carries the id and
                    // sender so the receiver can fetch the message with getMessage.
                    if (mHasMessageListener) {
                        Intent intent = new Intent();
                        intent.setAction("org.evroren.device.android.evroren.action.NEW_CHAT_MESSAGE");
                        intent.putExtra("org.evroren.device.android.evroren.Id", messageId);
                        intent.putExtra("org.evroren.device.android.evroren.Jid", from);
                        mEvrorenImpl.sendLocalBroadcast(intent);

                    } else {
                        ChatServiceConfiguration chatServiceConfiguration = (ChatServiceConfiguration) getServiceConfiguration();
                        if (chatServiceConfiguration.hasNotification) {
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mEvrorenImpl);
                            // User preference, on by default; hasNotification only makes a
                            // notification possible.
                            if (sharedPreferences.getBoolean("chat_notification", true)) {

                                Intent notificationIntent = new Intent(mEvrorenImpl, chatServiceConfiguration.notificationHandler);
                                notificationIntent .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                notificationIntent .setAction("org.evroren.device.android.evroren.action.NEW_CHAT_MESSAGE");
                                notificationIntent.putExtra("org.evroren.device.android.evroren.Id", messageId);
                                notificationIntent.putExtra("org.evroren.device.android.evroren.Jid", from);
                                // Request code 0 with FLAG_UPDATE_CURRENT means the same pending
                                // intent is reused, updated with the latest message's extras.
                                PendingIntent contentIntent = PendingIntent.getActivity(mEvrorenImpl, 0,
                                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                NotificationCompat.Builder notification =  new NotificationCompat.Builder(mEvrorenImpl);
                                notification.setContentTitle(chatServiceConfiguration.notificationMessage + mEvrorenImpl.getRosterService().getNickname(from));
                                notification.setContentText(body);
                                notification.setAutoCancel(true);
                                notification.setSmallIcon(chatServiceConfiguration.notificationSmallIconId);
                                notification.setSound(Uri.parse(sharedPreferences.getString("chat_notification_ringtone", "")));
                                notification.setContentIntent(contentIntent);
                                // The fixed NOTIFICATION_ID makes each new message replace the
                                // previous notification rather than add another.
                                mNotificationManager.notify(NOTIFICATION_ID, notification.getNotification());
                            }
                        }
                    }
                }
            }
        };

        mChatManagerListener = new ChatManagerListener() {

            @Override
            public void chatCreated(Chat chat, boolean createdLocally) {

                String chatName = Utils.toBareJid(chat.getParticipant());

                synchronized (ChatServiceImpl.this) {
                    // Only the first chat seen for a bare JID gets the listener, so a later chat
                    // with the same contact is neither stored nor listened to here.
                    if (mChats.get(chatName) == null) {
                        chat.addMessageListener(mMessageListener);
                        mChats.put(chatName, chat);
                    }
                }
            }
        };

        mNotificationManager = (NotificationManager) mEvrorenImpl.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onConnect() {
        super.onConnect();

        // Depends on onCreate having built mChatManagerListener; chats opened by others after this
        // point are routed to the message listener.
        mConnection.getChatManager().addChatListener(mChatManagerListener);
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();

        mConnection.getChatManager().removeChatListener(mChatManagerListener);
    }

    @Override
    public void hasMessageListener(boolean hasMessageListener) {

        mHasMessageListener = hasMessageListener;
    }

    @Override
    public Message newMessage(String toJid, String body) {

        // Only allocates an id and timestamp; the outgoing message is not added to mMessages, so
        // getMessages returns received messages only.
        MessageImpl lMessage = new MessageImpl(mEvrorenImpl.getBareJid(), toJid, body, new Date());

        return new Message(lMessage.getMessageId(), lMessage.getFromJid(), lMessage.getToJid(), lMessage.getBody(), lMessage.getTimestamp());
    }

    @Override
    public Message getMessage(String fromJid, long messageId) {

        synchronized (this) {
            ArrayList<MessageImpl> lMessages = mMessages.get(fromJid);
            if (lMessages == null) {
                return null;
            }

            // Searches newest first and returns a copy, or null if the sender or id is unknown.
            for (int i = lMessages.size() - 1; i >= 0; i--) {
                MessageImpl lMessage = lMessages.get(i);

                if (lMessage.getMessageId() == messageId) {
                    return new Message(lMessage.getMessageId(), lMessage.getFromJid(), lMessage.getToJid(), lMessage.getBody(), lMessage.getTimestamp());
                }
            }
        }
        return null;
    }

    @Override
    public ArrayList<Message> getMessages(String fromJid, long minMessageId) {

        ArrayList<Message> messages = new ArrayList<Message>();
        synchronized (this) {
            ArrayList<MessageImpl> lMessages = mMessages.get(fromJid);
            if (lMessages == null) {
                // Null means nothing was ever received from this JID, while an empty list means
                // nothing newer than minMessageId.
                return null;
            }

            for (MessageImpl lMessage : lMessages) {
                // Strictly greater: with stored ids 3, 5, 8 and minMessageId 5 only 8 is returned;
                // -1 returns all, since ids start at 0.
                if (lMessage.getMessageId() > minMessageId) {
                    Message message = new Message(lMessage.getMessageId(), lMessage.getFromJid(), lMessage.getToJid(), lMessage.getBody(), lMessage.getTimestamp());
                    messages.add(message);
                }
            }
        }

        return messages;
    }

    @Override
    public void sendMessage(Message message) throws EvrorenException {

        try {
            synchronized (this) {
                Chat chat = mChats.get(message.toJid);
                if (chat == null) {
                    // A locally created chat gets the message listener directly so replies are
                    // stored too, and is cached under toJid.
                    chat = mConnection.getChatManager().createChat(message.toJid, mMessageListener);
                    mChats.put(message.toJid, chat);
                }

                chat.sendMessage(message.body);
            }
        } catch (Exception exception) {
            // Any failure from creating or sending the chat is rethrown wrapped in
            // EvrorenException.
            throw new EvrorenException(exception);
        }
    }

}
