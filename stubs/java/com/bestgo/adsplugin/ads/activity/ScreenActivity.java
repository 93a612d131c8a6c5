// Stand-in for the bestgo ads plugin (not served): the full-screen native ad shown over the
// screen, closing by itself when started with AUTO_FINISH. No ad ever fills with the stand-in
// SDKs, so there is nothing to show and the screen closes at once.
package com.bestgo.adsplugin.ads.activity;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.ads.NativeAd;

public class ScreenActivity extends Activity {
    public static NativeAd nativeAd;
    public static String placementId;
    public static int adIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
