/*
 * The app's single activity. It builds its views in code, copies its settings from the launching
 * intent into mProperties, and starts a BPSocket thread with a GUID kept in its preferences. User
 * actions (typing, the search key, row taps, menu items, timer and location refreshes) all pass
 * through queue, which records the path and hands it to BPSocket as a task. BPSocket calls the
 * public methods back from its own thread. Those methods post their view changes through
 * runOnUiThread or mHandler, so views are only touched on the main thread. onDestroy stops the
 * thread.
 */
package com.belrabex.boopsie.lgpl.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;

import org.apache.http.client.methods.HttpGet;

// The app's screen and the program's start: it shows what its network thread, BPSocket, hands it
public class MofiHandler extends Activity {
	/**
	 * The preferences key under which the device GUID is kept.
	 */
	private static final String C_GUID = "GUID";
	/**
	 * The search path; the box's text is appended URL-encoded.
	 */
	private static final String C_WWU_Q = "/wwu?q=";

	// Set by BPSocket from the server's answers
	public int _ListMode = 0;
	public String _BSID = "";
	public String _searchCenter = "";
	public String _searchCenterLabel = "";
	public String _cookie = null;
	/**
	 * The index of the column dropped from every list row; -1 keeps all columns.
	 */
	public int _ixSuppressAccessoryColumn = -1;
	public boolean _bSkipEmptyLinks = false;
	public boolean _bFixedFont = false;
	/**
	 * While set, typing does not queue searches; only the keyboard's search action does.
	 */
	public boolean _bSubmit = false;
	public boolean g_bFirstSearchLaunched = false;
	public CHistory _cHistory;
	public Handler mHandler;

