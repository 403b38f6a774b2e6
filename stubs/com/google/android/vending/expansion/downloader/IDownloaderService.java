/*
 * Stand-in for the APK expansion Downloader library, which no registry serves: the requests a
 * client sends to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** Allows the download to go on over a cellular network. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** Hands the service the client's messenger, which then gets every state and progress. */
    void onClientUpdated(Messenger clientMessenger);
}
