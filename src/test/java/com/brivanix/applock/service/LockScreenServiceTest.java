/*
 * Tests LockScreenService from start to finish through LockHarness, which builds fresh settings
 * and fake packages for each test and stops the service in tearDown. The tests move apps to the
 * foreground through usage events and then check the overlay, toasts, notifications, started
 * activities and alarms. They cover relock timing and its screen-off rules, the uninstaller and
 * the app's own screens, the notification that switches the lock on and off, suggestions to lock
 * popular or newly installed apps, and how the service keeps itself running.
 */
package com.brivanix.applock.service;

import static com.brivanix.applock.service.LockHarness.CHAT;
import static com.brivanix.applock.service.LockHarness.HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.unlock.PackageAddDialogActivity;
import com.brivanix.applock.activity.unlock.SplashActivity;
import com.brivanix.applock.view.LockNumberView;
import com.brivanix.applock.view.LockScreenView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import app.lock.ui.AppLockSettings;

@RunWith(RobolectricTestRunner.class)
public class LockScreenServiceTest {

    /**
     * A new harness is built before each test, so settings and service statics start fresh every
     * time.
     */
    private LockHarness h;

    @Before
    public void setUp() throws Exception {
        h = new LockHarness();
    }

    @After
    public void tearDown() {
        // Without this, the service's timer would keep polling during later tests.
        h.stop();
    }

    @Test
    public void lockedAppInForegroundGetsTheLockOverlay() throws Exception {
        LockScreenService service = h.start();
        // Home comes to the foreground first so that Chat's arrival is a change the service must
        // handle.
        h.foreground(HOME);
        assertFalse(h.locked());

        h.foreground(CHAT);

        LockScreenView view = h.lockView();
        assertTrue(h.locked());
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(wm.getViews().contains(view));
        // The overlay is added as a TYPE_TOAST window, and the test holds it to that type.
        assertEquals(WindowManager.LayoutParams.TYPE_TOAST, ((WindowManager.LayoutParams) view.getLayoutParams()).type);
        assertEquals("Chat", ((TextView) view.findViewById(R.id.tv_big_label)).getText().toString());
        // The logo view must hold a BitmapDrawable, not just any drawable.
        assertTrue(((ImageView) view.findViewById(R.id.iv_big_logo)).getDrawable() instanceof BitmapDrawable);
        assertTrue(h.keypad() instanceof LockNumberView);
    }

    @Test
    public void destroyedServiceTakesItsLockOverlayAway() throws Exception {
        LockScreenService service = h.start();
        h.foreground(CHAT);
        assertTrue(h.locked());
        h.stop();
        // Setting the controller to null makes tearDown's stop skip a second destroy.
        h.controller = null;
        // Idles the shadow looper directly because h.idle would call deliver, which needs a
        // controller.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(wm.getViews().isEmpty());
    }

    @Test
    public void relockTimeDecidesWhetherReEntryLocks() throws Exception {
        h.start();
        AppLockSettings.setRelockTime(h.app, 0);
        h.foreground(CHAT);
        h.unlock();
        assertFalse(h.locked());
        h.foreground(HOME);
        // Leaving for Home and coming back counts as a new entry that is checked against the
        // relock time.
        h.foreground(CHAT);
        assertTrue("relock time 0 locks on every entry", h.locked());

        // The time is set while the overlay is still shown, so the unlock right after it opens a
        // five-minute window.
        AppLockSettings.setRelockTime(h.app, 5);
        h.unlock();
        h.foreground(HOME);
        h.foreground(CHAT);
        assertFalse(h.locked());
        assertEquals("Will lock again after 5 minute(s)", ShadowToast.getTextOfLatestToast());

        // Moving the looper clock on by five minutes closes that window, so the next entry locks
        // again.
        h.idleFor(Duration.ofMinutes(5));
        h.foreground(HOME);
        h.foreground(CHAT);
        assertTrue(h.locked());
    }

