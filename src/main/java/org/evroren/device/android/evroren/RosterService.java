package org.evroren.device.android.evroren;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Suppresses unused-member warnings for the whole interface, including the nested classes and the
 * enum.
 */
@SuppressWarnings("unused")
public interface RosterService extends BaseService {
    /**
     * Passed to the base configuration by RosterServiceConfiguration, so changing it changes the
     * version that configuration carries.
     */
    public static final String VERSION = "1.0.1";

    /**
     * A presence has been successfully updated.
     *
     * The new presence is stored in the INTENT_PRESENCE_UPDATED_PRESENCE intent extra.
     */
    public static final String ACTION_PRESENCE_UPDATED = "org.evroren.device.android.evroren.action.PRESENCE_UPDATED";

    /**
     * The list of buddies has been changed.
     */
    public static final String ACTION_BUDDIES_UPDATED = "org.evroren.device.android.evroren.action.BUDDIES_UPDATED";

    /**
     * A list of buddies have been deleted.
     */
    public static final String ACTION_BUDDIES_DELETED = "org.evroren.device.android.evroren.action.BUDDIES_DELETED";

    /**
     * A list of buddies have been added.
     */
    public static final String ACTION_BUDDIES_ADDED = "org.evroren.device.android.evroren.action.BUDDIES_ADDED";

    /**
     * An avatar has been successfully updated.
     *
     * The jid is stored in the INTENT_AVATAR_UPDATED_JID intent extra.
     */
    public static final String ACTION_AVATAR_UPDATED = "org.evroren.device.android.evroren.action.AVATAR_UPDATED";

    /**
     * The jid for the action ACTION_PRESENCE_UPDATED.
     */
    public static final String INTENT_PRESENCE_UPDATED_JID = "org.evroren.device.android.evroren.Jid";

    /**
     * The presence for the action ACTION_PRESENCE_UPDATED.
     */
    public static final String INTENT_PRESENCE_UPDATED_PRESENCE = "org.evroren.device.android.evroren.Presence";

    /**
     * The jid for the action  ACTION_AVATAR_UPDATED.
     */
    public static final String INTENT_AVATAR_UPDATED_JID = "org.evroren.device.android.evroren.Jid";

    //
    // Public Classes
    //

    @SuppressWarnings("UnusedDeclaration")
    public static class BuddyCircle {

        /**
         * Public and mutable, so a caller holding a BuddyCircle can change id or name with no
         * check.
         */
        public long id;

        public String name;

        public BuddyCircle(long id, String name) {

            this.id = id;
            this.name = name;
        }
    }

    public static class RosterServiceConfiguration extends BaseServiceConfiguration {

        public Bitmap anonymousAvatar;

        public RosterServiceConfiguration() {

            // ROSTER_SERVICE_ID and VERSION identify this configuration to
            // BaseServiceConfiguration; anonymousAvatar stays null until a caller sets it.
            super(BaseService.BaseServiceId.ROSTER_SERVICE_ID, RosterService.VERSION, false);
        }
    }

    public void acceptSubscription(String jid, String buddyName, String circleName) throws EvrorenException;

    public void declineSubscription(String jid) throws EvrorenException;

    public void renameCircle(String oldName, String newName) throws EvrorenException;

    public void deleteCircle(String name) throws EvrorenException;

    public void editBuddy(String jid, String newNickname, String circleName) throws EvrorenException;

    public void removeBuddy(String jid, String circleName) throws EvrorenException;

    public void addBuddy(String jid, String nickname, String circleName) throws EvrorenException;

    public void addFacebookBuddies(String[] jids, String circleName) throws EvrorenException;

    public ArrayList<BuddyCircle> getBuddyCircles();

    public ArrayList<Buddy> getBuddies(String proxyAccountName);

    public ArrayList<Buddy> getBuddies();

    /**
     * Get the full Jid of the Peer from the buddy Jid.
     * The returned full JID is of the form: <node>/<resource>
     *
     * @param jid the buddy JID
     * @return the buddy Peer jid (JID/resource)
     */
    public String getPeerFullJid(String jid);

    public Buddy.Presence getPresence(String buddyId);

    public String getNickname(String buddyId);

    public Bitmap getAvatar(String buddyId);

    public String getSubscription();

    public static class Buddy {

        /**
         * presence(int) looks constants up by position, so reordering or inserting one changes
         * what every stored index means.
         */
        public enum Presence {
            AVAILABLE,
            BUSY,
            DND,
            OFFLINE,
            PENDING;

            public static Presence presence(int index) {
                // An out-of-range index falls back to OFFLINE instead of throwing. For example,
                // presence(4) gives PENDING, while presence(5) and presence(-1) both give OFFLINE.
                return ((index < 0) || (index >= values().length)) ? Presence.OFFLINE : values()[index];
            }
        }

        public String jid;

        public String nickname;

        public Presence presence;

        public Bitmap avatar;

        public long id;

        /**
         * Every argument is stored as given with no null check, so jid, nickname, presence and
         * avatar may all be null.
         */
        public Buddy(long id, String jid, String nickname, Presence presence, Bitmap avatar) {

            this.id = id;
            this.jid = jid;
            this.nickname = nickname;
            this.presence = presence;
            this.avatar = avatar;
        }
    }
}
