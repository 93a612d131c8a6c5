// Stand-in for Google Mobile Ads (AdMob, not served): a native-express ad view. Every load
// answers no-fill to its listener on the main looper; the view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeExpressAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // Unlike AdMob, which throws IllegalStateException, a missing ad size or unit id throws
        // nothing here.
        NoFill.answer(adListener);
    }
}
