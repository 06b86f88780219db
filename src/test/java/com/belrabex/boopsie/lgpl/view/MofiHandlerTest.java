/*
 * Runs MofiHandler end to end against TestServer, a local server whose answer for each path comes
 * from a function. Each test starts the screen with start, takes the received requests in order
 * with server.next, and uses waitFor to poll for results the UI thread posts. stop tears
 * everything down after each test, so no thread, socket or static push id carries over. Port 80
 * with UseHttp "false" exercises the raw socket path, and any other port the HTTP client path.
 */
package com.belrabex.boopsie.lgpl.view;

import static com.belrabex.boopsie.lgpl.view.TestServer.answer;
import static com.belrabex.boopsie.lgpl.view.TestServer.list;
import static com.belrabex.boopsie.lgpl.view.TestServer.path;
import static com.belrabex.boopsie.lgpl.view.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.belrabex.boopsie.lgpl.push.BoopPushUtilities;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

// What the screen and its network thread do, from the Activity's start, against a server on localhost
@RunWith(RobolectricTestRunner.class)
public class MofiHandlerTest {
	/**
	 * A plain 200 answer whose body "Welcome" ends up in the status line.
	 */
	private static final String WELCOME = answer("200 OK", "", "Welcome");
	/**
	 * A menu entry with the Click button, whose URL receives the tapped row's number.
	 */
	private static final String CLICK = "B-Menu-Entry-001: Click;Open;/open?row=\r\n";
	private TestServer server;
	private ActivityController<MofiHandler> controller;
	private MofiHandler a;

	// Starts the screen against a server on the port (0: any free one; 80 for socket mode) with the extras given
	private void start(int port, String sUseHttp, Function<String, String> answers, String... extras) throws Exception {
		server = new TestServer(port, answers);
		Intent intent = new Intent().putExtra("UseHttp", sUseHttp)
				.putExtra("Server", port == 80 ? "localhost" : "localhost:" + server.server.getLocalPort());
		// Extras come in key and value pairs.
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		controller = Robolectric.buildActivity(MofiHandler.class, intent).setup();
		a = controller.get();
	}

	@After
	public void stop() throws Exception {
		// Tests that already destroyed the screen skip this step.
		if (!a.isDestroyed()) controller.destroy();
		// Gives the network thread up to 5 s to end before its server closes, so it cannot touch
		// the next test.
		a.mSocket.join(5000);
		server.close();
		// The push id is static, so it is reset here or it would leak into later tests.
		BoopPushUtilities.sRegistrationId = null;
	}

	@Test
	public void startLogsInShowsTextAndQueuesTheFirstSearch() throws Exception {
		// Every path gets WELCOME. The first two requests are the login and then the empty first
		// search.
		start(0, "true", p -> WELCOME);
		assertEquals("/mlogin", path(server.next()));
		assertEquals("/wwu?q=", path(server.next()));
		waitFor(() -> a.mStatus.getText().toString().equals("Welcome"));
	}

