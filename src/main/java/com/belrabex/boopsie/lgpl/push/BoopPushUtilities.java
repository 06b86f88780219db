/*
 * Keeps the push registration id in a static field and writes it as a request header line once it
 * is known.
 */
package com.belrabex.boopsie.lgpl.push;

import com.belrabex.boopsie.lgpl.view.BPSocket;

public class BoopPushUtilities {
	// The push registration id that the push service hands over; null until it does
	public static String sRegistrationId = null;

	public static void addPushInfo(StringBuffer sb) {
		// A null or empty id adds nothing, so requests carry no B-Push-Id header until the id
		// arrives.
		if (sRegistrationId != null && sRegistrationId.length() > 0) {
			sb.append("B-Push-Id: ").append(sRegistrationId).append(BPSocket.C_CRLF);
		}
	}
}
