/*
 * Each static helper sends one fixed action with no extras. The notification and lock screen theme
 * actions go to the whole system through Context.sendBroadcast. The settings, password, answer and
 * theme download actions go through LocalBroadcastManager and reach only receivers registered with
 * it in this process. A receiver must register the same way its action is sent, or it never gets
 * the broadcast.
 */
package app.lock.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Sends the app's broadcasts. Receivers registered with Context.registerReceiver (the service's
 * notification receiver, ScreenCenterView) get global broadcasts; the others are local.
 */
public class BroadcastSender {

    /**
     * Changing the prefix renames every prefixed action, and receivers filter on the full string.
     */
    public static final String ACTION_PREFIX = "com.brivanix.app.lock.applock";

    public static final String ACTION_SHOW_NOTIFICATION = ACTION_PREFIX + "show_notification_action";
    public static final String ACTION_HIDE_NOTIFICATION = ACTION_PREFIX + "hide_notification_action";
    public static final String ACTION_UNLOCK_NOTIFICATION = ACTION_PREFIX + "unlock_notification_action";
    /**
     * Only this suffix starts with an underscore; receivers must match the resulting string
     * exactly.
     */
    public static final String ACTION_CHANGE_LOCK_SCREEN_THEME = ACTION_PREFIX + "_change_lock_screen_theme_action";

    /**
     * These three have no prefix and are sent only locally, so they stay inside this process.
     */
    public static final String ACTION_SETTING_THEME = "setting_theme";
    public static final String ACTION_CHANGE_PASSWORD = "change_password";
    public static final String ACTION_ANSWER = "answer";

    /**
     * Results of the theme list downloads (ThemeManager), local, for the theme list fragments.
     */
    public static final String ACTION_NO_NETWORK = ACTION_PREFIX + "no_network_action";
    public static final String ACTION_THEME_SUCCESS_APP_LOCK = ACTION_PREFIX + "theme_success_app_lock_action";
    public static final String ACTION_THEME_FAIL_APP_LOCK = ACTION_PREFIX + "theme_fail_app_lock_action";
    public static final String ACTION_THEME_SUCCESS_SCREEN = ACTION_PREFIX + "theme_success_screen_action";
    public static final String ACTION_THEME_FAIL_SCREEN = ACTION_PREFIX + "theme_fail_screen_action";
    public static final String ACTION_DOWNLOAD_THEME_FAIL = ACTION_PREFIX + "download_theme_fail_action";

    private static void sendGlobal(Context context, String action) {
        // Sent with no extras, so receivers learn only the action.
        context.sendBroadcast(new Intent(action));
    }

    private static void sendLocal(Context context, String action) {
        // Delivered synchronously to nothing outside this process; receivers must be registered
        // with LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    public static void sendAppLockNotification(Context context, boolean show) {
        // One method covers both states: show picks the show action, otherwise the hide action is
        // sent.
        sendGlobal(context, show ? ACTION_SHOW_NOTIFICATION : ACTION_HIDE_NOTIFICATION);
    }

    public static void sendAppLockUnlockBroadcast(Context context) {
        sendGlobal(context, ACTION_UNLOCK_NOTIFICATION);
    }

    public static void sendChangeLockScreenThemeBroadcast(Context context) {
        sendGlobal(context, ACTION_CHANGE_LOCK_SCREEN_THEME);
    }

    public static void sendSettingThemeChanged(Context context) {
        sendLocal(context, ACTION_SETTING_THEME);
    }

    public static void sendChangePasswordBroadcast(Context context) {
        sendLocal(context, ACTION_CHANGE_PASSWORD);
    }

    public static void sendAnswerBroadcast(Context context) {
        sendLocal(context, ACTION_ANSWER);
    }

    public static void sendNoNetWorkBroadcast(Context context) {
        sendLocal(context, ACTION_NO_NETWORK);
    }

    public static void sendThemeSuccessAppLockBroadcast(Context context) {
        sendLocal(context, ACTION_THEME_SUCCESS_APP_LOCK);
    }

    public static void sendThemeFailAppLockBroadcast(Context context) {
        sendLocal(context, ACTION_THEME_FAIL_APP_LOCK);
    }

    public static void sendThemeSuccessScreenBroadcast(Context context) {
        sendLocal(context, ACTION_THEME_SUCCESS_SCREEN);
    }

    public static void sendThemeFailScreenBroadcast(Context context) {
        sendLocal(context, ACTION_THEME_FAIL_SCREEN);
    }

    public static void sendDownloadThemeFailBroadcast(Context context) {
        sendLocal(context, ACTION_DOWNLOAD_THEME_FAIL);
    }
}
