/*
 * Compares with compareToIgnoreCase, so "a:1" sorts before "B:2".
 */
package com.belrabex.boopsie.lgpl.view;

import java.util.Comparator;

// Sorts the "key:value" menu strings, ignoring case
public class MyStringCompare implements Comparator<String> {
	@Override
	public int compare(String s1, String s2) {
		return s1.compareToIgnoreCase(s2);
	}
}
