// Stand-in for the Google Mobile Ads SDK, which the package registries do not serve. Not the real library:
// only the members this app calls, written from its callers.
package com.google.android.gms.ads;

/** An error reported to an ad callback. */
public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
