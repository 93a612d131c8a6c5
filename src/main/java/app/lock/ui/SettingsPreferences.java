/*
 * A lazily created singleton over one SharedPreferences file, opened from the application context
 * on the first getInstance call and reused by every later call. Getters pass through with fixed or
 * caller-given defaults. Setters save each value with apply, which updates memory at once and
 * writes the file in the background.
 */
package app.lock.ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Accesses the SharedPreferences.
 *
 */
public class SettingsPreferences {
    private static SharedPreferences sharedPreferences;

    private static SettingsPreferences instance;

    private SettingsPreferences(Context context) {
        if (sharedPreferences == null) {
            // Package name plus "_preferences" in private mode is the file PreferenceManager uses
            // for default preferences, so both see the same values.
            sharedPreferences = context.getApplicationContext().getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        }
    }

    public static SettingsPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsPreferences(context);
        }
        return instance;
    }

    public String getStringOrEmpty(String key) {
        // A missing key gives "" rather than null.
        return sharedPreferences.getString(key, "");
    }

    public void putString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    public int getIntOrMinusOne(String key) {
        // A missing key gives -1.
        return sharedPreferences.getInt(key, -1);
    }

    public int getInt(String key, int defValue) {
        return sharedPreferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public long getLongOrMinusOne(String key) {
        return sharedPreferences.getLong(key, -1);
    }

    public long getLong(String key, long defValue) {
        return sharedPreferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }
}
