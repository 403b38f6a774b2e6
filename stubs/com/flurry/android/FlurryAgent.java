/*
 * Stand-in for the Flurry analytics SDK, an analytics service that is not here: it logs what it
 * would send.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean sLogEnabled = true;

    public static void setLogEnabled(boolean enabled) {
        // Only stored, and the calls below log whatever this flag is, while Flurry's own flag
        // turns its logging off.
        sLogEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init apiKey=" + apiKey + " logging=" + sLogEnabled);
    }

    public static void onStartSession(Context context) {
        Log.i(TAG, "session started");
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session ended");
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + " " + parameters);
    }
}
