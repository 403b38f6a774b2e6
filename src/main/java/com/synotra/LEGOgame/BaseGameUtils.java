package com.synotra.LEGOgame;

import android.app.Activity;
import android.util.Log;

/**
 * Checks of the Play Games setup.
 */
public class BaseGameUtils
{
    /**
     * Checks that each given string resource is filled in; logs each one that is not.
     */
    public static boolean verifySampleSetup(Activity activity, int... resIds)
    {
        // Every resource is checked, so a single call logs all the unset ones instead of stopping
        // at the first.
        boolean ok = true;
        for (int resId : resIds)
        {
            // A value of only whitespace counts as not set.
            if (activity.getString(resId).trim().isEmpty())
            {
                Log.e("BaseGameUtils", "Resource " + activity.getResources().getResourceEntryName(resId) + " is not set up");
                ok = false;
            }
        }
        return ok;
    }
}
