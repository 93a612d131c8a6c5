/*
 * Static wrapper that forwards debug messages to android.util.Log.
 */
package app.lock.ui;

import android.util.Log;

/**
 * Debug log.
 */
public class LogUtil {
    private LogUtil() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
