// Stand-in for the Facebook Audience Network SDK (not served): the view that shows a native ad's
// image or video. The stand-in ads have no media, so it stays empty.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here; the Facebook SDK's view shows the ad's image or video.
     */
    public void setNativeAd(NativeAd nativeAd) {
    }
}
