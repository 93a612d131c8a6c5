// Stand-in for the Facebook Audience Network SDK (not served): a native ad whose parts the app
// lays out itself. Every load answers no-fill to its listener, posted on the main looper, so the
// ad has no title, body, call to action or icon.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

public class NativeAd implements Ad {
    private final Context context;
    private final String placementId;
    private AdListener adListener;

    public NativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        NoFill.answer(adListener, this);
    }

    /** A destroyed ad reports nothing more. */
    public void destroy() {
        adListener = null;
    }

    /**
     * Empty here; the Facebook SDK makes the view clickable and logs impressions through it.
     */
    public void registerViewForInteraction(View view) {
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
    }

    public void unregisterView() {
    }

    public String getAdTitle() {
        // Always null here, where the Facebook SDK gives the loaded ad's title.
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    /** There is never an image to show; the view is left as it is. */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    /** An ad image; the stand-in never has one. */
    public static class Image {
    }
}
