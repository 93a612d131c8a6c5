// Stand-in for the Facebook Audience Network SDK (not served): the SDK's full-screen ad screen.
// The app only tests for it with instanceof; nothing starts it.
package com.facebook.ads;

import android.app.Activity;
import android.os.Bundle;

public class AudienceNetworkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
