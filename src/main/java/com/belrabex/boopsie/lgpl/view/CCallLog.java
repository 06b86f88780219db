/*
 * Reads the pending call log from calllog.txt in the app's files directory and attaches it as a
 * B-Call-Log header. It can go either as a raw header line in a request buffer or onto an HttpGet.
 * The header is only sent while the file exists, so DeleteLogFile stops it from being sent again.
 */
package com.belrabex.boopsie.lgpl.view;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.client.methods.HttpGet;

// The call log waiting to go to the server: calllog.txt in the app's files folder
public class CCallLog {
	private static final String C_CALL_LOG_FILE = "calllog.txt";
	private static final String C_B_CALL_LOG = "B-Call-Log";

	// The file's lines joined by ';', or null when it has nothing
	private static String getCallLog(Context context) {
		File f = new File(context.getFilesDir(), C_CALL_LOG_FILE);
		if (!f.exists()) return null;
		try {
			// Lines "555-1" and "555-2" become "555-1;555-2". A read failure is treated the same
			// as a missing file, so no header is added.
			String sLog = String.join(";", Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
			// A file with no text gives an empty string, which is reported as null so that no
			// empty header is sent.
			return sLog.length() > 0 ? sLog : null;
		} catch (IOException e) {
			return null;
		}
	}

	public static void AppendCallLog(Context context, StringBuffer sb) {
		String sLog = getCallLog(context);
		if (sLog != null) sb.append(C_B_CALL_LOG).append(": ").append(sLog).append(BPSocket.C_CRLF);
	}

	public static void AppendCallLog(Context context, HttpGet method) {
		String sLog = getCallLog(context);
		if (sLog != null) method.addHeader(C_B_CALL_LOG, sLog);
	}

	public static void DeleteLogFile(Context context) {
		// The result of delete is ignored, so a missing file causes no error.
		new File(context.getFilesDir(), C_CALL_LOG_FILE).delete();
	}
}
