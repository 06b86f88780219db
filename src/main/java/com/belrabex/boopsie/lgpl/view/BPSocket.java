/*
 * Runs a worker thread that sends GET requests to the server and applies each response to the
 * MofiHandler client. Callers queue requests through addHttpTask (logIn queues the first one), and
 * connect() takes them off taskQueue one at a time and runs them through ProcessTask. Depending on
 * midlet.UseHttp(), ProcessTask sends each request with Apache HttpClient (httpRequest) or over a
 * reused raw or TLS socket (socketRequest, with getResponse parsing the reply). Responses go to
 * processAllHttpData (list or status pages) or process302 (redirects), which set cookies,
 * persistent-store preferences, menu entries, title history and GPS refresh on the midlet. Timer
 * tasks call CancelStreams from their own threads to break blocked reads, so the connection fields
 * are shared between threads.
 */
package com.belrabex.boopsie.lgpl.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;

import com.belrabex.boopsie.lgpl.Graphics.DecorNode;
import com.belrabex.boopsie.lgpl.Graphics.ParenNode;
import com.belrabex.boopsie.lgpl.push.BoopPushUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the thread running run() takes tasks off taskQueue; other threads add tasks through
 * addHttpTask and stop the loops through cleanup or stopThread.
 */
public class BPSocket extends Thread {
	private static final String TAG = "boopsie-BPSocket";

	// Request and response header constants
	private static String C_GET_SPACE = "GET ";
	/**
	 * Completes the request line after the path; each header line below must end in CRLF, and a
	 * bare CRLF ends the header block.
	 */
	private static String C_HTTP_11 = " HTTP/1.1\r\n";
	private static String C_GUID_COLON = "GUID: ";
	private static String C_GUID = "GUID";
	private static String C_UAOS_COLON = "UA-OS: ";
	private static String C_UA_DASH_OS = "UA-OS";
	private static String C_UAPIXELS_COLON = "UA-pixels: ";
	private static String C_UA_DASH_PIXELS = "UA-pixels";
	private static String C_GEO_DOT_POSITION_COLON = "geo.position: ";
	private static String C_GEO_DOT_POSITION = "geo.position";
	public static String C_CRLF = "\r\n";
	/**
	 * GET requests carry no body, so the length is always sent as zero.
	 */
	private static String C_CONTENT_LENGTH_0 = "Content-Length: 0\r\n";
	private static String C_SLASH_MLOGIN = "/mlogin";
	private static String C_EMPTY_STRING = "";
	private static String C_CONTENT_DASH_TYPE = "Content-Type";

	private static String C_B_LIST_MODE = "B-List-Mode";
	private static String C_B_MOFIID = "B-MOFIID";
	private static String C_B_SEARCH_CENTER = "B-Search-Center";
	private static String C_B_ACTION = "B-Action";
	private static String C_B_DECOR_ITEM = "B-Decor-Item";
	private static String C_B_DECOR_SCREEN = "B-Decor-Screen";
	private static String C_B_DECOR_TITLE = "B-Decor-Title";

	// Special values for B-Action
	private static String C_SKIP_EMPTY_LINKS = "skip-empty-links";
	private static String C_SKIP_HISTORY = "skip-history";
	private static String C_SUBMIT = "submit";

	// Constants for B-Font
	private static String C_B_FONT = "B-Font";
	private static String C_FIXED = "fixed";

	private static String C_RATE_EQUAL = "rate=";
	private static String C_SEC = "sec";
	private static String C_REFRESH_EQUAL = "refresh=";
	private static String C_MI = "mi";
	private static String C_KM = "km";

	private static String C_LIST = "List";
	private static String C_ON = "On";
	private static String C_B_MENU_ENTRY = "b-menu-entry-";
	private static String C_CLICK = "Click";
	private static String C_LOCATION = "Location";
	private static String C_BLOCATION = "B-Location";
	private static String C_BXLOCATION = "B-XLocation";
	private static String C_ROW_HINTS = "B-Row-Hints";

	private static String C_B_COOKIE = "B-Cookie";
	private static String C_B_COOKIE_COLON = "B-Cookie: ";

	private static String C_B_TITLE = "B-Title";
	private static String C_FIND = "find";
	private static String C_B_MISCELLANEOUS = "B-Miscellaneous";
	private static String C_B_DECOR_SEPARATOR = "B-Decor-Separator";
	private static String C_TOOLBAR = "B-Toolbar";

	private static String C_B_ACCESSORY = "B-Accessory";
    private static String C_B_COOKIEJAR = "B-Cookiejar";
	private static String C_B_PERSISTENT_STORE = "B-Persistent-Store";

	/**
	 * Thirty seconds is used both for a socket request to finish and for closing an idle socket
	 * connection.
	 */
	private static final int CI_SOCKET_TIMEOUT = 30000;
	/**
	 * Limit for one HttpClient request; when it passes, ConnectionTimer aborts the request.
	 */
	private static final int CI_HTTP_TIMEOUT = 50000;

	/**
	 * Sent as the GUID header on every request, socket or HTTP.
	 */
	private String GUID = "";
	/**
	 * Accessed only inside synchronized (taskQueue) blocks. The head element is the task being
	 * processed; ProcessTask removes it only after its request has finished.
	 */
	private Vector<BPTask> taskQueue = new Vector<BPTask>();
	/**
	 * Cleared by cleanup and stopThread; the worker loops and retry loops stop at their next
	 * check.
	 */
	protected boolean bRunning = true;
	/**
	 * Set only by cleanup; it ends the outer loop in connect so that no new login is queued.
	 */
	private boolean mCancel = false;
	/**
	 * Requests a stream reset; ProcessTask acts on it just before sending its next GET.
	 */
	private boolean _bCancelStreams;
	/**
	 * clientSSL, client, is and os stay open across requests and are reused until CancelStreams
	 * closes them and sets them to null.
	 */
	protected SSLSocket clientSSL = null;
	protected SSLSocketFactory sslFactory = null;
	protected Socket client = null;
	protected InputStream is;
	protected OutputStream os;
	protected MofiHandler midlet;
	/**
	 * Armed after each socket attempt so the connection closes after CI_SOCKET_TIMEOUT of
	 * idleness; cancelled when the next request starts.
	 */
	private Timer _discoTimer = null;
	/**
	 * Host and protocol of the open socket; a change in either closes the old connection before
	 * the next request.
	 */
	private String mLastSocketUrl = null;
	private String mLastProtocol = null;
	/**
	 * Kept in fields so that CancelStreams, possibly on a timer thread, can abort the request
	 * while execute is still blocked.
	 */
	private DefaultHttpClient mHttpClient = null;
	private HttpGet mHttpMethod = null;
	private InputStream mInputStream = null;
	private String mLastHttpUrl = null;
	/**
	 * Read buffer for getResponse; it grows to the size reported by available() and never shrinks.
	 */
	private byte[] mbtRead = new byte[4096];
	/**
	 * Reused for every socket response; getResponse resets it, and after a return of 1 it holds
	 * the parsed header and body.
	 */
	private BPResponse _bpResp;

