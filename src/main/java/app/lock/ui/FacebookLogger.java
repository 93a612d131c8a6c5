/*
 * A singleton with no state or methods beyond getInstance; the context is ignored, and every call
 * returns the same object.
 */
package app.lock.ui;

import android.content.Context;

/**
 * Event logger for Facebook App Events, kept by AdLoader. The service behind it is not rebuilt
 * and nothing logs through it yet.
 */
public class FacebookLogger {
    private static FacebookLogger sInstance;

    public static synchronized FacebookLogger getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FacebookLogger();
        }
        return sInstance;
    }

    private FacebookLogger() {
    }
}
