// Stand-in for the bestgo ads plugin (not served): the screen that shows a loaded native ad full
// screen. The ad is handed over in the static fields. No ad ever fills with the stand-in SDKs, so
// there is nothing to show and the screen closes at once.
package com.bestgo.adsplugin.ads.activity;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.ads.NativeAd;

public class AdActivity extends Activity {
    public static NativeAd nativeAd;
    public static String placementId;
    public static int adIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
