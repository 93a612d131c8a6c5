/*
 * Keeps the app's settings as named values in the SettingsPreferences store. Each setter writes
 * one key, and each getter reads it back with its own default for a value never written. Every
 * call fetches the SettingsPreferences singleton, so the first call opens the store and later
 * calls reuse it. The application list is also kept split into an array in a static field:
 * setApplicationList refreshes it and getApplicationArray fills it lazily. A few setters also
 * clear a related badge flag.
 */
package app.lock.ui;

import android.content.Context;

/**
 * Provides access to shared preferences used by the application.
 *
 */
public class AppLockSettings {

    /**
     * Split form of the stored application list, shared by all callers. It is null until the first
     * read or write. It stays in step with the store only while the list is written through
     * setApplicationList.
     */
    private static String[] cachedAppList;

    public static void setDefaultKeypadType(Context context, int type) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putInt("default_keypad_type", type);
    }

    public static int getDefaultKeypadType(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Returns 1 until a keypad type has been stored.
        return preferences.getInt("default_keypad_type", 1);
    }

    public static void setGesturePassword(Context context, String password) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putString("gesture_password", password);
    }

    public static String getGesturePassword(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Returns an empty string, never null, when no gesture password has been stored.
        return preferences.getStringOrEmpty("gesture_password");
    }

    public static void setNumberPassword(Context context, String password) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putString("number_password", password);
    }

    public static String getNumberPassword(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Same empty-string default as the gesture password when nothing is stored.
        return preferences.getStringOrEmpty("number_password");
    }

    public static void setQuestion(Context context, int question) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putInt("question", question);
    }

    public static int getQuestion(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Returns -1 until a question has been stored.
        return preferences.getInt("question", -1);
    }

    public static void setAnswer(Context context, String answer) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putString("answer", answer);
    }

    public static String getAnswer(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Returns an empty string when no answer has been stored.
        return preferences.getStringOrEmpty("answer");
    }

    public static void setApplicationList(Context context, String appList) {
        // The cache is refreshed before the value is stored, so getApplicationArray sees the new
        // list at once. A null appList throws here and leaves the store unchanged. Split drops
        // trailing empty strings: "a;b;" gives ["a", "b"], while "a;;b" keeps the empty middle
        // element.
        cachedAppList = appList.split(";");
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putString("application_list", appList);
    }

    public static String getApplicationList(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Reads the stored string directly and never consults or updates the cached array.
        return preferences.getStringOrEmpty("application_list");
    }

    public static String[] getApplicationArray(Context context) {
        // The array is loaded once per process; later calls return the same instance, so a caller
        // that changes an element changes what every other caller sees. With nothing stored, the
        // empty string splits to a one-element array [""], not to an empty array.
        if (cachedAppList == null) {
            cachedAppList = getApplicationList(context).split(";");
        }
        return cachedAppList;
    }

    public static void setShowNotificationBar(Context context, boolean showNotificationBar) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putBoolean("show_notification_bar", showNotificationBar);
    }

    public static boolean isShowNotificationBar(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Returns false until a value is stored.
        return preferences.getBoolean("show_notification_bar", false);
    }

    public static void setServiceEnabled(Context context, boolean serviceEnabled) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putBoolean("service_enabled", serviceEnabled);
    }

    public static boolean isServiceEnabled(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Returns true until a value is stored, unlike most flags here, which start false.
        return preferences.getBoolean("service_enabled", true);
    }

    public static boolean isUninstallLock(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // There is no setter for this key here, so it reads false unless written elsewhere under
        // the same key.
        return preferences.getBoolean("uninstall_lock", false);
    }

    public static boolean isLockNewApp(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Returns true until a value is stored.
        return preferences.getBoolean("lock_new_app", true);
    }

    public static void setLockNewApp(Context context, boolean lockNewApp) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putBoolean("lock_new_app", lockNewApp);
    }

    public static void setRelockTime(Context context, int relockTime) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putInt("relock_time", relockTime);

        // Any change of the relock time clears the relock-time badge flag, whatever value is set.
        setBadgeRelockTime(context, false);
    }

    public static int getRelockTime(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Returns 0 until a relock time has been stored.
        return preferences.getInt("relock_time", 0);
    }

    public static void setApplyThemeId(Context context, String themeId) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putString("apply_theme_id", themeId);
    }

    public static void setPinThemeJson(Context context, String confJson) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putString("pin_theme_json", confJson);
    }

    public static String getPinThemeJson(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        return preferences.getStringOrEmpty("pin_theme_json");
    }

    public static void setPatternThemeJson(Context context, String confJson) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putString("pattern_theme_json", confJson);
    }

    public static String getPatternThemeJson(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        return preferences.getStringOrEmpty("pattern_theme_json");
    }

    public static void setPatternVisible(Context context, boolean visible) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putBoolean("pattern_visible", visible);
    }

    public static boolean isPatternVisible(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Returns true until a value is stored.
        return preferences.getBoolean("pattern_visible", true);
    }

    public static boolean isVibrationFeedback(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // There is no setter for this key here, so it reads false unless written under the same
        // key elsewhere.
        return preferences.getBoolean("vibration_feedback", false);
    }

    public static void setRandomKeyboard(Context context, boolean randomKeyboard) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putBoolean("random_keyboard", randomKeyboard);
    }

    public static boolean isRandomKeyboard(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        return preferences.getBoolean("random_keyboard", false);
    }

    public static boolean isDisplayHint(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Returns true until a value is stored; no setter for it exists in this class.
        return preferences.getBoolean("display_hint", true);
    }

    public static void setIntruderSelfie(Context context, boolean isSelfie) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putBoolean("intruder_selfie", isSelfie);

        // Turning intruder selfies on stores false in the intruder badge, since !isSelfie is false
        // in this branch. Turning them off leaves the badge as it was.
        if (isSelfie) {
            setBadgeIntruder(context, !isSelfie);
        }
    }

    public static boolean isIntruderSelfie(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Returns true until a value is stored, so the feature reads as on before any choice is
        // saved.
        return preferences.getBoolean("intruder_selfie", true);
    }

    public static void setBadgeIntruder(Context context, boolean badge) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putBoolean("badge_intruder", badge);
    }

    public static void setBadgeRelockTime(Context context, boolean badge) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putBoolean("badge_relock_time", badge);
    }

    public static boolean isSuggestLockNotification(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Returns true until a value is stored.
        return preferences.getBoolean("suggest_lock_notification", true);
    }

    public static long getLongValue(Context context, String key) {
        // Generic long access for caller-chosen keys, reading 0 when a key is missing. A key that
        // equals one of the named ones here shares its stored value; for example,
        // "first_install_time" reads the same number as getFirstInstallTime.
        return SettingsPreferences.getInstance(context).getLong(key, 0);
    }

    public static void setLongValue(Context context, String key, long value) {
        SettingsPreferences.getInstance(context).putLong(key, value);
    }

    public static boolean isWarnSteal(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Returns true until a value is stored.
        return preferences.getBoolean("warn_steal", true);
    }

    public static void setWarnSteal(Context context, boolean warnSteal) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putBoolean("warn_steal", warnSteal);
    }

    public static void setCameraWidth(Context context, int width) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putInt("camera_width", width);
    }

    public static int getCameraWidth(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Returns -1 when no width has been stored, so an unset size can be told apart from a real
        // one.
        return preferences.getIntOrMinusOne("camera_width");
    }

    public static void setCameraHeight(Context context, int height) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // The height is kept under the key "camera_high", and getCameraHeight reads the same key.
        // Renaming it in one place only would make stored heights read as -1.
        preferences.putInt("camera_high", height);
    }

    public static int getCameraHeight(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        return preferences.getIntOrMinusOne("camera_high");
    }

    public static void setLockScreenThemeJson(Context context, String json) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);

        // Writing null removes the key from SharedPreferences, after which getLockScreenThemeJson
        // returns an empty string. LockScreenUtils writes null when the default theme id is
        // applied.
        preferences.putString("lock_screen_theme_json", json);
    }

    public static String getLockScreenThemeJson(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);

        return preferences.getStringOrEmpty("lock_screen_theme_json");
    }

    public static boolean isLockScreenSwitch(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);

        // Returns true until a value is stored.
        return preferences.getBoolean("lock_screen_switch", true);
    }

    public static void setLockScreenSwitch(Context context, boolean lockScreenSwitch) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);

        preferences.putBoolean("lock_screen_switch", lockScreenSwitch);
    }

    public static long getFirstInstallTime(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Returns 0 when no install time has been stored.
        return preferences.getLong("first_install_time", 0);
    }

    public static void setFirstInstallTime(Context context, long time) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putLong("first_install_time", time);
    }

    public static boolean isFingerprintSwitch(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        return preferences.getBoolean("fingerprint_switch", false);
    }

    public static void setFingerprintUseTips(Context context, boolean isUseTips) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putBoolean("fingerprint_use_tips", isUseTips);
    }

    public static int getAdDisplayAnimatorTime(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Returns 0 until a value is stored.
        return preferences.getInt("ad_display_animator_time", 0);
    }

    public static void setAdDisplayAnimatorTime(Context context, int animatorTime) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putInt("ad_display_animator_time", animatorTime);
    }

    public static int getQuickFullAdCount(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Returns 0 until a count has been stored.
        return preferences.getInt("quick_full_ad_count", 0);
    }

    public static void setQuickFullAdCount(Context context, int adCount) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putInt("quick_full_ad_count", adCount);
    }

    public static long getQuickFullAdTime(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Unlike the other long getters here, this one returns -1 rather than 0 when nothing is
        // stored.
        return preferences.getLongOrMinusOne("quick_full_ad_time");
    }

    public static void setQuickFullAdTime(Context context, long time) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putLong("quick_full_ad_time", time);
    }

    public static void setWarmStealFirst(Context context, boolean isFirst) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putBoolean("warm_steal_first", isFirst);
    }

    public static boolean isWarmStealFirst(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Returns true until a value is stored.
        return preferences.getBoolean("warm_steal_first", true);
    }

    public static boolean isDeviceEmui(Context context) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        // Returns false until a value is stored.
        return preferences.getBoolean("device_emui", false);
    }

    public static void setDeviceEmui(Context context, boolean deviceEmui) {
        SettingsPreferences preferences = SettingsPreferences.getInstance(context);
        preferences.putBoolean("device_emui", deviceEmui);
    }
}
