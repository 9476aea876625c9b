// Stand-in for the Flurry analytics SDK's FlurryAgent. Analytics is not rebuilt: sessions, page views
// and events are written to the log (tag "FlurryAgent").
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String LOG_TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(LOG_TAG, "Session start: " + context.getClass().getSimpleName() + " (key " + apiKey + ")");
	}

	public static void onEndSession(Context context) {
		Log.i(LOG_TAG, "Session end: " + context.getClass().getSimpleName());
	}

	public static void onPageView() {
		Log.i(LOG_TAG, "Page view");
	}

	public static void logEvent(String eventId) {
		Log.i(LOG_TAG, "Event: " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(LOG_TAG, "Event: " + eventId + " " + parameters);
	}
}
