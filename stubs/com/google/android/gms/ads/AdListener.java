// Stand-in for the Google Mobile Ads SDK's ad listener: the callbacks this app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
