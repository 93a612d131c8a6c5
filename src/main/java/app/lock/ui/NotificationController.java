/*
 * Posts, replaces and removes the lock-state notification through the system NotificationManager.
 * showLocked and showUnlocked both go through show, which always posts under the same id. Each
 * call therefore replaces the other's notification, and cancel removes whichever one is showing.
 */
package app.lock.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.brivanix.applock.R;

/**
 * Ongoing status-bar notification that shows whether the app lock is on. Tapping it, or its
 * button, sends the lock-state-change broadcast that LockScreenService handles: with the lock on
 * the lock screen asks for the password before turning it off, with the lock off it turns it on.
 */
public class NotificationController {
    public static final String ACTION_LOCK_STATE_CHANGE = "com.brivanix.app.lock.applocklock_state_change_notification_action";
    /**
     * The one id that show and cancel share.
     */
    private static final int NOTIFICATION_ID = 2;

    private Context mContext;
    private NotificationManager mNotificationManager;

    public NotificationController(Context context) {
        // Keeps the application context so that the controller never holds an activity alive.
        mContext = context.getApplicationContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void showLocked() {
        show(R.string.notification_lock_on, R.string.notification_turn_off);
    }

    public void showUnlocked() {
        show(R.string.notification_lock_off, R.string.notification_turn_on);
    }

    public void cancel() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    private void show(int textRes, int actionRes) {
        Intent intent = new Intent(ACTION_LOCK_STATE_CHANGE);
        // Limited to this app's package, so only the app's own receivers get the broadcast.
        intent.setPackage(mContext.getPackageName());
        // Request code 0 and an equal intent give the same PendingIntent on every call, and
        // FLAG_UPDATE_CURRENT keeps a single live instance.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The tap and the action share one PendingIntent, and icon 0 leaves the action as text;
        // setOngoing stops the user from swiping the notification away, so it stays until cancel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(mContext.getString(textRes))
                .setContentIntent(pendingIntent)
                .addAction(0, mContext.getString(actionRes), pendingIntent)
                .setOngoing(true);
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Collapses the notification shade so the lock screen, or the new state, can be seen.
     */
    public static void collapseNotificationShade(Context context) {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
