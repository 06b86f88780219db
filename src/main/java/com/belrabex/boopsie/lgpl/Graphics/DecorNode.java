/*
 * Turns a decoration attribute string into a node tree. FromAttributes creates an unnamed root,
 * and parseItems walks the string once, adding each token as a child. A parenthesised group is
 * parsed recursively, so its items become children of the token just before it.
 */
package com.belrabex.boopsie.lgpl.Graphics;

// A decoration attribute, such as "col(2)", parsed into a tree under one root node
public class DecorNode extends ParenNode {
	private static final String C_DELIMITERS = " ,()";

	public DecorNode(String sTID) {
		super(sTID);
	}

	// Parses s from index ix: items "token" or "token(items)", separated by blanks or commas.
	// Null on unbalanced input.
	public static DecorNode FromAttributes(String s, int ix) {
		DecorNode root = new DecorNode("");
		// Success means the whole string was consumed. A top-level ')' stops parsing at its own
		// index, so "a)b" yields 1 instead of 3 and the result is null; a -1 from an inner error
		// also gives null.
		return root.parseItems(s, ix) == s.length() ? root : null;
	}

	// Adds the items from ix on as children; returns the index of the closing ')' or the end, -1 on error
	private int parseItems(String s, int ix) {
		DecorNode last = null;
		while (ix < s.length()) {
			char c = s.charAt(ix);
			if (c == ')') {
				return ix;
			} else if (c == '(') {
				// A '(' with no token before it has nothing to nest under. The inner call returns
				// the index of its ')', and reaching the end instead means the group never closed.
				// For "col(2)", the inner call adds "2" under "col" and returns 5; stepping past
				// that index leaves ix at 6, the length.
				if (last == null) return -1;
				ix = last.parseItems(s, ix + 1);
				if (ix < 0 || ix == s.length()) return -1;
				ix++;
			} else if (c == ' ' || c == ',') {
				ix++;
			} else {
				// A token runs up to the next blank, comma or parenthesis.
				int iStart = ix;
				while (ix < s.length() && C_DELIMITERS.indexOf(s.charAt(ix)) < 0) ix++;
				last = new DecorNode(s.substring(iStart, ix));
				mChildren.addElement(last);
			}
		}
		return ix;
	}
}
