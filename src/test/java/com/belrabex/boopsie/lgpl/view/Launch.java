/*
 * A Robolectric harness driven by system properties. It starts MofiHandler through an
 * ActivityController, then performs each optional step. After every step it calls settle, which
 * repeatedly pumps the main looper and takes a text snapshot of the screen with show, until the
 * snapshot stays the same. It always destroys the activity at the end, which stops the network
 * thread.
 */
package com.belrabex.boopsie.lgpl.view;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The host's part, not a test: launches MofiHandler with -Dserver and -Dusehttp, types -Dquery, taps -Drow
// and prints what the screen shows after each step
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		// Without the properties, it uses the server "localhost:8080" and the HTTP path.
		Intent intent = new Intent().putExtra("Server", System.getProperty("server", "localhost:8080"))
				.putExtra("UseHttp", System.getProperty("usehttp", "true"));
		ActivityController<MofiHandler> controller = Robolectric.buildActivity(MofiHandler.class, intent).setup();
		MofiHandler a = controller.get();
		settle(a, "start");
		if (System.getProperty("query") != null) {
			// setText fires the TextWatcher, which queues the search.
			a.mSearch.setText(System.getProperty("query"));
			settle(a, "search " + System.getProperty("query"));
		}
		if (System.getProperty("row") != null) {
			int row = Integer.parseInt(System.getProperty("row"));
			// -Drow is 1-based while performItemClick takes a 0-based position. Row 1 becomes
			// position 0, and MofiHandler adds 1 back when it builds the URL.
			a.mList.performItemClick(null, row - 1, row - 1);
			settle(a, "tap row " + row);
		}
		controller.destroy();
	}

	// Runs the app until its screen has not changed for a second, then prints it
	private static void settle(MofiHandler a, String sStep) throws InterruptedException {
		String sShown = "";
		long tChanged = System.currentTimeMillis();
		// Polls every 100 ms and gives up after 30 s, printing whatever was shown last.
		for (long tEnd = tChanged + 30000; System.currentTimeMillis() < tEnd; Thread.sleep(100)) {
			// Runs the work the network thread posted to the main looper through runOnUiThread and
			// mHandler; without this, those posts stay queued and the screen never changes.
			shadowOf(Looper.getMainLooper()).idle();
			String sNow = show(a);
			// A visible progress bar counts as a change, so a request in flight keeps the wait
			// going even while the text stands still.
			if (!sNow.equals(sShown) || a.mProgress.getVisibility() == View.VISIBLE) {
				sShown = sNow;
				tChanged = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - tChanged > 1000) {
				break;
			}
		}
		System.out.println("== " + sStep + "\n" + sShown);
	}

	private static String show(MofiHandler a) {
		StringBuilder sb = new StringBuilder();
		sb.append("title:   ").append(a.mTitle.getText()).append('\n');
		sb.append("status:  ").append(a.mStatus.getText()).append('\n');
		for (int i = 0; i < a.mRows.getCount(); i++) sb.append("row ").append(i + 1).append(":   ").append(a.mRows.getItem(i)).append('\n');
		// The browser's URL is printed only while the browser is shown.
		if (a.mBrowser.getVisibility() == View.VISIBLE) sb.append("browser: ").append(a.mBrowser.getUrl()).append('\n');
		return sb.toString();
	}
}
