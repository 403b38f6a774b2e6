/*
 * Restarts the expansion-file download service when its alarm fires. The pending intent carried by
 * the alarm is passed on as the notification target, and startDownloadServiceIfRequired decides
 * from the package state whether SampleDownloaderService needs starting; a NameNotFoundException
 * is only printed.
 */
package com.synotra.LEGOgame;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Woken by the download service's alarm; starts the service again while a download is still
 * required.
 */
public class SampleAlarmReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {
        PendingIntent notificationClient = intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT);
        try 
        {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, notificationClient,
                    SampleDownloaderService.class);
        } 
        catch (NameNotFoundException e) 
        {
            e.printStackTrace();
        }
    }
}
