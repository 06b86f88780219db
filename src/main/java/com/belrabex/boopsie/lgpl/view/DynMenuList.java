/*
 * Splits one menu entry into button, label and URL at its first two semicolons, trimming each
 * part. Parts that are missing stay as empty strings.
 */
package com.belrabex.boopsie.lgpl.view;

// One B-Menu-Entry-nnn value: "button;label;url"
public class DynMenuList {
	private String mButton;
	private String mLabel = "";
	private String mUrl = "";

	public DynMenuList(String sEntry) {
		// The limit of 3 keeps later semicolons inside the URL, so "Click;Open;/a;b" gives the URL
		// "/a;b".
		String[] sSplits = sEntry.trim().split(";", 3);
		mButton = sSplits[0].trim();
		if (sSplits.length > 1) mLabel = sSplits[1].trim();
		if (sSplits.length > 2) mUrl = sSplits[2].trim();
	}

	public String getButton() {
		return mButton;
	}

	public String getLabel() {
		return mLabel;
	}

	public String getUrl() {
		return mUrl;
	}
}
