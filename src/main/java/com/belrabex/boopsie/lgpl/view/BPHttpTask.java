/*
 * A plain holder for one request, filled by its constructor and read through public fields; it has
 * no behaviour of its own.
 */
package com.belrabex.boopsie.lgpl.view;

// The data of a request task: its type, the request line's path and its body
public class BPHttpTask {
	public int iHttpType;
	public String Header;
	public String Content;

	public BPHttpTask(int iHttpType, String Header, String Content) {
		this.iHttpType = iHttpType;
		this.Header = Header;
		this.Content = Content;
	}
}
