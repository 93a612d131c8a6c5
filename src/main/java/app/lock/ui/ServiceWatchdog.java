/*
 * Schedules the watchdog alarm through AlarmManager. Each schedule call builds the same
 * PendingIntent, with the same service, action and request code. It cancels any alarm already set
 * with that intent and sets a new repeating one. Calling schedule again therefore replaces the
 * schedule instead of adding a second one.
 */
package app.lock.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateUtils;

/**
 * Keeps a service alive: a repeating alarm starts it again every few minutes, which does nothing
 * while it runs and restarts it if the system killed it.
 */
public class ServiceWatchdog {
    private static final int REQUEST_CODE = 1001;
    private static final String ACTION_WATCHDOG = "service_watchdog_action";

    /**
     * @param intervalMinutes minutes between two starts (Android runs repeating alarms at most
     *                        once a minute anyway)
     */
    public static void schedule(Context context, Class<?> serviceClass, int intervalMinutes) {
        Intent intent = new Intent(context, serviceClass);
        intent.setAction(ACTION_WATCHDOG);
        PendingIntent pendingIntent = PendingIntent.getService(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // An int times a long gives a long, e.g. 5 minutes becomes 300000 ms.
        long interval = intervalMinutes * DateUtils.MINUTE_IN_MILLIS;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        // ELAPSED_REALTIME counts from boot and does not wake the device; the first start comes
        // one interval from now, not at once.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,
                interval, pendingIntent);
    }
}
