/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), which can't be had here.
 * It sends nothing anywhere: it keeps the sessions and the events it was given, so that they can be
 * seen, and offers only the members the reader calls.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
	/** Events logged so far, in order; each map holds the name under "event" and the parameters. */
	public static final List<Map<String, String>> events = new ArrayList<Map<String, String>>();
	/** The API key of the open session, or null when no session is open. */
	public static String sessionKey = null;
	public static int sessionsStarted = 0;
	public static int sessionsEnded = 0;
	public static boolean reportLocation = true;

	private FlurryAgent() {
	}

	public static synchronized void setReportLocation(boolean bReport) {
		reportLocation = bReport;
	}

	public static synchronized void onStartSession(Context context, String sApiKey) {
		sessionKey = sApiKey;
		sessionsStarted++;
	}

	public static synchronized void onEndSession(Context context) {
		sessionKey = null;
		sessionsEnded++;
	}

	public static void logEvent(String sEvent) {
		logEvent(sEvent, new HashMap<String, String>());
	}

	public static synchronized void logEvent(String sEvent, Map<String, String> params) {
		Map<String, String> event = new HashMap<String, String>(params);
		event.put("event", sEvent);
		events.add(event);
	}
}
