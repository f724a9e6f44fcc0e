/*
 * Stand-in for the Play APK-expansion downloader library: the client's handle on the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** Gives the service the messenger that it reports the download's state to. */
    void onClientUpdated(Messenger clientMessenger);
}
