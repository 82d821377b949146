// Stand-in for the Google Mobile Ads SDK, which the package registries do not serve. Not the real library:
// only the members this app calls, written from its callers.
package com.google.android.gms.ads;

/** Full-screen ad events; each does nothing unless overridden. */
public abstract class FullScreenContentCallback {

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
