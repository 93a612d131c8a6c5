/*
 * Static checks on the running device; both return plain values with no caching or side effects.
 */
package app.lock.ui;

import android.os.Build;

/**
 * Device quirks, read from Build.
 */
public class DeviceInfo {

    /**
     * Xiaomi's MIUI keeps floating windows behind a permission of its own.
     */
    public static boolean isSpecialDevice() {
        // The constant comes first in the comparison, so a null MANUFACTURER gives false.
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Whether the "recentapps" reason of ACTION_CLOSE_SYSTEM_DIALOGS must be ignored. No device is
     * known to need it, so the recents key hides the lock everywhere.
     */
    public static boolean isRecentAppsIgnored() {
        return false;
    }
}
