package com.wb.goog.legobdc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.synotra.LEGOgame.GameGLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    static String logOf(String tag) {
        StringBuilder text = new StringBuilder();
        // One message per line, so endsWith checks the last entries logged for the tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) text.append(item.msg).append('\n');
        return text.toString();
    }

    @Test
    public void startHandsPathsCommandLineAndDeviceToEngine() throws Exception {
        EngineLog engine = new EngineLog();
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("level", "3").putExtra("mode", "story");
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        List<String> lines = engine.read();

        // Bundle extras have no fixed order, so either order passes. Each pair becomes "-key value
        // " with a trailing space.
        assertTrue(lines.contains("nativeSetCommandLine(-level 3 -mode story )")
                || lines.contains("nativeSetCommandLine(-mode story -level 3 )"));
        assertTrue(lines.contains("nativeSetSavePath(" + activity.getFilesDir() + ")"));
        assertTrue(lines.contains("nativeSetCachePath(" + activity.getCacheDir() + ")"));
        assertTrue(lines.contains("nativeSetWritePath(" + activity.getExternalFilesDir(null) + ")"));
        // Under Robolectric the device's Build strings read "robolectric".
        assertTrue(lines.contains("nativeSetDeviceStrings(robolectric, robolectric, robolectric, robolectric)"));
        // Rests on the order of startup calls: the asset manager is the fourth line logged.
        assertTrue(lines.get(3).startsWith("nativeInitializeAssetManager(android.content.res.AssetManager@"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The GL view is the first child and the TextureView for movies the second.
        assertTrue(content.getChildAt(0) instanceof GameGLSurfaceView);
        assertTrue(content.getChildAt(1) instanceof TextureView);
    }

    private static MotionEvent touch(int action, float... xy) {
        // Values come in x, y pairs; a trailing odd value is dropped.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Meta state, buttons, device, edge flags, source and flags are 0, and both precisions are
        // 1.
        return MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachEngineByPointerIndex() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        EngineLog engine = new EngineLog();
        // Puts pointer index 1 in the action's index bits, so POINTER_DOWN and POINTER_UP refer to
        // the second pointer.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 31, 41));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 11, 21));
        // A move reports every pointer. Pointer down and up report only the indexed one, and
        // pressure prints with two decimals. A cancel is one call for all pointers.
        assertEquals(Arrays.asList(
                "nativeTouchEventDown(0, 10.0, 20.0, 1.00)",
                "nativeTouchEventDown(1, 30.0, 40.0, 1.00)",
                "nativeTouchEventMove(0, 11.0, 21.0, 1.00)",
                "nativeTouchEventMove(1, 31.0, 41.0, 1.00)",
                "nativeTouchEventUp(1, 31.0, 41.0, 1.00)",
                "nativeTouchEventUp(0, 11.0, 21.0, 1.00)",
                "Fusion.nativeTouchEventCancelAll()"), engine.read());
    }

    @Test
    public void pauseResumeAndFocusReachEngine() throws Exception {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        EngineLog engine = new EngineLog();
        controller.pause();
        controller.get().onWindowFocusChanged(false);
        controller.resume();
        assertEquals(Arrays.asList("GameGLSurfaceView.nativePause()", "nativeWindowFocusChanged(false)",
                "GameGLSurfaceView.nativeResume()"), engine.read());
    }

    @Test
    public void movieFromExpansionFilePlaysAndBackStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File main = ExpansionFilesTest.expansionFile(app, "main", 1000);
        ExpansionFilesTest.writeZip(main, "intro.mp4", "not really a movie");
        // Every source reports 5000 ms with no preparation delay, so the fake movie prepares at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        View window = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        // The movie view stays hidden until a movie plays.
        assertEquals(View.INVISIBLE, window.getVisibility());

        EngineLog engine = new EngineLog();
        GameGLSurfaceView.GameVideoPlayer.playMovie("intro.mp4");
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals(Arrays.asList("nativeUpdateMovieInfo(true, 0)"), engine.read());

        activity.onBackPressed();
        assertEquals(View.INVISIBLE, window.getVisibility());
        assertTrue(activity.isFinishing());
        // The engine is asked first, then the playing movie is stopped and hidden.
        assertEquals(Arrays.asList("nativeBackButtonPressed() = true", "nativeUpdateMovieInfo(false, 0)"), engine.read());
    }

    @Test
    public void phoneCallStopsMovieAndPausesEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ExpansionFilesTest.writeZip(ExpansionFilesTest.expansionFile(app, "main", 1000), "intro.mp4", "movie");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Robolectric.buildActivity(GameActivity.class).setup();
        GameGLSurfaceView.GameVideoPlayer.playMovie("intro.mp4");

        EngineLog engine = new EngineLog();
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        // Ringing stops the movie before pausing. Off-hook pauses again, and only idle resumes.
        assertEquals(Arrays.asList("nativeUpdateMovieInfo(false, 0)", "PhoneCallReceiver.nativePause()"), engine.read());
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("PhoneCallReceiver.nativePause()", "PhoneCallReceiver.nativeResume()"), engine.read());
    }

    private static Intent phoneState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    @Test
    public void backWithoutMovieAsksEngineAndFinishes() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        EngineLog engine = new EngineLog();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("nativeBackButtonPressed() = true"), engine.read());
    }

    @Test
    public void openBrowserAddsMissingScheme() {
        Robolectric.buildActivity(GameActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        GameActivity.openBrowser("example.com");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.com", opened.getDataString());
        GameActivity.openBrowser("https://x.org");
        assertEquals("https://x.org", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void lifecycleOpensAndClosesSessions() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        assertTrue(logOf("FlurryAgent").contains("session started"));
        assertTrue(logOf("Kontagent").contains("session started apiKey=YOUR_KONTAGENT_API_KEY mode=production\n"
                + "device information null"));
        // With Play services available, resuming shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        controller.pause().stop();
        assertTrue(logOf("FlurryAgent").endsWith("session ended\n"));
        // Stopping logs two stopped lines for the one session.
        assertTrue(logOf("Kontagent").endsWith("session stopped\nsession stopped\n"));
    }

    @Test
    public void resumeShowsDialogWhenPlayServicesCanBeFixed() {
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        try {
            Robolectric.buildActivity(GameActivity.class).setup();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Reset in finally so other tests see Play services as available.
            GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
        }
    }
}
