/*
 * Stand-in for Google Play services, a sign-in service that is not rebuilt: reports it available
 * unless setAvailability (a test's own call) sets an error code.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    private static int sAvailability = ConnectionResult.SUCCESS;

    public static void setAvailability(int statusCode) {
        sAvailability = statusCode;
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return sAvailability;
    }

    /** Missing, out of date or disabled services can be fixed by the user. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // This dialog only has an OK button, while the one from Play services offers to fix the
        // error.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
