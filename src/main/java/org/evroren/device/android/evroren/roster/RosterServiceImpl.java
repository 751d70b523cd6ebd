/*
 * Keeps a local, lock-guarded mirror of the XMPP roster as buddies grouped into named circles, and
 * turns roster pushes, presence packets and vCard replies into local broadcast intents. The
 * lifecycle hooks must run in order: onCreate builds the listeners, onConnect attaches the packet
 * listener, and onSignIn switches the roster to manual subscription, registers the roster listener
 * and seeds buddies from the existing entries. onDisconnect marks everyone offline and detaches
 * the packet listener. Reads such as getBuddies and getPresence work from the mirror under the
 * object's monitor. Public changes such as addBuddy, editBuddy or deleteCircle only send requests
 * to the server and rely on the resulting roster push to update the mirror.
 */
package org.evroren.device.android.evroren.roster;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;
import org.evroren.device.android.evroren.BaseService;
import org.evroren.device.android.evroren.BaseServiceImpl;
import org.evroren.device.android.evroren.RosterService;
import org.evroren.device.android.evroren.EvrorenException;
import org.evroren.device.android.evroren.EvrorenImpl;
import org.evroren.device.android.evroren.util.Utils;

public class RosterServiceImpl extends BaseServiceImpl implements RosterService {
    private static final String LOG_TAG = "RosterService";
    private static final boolean DEBUG = false;

    /**
     * The service name is looked up in SERVICE_NAMES by the ordinal of the directory service id,
     * so reordering that enum changes which name this constant holds.
     */
    public static final String EVROREN_SERVICE = SERVICE_NAMES[BaseService.BaseServiceId.DIRECTORY_SERVICE_ID.ordinal()];

    private PacketListener mPacketListener;
    private PacketFilter mPacketFilter;
    private RosterListener mRosterListener;
    /**
     * Keyed by roster entry JID. Each roster entry has one BuddyImpl, and every circle that lists
     * it holds that same object, so a presence set here shows through all of its circles.
     */
    private HashMap<String, BuddyImpl> mBuddies;
    /**
     * Keyed by roster group name and holding the same objects as mSortedCircles. Both collections
     * are changed together: a new circle goes into both and the list is re-sorted, and an emptied
     * circle leaves both.
     */
    private HashMap<String, BuddyCircleImpl> mCircles;
    private ArrayList<BuddyCircleImpl> mSortedCircles;
    /**
     * Subscribe requests from JIDs not yet in any circle, in arrival order; getSubscription drains
     * it from the front.
     */
    private ArrayList<String> mSubscriptions;

    public RosterServiceImpl(EvrorenImpl evrorenImpl, Connection connection) {
        super(evrorenImpl, connection);

        // Installs a default configuration so getServiceConfiguration has a value before configure
        // is first called.
        setServiceConfiguration(new RosterServiceConfiguration());

        mBuddies = new HashMap<String, BuddyImpl>();
        mCircles = new HashMap<String, BuddyCircleImpl>();
        mSortedCircles = new ArrayList<BuddyCircleImpl>();
        mSubscriptions = new ArrayList<String>();
    }

    @Override
    public void configure(BaseService.BaseServiceConfiguration baseServiceConfiguration) {
        if (DEBUG)
            Log.d(LOG_TAG, "configure: baseServiceConfiguration=" + baseServiceConfiguration);

        // Anything other than a RosterServiceConfiguration marks the service unconfigured and
        // leaves the stored configuration untouched.
        if (baseServiceConfiguration == null || !(baseServiceConfiguration instanceof RosterServiceConfiguration)) {
            setConfigured(false);

            return;
        }

        // A fresh object is stored rather than the caller's. anonymousAvatar is copied only when
        // the service is being turned on; with serviceOn false the stored configuration keeps its
        // default avatar.
        RosterServiceConfiguration previousServiceConfiguration = new RosterServiceConfiguration();
        if (baseServiceConfiguration.serviceOn) {
            RosterServiceConfiguration rosterServiceConfiguration = (RosterServiceConfiguration) baseServiceConfiguration;

            // Turning the service on requires an anonymous avatar, because addBuddy hands it to
            // every new BuddyImpl.
            if (rosterServiceConfiguration.anonymousAvatar == null) {
                setConfigured(false);

                return;
            }

            previousServiceConfiguration.anonymousAvatar = rosterServiceConfiguration.anonymousAvatar;
        }

        setServiceConfiguration(previousServiceConfiguration);
        setServiceOn(baseServiceConfiguration.serviceOn);
        setConfigured(true);
    }

