package org.evroren.device.android.twinsee;

import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.WebSocketConnection;
import org.jivesoftware.smack.WebSocketConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.evroren.device.android.evroren.RosterService;
import org.evroren.device.android.twinsee.context.TwinseeContext;
import org.evroren.server.EvrorenServer;

/**
 * Test helper: a second account on the stand-in server, signed in through the project's own
 * WebSocketConnection, with the Smack Roster (subscription requests accepted) and ChatManager on
 * it. It plays the buddy of the app's account.
 */
public class BuddyClient {

    private final WebSocketConnection mConnection;
    private final String mJid;
    private final BlockingQueue<String> mBodies = new LinkedBlockingQueue<String>();

    /**
     * Connects, creates the account and signs in.
     */
    public BuddyClient(EvrorenServer server, String username, String password) throws Exception {
        mConnection = new WebSocketConnection(new WebSocketConnectionConfiguration(false, EvrorenServer.HOST,
                server.getPort(), "/", EvrorenServer.DOMAIN, "test-service", "test-application", "", ""));
        mConnection.connect();
        mConnection.getAccountManager().createAccount(username, password, new HashMap<String, String>());
        mConnection.login(username, password, "buddy");
        mJid = username + "@" + EvrorenServer.DOMAIN;

        final MessageListener messageListener = new MessageListener() {
            @Override
            public void processMessage(Chat chat, Message message) {
                if (message.getBody() != null) {
                    mBodies.add(message.getBody());
                }
            }
        };
        mConnection.getChatManager().addChatListener(new ChatManagerListener() {
            @Override
            public void chatCreated(Chat chat, boolean createdLocally) {
                chat.addMessageListener(messageListener);
            }
        });
    }

    /**
     * Signs in a new buddy and makes it and the app's signed-in account buddies both ways: the app
     * adds it with this nickname and these circles, and it adds the app's account back. Returns
     * once each sees the other available.
     */
    public static BuddyClient befriend(EvrorenServer server, String username, String nickname, String circles) throws Exception {
        final BuddyClient buddy = new BuddyClient(server, username, username + "-pw");
        final TwinseeContext twinseeContext = AppTestHelper.getTwinseeContext();
        twinseeContext.getRosterService().addBuddy(username, nickname, circles);
        assertTrue(AppTestHelper.idleUntil(() -> twinseeContext.getRosterService().getNickname(buddy.getJid()) != null));
        final String jid = twinseeContext.getAccountService().getBareJid();
        buddy.addBuddy(jid, "App");
        assertTrue(AppTestHelper.idleUntil(() -> buddy.getRoster().getPresence(jid).isAvailable()
                && twinseeContext.getRosterService().getPresence(buddy.getJid()) == RosterService.Buddy.Presence.AVAILABLE));

        return buddy;
    }

    public String getJid() {

        return mJid;
    }

    public Roster getRoster() {

        return mConnection.getRoster();
    }

    /**
     * Adds a roster entry, which asks the contact for its presence.
     */
    public void addBuddy(String jid, String nickname) throws Exception {
        mConnection.getRoster().createEntry(jid, nickname, null);
    }

    public void setPresence(Presence.Mode mode) {
        Presence presence = new Presence(Presence.Type.available);
        presence.setMode(mode);
        mConnection.sendPacket(presence);
    }

    public void sendMessage(String jid, String body) throws Exception {
        mConnection.getChatManager().createChat(jid, null).sendMessage(body);
    }

    /**
     * The body of the next chat message received, or null after the timeout.
     */
    public String nextMessage() throws InterruptedException {

        return mBodies.poll(AppTestHelper.TIMEOUT, TimeUnit.MILLISECONDS);
    }

    public void close() {
        mConnection.disconnect();
    }
}
