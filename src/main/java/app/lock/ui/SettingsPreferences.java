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
            sharedPreferences = context.getApplicationContext().getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        }
    }

    public static SettingsPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsPreferences(context);
        }
        return instance;
    }

    public String read(String key) {
        return sharedPreferences.getString(key, "");
    }

    public void putString2(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    public int getIntOrMinusOne(String key) {
        return sharedPreferences.getInt(key, -1);
    }

    public int getInt(String key, int value) {
        return sharedPreferences.getInt(key, value);
    }

    public void putInt2(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public long getLongOrMinusOne(String key) {
        return sharedPreferences.getLong(key, -1);
    }

    public long getLong(String key, long value) {
        return sharedPreferences.getLong(key, value);
    }

    public void putLong2(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean value) {
        return sharedPreferences.getBoolean(key, value);
    }

    public void putBoolean2(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }
}
