/*
 * Accumulates a raw response in two stages. Header bytes go in through AddToHeader until
 * FinalizeHeader decodes them, then body bytes go in through AddToContent until FinalizeContent
 * decodes them. The header helpers re-parse Header on every call, so they only give results after
 * FinalizeHeader. Reset clears both buffers and all fields so the object can be reused for the
 * next answer.
 */
package com.belrabex.boopsie.lgpl.view;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

// The answer being read from the raw socket, byte by byte
public class BPResponse {
	public String Header;
	public String Content;
	public int iCharCount;
	public int iContentLength;
	/**
	 * Tells the reader which stage it is in; Reset sets it back to the header stage.
	 */
	public boolean bCheckingForHeader;
	private ByteArrayOutputStream mHeader = new ByteArrayOutputStream();
	private ByteArrayOutputStream mContent = new ByteArrayOutputStream();

	public BPResponse() {
		Reset();
	}

	public void Reset() {
		Header = "";
		Content = "";
		iCharCount = 0;
		iContentLength = 0;
		bCheckingForHeader = true;
		mHeader.reset();
		mContent.reset();
	}

	public void AddToHeader(byte b) {
		mHeader.write(b);
	}

	public void FinalizeHeader() {
		// ISO-8859-1 maps each byte to exactly one char, so header bytes come through unchanged
		// whatever they hold.
		Header = new String(mHeader.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	public int GetContentLength() {
		String sVal = new HttpHeader(Header).getHeaderField("Content-Length");
		try {
			// A missing or non-numeric Content-Length counts as 0.
			return sVal == null ? 0 : Integer.parseInt(sVal);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean TransferEncodingChunked() {
		String sVal = new HttpHeader(Header).getHeaderField("Transfer-Encoding");
		// "chunked" is matched anywhere in the value, ignoring case, so "gzip, Chunked" also
		// counts.
		return sVal != null && sVal.toLowerCase().contains("chunked");
	}

	public void AddToContent(byte b) {
		mContent.write(b);
	}

	public void FinalizeContent() {
		// The body is decoded only once all bytes are in, so a UTF-8 character whose bytes arrived
		// in separate writes still decodes correctly.
		Content = new String(mContent.toByteArray(), StandardCharsets.UTF_8);
	}

	// The status code of the status line, "HTTP/1.1 200 OK"; 0 when there is none
	public int getResponseCode() {
		// For "HTTP/1.1 200 OK\r\n…", the first line is trimmed of its '\r' and split on blanks,
		// and the second field "200" is parsed. A result of Integer.MAX_VALUE is also reported as
		// 0.
		String[] sSplits = BPSocket.split(BPSocket.split(Header, '\n')[0].trim(), ' ');
		if (sSplits.length < 2) return 0;
		int rc = BPSocket.parseInt(sSplits[1]);
		return rc == Integer.MAX_VALUE ? 0 : rc;
	}
}
