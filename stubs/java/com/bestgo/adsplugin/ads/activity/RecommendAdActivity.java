// Stand-in for the bestgo ads plugin (not served): the plugin's cross-promotion screen. The app
// only tests for it with instanceof; nothing starts it.
package com.bestgo.adsplugin.ads.activity;

import android.app.Activity;
import android.os.Bundle;

public class RecommendAdActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
