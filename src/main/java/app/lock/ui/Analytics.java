/*
 * A singleton tracker whose many public methods are synonyms feeding three private writers:
 * events, screens and timings. Each writer turns its arguments into one debug log line, so a call
 * has no effect beyond the log. A null argument does not fail, because string concatenation prints
 * it as null.
 */
package app.lock.ui;

import android.content.Context;
import android.util.Log;

/**
 * Usage and ad-event tracker in category / action / label terms, with screen views and timings.
 * The analytics service behind it is not rebuilt: every event is written to the log under the
 * tag "Analytics".
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private static Analytics sInstance;

    /**
     * Created on the first call; the context is not read.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Analytics();
        }
        return sInstance;
    }

    private Analytics() {
    }

    public void trackEvent(String category, String action) {
        event(category, action, null);
    }

    public void trackEvent(String category, String action, String label) {
        event(category, action, label);
    }

    public void logEvent(String category, String action) {
        event(category, action, null);
    }

    public void logEvent(String category, String action, String label) {
        event(category, action, label);
    }

    public void sendEvent(String category, String action) {
        event(category, action, null);
    }

    public void sendEvent(String category, String action, String label) {
        event(category, action, label);
    }

    public void trackPage(String name) {
        screen(name);
    }

    public void trackScreen(String name) {
        screen(name);
    }

    public void sendScreen(String name) {
        screen(name);
    }

    public void trackTiming(String category, String variable, String label, long value) {
        timing(category, variable, label, value);
    }

    public void logTiming(String category, String variable, String label, long value) {
        timing(category, variable, label, value);
    }

    private void event(String category, String action, String label) {
        // A null label is left out. Example: category "Lock", action "open", label null gives
        // "event Lock / open"; with label "x" the line is "event Lock / open / x".
        Log.d(TAG, "event " + category + " / " + action + (label != null ? " / " + label : ""));
    }

    private void screen(String name) {
        Log.d(TAG, "screen " + name);
    }

    private void timing(String category, String variable, String label, long value) {
        // Unlike event, a null label here is printed as "null".
        Log.d(TAG, "timing " + category + " / " + variable + " / " + label + " = " + value);
    }
}
