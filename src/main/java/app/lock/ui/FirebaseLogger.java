/*
 * A singleton whose methods each turn their arguments into one debug log line; sendEvent is a
 * synonym of logEvent.
 */
package app.lock.ui;

import android.content.Context;
import android.util.Log;

/**
 * Event logger in Firebase terms (an event name with string parameters); also the second reporter
 * of every ad event (AdLoader.getEventLogger). The analytics service behind it is not rebuilt:
 * every event is written to the log under the tag "FirebaseLogger".
 */
public class FirebaseLogger {
    private static final String TAG = "FirebaseLogger";
    private static FirebaseLogger sInstance;

    /**
     * The context is not read, so every caller shares one object.
     */
    public static synchronized FirebaseLogger getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseLogger();
        }
        return sInstance;
    }

    private FirebaseLogger() {
    }

    /** An event with one value. */
    public void logStringParam(String event, String value) {
        // Example: event "unlock" with value "ok" logs "unlock: ok".
        Log.d(TAG, event + ": " + value);
    }

    /** An event with one named value. */
    public void logStringPair(String event, String key, String value) {
        Log.d(TAG, event + ": " + key + " = " + value);
    }

    public void logEvent(String category, String action, String label) {
        Log.d(TAG, category + ": " + action + " / " + label);
    }

    public void sendEvent(String category, String action, String label) {
        logEvent(category, action, label);
    }

    public void logTiming(String category, String name, long seconds) {
        // seconds is printed as given with an s suffix; nothing here converts units.
        Log.d(TAG, category + ": " + name + " = " + seconds + " s");
    }
}
