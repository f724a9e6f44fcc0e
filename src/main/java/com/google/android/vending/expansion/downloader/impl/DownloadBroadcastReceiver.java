/*
 * On any broadcast, asks DownloaderClientMarshaller to start myDownloaderService if the expansion
 * files still need downloading. A NameNotFoundException from that call is logged with its stack
 * trace, and the receiver then returns normally.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class DownloadBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("DOWNLOADING","Broadcast received! Trying to download obb files...");
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
                    myDownloaderService.class);
       }  catch (PackageManager.NameNotFoundException e1) {
            Log.e("TAG", Log.getStackTraceString(e1));
       } }
}
