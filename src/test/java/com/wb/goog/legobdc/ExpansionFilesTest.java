package com.wb.goog.legobdc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.synotra.LEGOgame.SampleAlarmReceiver;
import com.synotra.LEGOgame.SampleDownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFilesTest {

    static File expansionFile(Context c, String kind, int version) {
        File folder = new File(Helpers.getSaveFilePath(c));
        folder.mkdirs();
        // Any kind but "main" names the patch file.
        return new File(folder, Helpers.getExpansionAPKFileName(c, kind.equals("main"), version));
    }

    /** A zip of stored entries: name, content, name, content... */
    static void writeZip(File file, String... namesAndContents) throws Exception {
        // Entries are stored, not deflated, so their data lies in the file as written.
        // ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                byte[] data = namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
                ZipEntry entry = new ZipEntry(namesAndContents[i]);
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(data);
            }
        }
    }

    /** Adds an obb_info.xml asset giving main version 5 of mainSize bytes, and no patch. */
    private static void obbInfo(long mainSize) throws Exception {
        File apk = File.createTempFile("assets", ".zip");
        writeZip(apk, "assets/obb_info.xml", "<obb_info><a value=\"5\"/><b value=\"" + mainSize
                + "\"/><c value=\"5\"/><d value=\"0\"/></obb_info>");
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // addAssetPath is hidden API, so it is called by reflection. It adds the temporary zip's
        // assets to the application's AssetManager.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
    }

    private static String text(GameActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void presentFilesHandTheirEntriesToEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File main = expansionFile(app, "main", 1000);
        File patch = expansionFile(app, "patch", 1000);
        writeZip(main, "a.txt", "first entry", "dir/b.bin", "second");
        writeZip(patch, "c.txt", "patched");
        // Made before the activity starts, so only the lines written during startup are read.
        EngineLog engine = new EngineLog();
        Robolectric.buildActivity(GameActivity.class).setup();

        List<String> lines = engine.read();
        // A stored entry's data starts after its 30-byte local header and name: a.txt gives 30 + 5
        // = 35, and dir/b.bin gives 35 + 11 + 30 + 9 = 85.
        String mainLine = "addOBBEntriesToFusion(" + main + ", a.txt offset=35 length=11, dir/b.bin offset=85 length=6)";
        String patchLine = "addOBBEntriesToFusion(" + patch + ", c.txt offset=35 length=7)";
        assertTrue(lines.toString(), lines.contains(mainLine) && lines.contains(patchLine));
        // Reads the raw bytes at the reported offset to show that it points at the entry's data.
        byte[] data = new byte[6];
        try (RandomAccessFile f = new RandomAccessFile(main, "r")) {
            f.seek(85);
            f.readFully(data);
        }
        assertEquals("second", new String(data, StandardCharsets.UTF_8));
    }

    /** Starts the game with its main file missing, the download service handed to it as the host would. */
    private static ActivityController<GameActivity> startDownload(SampleDownloaderService[] service) throws Exception {
        // The info asks for main version 5 of 1234 bytes. No such file exists, so the game starts
        // the download service.
        obbInfo(1234);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SampleDownloaderService.class.getName(), started.getComponent().getClassName());
        service[0] = Robolectric.buildService(SampleDownloaderService.class, started).create().startCommand(0, 1).get();
        // Binding to the downloader gives the started service's own binder, as the host would.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SampleDownloaderService.class),
                started.getComponent(), service[0].onBind(started));
        controller.start().resume();
        // Runs the posted messages so the service's state reaches the activity's views.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void missingFilesShowRefusedLicence() throws Exception {
        GameActivity activity = startDownload(new SampleDownloaderService[1]).get();
        assertEquals(activity.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed),
                text(activity, R.id.statusText));
        assertEquals(View.GONE, activity.findViewById(R.id.downloaderDashboard).getVisibility());
        assertEquals("Resume", text(activity, R.id.pauseButton));

        // the service tries again later through the app's alarm receiver
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped to the intent it would send.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SampleAlarmReceiver.class.getName(), alarm.getComponent().getClassName());
        new SampleAlarmReceiver().onReceive(app, alarm);
        assertEquals(SampleDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void buttonsSendRequestsToService() throws Exception {
        SampleDownloaderService[] service = new SampleDownloaderService[1];
        GameActivity activity = startDownload(service).get();
        View pause = activity.findViewById(R.id.pauseButton);
        // The label flips on each click. The second click leaves it at Resume and sends a pause,
        // so after idling the status reads paused by request.
        pause.performClick();
        assertEquals("Pause", text(activity, R.id.pauseButton));
        pause.performClick();
        assertEquals("Resume", text(activity, R.id.pauseButton));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(com.google.android.vending.expansion.downloader.R.string.state_paused_by_request),
                text(activity, R.id.statusText));

        activity.findViewById(R.id.wifiSettingsButton).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Shown by hand, because the unlicensed state never shows the cellular prompt.
        activity.findViewById(R.id.approveCellular).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.resumeOverCellular).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.approveCellular).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // The flag stays set on the service, while the retried download is refused as unlicensed
        // again.
        assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, service[0].getDownloadFlags());
        assertEquals(activity.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed),
                text(activity, R.id.statusText));
    }

    @Test
    public void progressShowsPercentFractionSpeedAndTimeLeft() throws Exception {
        GameActivity activity = startDownload(new SampleDownloaderService[1]).get();
        // 150000000 of 600000000 bytes is 25%. Divided by 1048576 they are 143.05MB and 572.20MB.
        // 90000 ms left is 0:01:30.
        activity.onDownloadProgress(new DownloadProgressInfo(600000000L, 150000000L, 90000, 512.5f));
        assertEquals("25%", text(activity, R.id.progressAsPercentage));
        assertEquals("143.05MB / 572.20MB", text(activity, R.id.progressAsFraction));
        assertEquals("512.50 KB/s", text(activity, R.id.progressAverageSpeed));
        assertEquals("Time remaining: 0:01:30", text(activity, R.id.progressTimeRemaining));
    }

    @Test
    public void completedDownloadRecreatesActivityWithGame() throws Exception {
        ActivityController<GameActivity> controller = startDownload(new SampleDownloaderService[1]);
        GameActivity downloading = controller.get();
        File main = expansionFile(downloading, "main", 5);
        // 30-byte header + 5-byte name + 1126 bytes + 51-byte central entry + 22-byte end record =
        // 1234, the size the info asks for.
        writeZip(main, "a.txt", "x".repeat(1126));
        assertEquals(1234, main.length());
        EngineLog engine = new EngineLog();
        downloading.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        // the process must outlive the recreation: an exit fails the test instead of ending the run
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restored in finally so later code can exit normally.
            System.setSecurityManager(null);
        }
        assertNotSame(downloading, controller.get());
        // The recreated activity shows the game, so it has no download status view.
        assertNull(controller.get().findViewById(R.id.statusText));
        assertTrue(engine.read().contains("addOBBEntriesToFusion(" + main + ", a.txt offset=35 length=1126)"));
    }

    @Test
    public void fileOfWrongSizeCountsAsMissing() throws Exception {
        obbInfo(1234);
        Application app = RuntimeEnvironment.getApplication();
        // This zip is not the 1234 bytes the info asks for, so the download screen and service
        // still start.
        writeZip(expansionFile(app, "main", 5), "a.txt", "too short");
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().get();
        assertNotNull(activity.findViewById(R.id.statusText));
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
