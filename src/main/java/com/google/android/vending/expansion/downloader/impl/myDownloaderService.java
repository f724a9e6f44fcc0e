package com.google.android.vending.expansion.downloader.impl;

/** The app's expansion file download service: the key and salt of its licence check, and its alarm receiver. */
public class myDownloaderService extends DownloaderService {
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return DownloadBroadcastReceiver.class.getName();
    }
}