	TextView mTitle;
	EditText mSearch;
	TextView mStatus;
	ProgressBar mProgress;
	ArrayAdapter<String> mRows;
	ListView mList;
	WebView mBrowser;
	BPSocket mSocket;
	private Hashtable<String, String> mProperties = new Hashtable<String, String>();
	/**
	 * A UI-thread copy of _bFixedFont, read by the row adapter whenever it draws a row.
	 */
	private boolean mFixedFont = false;
	/**
	 * Stays empty until the first list page arrives, so the options menu shows nothing until then.
	 */
	private DynMenuList[] mMenu = new DynMenuList[0];
	/**
	 * The index into mMenu of the entry whose URL row taps use. At -1, taps do nothing and every
	 * entry appears in the options menu.
	 */
	private int mIxClick = -1;
	// Row hints, decor item, screen and title, miscellaneous, separator and toolbar, kept as they came
	private String[] mDecor;
	/**
	 * The last path queued, which RefreshR sends again; it is null before the first request.
	 */
	private String mLastRequest = null;
	/**
	 * The running sum and count kept by addDiff; the average is the sum divided by the count.
	 */
	private long mDiffTotal = 0;
	private int mDiffCount = 0;
	private boolean mMultiByteRead = false;
	/**
	 * At most one refresh timer is pending, because StartRefreshTimerL cancels the old one before
	 * scheduling a new one.
	 */
	private Timer mRefreshTimer = null;
	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// A fix at latitude 1.5 and longitude 2.5 is stored as "1.5;2.5", and the refresh that
			// follows carries it.
			mProperties.put("LATLON", location.getLatitude() + ";" + location.getLongitude());
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Settings are read before anything else, because getSocketServerUrl, used for the Domain
		// default, reads Server.
		getSetting("Server", "localhost");
		getSetting("Protocol", "http:");
		getSetting("UseHttp", "true");
		getSetting("BPIN", "");
		// With Server "localhost:8080" and no Domain extra, Domain becomes "localhost".
		BBUtils.Domain = getSetting("Domain", getSocketServerUrl());
		mProperties.put("UAOS", "Android " + Build.VERSION.RELEASE);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mProperties.put("UAPIXELS", dm.widthPixels + "x" + dm.heightPixels);
		// Empty until the first location fix arrives.
		mProperties.put("LATLON", "");

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		String sGuid = prefs.getString(C_GUID, null);
		// The GUID is created on the first run only and committed at once, so later starts reuse
		// the same value.
		if (sGuid == null) {
			sGuid = UUID.randomUUID().toString();
			prefs.edit().putString(C_GUID, sGuid).commit();
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mTitle = new TextView(this);
		mSearch = new EditText(this);
		mSearch.setSingleLine(true);
		mSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mSearch.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void afterTextChanged(Editable s) {
				// Every change of the text queues a new search unless submit mode is on.
				if (!_bSubmit) search();
			}
		});
		mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Other editor actions return false and keep their default handling.
				if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
				search();
				return true;
			}
		});
		mStatus = new TextView(this);
		mProgress = new ProgressBar(this);
		mProgress.setIndeterminate(true);
		mProgress.setVisibility(View.GONE);
		mRows = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				// The font is chosen at draw time, so rows take the current page's font setting.
				tv.setTypeface(mFixedFont ? Typeface.MONOSPACE : Typeface.DEFAULT);
				return tv;
			}
		};
		mList = new ListView(this);
		mList.setAdapter(mRows);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's 1-based number is appended: with the URL "/open?row=", tapping the
				// second row (position 1) queues "/open?row=2".
				if (mIxClick >= 0) queue(mMenu[mIxClick].getUrl() + (position + 1));
			}
		});
		mBrowser = new WebView(this);
		mBrowser.setVisibility(View.GONE);
		layout.addView(mTitle);
		layout.addView(mSearch);
		layout.addView(mStatus);
		layout.addView(mProgress);
		// The list and the browser split the leftover height by weight. The browser starts hidden,
		// so the list takes all of it until a page is loaded.
		layout.addView(mList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(mBrowser, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		_cHistory = new CHistory();
		// Runs on the main thread. Message 4 runs the box's search, 14 shows the hosted browser
		// and loads the Url, and 20 opens the Url in another app. Any other code is ignored.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				String sUrl = msg.getData().getString("Url");
				switch (msg.what) {
				case 4:
					search();
					break;
				case 14:
					mBrowser.setVisibility(View.VISIBLE);
					mBrowser.loadUrl(sUrl);
					break;
				case 20:
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl)));
					break;
				}
			}
		};
		// The socket starts last, once the views, history and handler it calls back into exist.
		mSocket = new BPSocket(this, sGuid);
		mSocket.start();
	}

	@Override
	protected void onDestroy() {
		// The network thread is stopped before the activity is torn down.
		mSocket.stopThread();
		super.onDestroy();
	}

	// A setting from the launching intent, else its default
	private String getSetting(String sKey, String sDefault) {
		String sVal = getIntent().getStringExtra(sKey);
		// An absent extra stores the default, so every setting has an entry afterwards. The stored
		// value is returned.
		mProperties.put(sKey, sVal != null ? sVal : sDefault);
		return getProperty(sKey);
	}

	public String getProperty(String sKey) {
		String sVal = mProperties.get(sKey);
		// An unknown key gives an empty string, never null.
		return sVal != null ? sVal : "";
	}

	public String getSocketServerUrl() {
		String sServer = getProperty("Server");
		int ix = sServer.indexOf(':');
		// Drops the port: "localhost:8080" gives "localhost", and a value with no colon is
		// returned as it is.
		return ix < 0 ? sServer : sServer.substring(0, ix);
	}

	public String getProtocol() {
		return getProperty("Protocol");
	}

	public String getHttpServerUrl() {
		return getProtocol() + "//" + getProperty("Server");
	}

	public boolean UseHttp() {
		// Only the exact string "true" selects HTTP; "TRUE" or any other value counts as false.
		return getProperty("UseHttp").equals("true");
	}

	public void AppendBPIN(StringBuffer sb) {
		// An empty BPIN adds no header.
		if (getProperty("BPIN").length() > 0) sb.append("B-PIN: ").append(getProperty("BPIN")).append(BPSocket.C_CRLF);
	}

	public void AppendBPIN(HttpGet method) {
		if (getProperty("BPIN").length() > 0) method.addHeader("B-PIN", getProperty("BPIN"));
	}

	public void AppendHostHeader(StringBuffer sb) {
		// Host carries the Server value including its port.
		sb.append("Host: ").append(getProperty("Server")).append(BPSocket.C_CRLF);
	}

	public void AppendHostHeader(HttpGet method) {
		method.addHeader("Host", getProperty("Server"));
	}

	private void search() {
		// "a bc" becomes "/wwu?q=a%20bc", and an empty box gives "/wwu?q=".
		queue(C_WWU_Q + Uri.encode(mSearch.getText().toString()));
	}

	// Queues a request and keeps it for RefreshR
	private void queue(String sReq) {
		// The path is recorded before it is handed to the socket, so a refresh repeats it even
		// while it is still pending.
		mLastRequest = sReq;
		mSocket.addHttpTask(2, sReq, "");
	}

	// Shows a list page: its title, the search box when the title says find, and its rows
	public void incrementalSearch(final int ixClick, final DynMenuList[] dml, String sContent, String rowHints,
			final CTitleHistory lastTitle, String decorItem, String decorScreen, String decorTitle, String misc,
			String decorSeparator, String toolbar) {
		mDecor = new String[] { rowHints, decorItem, decorScreen, decorTitle, misc, decorSeparator, toolbar };
		// The flag is read now, on the calling thread, so the font belongs to this page even if a
		// later answer changes the flag before the UI thread runs.
		final boolean bFixedFont = _bFixedFont;
		final Vector<String> rows = new Vector<String>();
		for (String sLine : BPSocket.splitCheckEnd(sContent, '\n', true)) {
			// Each line's tab-separated columns are joined with two spaces, skipping the
			// suppressed one. With index 1 suppressed, "c\ty\td" becomes "c  d".
			String[] sColumns = BPSocket.split(sLine, '\t');
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < sColumns.length; i++) {
				if (i == _ixSuppressAccessoryColumn) continue;
				if (sb.length() > 0) sb.append("  ");
				sb.append(sColumns[i]);
			}
			rows.addElement(sb.toString());
		}
		// Rows are built off the UI thread. The menu, click index and views are then swapped
		// together on the UI thread, so the options menu and the click listener always see
		// matching mMenu and mIxClick values.
		runOnUiThread(new Runnable() {
			public void run() {
				mMenu = dml;
				mIxClick = ixClick;
				mFixedFont = bFixedFont;
				// Without a title entry, the title is blank and the search box is hidden.
				boolean bFind = lastTitle != null && lastTitle.bFind;
				mTitle.setText(lastTitle != null && lastTitle.title != null ? lastTitle.title : "");
				mSearch.setVisibility(bFind ? View.VISIBLE : View.GONE);
				if (bFind) mSearch.setHint(lastTitle.sub);
				mRows.clear();
				mRows.addAll(rows);
				mBrowser.setVisibility(View.GONE);
				// This forces onPrepareOptionsMenu to rebuild the menu from the new entries.
				invalidateOptionsMenu();
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt from scratch each time. The row-click entry is left out, and each
		// item's id and order are its index in mMenu.
		menu.clear();
		for (int i = 0; i < mMenu.length; i++) {
			if (i != mIxClick) menu.add(Menu.NONE, i, i, mMenu[i].getLabel());
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item id is the mMenu index given in onPrepareOptionsMenu.
		queue(mMenu[item.getItemId()].getUrl());
		return true;
	}

	/**
	 * Safe to call from any thread, because the change is posted to the UI thread.
	 */
	public void setStatus(final String sStatus) {
		runOnUiThread(new Runnable() {
			public void run() {
				mStatus.setText(sStatus);
			}
		});
	}

	public void ShowErrorMessage(String sMessage) {
		setStatus(sMessage);
	}

	public void socketException(IOException ioe) {
		setStatus("Network error: " + ioe.getMessage());
	}

	public void NetworkUnavailable() {
		setStatus("Network unavailable");
	}

	/**
	 * Both progress calls post to the UI thread, so the network thread can call them directly.
	 */
	public void StartClientProgress() {
		showProgress(View.VISIBLE);
	}

	public void StopClientProgress() {
		showProgress(View.GONE);
	}

	private void showProgress(final int iVisibility) {
		runOnUiThread(new Runnable() {
			public void run() {
				mProgress.setVisibility(iVisibility);
			}
		});
	}

	// Keeps the average reply time
	public void addDiff(long diff) {
		mDiffTotal += diff;
		mDiffCount++;
	}

	public void setMultiByteRead(boolean bMultiByteRead) {
		mMultiByteRead = bMultiByteRead;
	}

	// Queues the last request again
	public void RefreshR() {
		if (mLastRequest != null) queue(mLastRequest);
	}

	// Queues the search box's query again
	public void RefreshS() {
		// search reads the EditText, so it is posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				search();
			}
		});
	}

	private void refresh() {
		// List mode 2 reruns the search box's query; every other mode repeats the last request.
		if (_ListMode == 2) RefreshS();
		else RefreshR();
	}

	/**
	 * A one-shot refresh after ms milliseconds that replaces any pending one. Its TimerTask calls
	 * refresh on the timer's own thread.
	 */
	public void StartRefreshTimerL(int ms) {
		CancelRefresh();
		mRefreshTimer = new Timer();
		mRefreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				refresh();
			}
		}, ms);
	}

	public void CancelRefresh() {
		if (mRefreshTimer != null) {
			mRefreshTimer.cancel();
			mRefreshTimer = null;
		}
	}

	// Follows the location: every seconds (0 when -1) and miles; each update refreshes
	public void StartRefreshGPSL(double miles, int seconds) {
		// Without permission, this only asks for it, and no updates start on this call. Otherwise,
		// miles are converted to meters (2 miles gives 3218.688 m) and seconds to milliseconds (5
		// gives 5000), with -1 meaning 0 ms.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
			return;
		}
		((LocationManager) getSystemService(LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER,
				seconds == -1 ? 0 : seconds * 1000L, (float) (miles * 1609.344), mLocationListener, Looper.getMainLooper());
	}

	/**
	 * Stops the updates; LATLON keeps the last position it was given.
	 */
	public void NotifyClientDoNoteUseGPS() {
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(mLocationListener);
	}
}
