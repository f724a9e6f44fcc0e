/*
 * Stand-in for the Play APK-expansion downloader library: the progress of a download. The stand-in service
 * never downloads, so it never sends one.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
}
