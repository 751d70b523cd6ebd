/*
 * Holds one named roster group. Buddies are indexed by JID for lookup and also kept in a list that
 * is re-sorted by nickname after each add, so getBuddies returns RosterService.Buddy snapshots in
 * display order. The two collections must change together, and after a buddy's nickname changes,
 * updateBuddy must be called to restore the order.
 */
package org.evroren.device.android.evroren.roster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import org.evroren.device.android.evroren.RosterService;

class BuddyCircleImpl {

	private static final String LOG_TAG = "BuddyCircleImpl";
	private static final boolean DEBUG = false;

	/**
	 * Process-wide counter: each new circle takes the next value, so the first circle gets 0.
	 */
	private static long sId = 0;
	private static Comparator<BuddyCircleImpl> sComparator = new Comparator<BuddyCircleImpl>() {

		@Override
		public int compare(BuddyCircleImpl lCircle, BuddyCircleImpl rCircle) {

			return lCircle.mName.compareTo(rCircle.mName);
		}
	};

	private long mId;
	private String mName;
	private Hashtable<String, BuddyImpl> mBuddies;
	private ArrayList<BuddyImpl> mSortedBuddies;

	static Comparator<BuddyCircleImpl> getComparator() {

		return sComparator;
	}
	
	BuddyCircleImpl(String name) {

		mId = sId++;
		mName = name;
		mBuddies = new Hashtable<String, BuddyImpl>();
		mSortedBuddies = new ArrayList<BuddyImpl>();
	}
	
	long getId() {

		return mId;
	}

	String getName() {
		
		return mName;
	}
	
	BuddyImpl getBuddy(String jid) {

		return mBuddies.get(jid);
	}

	boolean isEmpty() {
		
		return mBuddies.isEmpty();
	}
	
	ArrayList<RosterService.Buddy> getBuddies() {

		int size = mSortedBuddies.size();
		ArrayList<RosterService.Buddy> buddies = new ArrayList<RosterService.Buddy>(size);
		for(int i = 0; i < size; i++) {
			BuddyImpl buddy = mSortedBuddies.get(i);
			// Each entry is a new RosterService.Buddy built from the buddy's current fields, in
			// sorted order.
			buddies.add(new RosterService.Buddy(buddy.getId(), buddy.getJid(), buddy.getNickname(), buddy.getPresence(), buddy.getAvatar()));
		}
		
		return buddies;
	}
	
	void addBuddy(BuddyImpl buddy) {

		// Membership is decided by JID alone, so a second BuddyImpl with the same JID is ignored
		// rather than merged.
		BuddyImpl existingBuddy = mBuddies.get(buddy.getJid());
		if(existingBuddy == null) {
			mBuddies.put(buddy.getJid(), buddy);

			mSortedBuddies.add(buddy);
			Collections.sort(mSortedBuddies, BuddyImpl.getComparator());
		}
	}
	
	void deleteBuddy(BuddyImpl buddy) {

		mBuddies.remove(buddy.getJid());

		// BuddyImpl defines no equals, so this removes only the very instance passed in.
		mSortedBuddies.remove(buddy);
	}

	void updateBuddy(BuddyImpl buddy) {

		// Re-sorts the whole list, because a changed nickname may have moved any buddy.
		Collections.sort(mSortedBuddies, BuddyImpl.getComparator());
	}
}
