// Stand-in for the Google Mobile Ads SDK, which the package registries do not serve. Not the real library:
// only the members this app calls, written from its callers.
package com.google.android.gms.ads;

/** The error an ad load reports when it fails. */
public class LoadAdError extends AdError {

    /** What every load reports: this stand-in has no ad service to load from. */
    public static final String NO_AD_SERVICE = "No ad service: this build holds a stand-in for the Mobile Ads SDK";

    public LoadAdError(String message) {
        super(message);
    }
}