	public BPSocket(MofiHandler mid, String sGuid) {
		GUID = sGuid;
		midlet = mid;
		_bpResp = new BPResponse();
	}

	private String getUserGuid() {
		return GUID;
	}

	/**
	 * Turns every entry of the private "B-Persistent-Store" preferences into a string value and
	 * serializes the result as a JSON object. With no entries the result is "{}".
	 */
	private String getPersistentStoreJson(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(C_B_PERSISTENT_STORE, Context.MODE_PRIVATE);
		Hashtable sharedPreferencesHash = new Hashtable();
		Map<String,?> keys = prefs.getAll();
		if (keys != null) {
			for(Map.Entry<String,?> entry : keys.entrySet()) {
				sharedPreferencesHash.put(entry.getKey(), entry.getValue().toString());
			}
		}
		JSONObject sharedPreferencesJson = new JSONObject(sharedPreferencesHash);
		return sharedPreferencesJson.toString();
	}

	/**
	 * The argument is ignored; the GUID goes into the request headers when the task is sent. Type
	 * 2 is the only HTTP type that ProcessTask actually sends.
	 */
	public void logIn(String sGuid) {
		// Queue the login request
		addHttpTask(2, C_SLASH_MLOGIN, C_EMPTY_STRING);
	}

	public void processHttpData(HttpResponse resp,String sContent) {
		// A response with an empty body is dropped without touching any client state.
		if (sContent.length()> 0) {
			if( BBUtils.DEBUG ) Log.v(TAG,"processHttpData");

			HttpHeader mHttp = new HttpHeader( resp );
			processAllHttpData(mHttp, sContent);
		}

	}
	
	/**
	 * Same as processHttpData, but the header is built from the raw header text collected by
	 * getResponse.
	 */
	public void processHttpSocketData(String sHeader, String sContent) {
        if (sContent.length() > 0) {
	        if( BBUtils.DEBUG ) Log.v(TAG,"processHttpSocketData: "+sHeader);
	        HttpHeader mHttp = new HttpHeader( sHeader );
	        processAllHttpData(mHttp, sContent);
        }
	}
	
	/**
	 * The body is not used for redirects; only the headers matter.
	 */
	public void process302Http(HttpResponse resp,String sContent) {
		if( BBUtils.DEBUG ) Log.v(TAG,"process302Http");
		HttpHeader mHttp = new HttpHeader(resp);
		process302(mHttp);
	}
	
	public void process302Socket(String sHeader, String sContent) {
		if( BBUtils.DEBUG ) Log.v(TAG,"process302Socket");
		HttpHeader mHttp = new HttpHeader( sHeader );
		process302(mHttp);
	}

