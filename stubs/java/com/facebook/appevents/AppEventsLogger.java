// Stand-in for Facebook App Events (not served): the analytics service is not rebuilt, so
// activating the app does nothing.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
    }
}
