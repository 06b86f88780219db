/*
 * A plain record of one history entry, created by CHistory and read when a list page draws its
 * title and search box.
 */
package com.belrabex.boopsie.lgpl.view;

// One page's title, its second field (the search box's hint) and whether it has a search box
public class CTitleHistory {
	public String title;
	public String sub;
	public boolean bFind;

	public CTitleHistory(String title, String sub, boolean bFind) {
		this.title = title;
		this.sub = sub;
		this.bFind = bFind;
	}
}
