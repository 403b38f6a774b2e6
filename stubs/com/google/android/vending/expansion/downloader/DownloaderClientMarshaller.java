/*
 * Stand-in for the APK expansion Downloader library, which no registry serves: starts the
 * download service when the expansion files of this version are not yet downloaded, and
 * connects a client to it.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /** The PendingIntent that brings the client back, handed to the service and its alarm. */
    public static final String EXTRA_PENDING_INTENT = "EPI";

    public static final int MSG_ON_DOWNLOAD_STATE_CHANGED = 10;

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        // The library can also answer LVL_CHECK_REQUIRED; this stub returns only
        // NO_DOWNLOAD_REQUIRED or DOWNLOAD_REQUIRED, judged from stored preferences alone.
        if (!DownloaderService.isDownloadRequired(context))
            return NO_DOWNLOAD_REQUIRED;
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        return DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
                // Only state changes are handled; unlike the library's client stub, progress
                // messages never reach onDownloadProgress.
                if (msg.what == MSG_ON_DOWNLOAD_STATE_CHANGED)
                    client.onDownloadStateChanged(msg.arg1);
                return true;
            }));

            private boolean mBound;

            private final ServiceConnection mConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                public void onServiceDisconnected(ComponentName name) {
                }
            };

            public Messenger getMessenger() {
                return mMessenger;
            }

            public void connect(Context c) {
                mBound = c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
            }

            public void disconnect(Context c) {
                if (mBound)
                    c.unbindService(mConnection);
                mBound = false;
            }
        };
    }
}
