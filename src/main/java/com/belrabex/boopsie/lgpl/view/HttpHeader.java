/*
 * Holds a response's header names and values in two parallel vectors, filled either from an Apache
 * HttpResponse or by parsing a raw header block. Lookups by name ignore case and return the first
 * match. Lookups by index walk the fields in the order they arrived.
 */
package com.belrabex.boopsie.lgpl.view;

import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

// The header fields of an answer, from the HTTP client or from the raw socket
public class HttpHeader {
	private Vector<String> mKeys = new Vector<String>();
	private Vector<String> mValues = new Vector<String>();

	public HttpHeader(HttpResponse resp) {
		for (Header h : resp.getAllHeaders()) {
			mKeys.addElement(h.getName());
			mValues.addElement(h.getValue());
		}
	}

	// The status line, then "Key: Value" lines
	public HttpHeader(String sHeader) {
		String[] sLines = BPSocket.split(sHeader, '\n');
		// Index 0 is skipped because it is the status line. Splitting at the first colon keeps
		// later colons in the value. Trimming removes the '\r' left over from splitting CRLF lines
		// on '\n', so "Content-Length: 12\r" gives the key "Content-Length" and the value "12". A
		// line with no colon, or one that starts with a colon, is dropped.
		for (int i = 1; i < sLines.length; i++) {
			int ix = sLines[i].indexOf(':');
			if (ix > 0) {
				mKeys.addElement(sLines[i].substring(0, ix).trim());
				mValues.addElement(sLines[i].substring(ix + 1).trim());
			}
		}
	}

	public String getHeaderField(String sKey) {
		for (int i = 0; i < mKeys.size(); i++) {
			if (mKeys.elementAt(i).equalsIgnoreCase(sKey)) return mValues.elementAt(i);
		}
		return null;
	}

	public String getHeaderFieldKey(int n) {
		// Past the last field this returns null, so callers can step n up until they get null.
		return n < mKeys.size() ? mKeys.elementAt(n) : null;
	}

	public String getHeaderField(int n) {
		return n < mValues.size() ? mValues.elementAt(n) : null;
	}
}