    @Test
    public void relockTime1000LastsUntilTheScreenGoesOff() throws Exception {
        h.start();
        // A relock time of 1000 keeps Chat unlocked through two simulated hours and ends only when
        // the screen turns off, as the assertions below show.
        AppLockSettings.setRelockTime(h.app, 1000);
        h.foreground(CHAT);
        h.unlock();
        h.foreground(HOME);
        h.foreground(CHAT);
        assertFalse(h.locked());
        assertEquals("Not locked again until the screen turns off", ShadowToast.getTextOfLatestToast());

        h.idleFor(Duration.ofHours(2));
        h.foreground(HOME);
        h.foreground(CHAT);
        assertFalse(h.locked());

        h.screenOffAndOn();
        h.foreground(CHAT);
        assertTrue(h.locked());
    }

    /**
     * With a one-minute relock time, the first unlock is at t0, the screen cycle at 30 s locks
     * again, and the second unlock follows. At 80 s the first minute has run out but the second
     * unlock is only 50 s old, so Chat stays open; the window counts from the latest unlock.
     */
    @Test
    public void anUnlockAfterTheScreenWasOffGetsItsWholeRelockTime() throws Exception {
        h.start();
        AppLockSettings.setRelockTime(h.app, 1);
        h.foreground(CHAT);
        h.unlock();
        h.idleFor(Duration.ofSeconds(30));
        h.screenOffAndOn();
        h.foreground(CHAT);
        h.unlock();

        h.idleFor(Duration.ofSeconds(50)); // the first unlock's minute has ended, the second's has not
        h.foreground(HOME);
        h.foreground(CHAT);
        assertFalse(h.locked());
    }

