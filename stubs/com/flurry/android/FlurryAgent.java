/* Stand-in for the Flurry analytics agent: it only logs the session start and end. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.v(TAG, "session start: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.v(TAG, "session end: " + context.getClass().getSimpleName());
	}
}
