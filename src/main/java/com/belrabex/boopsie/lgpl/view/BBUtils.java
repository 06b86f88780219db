/*
 * Static helpers: a debug flag, and a check of whether a URL's host belongs to the configured
 * server domain.
 */
package com.belrabex.boopsie.lgpl.view;

import java.net.URI;
import java.net.URISyntaxException;

public class BBUtils {
	public static final boolean DEBUG = false;

	// The app's own server domain, the "Domain" setting; MofiHandler sets it at start
	public static String Domain = "";

	// True when the URL's host is the app's own server domain or lies under it
	public static boolean isBoopsieDomain(String url) {
		try {
			String sHost = new URI(url).getHost();
			// A URL that fails to parse or has no host returns false, and so does every URL while
			// Domain is empty.
			if (sHost == null || Domain.length() == 0) return false;
			sHost = sHost.toLowerCase();
			String sDomain = Domain.toLowerCase();
			// Both sides are lowercased before comparing. With Domain "srv", the host "a.srv"
			// matches but "xsrv" does not, because the leading dot is required.
			return sHost.equals(sDomain) || sHost.endsWith("." + sDomain);
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
