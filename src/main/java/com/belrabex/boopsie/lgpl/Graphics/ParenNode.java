/*
 * A tree node that holds a token and an ordered list of children. Subclasses such as DecorNode
 * fill the children through the protected vector, and lookups only search one level deep.
 */
package com.belrabex.boopsie.lgpl.Graphics;

import java.util.Vector;

// A node of a parenthesised tree: its token and its children
public class ParenNode {
	private String mTID;
	protected Vector<ParenNode> mChildren = new Vector<ParenNode>();

	public ParenNode(String sTID) {
		mTID = sTID;
	}

	public String TID() {
		return mTID;
	}

	public ParenNode firstChild() {
		return mChildren.isEmpty() ? null : mChildren.firstElement();
	}

	// The first direct child with that token, ignoring case
	public ParenNode findChildNode(String sTID) {
		for (ParenNode pn : mChildren) {
			// When two children share a token, the earlier one is returned.
			if (pn.TID().equalsIgnoreCase(sTID)) return pn;
		}
		return null;
	}
}
