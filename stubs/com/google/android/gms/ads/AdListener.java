/*
 * Stand-in for Google's ad listener (play-services-ads); see AdView, which never calls it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
