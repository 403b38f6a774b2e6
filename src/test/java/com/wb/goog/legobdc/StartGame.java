package com.wb.goog.legobdc;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game under Robolectric, its host, as a launcher would:
 * mvn test -Dtest=StartGame -Dextras="level=3 mode=story"
 * Each key=value pair of -Dextras becomes an intent extra, as with am start -e key value.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() {
        // Sends the game's log to standard output.
        ShadowLog.stream = System.out;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Pairs are split on whitespace or commas. An empty property gives one empty string, which
        // the check below skips.
        for (String pair : System.getProperty("extras", "").trim().split("[\\s,]+")) {
            int eq = pair.indexOf('=');
            // A pair with no '=' or an empty key is dropped. The value keeps any further '='.
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        Robolectric.buildActivity(GameActivity.class, intent).setup();
    }
}
