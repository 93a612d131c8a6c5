/*
 * Static entry that writes one debug line with the package name when init is called.
 */
package app.lock.ui;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Starts crash reporting with the given kit. The crash-report service is not rebuilt; the start
 * is written to the log under the tag "CrashReporter".
 */
public class CrashReporter {
    private static final String TAG = "CrashReporter";

    /**
     * The private constructor leaves the static init as the only entry.
     */
    private CrashReporter() {
    }

    public static void init(Context context, Crashlytics kit) {
        Log.d(TAG, "init " + context.getPackageName());
    }
}
