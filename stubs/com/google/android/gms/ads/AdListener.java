// Stand-in for the Google Mobile Ads SDK, which the package registries do not serve. Not the real library:
// only the members this app calls, written from its callers.
package com.google.android.gms.ads;

/** Banner ad events; each does nothing unless overridden. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
