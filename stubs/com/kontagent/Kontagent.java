/*
 * Stand-in for the Kontagent analytics SDK, an analytics service that is not here: it logs what
 * it would send.
 */
package com.kontagent;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class Kontagent {
    private static final String TAG = "Kontagent";

    public static void startSession(String apiKey, Context context, String mode) {
        Log.i(TAG, "session started apiKey=" + apiKey + " mode=" + mode);
    }

    public static void sendDeviceInformation(Map<String, String> optionalParams) {
        Log.i(TAG, "device information " + optionalParams);
    }

    public static void stopSession() {
        Log.i(TAG, "session stopped");
    }

    public static void customEvent(String eventName, Map<String, String> optionalParams) {
        Log.i(TAG, "event " + eventName + " " + optionalParams);
    }
}
