/*
 * Drives LockScreenService inside Robolectric. The constructor clears the app's static settings,
 * stores a locked app and a PIN, installs two fake packages and grants usage access. start() must
 * come before foreground, idle or the unlock helpers, because deliver hands every queued service
 * start to the controller that start creates. foreground adds a usage event and waits for the
 * service to notice it, lockView and keypad reach into the overlay by reflection and view ids, and
 * stop must run after each test so the polling timer cannot carry over.
 */
package com.brivanix.applock.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.view.LockNumberView;
import com.brivanix.applock.view.LockScreenView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.lang.reflect.Field;
import java.time.Duration;

import app.lock.ui.AppLockSettings;

/**
 * Runs LockScreenService as Android would for LockScreenServiceTest and LockScreenViewTest: usage events come from
 * ShadowUsageStatsManager, the service's own polling picks them up, and every startService the app makes (the
 * lock screen utilities, the view, the receivers) is delivered back to the same service.
 */
class LockHarness {
    static final String CHAT = "com.example.chat";
    static final String HOME = "com.example.home";
    /**
     * The constructor stores this as the number password and unlock types it; typePin finds each
     * character by a key's label, so the PIN may hold only digits the pad shows.
     */
    static final String PIN = "1234";
    static final String PATTERN = "1235789";

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<LockScreenService> controller;
    /**
     * Timestamp of the last event added by foreground; it only grows, so every event is newer than
     * the one before it.
     */
    private long lastEvent;

    /** Fresh settings (the app keeps them in statics), locked app "Chat", a PIN, usage access. */
    LockHarness() throws Exception {
        // Statics outlive a single test in the same JVM, so both fields are cleared by reflection
        // to make SettingsPreferences rebuild from this test's fresh preferences.
        setStatic(Class.forName("app.lock.ui.SettingsPreferences"), "instance", null);
        setStatic(Class.forName("app.lock.ui.SettingsPreferences"), "sharedPreferences", null);
        // Without this reset, foreground's wait loop could stop at once if an earlier test left
        // the same package as current.
        LockScreenService.currentPackage = null;
        LockScreenService.skipNextCheck = false;
        AppLockSettings.setApplicationList(app, CHAT + ";");
        AppLockSettings.setNumberPassword(app, PIN);
        // typePin casts the keypad to LockNumberView, so the keypad type chosen here has to
        // produce that view.
        AppLockSettings.setDefaultKeypadType(app, 0);
        install(CHAT, "Chat");
        install(HOME, "Home");
        // Allows the usage-stats operation for this app's uid and package so the service may read
        // the events that foreground adds.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
    }

    void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The overlay shows this label; one test expects "Chat" to appear there.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Starts the service with the intent the application sends from onCreate. */
    LockScreenService start() {
        // This takes the start that the application queued during onCreate and removes it from the
        // queue, so deliver does not hand the same start to the service again.
        Intent intent = shadowOf(app).getNextStartedService();
        controller = Robolectric.buildService(LockScreenService.class, intent).create().startCommand(0, 1);
        // The service may start itself again while it is created or started, and those starts are
        // passed on right away.
        deliver();
        return controller.get();
    }

    /** Stops the service's polling timer, which would otherwise go on polling into the next test. */
    void stop() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /** An app comes to the foreground, as UsageStats reports it. */
    void foreground(String packageName, String activityName) throws InterruptedException {
        // Each new timestamp is one more than the last, or ten seconds before now if that is
        // later. For example, with now = 100000 and lastEvent = 0 it is 90000; a second call in
        // the same millisecond gives 90001.
        lastEvent = Math.max(lastEvent + 1, System.currentTimeMillis() - 10000);
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(packageName)
                .setClass(activityName).setTimeStamp(lastEvent)
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        // the polling timer runs on its own thread every 200 ms; wait until the service has taken the change in
        for (int waited = 0; waited < 5000 && !packageName.equals(LockScreenService.currentPackage); waited += 50) {
            Thread.sleep(50);
            idle();
        }
        // Runs main-looper work the service posted after taking the change, such as showing the
        // overlay, before the caller makes its assertions.
        idle();
    }

    void foreground(String packageName) throws InterruptedException {
        foreground(packageName, packageName + ".MainActivity");
    }

    /** Runs the main looper and hands every service start the app made to the running service. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
    }

    void idleFor(Duration duration) {
        // Advances the main looper's clock by the given amount and runs the delayed tasks that
        // fall due, such as fades and relock windows.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        deliver();
    }

    /**
     * Each startCommand can queue further starts, so the loop runs until the queue is empty. It
     * idles between starts so the work posted by one start runs before the next. Every start after
     * the first uses id 2.
     */
    private void deliver() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            controller.withIntent(next).startCommand(0, 2);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The screen turns off and on again. */
    void screenOffAndOn() {
        // The looper is idled after each broadcast so the screen-off handling is finished before
        // the screen-on broadcast arrives.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
    }

    LockScreenView lockView() throws Exception {
        // Reads the service's private lockView field, which is null until an overlay has been
        // built; renaming that field breaks every lock check.
        Field field = LockScreenService.class.getDeclaredField("lockView");
        field.setAccessible(true);
        return (LockScreenView) field.get(controller.get());
    }

    boolean locked() throws Exception {
        LockScreenView view = lockView();
        // All three conditions must hold, so an overlay that is attached but hidden counts as
        // unlocked.
        return view != null && view.isAttachedToWindow() && view.getVisibility() == View.VISIBLE;
    }

    View keypad() throws Exception {
        // Expects an overlay to exist and the keypad to be the first child of the container; it
        // throws if no overlay has been built.
        return ((ViewGroup) lockView().findViewById(R.id.container)).getChildAt(0);
    }

    /** Types on the PIN pad's keys, found by the digit they show. */
    void typePin(String pin) throws Exception {
        LockNumberView pad = (LockNumberView) keypad();
        for (char digit : pin.toCharArray()) {
            // keyFor returns null when no key shows the digit, which makes this click throw.
            keyFor(pad, String.valueOf(digit)).performClick();
        }
    }

    /**
     * Searches depth first and returns the first TextView whose text equals the digit exactly;
     * contentEquals compares the CharSequence whatever its type.
     */
    static TextView keyFor(View view, String digit) {
        if (view instanceof TextView && digit.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView key = keyFor(((ViewGroup) view).getChildAt(i), digit);
                if (key != null) {
                    return key;
                }
            }
        }
        return null;
    }

    /** Unlocks with the PIN and lets the 200 ms fade end. */
    void unlock() throws Exception {
        typePin(PIN);
        // 500 ms leaves room past the 200 ms fade so the overlay is gone before the caller checks
        // it.
        idleFor(Duration.ofMillis(500));
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The receiver is null because the field is static.
        field.set(null, value);
    }
}