	/**
	 * Process HTTP 302:
	 * 1. Load the cookie jar into the CookieManager
	 * 2. Store the persistent store data in the shared preferences
	 * 3. Send the location to the handler for the hosted browser
	 */
	public void process302(HttpHeader mHttp) {
		if( BBUtils.DEBUG ) Log.v(TAG,"process302");
		midlet._cHistory.getBackHistory();

		if( BBUtils.DEBUG ) Log.v(TAG,"Check connection for B-Cookiejar");
		// The cookie jar is a JSON array of objects with "domain", "key" and "val". Each one goes
		// into the WebView CookieManager as "key=val" for its domain, so the hosted browser opened
		// below sends it; for example {"domain":"d","key":"s","val":"1"} becomes
		// setCookie("d","s=1").
		String sVal = mHttp.getHeaderField(C_B_COOKIEJAR);

		if( sVal != null && sVal.length() > 0) { 
			if( BBUtils.DEBUG ) Log.v(TAG,"found Cookiejar: " + sVal);
			try {
				JSONArray jsonCookieJarArray = new JSONArray(sVal);

				if( BBUtils.DEBUG ) Log.v(TAG,"-- found " + jsonCookieJarArray.length() + "items in jar");
				// A bad element throws and ends the loop; cookies already set stay in place.
				for(int i=0; i<jsonCookieJarArray.length(); i++) {
					JSONObject server_cookie = jsonCookieJarArray.getJSONObject(i);
					if( BBUtils.DEBUG ) Log.v(TAG,"--> cookie #" + i + ": " + server_cookie.getString("key"));
					CookieManager.getInstance().setCookie(server_cookie.getString("domain"), server_cookie.getString("key") + "=" + server_cookie.getString("val"));
				}
			} catch (JSONException e) {
				Log.v(TAG,"found error parsing JSON: " + e.toString());
			} catch (Exception e) {
				Log.v(TAG,"error: " + e.toString());
			}
		}

		if( BBUtils.DEBUG ) Log.v(TAG,"Check connection for B-Persistent-Store");
		// A JSON object whose keys are written as strings into the same preferences that
		// getPersistentStoreJson sends back on later socket requests, and on HTTP requests to
		// domains BBUtils accepts.
		sVal = mHttp.getHeaderField(C_B_PERSISTENT_STORE);

		if( sVal != null && sVal.length() > 0) {
			if( BBUtils.DEBUG ) Log.v(TAG,"found persistent store! " + sVal);
			try {
				JSONObject jsonPersistentStoreObject = new JSONObject(sVal);
				Iterator<String> iter = jsonPersistentStoreObject.keys();
				while (iter.hasNext()) {
					String key = iter.next();

					String value = jsonPersistentStoreObject.getString(key);
					Context thisContext = midlet.getApplicationContext();
					SharedPreferences prefs = thisContext.getSharedPreferences(C_B_PERSISTENT_STORE, Context.MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putString(key, value);
					// commit writes each key to storage synchronously before the next key is
					// handled.
					prefsEditor.commit();
				}
			} catch (JSONException e) {
				Log.v(TAG,"found error parsing JSON: " + e.toString());
			} catch (Exception e) {
				Log.v(TAG,"error: " + e.toString());
			}
		}

		// Notify the client of the new location
		String sLocation = mHttp.getHeaderField(C_LOCATION);
		// The handler processes message 14 on its own thread; the Url is the redirect target, and
		// HostedBrowser marks it for the in-app browser.
		if (sLocation != null && sLocation.length() > 0) {
			Message msg = midlet.mHandler.obtainMessage(14);
			Bundle bd = new Bundle();
			bd.putBoolean("HostedBrowser", true);
			bd.putString("Url", sLocation);
			msg.setData(bd);
			midlet.mHandler.sendMessage(msg);
		}
	}

	/**
	 * Returns Integer.MAX_VALUE instead of throwing on bad or null input, so callers compare
	 * against it; "3" gives 3 and "x" gives Integer.MAX_VALUE.
	 */
	public static int parseInt(String s) {
		int iVal = Integer.MAX_VALUE;
		try {
			iVal = Integer.parseInt(s);
		} catch (NumberFormatException e) {}
		return iVal;
	}

	/**
	 * Returns Double.MAX_VALUE when the text is not a number.
	 */
	public static double parseDouble(String s) {
		double dVal = Double.MAX_VALUE;
		try {
			dVal = Double.parseDouble(s);
		} catch (NumberFormatException e) {}
		return dVal;
	}

	/**
	 * A response whose "List" header starts with "On" is a list page and resets and updates most
	 * client state; any other response is shown as status text or acts on refresh tokens. Any
	 * exception is reported through ShowErrorMessage, not thrown.
	 */
	public void processAllHttpData(HttpHeader mHttp, String sContent) {
		try {
			if (sContent != null && sContent.length() > 0) {
				boolean bCommand = false;
				String sVal = mHttp.getHeaderField(C_LIST);
				if (sVal != null && sVal.length() > 0 && sVal.startsWith(C_ON)) {
					bCommand = true;
				}

				if (bCommand) {
					// "refreshs" has to be tested before "refresh" because it also starts with
					// "refresh": "refreshs" gives mode 2, "refresh" gives 1, and anything else
					// stays 0.
					midlet._ListMode = 0;
					sVal = mHttp.getHeaderField(C_B_LIST_MODE);
					if (sVal != null && sVal.length() > 0) {
						if (sVal.startsWith("refreshs"))
							midlet._ListMode = 2;
						else if (sVal.startsWith("refresh"))
							midlet._ListMode = 1;
					}

					// Unlike process302, a JSON error in the header as a whole reaches the outer
					// catch and aborts the rest of this response; only errors for single keys are
					// ignored.
					sVal = mHttp.getHeaderField(C_B_PERSISTENT_STORE);
					if (sVal != null && sVal.length() > 0) {
						if (BBUtils.DEBUG) Log.v(TAG,"found persistent store! " + sVal);
						JSONObject jsonPersistentStoreObject = new JSONObject(sVal);
						Iterator<String> iter = jsonPersistentStoreObject.keys();
						while (iter.hasNext()) {
							String key = iter.next();
							try {
								String value = jsonPersistentStoreObject.getString(key);
								Context thisContext = midlet.getApplicationContext();
								SharedPreferences prefs = thisContext.getSharedPreferences(C_B_PERSISTENT_STORE, Context.MODE_PRIVATE);
								SharedPreferences.Editor prefsEditor = prefs.edit();
								prefsEditor.putString(key, value);
								prefsEditor.commit();
							} catch (JSONException e) {
							}
						}
					}

					// Check the browser session id
					midlet._BSID = "";
					// The session id is cleared first, so a list response without B-MOFIID also
					// removes the previous id.
					sVal = mHttp.getHeaderField(C_B_MOFIID);
					if (sVal != null && sVal.length() > 0) {
						midlet._BSID = sVal;
					}

					// Check the search center
					midlet._searchCenter = "";
					midlet._searchCenterLabel = "";
					// The format is "center;label", for example "c; Home", which gives center "c"
					// and label "Home"; parts after the second are ignored.
					sVal = mHttp.getHeaderField(C_B_SEARCH_CENTER);
					if (sVal != null && sVal.length() > 0) {
						String[] sSplits = split(sVal,';');
						for (int i=0; i<sSplits.length; i++) {
							if (i==0) midlet._searchCenter = sSplits[i].trim();
							else if (i==1) midlet._searchCenterLabel = sSplits[i].trim();
						}
					}

					// Take over the cookie sent by the server
					sVal = mHttp.getHeaderField(C_B_COOKIE);
					// Set even when the header is missing; a null cookie stops B-Cookie from being
					// sent on the next request.
					midlet._cookie = sVal;

					// Check for accessory
					midlet._ixSuppressAccessoryColumn = -1;
					// The accessory header is parsed as decoration attributes; the first child of
					// its "col" node holds a 1-based column that is stored zero-based, so col 3
					// becomes 2. Any missing node or non-numeric text leaves -1, meaning no column
					// is suppressed.
					sVal = mHttp.getHeaderField(C_B_ACCESSORY);
					if (sVal != null && sVal.length() > 0) {
						DecorNode dn = DecorNode.FromAttributes(sVal,0);
						if (dn != null) {
							ParenNode pn = dn.findChildNode("col");
							if (pn != null) {
								pn = pn.firstChild();
								if (pn != null) {
									int col = parseInt(pn.TID());
									if (col != Integer.MAX_VALUE) {
										midlet._ixSuppressAccessoryColumn = col - 1;
									}
								}
							}
						}
					}

                    if( BBUtils.DEBUG ) Log.v(TAG,"Check connection for B-Cookiejar");
                    sVal = mHttp.getHeaderField(C_B_COOKIEJAR);

                    if( sVal != null && sVal.length() > 0) {
                        if( BBUtils.DEBUG ) Log.v(TAG,"found Cookiejar: " + sVal);
                        try {
                            JSONArray jsonCookieJarArray = new JSONArray(sVal);

                            if( BBUtils.DEBUG ) Log.v(TAG,"-- found " + jsonCookieJarArray.length() + "items in jar");
                            for(int i=0; i<jsonCookieJarArray.length(); i++) {
                                JSONObject server_cookie = jsonCookieJarArray.getJSONObject(i);
                                if( BBUtils.DEBUG ) Log.v(TAG,"--> cookie #" + i + ": " + server_cookie.getString("key"));
                                CookieManager.getInstance().setCookie(server_cookie.getString("domain"), server_cookie.getString("key") + "=" + server_cookie.getString("val"));
                            }
                        } catch (JSONException e) {
                            Log.v(TAG,"found error parsing JSON: " + e.toString());
                        } catch (Exception e) {
                            Log.v(TAG,"error: " + e.toString());
                        }
                    }
					
					/**
					 *     RATE:
					 * No re-rate: 0 or empty
					 * rate: number (includes sub-second) seconds, mi, km
					 */
					midlet._bSkipEmptyLinks = false;
                    midlet._bFixedFont = false;
					// The previous refresh timer is stopped before B-Action can start a new one,
					// and every per-response flag is reset above, so settings never carry over
					// from the last page.
					midlet.CancelRefresh();
					// gpsDist is in miles (or seconds for a timed refresh), and igpsUpdate is the
					// GPS rate in seconds, with -1 meaning unset.
					boolean bUseGPS = false;
					double gpsDist = 0;
					int igpsUpdate = -1;
					midlet._cHistory._skip_history = false;
					midlet._bSubmit = false;
					sVal = mHttp.getHeaderField(C_B_ACTION);
					if (sVal != null && sVal.length() > 0) {
						// This could just be one string, or an array
						String[] sSplits = split(sVal,';');
						for (int i=0; i<sSplits.length; i++) {
							sVal = sSplits[i].trim();
							if( sVal.startsWith(C_SKIP_EMPTY_LINKS) ) {
								midlet._bSkipEmptyLinks = true;
							} else if( sVal.startsWith(C_RATE_EQUAL) ) {
								// substring(5, ix) removes "rate=": "rate=30sec" gives 30. Text
								// that does not parse leaves -1.
								int ix = sVal.indexOf(C_SEC);
								if( ix != -1 ) {
									try {
										igpsUpdate = Integer.parseInt( sVal.substring(5,ix) );
									} catch (NumberFormatException e) {}
								}
							} else if( sVal.startsWith(C_SKIP_HISTORY) ) {
								midlet._cHistory._skip_history = true;
							} else if( sVal.startsWith(C_SUBMIT) ) {
								midlet._bSubmit = true;
							} else if( sVal.startsWith(C_REFRESH_EQUAL) ) {
								// substring(8, ix) removes "refresh=". "sec" is checked first:
								// "refresh=2.5sec" starts a 2500 ms timer. Otherwise "mi" or "km"
								// turns on GPS refresh by distance.
								boolean bOK = false;
								int ix = sVal.indexOf(C_SEC);
								if( ix != -1 ) {
									try {
										gpsDist = Double.parseDouble( sVal.substring(8,ix));
										bOK = true;
									} catch (NumberFormatException e) {}
									if( bOK ) midlet.StartRefreshTimerL((int)(gpsDist*1000));	
								}
								else {
									ix = sVal.indexOf(C_MI);
									if(ix!=-1){
										try {
											gpsDist = Double.parseDouble(sVal.substring(8,ix));
											bOK = true;
										}catch(NumberFormatException e){}
										if(bOK)bUseGPS = true;
									}
									else{
										ix = sVal.indexOf(C_KM);
										if(ix!=-1){
											try{
												gpsDist = Double.parseDouble(sVal.substring(8,ix));
												bOK = true;
											} catch(NumberFormatException e){}
											if(bOK){
												bUseGPS = true;
												// Converts kilometres to miles, so "refresh=10km"
												// gives 6.21371192 miles.
												gpsDist = gpsDist*0.621371192;
											}
										}
									}
								}
							}
						}
					}

					// Fonts
					sVal = mHttp.getHeaderField(C_B_FONT);
					// Only the first token counts; later tokens are ignored even if they are
					// "fixed".
					if (sVal != null && sVal.length() > 0) {
						// This could just be one string, or an array
						String[] sSplits = split(sVal,';');
						for (int i=0; i<sSplits.length; i++) {
							sVal = sSplits[i].trim();
							if( i==0 && sVal.startsWith(C_FIXED) ) {
								midlet._bFixedFont = true;
							}
						}
					}

					boolean bHistoryAdded = false;
					// One part adds a plain title; two parts add the title plus the untrimmed
					// second part; three parts count only if the third starts with "find" (in any
					// case), which marks the entry with true. Any other shape adds nothing here.
					sVal = mHttp.getHeaderField(C_B_TITLE);
					if(sVal!=null&&sVal.length()>0&&midlet._cHistory!=null){
						String[] sSplits=split(sVal,';');
						if (sSplits.length==1){
							sVal = sSplits[0].trim();
							midlet._cHistory.addTitleHistory(sVal,null,false);
							bHistoryAdded = true;
						} else if (sSplits.length==2) {
							midlet._cHistory.addTitleHistory(sSplits[0].trim(),sSplits[1],false);
							bHistoryAdded = true;
						} else if (sSplits.length==3) {
							sVal = sSplits[2].trim().toLowerCase();
							if( sVal.startsWith(C_FIND) ) {
								midlet._cHistory.addTitleHistory(sSplits[0].trim(),sSplits[1],true);
								bHistoryAdded = true;
							}
						}
					}
					CTitleHistory lastTitle = null;
					if( midlet._cHistory != null ) {
						// A null entry is added when no title was added, so each list response
						// adds exactly one history entry and getLastTitle refers to this page.
						if( !bHistoryAdded ) midlet._cHistory.addTitleHistory(null,null,false);
						lastTitle = midlet._cHistory.getLastTitle();
					}

					// GPS refresh starts only for a "mi" or "km" refresh, passing any rate= value
					// along; in every other case the client is told to stop using GPS.
					if (bUseGPS) {
						midlet.StartRefreshGPSL(gpsDist, igpsUpdate);
					} else {
						midlet.NotifyClientDoNoteUseGPS();
					}

					// Now get the menu items - there could be any number of them
					boolean bDone = false;
					int i=0;
					int ixCount = 0;
					String sKey;
					while (!bDone) {
						// The first pass only counts header keys that start with "b-menu-entry-"
						// in any case, to size the array; iteration stops at the first null key.
						sKey = mHttp.getHeaderFieldKey(i);
						if (sKey == null)
							break;
						if( sKey.toLowerCase().startsWith(C_B_MENU_ENTRY) ) ixCount++;
						i++;
					}

					String[] arBMenu = new String[ixCount];

					if (ixCount != 0) {
						bDone = false;
						ixCount = 0;
						i = 0;
						while (!bDone) {
							sKey = mHttp.getHeaderFieldKey(i);
							if (sKey == null) break;
							if( sKey.toLowerCase().startsWith(C_B_MENU_ENTRY) ) {
								// Key and value are joined so that after sorting by key the value
								// can be recovered by cutting at the first ':'. A header name
								// cannot contain ':', so that cut always falls right after the
								// key.
								arBMenu[ixCount] = sKey +":"+ mHttp.getHeaderField(i);
								ixCount++;
							}
							i++;
						}

						// Sort these, since we have "-nnn" included, they will be order accordingly
						Arrays.sort(arBMenu, new MyStringCompare());
					}

					// ixClick ends as the index of the last sorted entry whose button is "Click",
					// or -1 if there is none.
					DynMenuList[] dml = new DynMenuList[ixCount];
					int ixClick = -1;
					if (ixCount>0) {
						for (i=0; i<ixCount; i++) {
							int ixc = arBMenu[i].indexOf(':');
							// Strip the leading header key up to the first ':'
							dml[i] = new DynMenuList(arBMenu[i].substring(ixc+1));
							if (dml[i].getButton().equals(C_CLICK))
								ixClick = i;
						}
					}

					// Hand the list and its decoration over to the client
					midlet.incrementalSearch(ixClick, dml, sContent, mHttp.getHeaderField(C_ROW_HINTS), lastTitle,
                            mHttp.getHeaderField(C_B_DECOR_ITEM), mHttp.getHeaderField(C_B_DECOR_SCREEN),
                            mHttp.getHeaderField(C_B_DECOR_TITLE), mHttp.getHeaderField(C_B_MISCELLANEOUS),
                            mHttp.getHeaderField(C_B_DECOR_SEPARATOR), mHttp.getHeaderField(C_TOOLBAR));

					// A Location header on a list page also opens the hosted browser, after the
					// list has been handed to the client.
					sVal = mHttp.getHeaderField(C_LOCATION);
					if (sVal != null && sVal.length() > 0) {
						Message msg = midlet.mHandler.obtainMessage(14);
						Bundle bd = new Bundle();
						bd.putBoolean("HostedBrowser", true);
						bd.putString("Url", sVal);
						msg.setData(bd);
						midlet.mHandler.sendMessage(msg);
					}

					// B-XLocation uses message 20 and carries only the Url, without the
					// HostedBrowser flag.
					sVal = mHttp.getHeaderField(C_BXLOCATION);
					if (sVal != null && sVal.length() > 0) {
						Message msg = midlet.mHandler.obtainMessage(20);
						Bundle bd = new Bundle();
						bd.putString("Url", sVal);
						msg.setData(bd);
						midlet.mHandler.sendMessage(msg);
					}
				} else {
					// Outside list mode the body is shown as status text unless the Content-Type
					// starts with "application/x-mofi"; B-Action then triggers RefreshS or
					// RefreshR, testing "refreshs" before "refresh" for the same reason as above.
					boolean bPlainText = true;
					sVal = mHttp.getHeaderField(C_CONTENT_DASH_TYPE);
					if (sVal != null && sVal.length() > 0 && sVal.startsWith("application/x-mofi"))
						bPlainText = false;

					if (bPlainText) {
						midlet.setStatus(sContent);
					}

					sVal = mHttp.getHeaderField(C_B_ACTION);
					if (sVal != null && sVal.length() > 0) {
						String[] sSplits = split(sVal,';');
						for (int i=0; i<sSplits.length; i++) {
							sVal = sSplits[i].trim();
							if (sVal.startsWith("refreshs"))
								midlet.RefreshS();
							else if (sVal.startsWith("refresh"))
								midlet.RefreshR();
						}
					}
				}
			}
		} catch( Exception e ) {
			midlet.ShowErrorMessage("Exception: "+e.toString());
		}
	}

	/**
	 * The reset is deferred; ProcessTask closes the streams just before sending its next GET.
	 */
	public void setCancelStreams() {
		// Flag the streams to be cancelled before the next request is sent
		_bCancelStreams = true;
	}

	/**
	 * Called from the worker, from stopThread and from ConnectionTimer on a timer thread. Closing
	 * the transport that UseHttp() selects makes any blocked read or execute fail, and setting the
	 * fields to null makes the next request open a new connection.
	 */
	public void CancelStreams() {
		_bCancelStreams = false;
		// First the input stream
		if( midlet.UseHttp() ) {
			try {
				if (mInputStream != null) {
					mInputStream.close();
					mInputStream = null;
				}
			} catch (IOException e) {}
			try {
				if (mHttpMethod != null) {
					// abort makes a pending execute in httpRequest throw, so that attempt goes to
					// its catch blocks.
					mHttpMethod.abort();
					mHttpMethod = null;
				}
				mHttpClient = null;
			} catch (Exception e) {}
		} else {
			try {
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (IOException e) {}
			try {
				if (os != null) {
					os.close();
					os = null;
				}
			} catch (IOException e) {}
			// Closing both sockets also ends TLS sessions; socketRequest opens new ones on its
			// next attempt.
			try {
				if (client != null) {
					client.close();
					client = null;
				}
				if (clientSSL != null) {
					clientSSL.close();
					clientSSL = null;
				}
			} catch (IOException e) {}
		}
	}

	/**
	 * Parses one HTTP response from is byte by byte into _bpResp, going from header to chunked or
	 * fixed-length body and then to chunk trailers. Returns 1 when complete, -1 when the stream
	 * ends first, and 0 on a chunk-size mismatch or any exception, such as a read failing after
	 * ConnectionTimer closed the socket.
	 */
	public int getResponse() {
		int iRet = 0; // -1 end of stream, 0 error, 1 complete response
		boolean bStop = false;
		boolean bChunked = false;
		boolean bCheckingChunkLength = false;

		try {
			String sChunkLength = "";
			boolean bScanningLength = false;
			boolean bScanTrailingLines = false;
			int iChunkLength = 0;
			byte[] hex_len = new byte[8];
			int off = 0;
			BPResponse dummyResp = null;

			_bpResp.Reset();

			while (!bStop) {
				// available() only decides how far to grow the buffer; when it is 0, read simply
				// blocks until data arrives, and the midlet is told when several bytes were
				// already waiting.
				int iAvailable = is.available();
				if (iAvailable == 0)
					iAvailable = 1;
				else
					midlet.setMultiByteRead(true);

				if (iAvailable > mbtRead.length) mbtRead = new byte[iAvailable];
				int iRead = is.read(mbtRead, 0, mbtRead.length);
				if (iRead == -1)
					return -1; // end of stream

				// The loop stops at the end of the response, so any bytes after it in the same
				// read are dropped.
				for (int i = 0; (!bStop && i < iRead); i++) {
					int c = mbtRead[i];

					// After the last chunk, the trailer lines are counted in a separate
					// BPResponse; a line holding only CRLF ends the response without changing
					// _bpResp.
					if (bScanTrailingLines) {
						// To prevent parsing errors when not in sync
						if (dummyResp.bCheckingForHeader) {
							dummyResp.AddToHeader((byte) c);
							if (c == '\r') {
								// skip
							} else if (c == '\n') {
								if (dummyResp.iCharCount == 0) {
									bStop = true;
									iRet = 1;
								}
								// else skip
								dummyResp.iCharCount = 0;
							} else {
								dummyResp.iCharCount++;
							}
						}
					} else if (_bpResp.bCheckingForHeader) {
						// iCharCount counts the non-CR bytes of the current header line, so a line
						// feed with a count of 0 is the blank line that ends the header. Chunked
						// bodies switch to length scanning, a Content-Length of 0 finishes at
						// once, and any other length goes to the fixed-length branch.
						_bpResp.AddToHeader((byte) c);
						if (c == '\r') {
							// skip
						} else if (c == '\n') {
							if (_bpResp.iCharCount == 0) {
								_bpResp.FinalizeHeader();
								_bpResp.iContentLength = _bpResp
										.GetContentLength();
								_bpResp.bCheckingForHeader = false;
								bChunked = _bpResp.TransferEncodingChunked();
								if (bChunked) {
									bCheckingChunkLength = true;
									bScanningLength = true;
									off = 0;
								} else if (_bpResp.iContentLength == 0) {
									_bpResp.FinalizeContent();
									bStop = true;
									iRet = 1;
								}
							}
							// else skip
							_bpResp.iCharCount = 0;
						} else {
							_bpResp.iCharCount++;
						}
					} else if (bChunked) {
						// iChunkLength counts the data bytes left in the current chunk. After
						// them, CR is skipped and LF starts the next length line; any other byte
						// means the chunk size was wrong and the result is 0.
						if (!bCheckingChunkLength) {
							if (iChunkLength > 0) {
								iChunkLength--;
								_bpResp.AddToContent((byte) c);
								_bpResp.iCharCount++;
							} else if (c == '\n') {
								bCheckingChunkLength = true;
								bScanningLength = true;
								off = 0;
							} else if (c == '\r') {
								// ignore
							} else {
								// Chunk length is wrong, abort
								bStop = true;
								iRet = 0; // abort
							}
						} else if (c == '\n') {
							// Hex digits collected before CR or ';' (any extension) form the
							// length; only the first 8 bytes are kept. "1a" gives 26 bytes, and
							// "0" finishes the body and starts the trailer scan. A malformed
							// length throws and gives 0.
							bCheckingChunkLength = false;
							// decode the hex number
							sChunkLength = new String(hex_len, 0, 0, off).trim();
							iChunkLength = Integer.parseInt(sChunkLength, 16);
							if (iChunkLength == 0) {
								_bpResp.FinalizeContent();
								// Now we need to read all the remaining lines until we get a \n skipped
								bScanTrailingLines = true;
								dummyResp = new BPResponse();
							}
						} else if (c == '\r') {
							// ignore
							bScanningLength = false;
						} else if (c == ';') {
							// ignore
							bScanningLength = false;
						} else if (bScanningLength) {
							if (off < hex_len.length)
								hex_len[off++] = (byte) c;
						} else {
							// ignore
						}
					} else {
						// iCharCount was reset to 0 at the blank header line, so here it counts
						// body bytes only and the response ends when it reaches Content-Length.
						_bpResp.AddToContent((byte) c);
						_bpResp.iCharCount++;
						if (_bpResp.iCharCount == _bpResp.iContentLength) {
							_bpResp.FinalizeContent();
							bStop = true;
							iRet = 1;
						}
					}
				}
			}
			return iRet;      			
		} catch (Exception e) {
		}
		return 0;
	}

	// Disconnect timer: closes the idle connection
	private void cancelDiscoTimer() {
		// Called before each request so the idle timer cannot close the connection while the
		// request is running.
		if( _discoTimer != null ) {
			_discoTimer.cancel();
			_discoTimer = null;
		}
	}

	/**
	 * Makes up to three attempts over a reused socket. Each attempt writes a handwritten HTTP/1.1
	 * GET and waits for getResponse under a 30-second ConnectionTimer. IOExceptions are retried;
	 * any other exception ends the loop at once.
	 */
	public void socketRequest(String sReq) {
		int itries = 0;
		boolean bDone = false;
		while (bRunning && !bDone && itries < 3) {
			cancelDiscoTimer();
			midlet.StartClientProgress();
			Timer tmr = new Timer();
			try {
				String sSocket = midlet.getSocketServerUrl();
				String sProtocol = midlet.getProtocol();
				// Check for a change, if so, clean up first
				if (mLastSocketUrl != null && mLastProtocol != null) {
					if (!mLastSocketUrl.equals(sSocket) || !mLastProtocol.equals(sProtocol)) {
						CancelStreams();
					}
				}

				// Built once; null arguments make SSLContext use the platform's default key
				// managers, trust managers and random source.
				if (sslFactory == null) {
					SSLContext sslContext = SSLContext.getInstance("TLS");
					sslContext.init(null, null, null);
					sslFactory = sslContext.getSocketFactory();
				}

				mLastSocketUrl = sSocket;
				mLastProtocol = sProtocol;
				// "http:" connects to port 80 and "https:" to 443; a connection that is still open
				// is reused as is.
				if (sProtocol.equals("http:")) {
					if (client == null) {
						client = new Socket(sSocket,80);
						os = client.getOutputStream();
						is = client.getInputStream();
					}
				} else if( sProtocol.equals("https:") ) {
					if (clientSSL == null ) {
						clientSSL = (SSLSocket)sslFactory.createSocket(sSocket, 443);
						// Raw SSL sockets don't check the host name themselves
						if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(sSocket, clientSSL.getSession())) {
							clientSSL.close();
							clientSSL = null;
							throw new SSLPeerUnverifiedException("Host name not verified: " + sSocket);
						}
						os = clientSSL.getOutputStream();
						is = clientSSL.getInputStream();
					}
				}

				// Put together packet info - first the request
				StringBuffer sb = new StringBuffer(24*16);
				sb.append(C_GET_SPACE).append(sReq).append(C_HTTP_11);
				sb.append(C_GUID_COLON).append(getUserGuid()).append(C_CRLF);
				sb.append("B-Persistent-Store: ").append(getPersistentStoreJson(midlet)).append(C_CRLF);
				sb.append(C_UAOS_COLON).append(midlet.getProperty("UAOS")).append(C_CRLF);
				sb.append(C_UAPIXELS_COLON).append(midlet.getProperty("UAPIXELS")).append(C_CRLF);
				sb.append(C_GEO_DOT_POSITION_COLON).append(midlet.getProperty("LATLON")).append(C_CRLF);
				if( midlet._cookie != null ) {
				    sb.append(C_B_COOKIE_COLON).append(midlet._cookie).append(C_CRLF);
				}
				BoopPushUtilities.addPushInfo(sb);
				CCallLog.AppendCallLog(midlet,sb);
				midlet.AppendBPIN(sb);
				midlet.AppendHostHeader(sb);
				sb.append(C_CONTENT_LENGTH_0);
				sb.append(C_CRLF); // End of packet - no body

				// Write the original request
				String sout = sb.toString();

				long tStart = (new Date()).getTime();
				// Now write it out and wait for reply
				os.write(sout.getBytes());
				os.flush();

				// Cancel the streams if the response takes too long
				tmr.schedule(new ConnectionTimer(), CI_SOCKET_TIMEOUT);
				int istat = getResponse();
				// On -1 or 0 the connection is dropped and bDone stays false, so the next attempt
				// reconnects.
				if (istat == -1 || istat == 0) {
					tmr.cancel();
					tmr = null;
					CancelStreams();
				} else if (istat == 1) {
					bDone = true;
					// Cancel and process
					tmr.cancel();
					tmr = null;
					// Let's compute some timing
					Date now = new Date();
					midlet.addDiff(now.getTime()-tStart);

					// Only 200 and 302 are processed and clear the call log; any other code still
					// ends the attempts without processing the body.
					int rc = _bpResp.getResponseCode();
					if( rc == 200 ) {
						// We now have the body and the header. Process it
						CCallLog.DeleteLogFile(midlet);
						processHttpSocketData(_bpResp.Header,_bpResp.Content);
					} else if( rc == 302 ) {
						CCallLog.DeleteLogFile(midlet);
						process302Socket(_bpResp.Header,_bpResp.Content);
					}
				} else {
					bDone = true;
					// Let's compute some timing
					Date now = new Date();
					midlet.addDiff(now.getTime()-tStart);
					tmr.cancel();
				}
			} catch (IOException ioe) {
				if (tmr != null) {
					try {
						tmr.cancel();
					} catch (Exception ex) {}
				}
				CancelStreams();
				// Only a failure on the third attempt is reported through socketException; earlier
				// ones retry quietly.
				if (itries == 2) {
					bDone = true;
					if (bRunning) {
						midlet.socketException(ioe);
					}
				}
			} catch (Exception e) {
				if (tmr != null) {
					try {
						tmr.cancel();
					} catch (Exception ex) {}
				}
				CancelStreams();
				bDone = true;
			}
			// Armed once per attempt, unless already running, so the open connection closes 30 s
			// after the last attempt unless another request cancels the timer first.
			if (_discoTimer == null) {
				_discoTimer = new Timer();
				_discoTimer.schedule(new ConnectionTimer(), CI_SOCKET_TIMEOUT);
			}
			itries++;
			midlet.StopClientProgress();
        }

		// Reached only when the last attempt returned -1 or 0; an IOException on the third attempt
		// was already reported above.
		if (!bDone && bRunning) {
			midlet.NetworkUnavailable();
		}
	}

	/**
	 * Makes up to three attempts, each with a new DefaultHttpClient so CancelStreams can drop the
	 * old one. The body is read as UTF-8; 302 goes to process302Http and every other status,
	 * including errors, goes to processHttpData. The streams are closed after each successful
	 * attempt.
	 */
	public void httpRequest(String sReq) {
		int itries = 0;
		boolean bDone = false;
		while( bRunning && !bDone && itries < 3) {
			cancelDiscoTimer();
			mHttpClient = null;
			mHttpMethod = null;
			midlet.StartClientProgress();
			Timer tmr = null;
			try {
				String sUrl = midlet.getHttpServerUrl();
				// Check for a change, if so, clean up first
				if (mLastHttpUrl != null) {
					if (!mLastHttpUrl.equals(sUrl)) {
						CancelStreams();
					}
				}

				mLastHttpUrl = sUrl;
				// sReq is a path appended to the server base URL, for example "/mlogin".
				sUrl += sReq;
				mHttpClient = new DefaultHttpClient();
				mHttpMethod = new HttpGet(sUrl);

				// Don't follow redirects, 302 is handled here
				mHttpClient.setRedirectHandler(new RedirectHandler() {
					@Override
					public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
						return null;
					}

					@Override
					public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
						return false;
					}
				});

				mHttpMethod.addHeader(C_GUID, getUserGuid());
				mHttpMethod.addHeader(C_UA_DASH_OS, midlet.getProperty("UAOS"));
				mHttpMethod.addHeader(C_UA_DASH_PIXELS, midlet.getProperty("UAPIXELS"));
				mHttpMethod.addHeader(C_GEO_DOT_POSITION, midlet.getProperty("LATLON"));

				if( midlet._cookie != null )
				    mHttpMethod.addHeader(C_B_COOKIE, midlet._cookie);

				// Add the persistent store header for Boopsie domains only
				if (BBUtils.isBoopsieDomain(mLastHttpUrl)) {
                    String sPersistentStore = getPersistentStoreJson(midlet);
                    if( sPersistentStore != null ) {
                        mHttpMethod.addHeader(C_B_PERSISTENT_STORE, sPersistentStore);
                    }
				}

				CCallLog.AppendCallLog(midlet,mHttpMethod);
				midlet.AppendBPIN(mHttpMethod);
				midlet.AppendHostHeader(mHttpMethod);

				// Cancel the streams if the response takes too long
				tmr = new Timer();
				// After 50 s ConnectionTimer calls CancelStreams, which aborts mHttpMethod and
				// makes execute or the body read throw an IOException.
				tmr.schedule(new ConnectionTimer(), CI_HTTP_TIMEOUT);

				// Let's compute some timing
				Date now = new Date();
				long tStart = now.getTime();
				
				HttpResponse resp = mHttpClient.execute(mHttpMethod);
				int rc = resp.getStatusLine().getStatusCode();
				if( rc == 200 || rc == 302 ) CCallLog.DeleteLogFile(midlet);
				String sRet = EntityUtils.toString(resp.getEntity(), "UTF8");

				tmr.cancel();

				if( rc == 200 || rc == 302 ) {
					now = new Date();
					midlet.addDiff(now.getTime()-tStart);
				}

				if( rc==302 )
					process302Http(resp,sRet);
			    else processHttpData(resp,sRet);

				bDone = true;
				// Clean up
				CancelStreams();
				Thread.sleep(10);
			} catch (IOException ioe) {
				if (tmr != null) tmr.cancel();
				CancelStreams();
				// As in socketRequest, only the third consecutive IOException is reported; other
				// exceptions are shown at once and end the attempts.
				if (itries == 2) {
					bDone = true;
					if (bRunning) {
						midlet.socketException(ioe);
					}
				}
			} catch (Exception e) {
				if (tmr != null) tmr.cancel();
				CancelStreams();
				bDone = true;
				if (bRunning) midlet.ShowErrorMessage("Exception: "+e.toString());
			}
			itries++;
			midlet.StopClientProgress();
		}
	}

	// IOTask
	public boolean ProcessTask(BPTask bpTask) {
		// Returns true when the head task was handled and removed. false makes connect clear the
		// whole queue and log in again; that also happens for unknown task types and for any
		// exception here.
		BPHttpTask bpHttpTask;
		String sHeader;
		boolean bRet;

		try {
			bRet = false;
			switch (bpTask.iTaskType) {
			case 1:
				// There is nothing to do for this type.
				bRet = true;
				break;
			case 3:
				bpHttpTask = (BPHttpTask) bpTask.oData;
				sHeader = bpHttpTask.Header;
				// HTTP type 2 is a GET and is the only type sent. The task stays at the head of
				// taskQueue while the request runs, so it is removed only afterwards.
				if (bpHttpTask.iHttpType == 2) {
					if( _bCancelStreams )
						CancelStreams();
					if( midlet.UseHttp() )
						httpRequest(sHeader);
					else
						socketRequest(sHeader);
					bRet = true;

					// Remove this task and thin out repeated "/wwu" requests
					synchronized (taskQueue) {
						if (taskQueue.size() > 0) {
							BPTask task = taskQueue.elementAt(0);

							midlet.StopClientProgress();
							taskQueue.removeElementAt(0);

							// Having too many similar requests in the queue hoses everything,
							// keep only the last one
							int ix = 0;
							int ix2 = 0;
							for (ix=0; ix<taskQueue.size(); ix++) {
								BPTask bpt = taskQueue.elementAt(ix);
								if (bpt.iTaskType == 3) {
									bpHttpTask = (BPHttpTask)(bpt.oData);
									if (bpHttpTask.iHttpType == 2) {
										if (bpHttpTask.Header.startsWith("/wwu") ) {
											ix2++;
										}
									}
								}
							}
							ix = 0;
							while (ix2 > 1 && ix < taskQueue.size()) {
								BPTask bpt = taskQueue.elementAt(ix);
								if (bpt.iTaskType == 3) {
									bpHttpTask = (BPHttpTask)(bpt.oData);
									if (bpHttpTask.iHttpType == 2) {
										if (bpHttpTask.Header.startsWith("/wwu") ) {
											taskQueue.removeElementAt(ix);
											ix2--;
										} else ix++;
									} else ix++;
								} else ix++;
							}
						} else bRet = false;
					}

				} else {
					// Remove this task
					synchronized (taskQueue) {
						// Other HTTP types are not sent; they are only removed from the queue.
						if (taskQueue.size() > 0) {
							midlet.StopClientProgress();
							taskQueue.removeElementAt(0);
							bRet = true;
						} else bRet = false;
					}
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Keeps calling connect until bRunning is cleared, so a failed session starts again with a new
	 * login.
	 */
	@Override
	public synchronized void run() {
		while (bRunning) {
			connect();
		}
	}

	public void cleanup() {
		// Stops the loops at their next check but leaves the connection open; stopThread also
		// closes the streams, which ends a blocked read.
		bRunning = false;
		mCancel = true;
	}

	public void stopThread() {
		bRunning = false;
		cancelDiscoTimer();
		CancelStreams();
	}

	public void connect() {
		boolean bException = false;
		// Each pass queues a new login first, so after an error clears the queue the session
		// starts again with /mlogin.
		while (bRunning && !bException && !mCancel) {
				boolean bError = false;
				logIn(getUserGuid());
				// Message 4 is sent only once per client, on the first pass.
				if (!midlet.g_bFirstSearchLaunched) {
					midlet.mHandler.sendMessage(midlet.mHandler.obtainMessage(4));
					midlet.g_bFirstSearchLaunched = true;
				}

				Date now = new Date();
				long startTime = now.getTime();
				while (bRunning && !bError) {

					BPTask bpTask = null;
					// wait wakes on addHttpTask's notifyAll or after one second, so a cleared
					// bRunning is noticed even when no tasks arrive.
					synchronized (taskQueue) {

						if (taskQueue.size() > 0) {
							startTime = now.getTime();
							// The task is only read here, not removed; ProcessTask removes it
							// after its request completes.
							bpTask = taskQueue.elementAt(0);
						} else {
							try {
								taskQueue.wait(1000);
							} catch (InterruptedException ie) {}
						}
					}
					if (bpTask != null) {
						// A failed task clears every pending task and ends the inner loop, which
						// brings back the login step above.
						if( !ProcessTask(bpTask) ) {
							synchronized (taskQueue) {
								if( bRunning )
									midlet.StopClientProgress();
								taskQueue.removeAllElements();
								bError = true;
							}
						}
					}
				}
		}
	}

	/**
	 * Can be called from any thread; it wraps the request as task type 3 and wakes the worker
	 * waiting in connect. It always returns true.
	 */
	public boolean addHttpTask(int iType, String sHeader, String sContent) {
		BPHttpTask bpHttpTask;
		BPTask bpTask;

		bpHttpTask = new BPHttpTask(iType, sHeader, sContent);
		bpTask = new BPTask(3, bpHttpTask);

		synchronized (taskQueue) {
			taskQueue.addElement(bpTask);
			taskQueue.notifyAll();
		}
		return true;
	}

	//Utility Functions
	public static String[] split(String original, String separator) {
		// Splits at every occurrence of the separator; adjacent separators give empty elements,
		// except that runs of a single space collapse. The result always has at least one element:
		// "a;;b" gives ["a","","b"], "a   b" with " " gives ["a","b"], and "a;" gives ["a",""].
		Vector<String> nodes = new Vector<String>();

		// Parse nodes into vector
		int index = original.indexOf(separator);
		while (index >= 0) {
			nodes.addElement(original.substring(0, index));
			original = original.substring(separator.length() + index);
			index = original.indexOf(separator);
			while (index == 0 && separator.equals(" ")) {
				original = original.substring(separator.length() + index);
				index = original.indexOf(separator);
			}
		}
		// Get the last node
		nodes.addElement(original);

		// Create splitted string array
		String[] result = new String[nodes.size()];
		if (nodes.size() > 0) {
			for (int loop = 0; loop < nodes.size(); loop++) {
				result[loop] = nodes.elementAt(loop);
			}
		}

		return result;
	}

	/**
	 * The char form keeps a trailing empty element.
	 */
	public static String[] split(String original, char separator) {
		return splitCheckEnd(original, separator, false);
	}

	// With bCheckEnd, a trailing empty element is dropped
	public static String[] splitCheckEnd(String original, char separator, boolean bCheckEnd) {
		// Same splitting for one char; with bCheckEnd only one trailing empty element is dropped,
		// so "a;b;" gives ["a","b"] and "a;;" gives ["a",""].
		Vector<String> nodes = new Vector<String>();

		// Parse nodes into vector
		int index = original.indexOf(separator);
		while (index >= 0) {
			nodes.addElement(original.substring(0, index));
			original = original.substring(index+1);
			index = original.indexOf(separator);
			while (index == 0 && separator == ' ') {
				original = original.substring(index+1);
				index = original.indexOf(separator);
			}
		}
		// Get the last node
		nodes.addElement(original);

		// Create splitted string array
		int isize = nodes.size();
		if( bCheckEnd && isize > 0 ) {
			String sEnd = nodes.elementAt(isize-1);
			if( sEnd.length() == 0 ) isize--;
		}
		String[] result = new String[isize];
		if (isize> 0) {
			for (int loop = 0; loop < isize; loop++) {
				result[loop] = nodes.elementAt(loop);
			}
		}

		return result;
	}

	/**
	 * decode a string with url encoding to a normal string
	 */
	public static String URLdecode(String s) {
		if (s == null) {
			return null;
		}

		// Each "%XY" becomes the single char with that hex value, and '+' outside escapes becomes
		// a space. A decoded "%2B" stays '+', and multi-byte sequences give one char per byte. A
		// '%' followed by fewer than two characters or by non-hex text throws to the caller;
		// "a+b%41" gives "a bA".
		StringBuffer tmp = new StringBuffer(s.length());
		int i;
		while ((i = s.indexOf('%')) != -1) {
			String a = s.substring(0, i);
			String b = s.substring(i + 1, i + 3);
			s = s.substring(i + 3, s.length());
			tmp.append(a.replace('+', ' ')).append((char)Integer.parseInt(b, 16));
		}
		tmp.append(s.replace('+', ' '));
		return tmp.toString();
	}

	/**
	 * Runs on a java.util.Timer thread; it is used both for request timeouts and for the idle
	 * disconnect, and in every case it only closes the current streams.
	 */
	private class ConnectionTimer extends TimerTask {
		@Override
		public void run() {
			CancelStreams();
		}
	}

}
