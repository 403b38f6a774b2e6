/*
 * Stand-in for the APK expansion Downloader library's service, which no registry serves. A
 * download needs the licence check against Google Play's licence server first; that server is
 * not here, and its stand-in below always refuses, so the service ends in STATE_FAILED_UNLICENSED
 * and tries again later through the app's alarm receiver.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
    private static final String PREFERENCES = "downloader";
    private static final long RETRY_AFTER_MS = 60 * 60 * 1000;

    private int mState = IDownloaderClient.STATE_IDLE;
    private int mFlags;
    private Messenger mClientMessenger;
    private PendingIntent mNotificationClient;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        switch (msg.what) {
            case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE:
                // Only the saved and reported state changes, because no transfer is running to
                // pause.
                setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                break;
            case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE:
                startDownload();
                break;
            case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                // Flags are held only in memory and are lost when the service ends, while the
                // library saves them.
                mFlags = msg.arg1;
                break;
            case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
                mClientMessenger = msg.replyTo;
                // Only the state is sent; unlike the library, no progress is ever sent.
                sendState();
                break;
        }
        return true;
    }));

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    private static int versionCode(Context context) throws NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    /** True unless this version's download has completed. */
    public static boolean isDownloadRequired(Context context) throws NameNotFoundException {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getInt("versionCode", -1) != versionCode(context)
                || prefs.getInt("state", 0) != IDownloaderClient.STATE_COMPLETED;
    }

    public int getDownloadFlags() {
        return mFlags;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT))
            mNotificationClient = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
        startDownload();
        return START_NOT_STICKY;
    }

    private void startDownload() {
        setState(IDownloaderClient.STATE_CONNECTING);
        if (!isLicensed()) {
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            scheduleRetry();
        }
    }

    /**
     * Stand-in for the licence check against Google Play's licence server, which is not here: it
     * always refuses, whatever the key, the salt or the package.
     */
    private boolean isLicensed() {
        return false;
    }

    /** The app's alarm receiver starts the service again later, while a download is still required. */
    private void scheduleRetry() {
        Intent alarm = new Intent().setClassName(this, getAlarmReceiverClassName());
        alarm.putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT, mNotificationClient);
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_AFTER_MS, pending);
    }

    private void setState(int state) {
        mState = state;
        try {
            getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putInt("versionCode", versionCode(this)).putInt("state", state).apply();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        sendState();
    }

    private void sendState() {
        if (mClientMessenger == null)
            return;
        try {
            mClientMessenger.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ON_DOWNLOAD_STATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
