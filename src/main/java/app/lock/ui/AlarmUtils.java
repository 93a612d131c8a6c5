/*
 * Wraps AlarmManager so a service can be woken later. Callers pass a service class and an action,
 * and the methods build a service PendingIntent with request code 0 and FLAG_UPDATE_CURRENT, then
 * hand it to a one-shot alarm. The stop methods rebuild an equal PendingIntent and cancel it.
 * PendingIntent equality ignores extras, so the "intent_state" extra only changes what the service
 * receives. Class and action alone decide which alarm is replaced or cancelled, so scheduling
 * again with the same pair replaces the earlier alarm rather than adding a second one.
 */
package app.lock.ui;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

public class AlarmUtils {

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void setAlarmWindow(Context context, long maxAlarmWindowMs, PendingIntent pendingIntent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The window starts at the current elapsed time. On KITKAT and later the alarm therefore
        // fires at some point within maxAlarmWindowMs from now, and the system may batch it.
        // Before KITKAT, set() alarms are delivered exactly, so there it fires at once.
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                    maxAlarmWindowMs, pendingIntent);
        } else {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pendingIntent);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void scheduleServiceWindow(Context context, Class<?> cls,
                                             long triggerAtMillis, String action, int windowLengthMillis) {
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        intent.putExtra("intent_state", "intent_state_star");
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // triggerAtMillis is wall-clock time for RTC_WAKEUP, and delivery may come up to
        // windowLengthMillis after it.
        am.setWindow(AlarmManager.RTC_WAKEUP, triggerAtMillis, windowLengthMillis, pendingIntent);
    }

    public static void scheduleService(Context context, Class<?> cls,
                                       long triggerAtMillis, String action) {

        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        intent.putExtra("intent_state", "intent_state_star");
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same alarm without an explicit window; from KITKAT on, set() is inexact and the system
        // may defer it.
        am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);

    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void stopPolling(Context context, PendingIntent pendingIntent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void schedulePolling(Context context, long maxAlarmWindowMs, Class<?> cls, String action) {
        Intent intent = new Intent(context, cls);
        intent.putExtra("intent_state", "intent_state_star");
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Only a single alarm is set here; nothing reschedules it after it fires.
        setAlarmWindow(context, maxAlarmWindowMs, pendingIntent);
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void stopPollingService(Context context, Class<?> cls, String action) {
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        // The different extra does not affect matching, so this cancels the alarm schedulePolling
        // set for the same class and action.
        intent.putExtra("intent_state", "intent_state_stop");
        PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        stopPolling(context, pendingIntent);
    }

}
