// Stand-in for the Facebook core SDK (not served): keeps the application context handed to
// sdkInitialize, so the app's code can reach it from anywhere. Nothing is sent to Facebook.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** Null until sdkInitialize has run. */
    public static Context getApplicationContext() {
        // The Facebook SDK throws here when sdkInitialize has not run; this stub returns null
        // instead.
        return applicationContext;
    }
}
