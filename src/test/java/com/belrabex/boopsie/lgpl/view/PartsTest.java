/*
 * Unit tests that pin down the parsing helpers used by the screen and its network thread: socket
 * string splitting and number parsing, HTTP status and header lookup, nested decoration
 * attributes, menu entry fields and the own-domain check. Each test feeds fixed strings and checks
 * the exact result, so the expected values record edge cases such as empty fields, unparsable
 * numbers and names in any letter case.
 */
package com.belrabex.boopsie.lgpl.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrabex.boopsie.lgpl.Graphics.DecorNode;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

// The rules that the screen and its network thread rest on
public class PartsTest {
	@Test
	public void staticHelpersSplitDecodeAndParse() {
		// With a String separator, runs of separators give no empty parts. The char separator on
		// the next line keeps every empty part, including the trailing one, and splitCheckEnd with
		// true drops only that trailing one.
		assertArrayEquals(new String[] { "a", "b", "c" }, BPSocket.split("a  b c", " "));
		assertArrayEquals(new String[] { "a", "", "b", "" }, BPSocket.split("a;;b;", ';'));
		assertArrayEquals(new String[] { "a", "", "b" }, BPSocket.splitCheckEnd("a;;b;", ';', true));
		assertEquals("a b c", BPSocket.URLdecode("a%20b+c"));
		// An unparsable number gives Integer.MAX_VALUE rather than its leading digits, and
		// parseDouble likewise gives Double.MAX_VALUE.
		assertEquals(0x7fffffff, BPSocket.parseInt("2x"));
		assertEquals(Double.MAX_VALUE, BPSocket.parseDouble("x"), 0);
	}

	private static BPResponse response(String sHeader) {
		BPResponse resp = new BPResponse();
		// ISO-8859-1 maps each char to exactly one byte, so the header is fed byte by byte and
		// then finalized before it is queried.
		for (byte b : sHeader.getBytes(StandardCharsets.ISO_8859_1)) resp.AddToHeader(b);
		resp.FinalizeHeader();
		return resp;
	}

	@Test
	public void responseAndHeaderFieldsAreFoundInAnyCase() {
		BPResponse resp = response("HTTP/1.1 302 Found\r\nContent-length: 12\r\n\r\n");
		assertEquals(302, resp.getResponseCode());
		assertEquals(12, resp.GetContentLength());
		assertFalse(resp.TransferEncodingChunked());
		resp = response("HTTP/1.1 200 OK\r\nTransfer-encoding: chunked\r\n\r\n");
		assertEquals(0, resp.GetContentLength());
		assertTrue(resp.TransferEncodingChunked());
		// é is two bytes in UTF-8, and the expected Content shows that those bytes are decoded as
		// UTF-8 once finalized.
		for (byte b : "é".getBytes(StandardCharsets.UTF_8)) resp.AddToContent(b);
		resp.FinalizeContent();
		assertEquals("é", resp.Content);

		HttpHeader header = new HttpHeader("HTTP/1.1 200 OK\r\nB-Title: a;b\r\nList: On\r\n\r\n");
		assertEquals("a;b", header.getHeaderField("b-title"));
		// Index 1 is the second field, so the status line is not counted, and an index past the
		// last field gives null.
		assertEquals("List", header.getHeaderFieldKey(1));
		assertNull(header.getHeaderFieldKey(2));
		assertNull(header.getHeaderField("B-Cookie"));
	}

	@Test
	public void decorNodeParsesNestedItemsAndRefusesUnbalancedOnes() {
		DecorNode dn = DecorNode.FromAttributes("bold, col(2 x(3))", 0);
		// Lookups by name ignore case, and the text inside parentheses becomes the children of the
		// item just before them.
		assertEquals("2", dn.findChildNode("COL").firstChild().TID());
		assertEquals("3", dn.findChildNode("col").findChildNode("x").firstChild().TID());
		assertNull(DecorNode.FromAttributes("col(2", 0));
		assertNull(DecorNode.FromAttributes("col)2", 0));
	}

	@Test
	public void menuEntryFieldsAndOwnDomain() {
		DynMenuList dml = new DynMenuList(" Click;Open;/wwc?row=");
		assertEquals("Click", dml.getButton());
		assertEquals("Open", dml.getLabel());
		assertEquals("/wwc?row=", dml.getUrl());
		BBUtils.Domain = "example.org";
		// Ports, subdomains and letter case are all accepted, but a host that merely ends with the
		// domain's text is not; Domain is static, so the value set here stays for later tests.
		assertTrue(BBUtils.isBoopsieDomain("http://example.org:8080"));
		assertTrue(BBUtils.isBoopsieDomain("https://m.Example.org/x"));
		assertFalse(BBUtils.isBoopsieDomain("http://badexample.org"));
	}
}
