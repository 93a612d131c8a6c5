// Stand-in for Google Mobile Ads (AdMob, not served): the SDK's full-screen ad screen. The app
// only tests for it with instanceof; nothing starts it.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Bundle;

public class AdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