    @Override
    public void onCreate() {
        if (DEBUG)
            Log.d(LOG_TAG, "onCreate");

        super.onCreate();

        mPacketListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                if (DEBUG)
                    Log.d(LOG_TAG, "processPacket packet=" + packet.toXML());

                if (packet instanceof Presence) {
                    Presence presence = (Presence)packet;

                    // A subscribe from a JID already in the roster is approved at once with a
                    // subscribed reply, swapping the request's to and from. Otherwise the request
                    // is queued for the user and BUDDIES_UPDATED is broadcast so the UI can call
                    // getSubscription.
                    if (presence.getType().equals(Presence.Type.subscribe)) {
                        String fromJid = presence.getFrom();

                        if (mConnection.getRoster().getEntry(fromJid) != null) {
                            Presence presenceSubscribed = new Presence(Presence.Type.subscribed);

                            presenceSubscribed.setTo(fromJid);
                            presenceSubscribed.setFrom(presence.getTo());

                            mConnection.sendPacket(presenceSubscribed);
                        } else {
                            addSubscription(fromJid);

                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("org.evroren.device.android.evroren.action.BUDDIES_UPDATED");
                            mEvrorenImpl.sendLocalBroadcast(broadcastIntent);
                        }
                    } else if (presence.getType().equals(Presence.Type.available)
                            || presence.getType().equals(Presence.Type.unavailable)) {
                        String jid = presence.getFrom();
                        // A presence without a sender cannot be matched to a buddy, so it is
                        // ignored.
                        if (jid == null) {
                            return;
                        }

                        // Normalised with Utils.toBareJid before the lookup and before it is
                        // placed in the broadcast.
                        jid = Utils.toBareJid(jid);
                        // Presence from the signed-in account's own bare JID is dropped, so the
                        // user never shows up as a buddy update.
                        if (jid.equals(mEvrorenImpl.getBareJid())) {
                            return;
                        }

                        RosterService.Buddy.Presence presenceValue = BuddyImpl.presence(presence);

                        updateBuddyPresence(jid, presenceValue);

                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction("org.evroren.device.android.evroren.action.PRESENCE_UPDATED");
                        broadcastIntent.putExtra("org.evroren.device.android.evroren.Jid", jid);
                        // The presence is sent as the enum ordinal, so receivers must map it back
                        // using the same enum order.
                        broadcastIntent.putExtra("org.evroren.device.android.evroren.Presence", presenceValue.ordinal());

                        mEvrorenImpl.sendLocalBroadcast(broadcastIntent);
                    }
                }

                // vCard replies answer the GET sent by the private addBuddy. The sender JID is
                // used as given for the lookup, and AVATAR_UPDATED is broadcast only when
                // updateBuddy found a matching buddy.
                if (packet instanceof VCard) {
                    VCard vCard = (VCard)packet;
                    String jid = vCard.getFrom();
                    if (jid == null) {
                        return;
                    }

                    if (updateBuddy(jid, vCard)) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction("org.evroren.device.android.evroren.action.AVATAR_UPDATED");
                        broadcastIntent.putExtra("org.evroren.device.android.evroren.Jid", jid);

                        mEvrorenImpl.sendLocalBroadcast(broadcastIntent);
                    }
                }
            }
        };

        // Limits the packet listener to the two packet kinds it handles.
        mPacketFilter = new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return (packet instanceof Presence) || (packet instanceof VCard);
            }
        };

        // Smack calls these after roster pushes. Each callback updates the mirror once per JID,
        // then sends a single broadcast for the whole batch.
        mRosterListener = new RosterListener() {
            @Override
            public void entriesAdded(Collection<String> collection) {
                if (DEBUG)
                    Log.d(LOG_TAG, "entriesAdded: " + collection);

                for (String jid : collection) {
                    addBuddy(jid);
                }

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("org.evroren.device.android.evroren.action.BUDDIES_ADDED");
                mEvrorenImpl.sendLocalBroadcast(broadcastIntent);
            }

            @Override
            public void entriesUpdated(Collection<String> collection) {
                if (DEBUG)
                    Log.d(LOG_TAG, "entriesUpdated: " + collection);

                for (String jid : collection) {
                    updateBuddy(jid);
                }

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("org.evroren.device.android.evroren.action.BUDDIES_UPDATED");
                mEvrorenImpl.sendLocalBroadcast(broadcastIntent);
            }

            @Override
            public void entriesDeleted(Collection<String> collection) {
                if (DEBUG)
                    Log.d(LOG_TAG, "entriesDeleted: " + collection);

                for (String jid : collection) {
                    deleteBuddy(jid);
                }

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("org.evroren.device.android.evroren.action.BUDDIES_DELETED");
                mEvrorenImpl.sendLocalBroadcast(broadcastIntent);
            }

            @Override
            public void presenceChanged(Presence presence) {
                if (DEBUG)
                    Log.d(LOG_TAG, "presenceChanged: " + presence.getFrom());

                String jid = presence.getFrom();
                if (jid == null) {
                    return;
                }

                jid = Utils.toBareJid(jid);
                RosterService.Buddy.Presence presenceValue = BuddyImpl.presence(presence);

                updateBuddyPresence(jid, presenceValue);

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("org.evroren.device.android.evroren.action.PRESENCE_UPDATED");
                broadcastIntent.putExtra("org.evroren.device.android.evroren.Jid", jid);
                broadcastIntent.putExtra("org.evroren.device.android.evroren.Presence", presenceValue.ordinal());

                mEvrorenImpl.sendLocalBroadcast(broadcastIntent);
            }
        };
    }

    @Override
    public void onConnect() {
        if (DEBUG)
            Log.d(LOG_TAG, "onConnect");

        super.onConnect();

        // Paired with the removal in onDisconnect, so presence and vCard packets are handled only
        // while connected.
        mConnection.addPacketListener(mPacketListener, mPacketFilter);
    }

    @Override
    public void onDisconnect() {
        if (DEBUG)
            Log.d(LOG_TAG, "onDisconnect");

        super.onDisconnect();

        // No presence arrives while disconnected, so every buddy is marked offline. The mirror
        // itself is kept, so nicknames and avatars remain readable.
        setBuddiesOffLine();

        mConnection.removePacketListener(mPacketListener);
    }

    @Override
    public void onSignIn() {
        if (DEBUG)
            Log.d(LOG_TAG, "onSignIn");

        super.onSignIn();

        // In manual mode Smack leaves incoming subscribe requests to the application, which is
        // what the packet listener's subscribe branch relies on.
        mConnection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);

        // The listener is registered before the current entries are read. If an entry is seen by
        // both, addBuddy reuses the existing BuddyImpl instead of creating a second one.
        mConnection.getRoster().addRosterListener(mRosterListener);

        Collection<RosterEntry> rosterEntries = mConnection.getRoster().getEntries();

        for (RosterEntry rosterEntry : rosterEntries) {
            addBuddy(rosterEntry.getUser());
        }
    }

    //
    // Implement RosterService interface
    //

    @Override
    public String getNickname(String jid) {
        if (DEBUG)
            Log.d(LOG_TAG, "getNickname: jid=" + jid);

        synchronized (this) {
            // Lookups are normalised so that a full JID finds the same buddy. An unknown JID
            // yields null, as does a known buddy without a nickname.
            jid = Utils.toBareJid(jid);

            String nickname = null;

            BuddyImpl buddy = mBuddies.get(jid);
            if (buddy != null) {
                nickname = buddy.getNickname();
            }

            return nickname;
        }
    }

    @Override
    public Bitmap getAvatar(String jid) {
        if (DEBUG)
            Log.d(LOG_TAG, "getAvatar: jid=" + jid);

        synchronized (this) {
            jid = Utils.toBareJid(jid);

            Bitmap avatar = null;

            BuddyImpl buddy = mBuddies.get(jid);
            if (buddy != null) {
                avatar = buddy.getAvatar();
            }

            return avatar;
        }
    }

    @Override
    public RosterService.Buddy.Presence getPresence(String jid) {
        if (DEBUG)
            Log.d(LOG_TAG, "getPresence: jid=" + jid);

        synchronized (this) {
            jid = Utils.toBareJid(jid);

            BuddyImpl buddy = mBuddies.get(jid);
            if (buddy != null) {
                return buddy.getPresence();
            }

            // An unknown JID is reported as OFFLINE rather than null, so callers need no null
            // check.
            return RosterService.Buddy.Presence.OFFLINE;
        }
    }

    @Override
    public String getPeerFullJid(String bareJid) {
        if (DEBUG) {
            Log.d(LOG_TAG, "getPeerFullJid: bareJid=" + bareJid);
        }

        try {
            // The roster's presence for a bare JID carries the sending resource in its from
            // address. Any exception, including a missing roster, gives null.
            Roster roster = mConnection.getRoster();

            Presence presence = roster.getPresence(bareJid);

            return presence.getFrom();

        } catch (Exception exception) {

            return null;
        }
    }

    @Override
    public void addBuddy(String username, String nickname, String circleNames) throws EvrorenException {
        if (DEBUG)
            Log.d(LOG_TAG, "addBuddy: username=" + username + " nickname=" + nickname + " circleNames=" + circleNames);

        // The username is lower-cased with Locale.US so the result does not depend on the device
        // locale, then escaped as an XMPP node. For example, "Bob Smith" becomes "bob\20smith"
        // before the fixed domain is appended.
        String jid = StringUtils.escapeNode(username.toLowerCase(Locale.US)) + "@" + "messaging.example";
        try {
            Roster roster = mConnection.getRoster();

            // createEntry adds the entry and asks for a subscription. The mirror changes later,
            // through entriesAdded. Any failure, including an empty or null circle list, is
            // wrapped in EvrorenException.
            roster.createEntry(jid, nickname, circles(circleNames));

        } catch (Exception exception) {

            throw new EvrorenException(exception);
        }
    }

    @Override
    public void addFacebookBuddies(String[] facebookFriendIds, String circleNames) throws EvrorenException {
        if (DEBUG)
            Log.d(LOG_TAG, "addFacebookBuddies: facebookFriendIds=" + facebookFriendIds + " circleNames=" + circleNames);

        // The access token is applied again before each lookup. A failure on one ID aborts the
        // remaining IDs, while entries created for earlier IDs stay in place.
        for (String facebookFriendId : facebookFriendIds) {
            String username;

            try {
                mEvrorenImpl.getAccountServiceImpl().getFacebookSocialNetwork().setAccessToken(mEvrorenImpl.getAccountServiceImpl().getFacebookAccessToken(), 0L);
                username = mEvrorenImpl.getAccountServiceImpl().getFacebookSocialNetwork().getUsername(facebookFriendId);
            } catch (Exception exception) {
                throw new EvrorenException(exception);
            }

            // Friends for whom no username is returned are skipped silently.
            if (username != null) {
                // The "/" in the node is escaped too, so username "Jane.Doe" gives the node
                // "facebook.com\2fjane.doe". The username also serves as the nickname.
                String jid = StringUtils.escapeNode("facebook.com/" + username.toLowerCase(Locale.US)) + "@" + "messaging.example";
                try {
                    Roster roster = mConnection.getRoster();

                    roster.createEntry(jid, username, circles(circleNames));

                } catch (Exception exception) {

                    throw new EvrorenException(exception);
                }
            }
        }
    }

    @Override
    public void removeBuddy(String jid, String circleName) throws EvrorenException {
        if (DEBUG)
            Log.d(LOG_TAG, "removeBuddy: jid=" + jid + " circleName=" + circleName);

        try {
            Roster roster = mConnection.getRoster();

            RosterEntry entry = roster.getEntry(jid);
            RosterGroup group = roster.getGroup(circleName);
            // Read before the removal: the server's push that updates the groups is handled on
            // the reader thread, possibly after removeEntry has returned.
            boolean lastGroup = entry.getGroups().size() == 1;

            group.removeEntry(entry);

            // For an entry in {Home, Office}, removing it from Home leaves the entry (size 2). A
            // later removal from Office sees size 1 and deletes the entry.
            if (lastGroup) {
                mConnection.getRoster().removeEntry(entry);
            }
        } catch (Exception exception) {

            throw new EvrorenException(exception);
        }
    }

    @Override
    public void editBuddy(String jid, String nickname, String circleNames) throws EvrorenException {
        if (DEBUG) {
            Log.d(LOG_TAG, "editBuddy: jid=" + jid + " nickname=" + nickname + " circleNames=" + circleNames);
        }

        try {
            Roster roster = mConnection.getRoster();

            RosterEntry entry = roster.getEntry(jid);

            RosterPacket rosterPacket = new RosterPacket();
            rosterPacket.setType(IQ.Type.SET);
            RosterPacket.Item item = new RosterPacket.Item(entry.getUser(), nickname);
            // The current subscription type and status are copied into the item so the set does
            // not reset them.
            item.setItemType(entry.getType());
            item.setItemStatus(entry.getStatus());
            for (String circleName : circles(circleNames)) {
                item.addGroupName(circleName);
            }
            rosterPacket.addRosterItem(item);

            mConnection.sendPacket(rosterPacket);

        } catch (Exception exception) {

            throw new EvrorenException(exception);
        }
    }

    @Override
    public void renameCircle(String oldCircleId, String newCircleId) throws EvrorenException {
        if (DEBUG)
            Log.d(LOG_TAG, "renameCircle: oldCircleId=" + oldCircleId + " newCircleId=" + newCircleId);

        try {
            Roster roster = mConnection.getRoster();

            // Circle ids are group names. The rename is made on the server, and the mirror follows
            // through entriesUpdated, where the old circle empties and a new one is created.
            RosterGroup group = roster.getGroup(oldCircleId);
            group.setName(newCircleId);

        } catch (Exception exception) {

            throw new EvrorenException(exception);
        }
    }

    @Override
    public void deleteCircle(String circleId) throws EvrorenException {
        if (DEBUG)
            Log.d(LOG_TAG, "deleteCircle: circleId=" + circleId);

        try {
            Roster roster = mConnection.getRoster();

            RosterGroup group = roster.getGroup(circleId);
            // Applies removeBuddy's rule to every member: entries whose only group is this circle
            // are deleted from the roster, and the others just leave the group.
            Collection<RosterEntry> entries = group.getEntries();

            for (RosterEntry entry : entries) {
                boolean lastGroup = entry.getGroups().size() == 1;
                group.removeEntry(entry);

                if (lastGroup) {
                    mConnection.getRoster().removeEntry(entry);
                }
            }

        } catch (Exception exception) {

            throw new EvrorenException(exception);
        }
    }

    @Override
    public void acceptSubscription(String jid, String nickname, String circleNames) throws EvrorenException {
        if (DEBUG)
            Log.d(LOG_TAG, "acceptSubscription: jid=" + jid + " nickname=" + nickname + " circleNames=" + circleNames);

        // The approval is sent before the entry is created. If createEntry then fails, the peer
        // has already been approved. createEntry also asks the peer for a subscription in return.
        Presence subscribedPresence = new Presence(Presence.Type.subscribed);
        subscribedPresence.setTo(jid);
        subscribedPresence.setFrom(mEvrorenImpl.getBareJid());
        mConnection.sendPacket(subscribedPresence);

        try {
            Roster roster = mConnection.getRoster();

            roster.createEntry(jid, nickname, circles(circleNames));

        } catch (Exception exception) {

            throw new EvrorenException(exception);
        }
    }

    @Override
    public void declineSubscription(String jid) throws EvrorenException {
        if (DEBUG)
            Log.d(LOG_TAG, "declineSubscription: jid=" + jid);

        // Refuses the request and deletes any roster entry for the JID. The JID was already taken
        // off the queue by getSubscription.
        Presence unsubscribedPresence = new Presence(Presence.Type.unsubscribed);
        unsubscribedPresence.setTo(jid);
        mConnection.sendPacket(unsubscribedPresence);

        try {
            Roster roster = mConnection.getRoster();

            RosterEntry entry = roster.getEntry(jid);
            if (entry != null) {
                roster.removeEntry(entry);
            }

        } catch (Exception exception) {

            throw new EvrorenException(exception);
        }
    }

    @Override
    public ArrayList<RosterService.BuddyCircle> getBuddyCircles() {
        if (DEBUG)
            Log.d(LOG_TAG, "getBuddyCircles");

        synchronized (this) {
            // Copies each circle into a new value object in sorted order, so the caller gets a
            // snapshot that later roster changes do not alter.
            int circleCount = mSortedCircles.size();
            ArrayList<RosterService.BuddyCircle> buddyCircles = new ArrayList<RosterService.BuddyCircle>(circleCount);

            for (int i = 0; i < circleCount; i++) {
                BuddyCircleImpl buddyCircle = mSortedCircles.get(i);

                buddyCircles.add(new RosterService.BuddyCircle(buddyCircle.getId(), buddyCircle.getName()));
            }

            return buddyCircles;
        }
    }

    @Override
    public ArrayList<RosterService.Buddy> getBuddies() {
        if (DEBUG)
            Log.d(LOG_TAG, "getBuddies");

        synchronized (this) {
            ArrayList<RosterService.Buddy> buddies = new ArrayList<RosterService.Buddy>();

            // Concatenates the circles in sorted order. A buddy in two circles appears twice, and
            // a buddy whose entry has no groups is never returned, since no circle holds it.
            for (BuddyCircleImpl buddyCircle : mSortedCircles) {
                buddies.addAll(buddyCircle.getBuddies());
            }

            return buddies;
        }
    }

    @Override
    public ArrayList<RosterService.Buddy> getBuddies(String circleId) {
        if (DEBUG)
            Log.d(LOG_TAG, "getBuddies: circleId=" + circleId);

        synchronized (this) {
            // The id is the group name; an unknown id gives an empty list.
            BuddyCircleImpl buddyCircle = mCircles.get(circleId);
            if (buddyCircle == null) {
                return new ArrayList<RosterService.Buddy>();
            }

            return buddyCircle.getBuddies();
        }
    }

    @Override
    public String getSubscription() {
        if (DEBUG)
            Log.d(LOG_TAG, "getSubscription");

        synchronized (this) {
            // Takes requests from the front of the queue and discards those whose JID has since
            // joined some circle. It returns the first one left, or null once the queue is empty.
            // Each returned JID is removed, so the caller has to act on it.
            while (!mSubscriptions.isEmpty()) {
                String buddyJid = mSubscriptions.remove(0);

                boolean contains = false;
                for (BuddyCircleImpl buddyCircle : mSortedCircles) {
                    if (buddyCircle.getBuddy(buddyJid) != null) {
                        contains = true;

                        break;
                    }
                }

                if (!contains) {
                    return buddyJid;
                }
            }
        }

        return null;
    }

    //
    // Private Methods
    //

    /**
     * Splits a comma-separated circle list, as a CommaTokenizer field gives it ("Office, Home, "),
     * into trimmed names, skipping blank ones.
     */
    private static String[] circles(String circleNames) {
        // Input "" gives an empty array, which creates an entry with no groups. A null input
        // throws NullPointerException, which the public callers wrap in EvrorenException.
        ArrayList<String> circles = new ArrayList<>();
        for (String circleName : circleNames.split(",")) {
            if (!circleName.trim().isEmpty()) {
                circles.add(circleName.trim());
            }
        }

        return circles.toArray(new String[0]);
    }

    /**
     * Reads the presence and entry from Smack before taking the lock. Under the lock it creates
     * the buddy if it is absent, with a presence derived from both the presence and the
     * subscription type, and files the buddy into a circle for each of its groups.
     */
    private void addBuddy(String jid) {
        if (DEBUG)
            Log.d(LOG_TAG, "addBuddy: jid=" + jid);

        Presence presence = mConnection.getRoster().getPresence(jid);
        RosterEntry rosterEntry = mConnection.getRoster().getEntry(jid);

        synchronized (this) {
            RosterServiceConfiguration rosterServiceConfiguration = (RosterServiceConfiguration)getServiceConfiguration();

            BuddyImpl buddy = mBuddies.get(jid);
            if (buddy == null) {
                buddy = new BuddyImpl(rosterEntry, BuddyImpl.presence(presence, rosterEntry.getType()), rosterServiceConfiguration.anonymousAvatar);

                mBuddies.put(jid, buddy);
            }

            rosterEntry.getGroups();
            Collection<RosterGroup> rosterGroups = rosterEntry.getGroups();

            for (RosterGroup rosterGroup : rosterGroups) {
                String name = rosterGroup.getName();

                BuddyCircleImpl circle = mCircles.get(name);
                if (circle == null) {
                    circle = new BuddyCircleImpl(name);

                    mCircles.put(name, circle);
                    mSortedCircles.add(circle);

                    // Re-sorting after every new circle keeps mSortedCircles in comparator order
                    // for getBuddyCircles and getBuddies.
                    Collections.sort(mSortedCircles, BuddyCircleImpl.getComparator());
                }

                circle.addBuddy(buddy);
            }
        }

        // The vCard request goes out after the lock is released. Its reply comes back through the
        // packet listener to updateBuddy(jid, vCard), which triggers AVATAR_UPDATED.
        VCard vCard = new VCard();
        vCard.setTo(jid);
        vCard.setType(IQ.Type.GET);
        mConnection.sendPacket(vCard);
    }

    /**
     * Returns whether a buddy was found, so the caller broadcasts only for known JIDs.
     */
    private boolean updateBuddy(String jid, VCard vCard) {
        if (DEBUG)
            Log.d(LOG_TAG, "updateBuddy: jid=" + jid);

        synchronized (this) {
            BuddyImpl buddy = mBuddies.get(jid);

            if (buddy == null) {
                return false;
            } else {
                buddy.updateVCard(vCard);

                return true;
            }
        }
    }

    private void deleteBuddy(String jid) {
        if (DEBUG)
            Log.d(LOG_TAG, "deleteBuddy: jid=" + jid);

        // Removes the buddy from every circle. Emptied circles leave mCircles in the first pass
        // and mSortedCircles in a second, backward pass, because removing from the list during the
        // for-each would throw ConcurrentModificationException. Going backwards keeps later
        // indices valid after a removal.
        synchronized (this) {
            BuddyImpl buddy = mBuddies.get(jid);

            if (buddy != null) {
                mBuddies.remove(jid);

                for (BuddyCircleImpl circle : mSortedCircles) {
                    circle.deleteBuddy(buddy);

                    if (circle.isEmpty()) {
                        mCircles.remove(circle.getName());
                    }
                }

                for (int i = mSortedCircles.size() - 1; i >= 0; i--) {
                    BuddyCircleImpl circle = mSortedCircles.get(i);

                    if (circle.isEmpty()) {
                        mSortedCircles.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Brings one buddy in line with its roster entry. It refreshes the buddy's fields, adds or
     * updates it in each listed group's circle, removes it from circles no longer listed, and
     * prunes circles left empty. For example, a buddy in {Home, Office} whose entry now lists
     * {Office, Gym}: Gym is created and gains the buddy, Office is updated, and Home loses it,
     * disappearing if it becomes empty.
     */
    private void updateBuddy(String jid) {
        if (DEBUG)
            Log.d(LOG_TAG, "updateBuddy: jid=" + jid);

        RosterEntry rosterEntry = mConnection.getRoster().getEntry(jid);

        synchronized (this) {
            BuddyImpl buddy = mBuddies.get(jid);
            buddy.update(rosterEntry);

            boolean deletedCircles = false;

            rosterEntry.getGroups();
            Collection<RosterGroup> rosterGroups = rosterEntry.getGroups();

            for (RosterGroup rosterGroup : rosterGroups) {
                String name = rosterGroup.getName();

                BuddyCircleImpl circle = mCircles.get(name);
                if (circle == null) {
                    circle = new BuddyCircleImpl(name);

                    mCircles.put(name, circle);
                    mSortedCircles.add(circle);

                    Collections.sort(mSortedCircles, BuddyCircleImpl.getComparator());
                }

                if (circle.getBuddy(jid) == null) {
                    circle.addBuddy(buddy);
                } else {
                    circle.updateBuddy(buddy);
                }
            }

            // Second pass: any circle still holding the JID whose name is not among the entry's
            // groups loses the buddy.
            for (BuddyCircleImpl circle : mSortedCircles) {
                if (circle.getBuddy(jid) != null) {
                    boolean contains = false;

                    for (RosterGroup rosterGroup : rosterGroups) {
                        String name = rosterGroup.getName();

                        if (circle.getName().equals(name)) {
                            contains = true;

                            break;
                        }
                    }

                    if (!contains) {
                        circle.deleteBuddy(buddy);

                        if (circle.isEmpty()) {
                            mCircles.remove(circle.getName());

                            deletedCircles = true;
                        }
                    }
                }
            }

            // The backward pruning pass runs only when some circle actually became empty.
            if (deletedCircles) {
                for (int i = mSortedCircles.size() - 1; i >= 0; i--) {
                    BuddyCircleImpl circle = mSortedCircles.get(i);

                    if (circle.isEmpty()) {
                        mSortedCircles.remove(i);
                    }
                }
            }
        }
    }

    private void setBuddiesOffLine() {
        if (DEBUG)
            Log.d(LOG_TAG, "setBuddiesOffLine");

        synchronized (this) {
            // Only the presence changes; buddies and circles stay in place.
            for (BuddyImpl buddy : mBuddies.values()) {
                buddy.setPresence(Buddy.Presence.OFFLINE);
            }
        }
    }

    private void updateBuddyPresence(String jid, RosterService.Buddy.Presence presenceValue) {
        if (DEBUG) {
            Log.d(LOG_TAG, "updateBuddyPresence: jid=" + jid + " presenceValue=" + presenceValue);
        }

        synchronized (this) {
            // A JID with no buddy is ignored, although the callers still broadcast
            // PRESENCE_UPDATED for it.
            BuddyImpl buddy = mBuddies.get(jid);

            if (buddy != null) {
                buddy.setPresence(presenceValue);
            }
        }
    }

    private void addSubscription(String jid) {
        if (DEBUG)
            Log.d(LOG_TAG, "addSubscription: jid=" + jid);

        // A JID already in some circle is not queued. Repeated requests from an unknown JID are
        // queued again, and getSubscription later discards any copies whose JID has become a
        // buddy.
        synchronized (this) {
            boolean contains = false;
            for (BuddyCircleImpl buddyCircle: mSortedCircles) {
                if (buddyCircle.getBuddy(jid) != null) {
                    contains = true;
                    break;
                }
            }

            if (!contains) {
                mSubscriptions.add(jid);
            }
        }
    }
}
