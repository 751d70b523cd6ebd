/*
 * Models one roster contact: a JID, a nickname taken from the Smack RosterEntry, a mapped presence
 * and an optional scaled avatar. Static presence helpers translate Smack presence packets into
 * RosterService presence values. The comparator orders contacts by nickname for BuddyCircleImpl's
 * sorted list. Because update and setNickname change that sort key, the containing circle has to
 * re-sort afterwards.
 */
package org.evroren.device.android.evroren.roster;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Comparator;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;
import org.evroren.device.android.evroren.RosterService;
import org.evroren.device.android.evroren.util.Utils;

class BuddyImpl {

	private static final String LOG_TAG = "Buddy";
	private static final boolean DEBUG = false;

	/**
	 * Orders by nickname with compareTo; a roster entry without a name sorts first.
	 */
	private static Comparator<BuddyImpl> sComparator = new Comparator<BuddyImpl>() {

		@Override
		public int compare(BuddyImpl lBuddy, BuddyImpl rBuddy) {

			if (lBuddy.mNickname == null || rBuddy.mNickname == null) {
				// Each side maps to 0 if null and 1 otherwise, so null against "Ann" gives 0 - 1 =
				// -1, and two nulls give 0.
				return (lBuddy.mNickname == null ? 0 : 1) - (rBuddy.mNickname == null ? 0 : 1);
			}

			return lBuddy.mNickname.compareTo(rBuddy.mNickname);
		}
	};

	private static long sId = 0;

	private long mId;
	private String mJid;
	private String mNickname;
	private RosterService.Buddy.Presence mPresence;
	private Bitmap mAvatar;

	/**
	 * An available packet maps by mode: no mode, available or chat become AVAILABLE; away or xa
	 * become BUSY; dnd becomes DND. Every other case, including an unavailable packet, becomes
	 * OFFLINE.
	 */
	static RosterService.Buddy.Presence presence(Presence smackPresence) {

		if(smackPresence.getType() == Presence.Type.available) {
			if(smackPresence.getMode() == null || smackPresence.getMode() == Presence.Mode.available || smackPresence.getMode() == Presence.Mode.chat) {
				return RosterService.Buddy.Presence.AVAILABLE;
			} else if(smackPresence.getMode() == Presence.Mode.away || smackPresence.getMode() == Presence.Mode.xa) {
				return RosterService.Buddy.Presence.BUSY;
			} else if(smackPresence.getMode() == Presence.Mode.dnd) {
				return RosterService.Buddy.Presence.DND;
			}
		}

		return RosterService.Buddy.Presence.OFFLINE;
	}
	
	static RosterService.Buddy.Presence presence(Presence smackPresence, RosterPacket.ItemType smackStatus) {

		if(smackPresence.getType() == Presence.Type.available) {
			if(smackPresence.getMode() == null || smackPresence.getMode() == Presence.Mode.available || smackPresence.getMode() == Presence.Mode.chat) {
				return RosterService.Buddy.Presence.AVAILABLE;
			} else if(smackPresence.getMode() == Presence.Mode.away || smackPresence.getMode() == Presence.Mode.xa) {
				return RosterService.Buddy.Presence.BUSY;
			} else if(smackPresence.getMode() == Presence.Mode.dnd) {
				return RosterService.Buddy.Presence.DND;
			}
		} else if(smackStatus != RosterPacket.ItemType.both) {
			return RosterService.Buddy.Presence.PENDING;
		}

		return RosterService.Buddy.Presence.OFFLINE;
	}

	static Comparator<BuddyImpl> getComparator() {

		return sComparator;
	}
	
	BuddyImpl(RosterEntry rosterEntry, RosterService.Buddy.Presence presence, Bitmap avatar) {

		// Ids come from this class's own counter, starting at 0 and separate from
		// BuddyCircleImpl's.
		mId = sId++;
		mJid = rosterEntry.getUser();
		mNickname = rosterEntry.getName();
		mPresence = presence;
		mAvatar = avatar;
	}

	long getId() {

		return mId;
	}

	String getJid() {

		return mJid;
	}

	String getNickname() {

		return mNickname;
	}

	void setNickname(String nickname) {

		mNickname = nickname;
	}

	RosterService.Buddy.Presence getPresence() {

		return mPresence;
	}

	void setPresence(RosterService.Buddy.Presence presence) {

		mPresence = presence;
	}

	Bitmap getAvatar() {

		return mAvatar;
	}

	void updateVCard(VCard vCard) {

		byte[] avatar = vCard.getAvatar();
		// A vCard without photo bytes keeps the current avatar. decodeByteArray returns null for
		// data it cannot decode.
		if(avatar != null) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
			mAvatar = Utils.scaleAvatar(bitmap);
		}
	}

	void update(RosterEntry rosterEntry) {

		// Entries for another JID are ignored. A nickname change here alters the sort order, so
		// the owning circle's updateBuddy must run afterwards.
		if(mJid.equals(rosterEntry.getUser())) {
			mNickname = rosterEntry.getName();
		}
	}
}
