// Stand-in for the Facebook Audience Network SDK (not served): a banner view. Ads are not
// served, so every load answers no-fill to its listener, posted on the main looper; nothing ever
// fills and the view stays empty.
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
    private final String placementId;
    private final AdSize adSize;
    private AdListener adListener;

    /**
     * Stores placementId and adSize but never reads them; the real banner requests and sizes its
     * ad by them.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        NoFill.answer(adListener, this);
    }
}
