package org.evroren.device.android.evroren;

import java.util.ArrayList;
import java.util.Date;

/**
 * Chat service interface of the evroren framework.
 */
public interface ChatService extends BaseService {
    /**
     * Broadcasted Intent actions.
     */
    public static final String ACTION_NEW_CHAT_MESSAGE = "org.evroren.device.android.evroren.action.NEW_CHAT_MESSAGE";

    /**
     * Constants for the ACTION_NEW_CHAT_MESSAGE extras.
     */
    public static final String INTENT_NEW_CHAT_MESSAGE_JID = "org.evroren.device.android.evroren.Jid";
    /**
     * The extras carry the JID and the message id, the same pair that getMessage takes to look a
     * message up.
     */
    public static final String INTENT_NEW_CHAT_MESSAGE_ID = "org.evroren.device.android.evroren.Id";

    /**
     * List of versions for this service.
     */
    public static final String VERSION = "1.0.0";

    /**
     * Nested classes of an interface are implicitly public and static, so a Message can be built
     * without a ChatService instance. Its fields are public and mutable, and the constructor keeps
     * the given Date object rather than a copy.
     */
    public class Message {
        public long messageId;
        public String fromJid;
        public String toJid;
        public String body;
        public Date timestamp;

        public Message(long messageId, String fromJid, String toJid, String body, Date timestamp) {
            this.messageId = messageId;
            this.fromJid = fromJid;
            this.toJid = toJid;
            this.body = body;
            this.timestamp = timestamp;
        }
    }


    /**
     * Callers set the notification fields directly after construction, because the constructor
     * only fixes the service id, the version and the flag.
     */
    public class ChatServiceConfiguration extends BaseService.BaseServiceConfiguration {

        public boolean hasNotification;
        public String notificationMessage;
        public int notificationSmallIconId;
        public Class<?> notificationHandler;

        public ChatServiceConfiguration() {
            // Passes false here, while the connectivity configuration passes true for the same
            // argument.
            super(BaseService.BaseServiceId.CHAT_SERVICE_ID, VERSION, false);
        }
    }

    public Message newMessage(String toJid, String body);

    public Message getMessage(String fromJid, long messageId);

    public void sendMessage(Message message) throws EvrorenException;

    public ArrayList<Message> getMessages(String toJid, long sequenceId);

    /**
     * Register interest to send a ChatService.ACTION_NEW_CHAT_MESSAGE whenever a new message is received
     * by the service so that a client can be notified of that event.
     *
     * @param enableListener true to enable the broadcast of ACTION_NEW_CHAT_MESSAGE.
     */
    public void hasMessageListener(boolean enableListener);
}
