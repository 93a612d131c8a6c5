/*
 * A singleton reads the lock-on state through AppLockSettings, and reads and writes the auto_start
 * flag through SettingsPreferences, always with the application context. isLockEnabled and
 * isServiceEnabled are the same check.
 */
package app.lock.ui;

import android.content.Context;

/**
 * Whether the lock is on (the stored service_enabled flag) and whether the lock service is
 * started again each time the main screen starts (auto_start).
 */
public class AutoStartSettings {

    private static AutoStartSettings instance;

    private Context context;

    private AutoStartSettings(Context context) {
        // The application context is kept so the singleton does not hold an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized AutoStartSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AutoStartSettings(context);
        }
        return instance;
    }

    public boolean isLockEnabled() {
        return AppLockSettings.isServiceEnabled(context);
    }

    public boolean isServiceEnabled() {
        return AppLockSettings.isServiceEnabled(context);
    }

    public boolean isAutoStart() {
        // Defaults to true when the key has never been written.
        return SettingsPreferences.getInstance(context).getBoolean("auto_start", true);
    }

    public void setAutoStart(boolean autoStart) {
        SettingsPreferences.getInstance(context).putBoolean("auto_start", autoStart);
    }
}
