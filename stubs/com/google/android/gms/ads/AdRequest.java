// Stand-in for the Google Mobile Ads SDK, which the package registries do not serve. Not the real library:
// only the members this app calls, written from its callers.
package com.google.android.gms.ads;

/** An ad request; the app asks for nothing beyond the defaults. */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