	@Test
	public void httpRequestCarriesItsHeadersAndA302IsNotFollowed() throws Exception {
		// The call log is written before start, so the login request carries it.
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "calllog.txt").toPath(), "555-1\n555-2\n".getBytes());
		// The login answers with a list page carrying a cookie and a store. Every later request
		// gets a 302 that carries a cookie jar and a new store.
		start(0, "true", p -> p.equals("/mlogin")
				? list("B-Title: First\r\nB-Cookie: c=1\r\nB-Persistent-Store: {\"n\":\"1\"}\r\n", "row")
				: answer("302 Found", "Location: http://localhost:" + server.server.getLocalPort() + "/followed\r\n"
						+ "B-Cookiejar: [{\"domain\":\"localhost\",\"key\":\"k\",\"val\":\"v\"}]\r\nB-Persistent-Store: {\"m\":\"2\"}\r\n", ""),
				"BPIN", "1234");
		String sHeader = server.next();
		// The login's headers. An empty LATLON gives a bare "geo.position: ", and the store is
		// "{}" because nothing has been saved yet.
		for (String s : new String[] { "GUID: ", "UA-OS: Android ", "UA-pixels: ", "geo.position: \r\n", "B-Persistent-Store: {}",
				"B-Call-Log: 555-1;555-2\r\n", "B-PIN: 1234\r\n", "Host: localhost:" + server.server.getLocalPort() + "\r\n" }) {
			assertTrue(s, sHeader.contains("\r\n" + s));
		}
		sHeader = server.next();
		// The cookie and store from the login answer are sent back, and the call log is sent only
		// once.
		assertTrue(sHeader.contains("\r\nB-Cookie: c=1\r\n"));
		assertTrue(sHeader.contains("\r\nB-Persistent-Store: {\"n\":\"1\"}\r\n"));
		assertFalse(sHeader.contains("B-Call-Log"));
		// The 302's Location opens in the hosted browser, and no follow-up request reaches the
		// server.
		waitFor(() -> a.mBrowser.getVisibility() == View.VISIBLE);
		assertEquals("http://localhost:" + server.server.getLocalPort() + "/followed", a.mBrowser.getUrl());
		assertTrue(server.requests.isEmpty());
		assertNull(a._cHistory.getLastTitle());
		// The cookie jar's entries go into the WebView cookie store, and the store's keys go into
		// the "B-Persistent-Store" preferences.
		assertEquals("k=v", CookieManager.getInstance().getCookie("localhost"));
		assertEquals("2", a.getSharedPreferences("B-Persistent-Store", Context.MODE_PRIVATE).getString("m", null));
	}

	@Test
	public void socketRequestReadsAnswersByContentLengthAndByChunks() throws Exception {
		// Set before start, so the login request carries it.
		BoopPushUtilities.sRegistrationId = "push-1";
		start(80, "false", p -> p.equals("/mlogin") ? WELCOME
				: "HTTP/1.1 200 OK\r\nList: On\r\nTransfer-encoding: chunked\r\n\r\n4;x=y\r\nab\tc\r\n3\r\n\nde\r\n0\r\nT: t\r\n\r\n");
		String sHeader = server.next();
		assertTrue(sHeader.contains("\r\nB-Push-Id: push-1\r\n"));
		assertTrue(sHeader.contains("\r\nHost: localhost\r\n"));
		waitFor(() -> a.mRows.getCount() == 2);
		// The list page leaves the status line alone, so the login's text stays.
		assertEquals("Welcome", a.mStatus.getText().toString());
		assertEquals("ab  c", a.mRows.getItem(0));
		assertEquals("de", a.mRows.getItem(1));
	}

	@Test
	public void listPageIsShownAndItsRowsAndMenuQueueTheirUrls() throws Exception {
		// The title's three fields set the title, the hint and the find flag. col(2) hides the
		// second column, and "fixed" picks a monospace font. The menu entries arrive out of order,
		// one with a lowercase name.
		start(0, "true", p -> p.equals("/mlogin") ? list("B-Title: Titles;Search titles;find\r\nB-Accessory: col(2)\r\n"
				+ "B-Font: fixed\r\nB-Cookiejar: [{\"domain\":\"localhost\",\"key\":\"j\",\"val\":\"1\"}]\r\n"
				+ "B-Menu-Entry-003: Menu;Three;/three\r\nb-menu-entry-002: Menu;Two;/two\r\n" + CLICK, "a\tx\tb\nc\ty\td\n") : WELCOME);
		server.next();
		server.next();
		waitFor(() -> a.mRows.getCount() == 2);
		assertEquals("Titles", a.mTitle.getText().toString());
		assertEquals(View.VISIBLE, a.mSearch.getVisibility());
		assertEquals("Search titles", a.mSearch.getHint().toString());
		assertEquals("c  d", a.mRows.getItem(1));
		// Rows are drawn through the adapter's getView, which applies the page's font.
		assertEquals(Typeface.MONOSPACE, ((TextView) a.mRows.getView(0, null, a.mList)).getTypeface());
		assertEquals("j=1", CookieManager.getInstance().getCookie("localhost"));
		RoboMenu menu = new RoboMenu(a);
		a.onPrepareOptionsMenu(menu);
		// Of the three entries, the Click one is left out of the menu, and Two comes before Three
		// even though it was sent after it.
		assertEquals(2, menu.size());
		assertEquals("Two", menu.getItem(0).getTitle().toString());
		// Item 1 is Three, so its URL is queued.
		a.onOptionsItemSelected(menu.getItem(1));
		assertEquals("/three", path(server.next()));
		// Position 1 is the second row, so "2" is appended.
		a.mList.performItemClick(null, 1, 1);
		assertEquals("/open?row=2", path(server.next()));
	}

	@Test
	public void titleFieldsAndSkipHistoryBuildTheHistory() throws Exception {
		start(0, "true", p -> WELCOME);
		// A second socket that is never started. It serves only to feed answers to
		// processHttpSocketData on this thread, against the same screen and history.
		BPSocket socket = new BPSocket(a, "guid");
		// Each case lists the B-Title header, then the expected title, hint and find flag of the
		// entry it pushes. The hint keeps its leading blank, and "Find" sets the flag regardless
		// of case.
		String[][] cases = { { "B-Title: One", "One", null, "false" }, { "B-Title: Two; hint", "Two", " hint", "false" },
				{ "B-Title: Three;hint;Find", "Three", "hint", "true" }, { "B-Title: Four;hint;list", null, null, "false" } };
		for (String[] c : cases) {
			socket.processHttpSocketData("HTTP/1.1 200 OK\r\nList: On\r\n" + c[0] + "\r\n", "row");
			CTitleHistory title = a._cHistory.getLastTitle();
			assertEquals(c[0], c[1], title.title);
			assertEquals(c[0], c[2], title.sub);
			assertEquals(c[0], Boolean.parseBoolean(c[3]), title.bFind);
		}
		// skip-history replaces Four's entry with Five, so popping once leaves Three on top.
		socket.processHttpSocketData("HTTP/1.1 200 OK\r\nList: On\r\nB-Action: skip-history\r\nB-Title: Five\r\n", "row");
		assertEquals("Five", a._cHistory.getLastTitle().title);
		assertEquals("Three", a._cHistory.getBackHistory().title);
	}

	@Test
	public void typingQueuesSearchesAndABurstLeavesOnlyTheLast() throws Exception {
		// The latch keeps the server stuck on "/wwu?q=hold", so later searches have to wait behind
		// it.
		CountDownLatch hold = new CountDownLatch(1);
		start(0, "true", p -> {
			if (p.equals("/wwu?q=hold")) {
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
			}
			// Only the final query's answer switches the screen into submit mode.
			return p.equals("/wwu?q=a%20bc") ? list("B-Action: submit\r\n", "row") : WELCOME;
		});
		server.next();
		server.next();
		a.mSearch.setText("hold");
		assertEquals("/wwu?q=hold", path(server.next()));
		// A visible progress bar shows the held request is in flight before the burst of typing
		// starts.
		waitFor(() -> a.mProgress.getVisibility() == View.VISIBLE);
		// Three edits happen while the request is held. After release, the next request is "a bc",
		// so the earlier edits never reach the server.
		a.mSearch.setText("a");
		a.mSearch.setText("a b");
		a.mSearch.setText("a bc");
		hold.countDown();
		assertEquals("/wwu?q=a%20bc", path(server.next()));
		// One row and a hidden progress bar mean the submit page has been shown.
		waitFor(() -> a.mRows.getCount() == 1 && a.mProgress.getVisibility() == View.GONE);
		// In submit mode these edits queue nothing; only the search action sends "xy".
		a.mSearch.setText("x");
		a.mSearch.setText("xy");
		a.mSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("/wwu?q=xy", path(server.next()));
	}

	@Test
	public void locationsOpenTheHostedBrowserOrAnotherApp() throws Exception {
		// Location opens in the hosted browser, while B-XLocation starts a view intent for another
		// app.
		start(0, "true", p -> p.equals("/mlogin") ? list("Location: http://localhost/in\r\nB-XLocation: http://localhost/out\r\n", "row") : WELCOME);
		waitFor(() -> a.mBrowser.getVisibility() == View.VISIBLE);
		assertEquals("http://localhost/in", a.mBrowser.getUrl());
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost/out", intent.getDataString());
	}

	@Test
	public void refreshActionsResendTheLastRequestOrTheSearch() throws Exception {
		// Answers for successive "/open" taps, used in pairs. In each pair, the first answer
		// repeats the last request, either after 0.5 s or at once, and the second answer, in
		// search mode, reruns the empty search. So each tap yields "/open", "/open" again, then
		// "/wwu?q=".
		String[] opens = { list(CLICK + "B-Action: refresh=0.5sec\r\n", "row"),
				list(CLICK + "B-List-Mode: refreshs\r\nB-Action: refresh=0.5sec\r\n", "row"),
				answer("200 OK", "B-Action: refresh\r\n", "text"), answer("200 OK", "B-Action: refreshs\r\n", "text") };
		AtomicInteger n = new AtomicInteger();
		// Answers are picked by path; each "/open" request takes the next entry of opens.
		start(0, "true", p -> p.startsWith("/open") ? opens[n.getAndIncrement()] : p.equals("/mlogin") ? list(CLICK, "row") : WELCOME);
		server.next();
		server.next();
		waitFor(() -> a.mRows.getCount() == 1);
		for (int i = 0; i < 2; i++) {
			a.mList.performItemClick(null, 0, 0);
			assertEquals("/open?row=1", path(server.next()));
			assertEquals("/open?row=1", path(server.next()));
			assertEquals("/wwu?q=", path(server.next()));
		}
	}

	@Test
	public void rateAndDistanceFollowTheLocation() throws Exception {
		// Granted before start; otherwise StartRefreshGPSL would only ask for the permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		start(0, "true", p -> p.equals("/mlogin") ? list("B-Action: rate=5sec;refresh=2km\r\n", "row") : WELCOME);
		server.next();
		server.next();
		waitFor(() -> a.mRows.getCount() == 1);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(1.5);
		location.setLongitude(2.5);
		// The simulated fix reaches the listener, which stores the position and refreshes, so the
		// next request carries it.
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		assertTrue(server.next().contains("\r\ngeo.position: 1.5;2.5\r\n"));
	}

	@Test
	public void anAnswerlessServerIsTriedThreeTimes() throws Exception {
		// No answer is ever given. The socket path sends the login three times, then reports the
		// network as unavailable.
		start(80, "false", p -> null);
		for (int i = 0; i < 3; i++) assertEquals("/mlogin", path(server.next()));
		waitFor(() -> a.mStatus.getText().toString().equals("Network unavailable"));
	}

	@Test
	public void anUnreachableServerShowsTheNetworkError() throws Exception {
		// Timer threads that existed before start. The final check passes only once every timer
		// thread started since has ended.
		Set<Thread> timers = timers();
		start(0, "true", p -> null);
		// Closing the server makes the HTTP request fail, which reports a network error.
		server.close();
		waitFor(() -> a.mStatus.getText().toString().startsWith("Network error"));
		// A failed request's timer ends with it, and can't cancel a later one
		waitFor(() -> timers.containsAll(timers()));
	}

	private static Set<Thread> timers() {
		// java.util.Timer names its threads "Timer-" plus a number by default.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
	}

	@Test
	public void closingTheScreenStopsTheThreadAndItsStreams() throws Exception {
		start(80, "false", p -> WELCOME);
		server.next();
		server.next();
		waitFor(() -> a.mStatus.getText().length() > 0);
		// Destroying the screen has to end the thread within 5 s and leave its client cleared.
		controller.destroy();
		a.mSocket.join(5000);
		assertFalse(a.mSocket.isAlive());
		assertNull(a.mSocket.client);
	}
}
