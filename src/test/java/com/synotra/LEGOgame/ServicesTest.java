/*
 * Robolectric tests of the game's static service wrappers: analytics events, Play Games sign-in
 * and achievements, a full-screen placement, and the language and window callbacks. Most checks
 * read what a wrapper logged under a given tag, gathered by logOf, or what the shadowed activity
 * recorded as started activities and intent senders. Tests that need an activity build a fresh
 * GameActivity.
 */
package com.synotra.LEGOgame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.playhaven.android.view.FullScreen;
import com.wb.goog.legobdc.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Keeps only the message text, so a test can look for a whole message with contains.
     */
    private static List<String> logOf(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    @Test
    public void flurryEventsReachAgent() {
        GameFlurry.Flurry_LogEvent("LEVEL_START");
        // The value comes before its key: "3" and "level" are logged as {level=3}.
        GameFlurry.Flurry_LogEventParam1("LEVEL_END", "3", "level");
        List<String> sent = logOf("FlurryAgent");
        assertTrue(sent.contains("event LEVEL_START"));
        assertTrue(sent.contains("event LEVEL_END {level=3}"));
    }

    @Test
    public void kontagentEventLeavesOutEmptyValues() {
        Application app = RuntimeEnvironment.getApplication();
        // ANDROID_ID is set before the activity is built, and the event is expected to carry it in
        // its JSON field.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        Robolectric.buildActivity(GameActivity.class).setup();
        // Empty and null strings are left out, 5 is sent as v, and 120 goes into data as "sc"; the
        // second call shows that a value of 0 leaves v out.
        GameKontagent.Kontagent_SendEvent("kill", "a", "", null, 5, 120);
        // The last line logged under the tag is the event just sent.
        String sent = logOf("Kontagent").get(logOf("Kontagent").size() - 1);
        assertTrue(sent, sent.startsWith("event kill {") && sent.contains("st1=a") && sent.contains("v=5")
                && sent.contains("JSON={\"androidid\": \"a1b2\"}") && sent.contains("data={\"sc\": \"120\"}")
                && !sent.contains("st2") && !sent.contains("st3"));
        GameKontagent.Kontagent_SendEvent("kill", "a", "b", "c", 0, 0);
        sent = logOf("Kontagent").get(logOf("Kontagent").size() - 1);
        assertTrue(sent, sent.contains("st2=b") && sent.contains("st3=c") && !sent.contains("v="));
    }

    @Test
    public void playGamesConnectsUnlocksAndShowsAchievements() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        new GPlusLogin(activity);
        GPlusLogin.setActivity(activity);
        GPlusLogin.onStart();
        shadowOf(Looper.getMainLooper()).idle();
        // Connection callbacks arrive through the main looper, hence the idle above.
        assertTrue(GPlusLogin.mGoogleApiClient.isConnected());

        GPlusLogin.onUnlock(3);
        assertTrue(logOf("Games").contains("Achievement unlocked: CgkI6Nq3-eYYEAIQAA"));
        // 3 maps to a fixed achievement ID, while 28 is out of range and is only logged.
        GPlusLogin.onUnlock(28);
        assertTrue(logOf("GameGPS").contains("Achievement out of range28"));

        GPlusLogin.onShow();
        assertEquals(GPlusLogin.RC_UNUSED, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // RC_UNUSED with result 0 does not count as handled; result 10001 does, and it disconnects
        // the client.
        assertFalse(GPlusLogin.onActivityResult(GPlusLogin.RC_UNUSED, 0, null));
        assertTrue(GPlusLogin.onActivityResult(GPlusLogin.RC_UNUSED, 10001, null));
        assertFalse(GPlusLogin.mGoogleApiClient.isConnected());
    }

    @Test
    public void connectionFailureStartsItsResolution() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        GPlusLogin login = new GPlusLogin(activity);
        GPlusLogin.setActivity(activity);
        // A failure without a resolution starts nothing; with one, its intent sender is started
        // under request code 9000.
        login.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null));
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("sign.in"), PendingIntent.FLAG_IMMUTABLE);
        login.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution));
        assertEquals(9000, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void playHavenPlacementShowsOnlyWithNetwork() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        GamePlayHaven.init();
        GamePlayHaven.setActivity(activity);
        GamePlayHaven.setAppContext(app);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the placement must not start an activity.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        GamePlayHaven.PlayHaven_ShowPlacement("main_menu");
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        GamePlayHaven.PlayHaven_ShowPlacement("main_menu");
        Intent shown = shadowOf(activity).getNextStartedActivity();
        // With Wi-Fi connected, the placement opens FullScreen and passes the placement name as an
        // extra.
        assertEquals(FullScreen.class.getName(), shown.getComponent().getClassName());
        assertEquals("main_menu", shown.getStringExtra(FullScreen.EXTRA_PLACEMENT));
    }

    @Test
    public void languageAndWindowCallbacks() {
        Locale.setDefault(Locale.ENGLISH);
        // The default locale is reported as its three-letter ISO code, "eng" for English.
        assertEquals("eng", FusionCallback.GetCurrentLanguageAsISO3Letter());

        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        FusionRelativeLayout layout = new FusionRelativeLayout(activity);
        final List<Object> told = new ArrayList<Object>();
        // The listener is set on the field before the view is attached, so it receives both window
        // events.
        layout.mWindowListener = new FusionRelativeLayout.WindowListener() {
            public void windowAttached(IBinder windowToken) {
                told.add(windowToken);
            }

            public void windowDetached() {
                told.add("detached");
            }
        };
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Adding and then removing the layout fires attach with the window's token, then detach.
        content.addView(layout);
        content.removeView(layout);
        assertEquals(2, told.size());
        assertSame(activity.getWindow().getDecorView().getWindowToken(), told.get(0));
        assertNotNull(told.get(0));
        assertEquals("detached", told.get(1));
    }
}
