/*
 * Stand-in for the PlayHaven SDK's full-screen content activity, an ad service that is not here:
 * it shows nothing of its own.
 */
package com.playhaven.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FullScreen extends Activity {
    public static final String EXTRA_PLACEMENT = "placementTag";

    public static Intent createIntent(Context context, String placementTag) {
        Intent intent = new Intent(context, FullScreen.class);
        intent.putExtra(EXTRA_PLACEMENT, placementTag);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
