/*
 * Stand-in for the APK expansion Downloader library, which no registry serves: the client's end
 * of the connection to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    /** Binds the download service. */
    void connect(Context c);

    void disconnect(Context c);
}
