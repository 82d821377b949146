// Stand-in for the Google Mobile Ads SDK, which the package registries do not serve. Not the real library:
// only the members this app calls, written from its callers.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A banner ad view, usable in layouts. There is no ad service behind it: every load reports
 * onAdFailedToLoad to the listener, later on the main thread as a real load would, and the view
 * stays empty.
 */
public class AdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    private final Runnable reportLoadFailure = new Runnable() {
        @Override
        public void run() {
            if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError(LoadAdError.NO_AD_SERVICE));
            }
        }
    };

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Ignores adRequest and posts one failure report, replacing any report still pending, whereas
     * the SDK throws if no ad size or ad unit ID is set first.
     */
    public void loadAd(AdRequest adRequest) {
        handler.removeCallbacks(reportLoadFailure);
        handler.post(reportLoadFailure);
    }

    public void pause() {
        // No ad is shown or refreshed, so there is nothing to pause.
    }

    public void resume() {
        // No ad is shown or refreshed, so there is nothing to resume.
    }

    public void destroy() {
        handler.removeCallbacks(reportLoadFailure);
        adListener = null;
    }
}
