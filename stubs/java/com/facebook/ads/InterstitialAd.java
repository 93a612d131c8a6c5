// Stand-in for the Facebook Audience Network SDK (not served): a full-screen ad. Every load
// answers no-fill to its listener, posted on the main looper; it is never loaded and never shows.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private final Context context;
    private final String placementId;
    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        NoFill.answer(adListener, this);
    }

    public boolean isAdLoaded() {
        // Always false here; in the Facebook SDK it turns true after a successful load.
        return false;
    }

    /** Nothing is loaded, so nothing is shown. */
    public boolean show() {
        return false;
    }
}
