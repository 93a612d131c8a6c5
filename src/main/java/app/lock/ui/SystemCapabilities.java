/*
 * Static helpers used across the app: password and setting checks over AppLockSettings, device
 * detection, package icon and label lookups, date text and a shake animation. Apart from
 * shakingView the methods keep no state and read the device or the settings again on every call.
 * prepareSystem is the only one that writes settings.
 */
package app.lock.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.brivanix.applock.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static checks and lookups on the device and installed packages.
 */
public class SystemCapabilities {

    /**
     * The view most recently shaken by shakeView, so resetState can stop its animation.
     */
    private static View shakingView;

    /**
     * True when either a gesture or a number password is stored; TextUtils.isEmpty treats null and
     * "" alike as unset.
     */
    public static boolean isPasswordSet(Context context) {
        return !TextUtils.isEmpty(AppLockSettings.getGesturePassword(context))
                || !TextUtils.isEmpty(AppLockSettings.getNumberPassword(context));
    }

    /**
     * Records device facts that later checks read from the settings (device_emui, and first_install_time once).
     */
    public static void prepareSystem(Context context) {
        AppLockSettings.setDeviceEmui(context, isEmui());
        // Zero means the time was never recorded, so the first call stores the current time and
        // later calls keep it.
        if (AppLockSettings.getFirstInstallTime(context) == 0) {
            AppLockSettings.setFirstInstallTime(context, System.currentTimeMillis());
        }
    }

    private static boolean isEmui() {
        // The manufacturer is checked first, case-insensitively, which needs no reflection.
        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.MANUFACTURER)) {
            return true;
        }
        try {
            // android.os.SystemProperties is not public API, so it is reached by reflection; the
            // empty default makes a missing property read as not EMUI.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            String emui = (String) systemProperties.getMethod("get", String.class, String.class)
                    .invoke(null, "ro.build.version.emui", "");
            return !TextUtils.isEmpty(emui);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The package's icon as a bitmap, or null if the package is unknown.
     */
    public static Bitmap getAppIcon(Context context, String packageName) {
        try {
            Drawable drawable = context.getPackageManager().getApplicationIcon(packageName);
            // A bitmap-backed icon needs no drawing.
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            // Intrinsic size is -1 for drawables without one, and createBitmap rejects sizes below
            // 1, so each side is kept at 1 pixel or more.
            int width = Math.max(drawable.getIntrinsicWidth(), 1);
            int height = Math.max(drawable.getIntrinsicHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must be set before draw, or the drawable draws into an empty rectangle.
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return bitmap;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The package's label, or the package name itself if the package is unknown.
     */
    public static String getAppLabel(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // loadLabel falls back to the package name when the app declares no label.
            return packageManager.getApplicationInfo(packageName, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for basic info only; the call throws when the package is not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The day alone, e.g. "2017-03-21"; intruder photos are grouped by this text.
     */
    public static String formatDate(long millis) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe and this may
        // run on any thread.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Day and time, e.g. "2017-03-21 14:05".
     */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * From Android 8.0 a started service is stopped soon after the app leaves the foreground
     * unless it runs as a foreground service.
     */
    public static boolean isForegroundServiceEnabled(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean hasOverlayPermission(Context context) {
        // Below Android 6.0 the overlay permission is granted at install, so it counts as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.canDrawOverlays(context);
    }

    /**
     * Polling for the foreground app stops while the lock is switched off.
     */
    public static boolean isPollingDisabled(Context context) {
        return !AppLockSettings.isServiceEnabled(context);
    }

    public static void shakeView(Context context, View view) {
        // Only the latest view is kept, so resetState stops that one alone.
        shakingView = view;
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
    }

    public static void resetState() {
        if (shakingView != null) {
            // Clearing the field as well makes a second resetState do nothing.
            shakingView.clearAnimation();
            shakingView = null;
        }
    }
}
