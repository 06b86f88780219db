/*
 * A stack of page titles, one entry per page shown. addTitleHistory pushes, getBackHistory pops,
 * and every method is synchronized so the network thread and the screen can share the stack.
 */
package com.belrabex.boopsie.lgpl.view;

import java.util.Vector;

// The stack of the pages' titles
public class CHistory {
	/**
	 * This flag is not cleared here; it stays in effect for every push until the caller resets it.
	 */
	public boolean _skip_history = false;
	private Vector<CTitleHistory> mHistory = new Vector<CTitleHistory>();

	// Pushes an entry, or replaces the top one while _skip_history is set
	public synchronized void addTitleHistory(String title, String sub, boolean bFind) {
		// With [One, Three] on the stack and the flag set, pushing Five gives [One, Five].
		if (_skip_history && !mHistory.isEmpty()) mHistory.removeElementAt(mHistory.size() - 1);
		mHistory.addElement(new CTitleHistory(title, sub, bFind));
	}

	public synchronized CTitleHistory getLastTitle() {
		return mHistory.isEmpty() ? null : mHistory.lastElement();
	}

	// Drops the top entry and returns the new top
	public synchronized CTitleHistory getBackHistory() {
		if (!mHistory.isEmpty()) mHistory.removeElementAt(mHistory.size() - 1);
		// Popping the only entry, or popping an empty stack, returns null.
		return getLastTitle();
	}
}