    @Test
    public void uninstallerIsLockedOnlyWithUninstallLock() throws Exception {
        h.start();
        h.foreground("com.android.packageinstaller", "com.android.packageinstaller.UninstallerActivity");
        assertFalse(h.locked());

        // The flag is written to the app's default preferences file and committed at once, before
        // the next entry is checked.
        h.app.getSharedPreferences(h.app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("uninstall_lock", true).commit();
        // Going back to Home first makes the uninstaller's return a new entry that is checked
        // again.
        h.foreground(HOME);
        h.foreground("com.android.packageinstaller", "com.android.packageinstaller.UninstallerActivity");
        assertTrue(h.locked());
    }

    @Test
    public void ownAppIsLockedOnEntryExceptItsUnlockScreens() throws Exception {
        h.start();
        String own = h.app.getPackageName();
        h.foreground(HOME);
        // Inside the app's own package, the SplashActivity entry stays unlocked while the
        // AppLockActivity entry below locks.
        h.foreground(own, "com.brivanix.applock.activity.unlock.SplashActivity");
        assertFalse(h.locked());

        h.foreground(HOME);
        h.foreground(own, "com.brivanix.applock.activity.AppLockActivity");
        assertTrue(h.locked());
    }

    @Test
    public void notificationShowsAndTogglesTheLock() throws Exception {
        // The setting is stored before start so the status notification is posted when the service
        // starts.
        AppLockSettings.setShowNotificationBar(h.app, true);
        h.start();
        NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("App Lock is on", text(nm));

        // lock on: its action asks for the password, which turns the lock off
        shadowOf(nm).getNotification(2).actions[0].actionIntent.send();
        h.idle();
        assertTrue(h.locked());
        // The overlay keeps a tag naming what showed it, and an unlock from this overlay turns the
        // whole service off rather than just closing it.
        assertEquals("NotificationController", h.lockView().getTag(R.id.show_lock_view_from));
        h.unlock();
        assertFalse(h.locked());
        assertFalse(AppLockSettings.isServiceEnabled(h.app));
        assertEquals("App Lock is off", text(nm));
        assertEquals("App Lock is turned off", ShadowToast.getTextOfLatestToast());
        h.foreground(HOME);
        h.foreground(CHAT);
        assertFalse(h.locked());

        // lock off: its action turns the lock on without a password
        shadowOf(nm).getNotification(2).contentIntent.send();
        h.idle();
        assertTrue(AppLockSettings.isServiceEnabled(h.app));
        assertEquals("App Lock is on", text(nm));
        h.foreground(HOME);
        h.foreground(CHAT);
        assertTrue(h.locked());
    }

    private static String text(NotificationManager nm) {
        Notification notification = shadowOf(nm).getNotification(2);
        // Throws if notification 2 is missing or has no text.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void popularAppGetsTheLockSuggestion() throws Exception {
        h.install("com.whatsapp", "WhatsApp");
        h.start();
        h.foreground("com.whatsapp");
        assertFalse(h.locked());
        // Instead of locking, the service starts the add dialog with the package in a package:
        // URI.
        Intent intent = shadowOf(h.app).getNextStartedActivity();
        assertEquals(PackageAddDialogActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("package:com.whatsapp", intent.getDataString());

        PackageAddDialogActivity dialog = Robolectric.buildActivity(PackageAddDialogActivity.class, intent).setup().get();
        assertEquals("Lock WhatsApp?", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        // Cancel finishes the dialog and leaves the list as it was, while OK below appends the
        // package with a trailing semicolon.
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(CHAT + ";", AppLockSettings.getApplicationList(h.app));

        dialog = Robolectric.buildActivity(PackageAddDialogActivity.class, intent).setup().get();
        dialog.findViewById(R.id.tv_ok).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(CHAT + ";com.whatsapp;", AppLockSettings.getApplicationList(h.app));
        h.foreground(HOME);
        h.foreground("com.whatsapp");
        assertTrue(h.locked());
    }

    @Test
    public void popularAppIsSuggestedNeitherOnTheFirstDayNorTwiceADay() throws Exception {
        h.install("com.whatsapp", "WhatsApp");
        // Building SplashActivity stores the install time as now, so no suggestion appears on the
        // first day.
        Robolectric.buildActivity(SplashActivity.class).setup(); // the first start records the install time
        h.start();
        h.foreground("com.whatsapp");
        assertNull(shadowOf(h.app).getNextStartedActivity());

        // Setting the install time three days back makes the next entry bring the suggestion,
        // while a second entry on the same day brings none.
        AppLockSettings.setFirstInstallTime(h.app, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3));
        h.foreground(HOME);
        h.foreground("com.whatsapp");
        assertEquals("package:com.whatsapp", shadowOf(h.app).getNextStartedActivity().getDataString());
        h.foreground(HOME);
        h.foreground("com.whatsapp");
        assertNull(shadowOf(h.app).getNextStartedActivity());
    }

    @Test
    public void newInstallAsksToLockItOnlyWithLockNewAppsOn() throws Exception {
        h.start();
        h.install("com.example.game", "Game");
        // With the default settings, a package-added broadcast opens the add dialog for the new
        // package.
        h.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        h.idle();
        Intent intent = shadowOf(h.app).getNextStartedActivity();
        assertEquals(PackageAddDialogActivity.class.getName(), intent.getComponent().getClassName());
        PackageAddDialogActivity dialog = Robolectric.buildActivity(PackageAddDialogActivity.class, intent).setup().get();
        assertEquals("Lock Game?", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        dialog.findViewById(R.id.tv_ok).performClick();
        assertEquals(CHAT + ";com.example.game;", AppLockSettings.getApplicationList(h.app));

        AppLockSettings.setLockNewApp(h.app, false);
        // With the lock-new-apps setting off, the same broadcast starts no activity.
        h.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        h.idle();
        assertNull(shadowOf(h.app).getNextStartedActivity());
    }

    @Test
    public void serviceKeepsItselfAlive() throws Exception {
        LockScreenService service = h.start();
        // Calling onStartCommand again with a plain intent must return START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(h.app, LockScreenService.class), 0, 3));

        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertNotNull(foreground);
        // The foreground notification uses id 1, apart from status notification 2, and its content
        // intent targets a service.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(foreground.contentIntent).isServiceIntent());

        AlarmManager am = (AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // A repeating alarm every ten minutes starts LockScreenService through a service
        // PendingIntent.
        assertEquals(TimeUnit.MINUTES.toMillis(10), alarm.getIntervalMs());
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LockScreenService.class.getName(), restart.getComponent().getClassName());
        assertTrue(shadowOf(alarm.operation).isServiceIntent());

        h.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling the shadow looper instead of calling h.idle leaves the queued start undelivered,
        // so the stop_service extra can be read from it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent stop = shadowOf(h.app).getNextStartedService();
        assertTrue(stop.getBooleanExtra("stop_service", false));
    }
}
