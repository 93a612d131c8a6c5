/*
 * Runs the launcher path of the app with Robolectric: the splash, first pattern setup in
 * StartUpActivity, then the main AppLockActivity with its app list, search and usage-access
 * prompt, and finally the app locking itself. setUp nulls the static preference and cache
 * singletons, so each test starts from empty settings on a new application. Helpers stand in for a
 * user: draw turns digit strings into one pattern stroke, installLauncherApps and setUsageAccess
 * prepare the package manager and app ops, and loadedList waits for the list's background load.
 * labels and rowOf lay the list out before reading its rows. Started services are read as a queue,
 * so clearStartedServices must run before any step whose lock request lockScreenShown should see.
 */
package com.brivanix.applock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.intruder.IntruderSelfieActivity;
import com.brivanix.applock.activity.unlock.SplashActivity;
import com.brivanix.applock.activity.unlock.StartUpActivity;
import com.brivanix.applock.service.LockScreenService;
import com.brivanix.applock.view.LockPatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.lock.ui.AppListFragment;
import app.lock.ui.AppLockSettings;
import app.lock.ui.AutoStartSettings;
import app.lock.ui.SettingsFragment;
import app.lock.ui.SettingsPreferences;

/** First run, later starts, the app list and the app's own lock, run from the launcher as a user does. */
@RunWith(RobolectricTestRunner.class)
public class StartAndMainTest {

    private Application app;

    @Before
    public void setUp() {
        // The preference singletons outlive one test's application: start each test from empty settings.
        ReflectionHelpers.setStaticField(SettingsPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(SettingsPreferences.class, "sharedPreferences", null);
        ReflectionHelpers.setStaticField(AppLockSettings.class, "cachedAppList", null);
        ReflectionHelpers.setStaticField(AutoStartSettings.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstRunSetsThePatternAndOpensTheMainScreenWithoutTheLock() throws Exception {
        // Taken before the splash is built: its 4 s delay counts from its creation, and building
        // it already advances the clock.
        long start = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView icon = splash.findViewById(R.id.imgv_icon);
        // Up to 250 tries of 20 ms, about 5 s, for the icon to arrive; idling the main looper
        // delivers the result posted from the decoding thread.
        for (int i = 0; i < 250 && icon.getDrawable() == null; i++) {
            Thread.sleep(20); // Glide decodes the icon on its own thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(icon.getDrawable());
        // the splash stays 4 s (from its creation; showing it already moves the clock)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 3900 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartUpActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Reuses the intent the splash sent, so StartUpActivity sees the same extras.
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class, next).setup().get();
        // The first stroke sets the pattern and the second, equal stroke confirms it; only then is
        // the pattern saved and the main screen started.
        draw(startUp, "1236");
        draw(startUp, "1236");
        Intent main = shadowOf(startUp).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), main.getComponent().getClassName());
        // The "from" extra marks this start as coming from first-run setup; a later start from the
        // splash carries none.
        assertEquals("StartUpActivity", main.getStringExtra("from"));
        assertEquals("1236", AppLockSettings.getGesturePassword(app));
        // Finishing the setup also stores keypad type 1 as the default.
        assertEquals(1, AppLockSettings.getDefaultKeypadType(app));
        assertTrue(startUp.isFinishing());

        // Drains earlier service starts, so lockScreenShown sees only those the main screen makes.
        clearStartedServices();
        Robolectric.buildActivity(AppLockActivity.class, main).setup();
        // Coming straight from setup, the main screen asks for no lock even though a pattern now
        // exists.
        assertFalse(lockScreenShown());
    }

    @Test
    public void aShortOrDifferentPatternIsRefusedWithItsMessage() {
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        TextView prompt = startUp.findViewById(R.id.tv_pattern_prompt);
        assertEquals(app.getString(R.string.set_pattern), prompt.getText().toString());
        // Three cells are too few; a pattern needs at least four.
        draw(startUp, "123");
        assertEquals(app.getString(R.string.error_at_least_4), prompt.getText().toString());
        // A valid first pattern moves the prompt on to confirmation.
        draw(startUp, "1478");
        assertEquals(app.getString(R.string.confirm_pattern), prompt.getText().toString());
        draw(startUp, "1479");
        assertEquals(app.getString(R.string.pattern_try_again), prompt.getText().toString());
        // a mismatch starts over: the next drawing is a new first pattern, not a confirmation
        draw(startUp, "1479");
        assertEquals(app.getString(R.string.confirm_pattern), prompt.getText().toString());
        assertNull(shadowOf(startUp).getNextStartedActivity());
        // Nothing was saved, so the stored gesture password is still empty.
        assertEquals("", AppLockSettings.getGesturePassword(app));
    }

    @Test
    public void laterStartsGoFromTheSplashToTheMainScreen() {
        AppLockSettings.setGesturePassword(app, "1236");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 4000 ms reaches the splash delay, which is measured from its creation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), next.getComponent().getClassName());
        assertNull(next.getStringExtra("from"));
    }

    @Test
    public void backOnTheSplashOpensNothingLater() {
        AppLockSettings.setGesturePassword(app, "1236");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        // The activity runs its whole teardown before the clock passes its delay, so the queued
        // start must be dropped, not merely pending.
        splash.pause().stop().destroy();
        // 5000 ms is well past the 4 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void appListShowsLauncherAppsUnderTheirHeadersAndTapLocksThem() throws Exception {
        installLauncherApps();
        setUsageAccess(true);
        AppLockActivity activity = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        // Rows come in order: the shortcut row, then each header followed by its apps.
        RecyclerView list = loadedList(activity);
        assertEquals(
                "[shortcuts, Advanced, Vending, WhatsApp, General, Calculator, Notes]",
                labels(list).toString());
        // With usage access granted, the main screen opens without a dialog.
        assertNull(showingDialog());

        rowOf(list, "Notes").performClick();
        rowOf(list, "WhatsApp").performClick();
        // Locked packages are stored as one string, each name followed by ";", newest first: Notes
        // was tapped first yet comes second.
        assertEquals("com.whatsapp;com.example.notes;", AppLockSettings.getApplicationList(app));
        rowOf(list, "Notes").performClick();
        // A second tap on a locked row removes its package.
        assertEquals("com.whatsapp;", AppLockSettings.getApplicationList(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the lock icon turns, then changes
        ImageView lockIcon = rowOf(list, "WhatsApp").findViewById(R.id.app_lock_state);
        // getCreatedFromResId tells which drawable resource the icon was loaded from.
        assertEquals(R.drawable.ic_lock, shadowOf(lockIcon.getDrawable()).getCreatedFromResId());

        // the shortcut row: vault, intruders (for a result), themes once storage may be read
        View shortcuts = list.getChildAt(0);
        shortcuts.findViewById(R.id.app_lock_ll_pic).performClick();
        assertEquals(PhotoVaultActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shortcuts.findViewById(R.id.app_lock_ll_intruder).performClick();
        ShadowActivity.IntentForResult intruders = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(IntruderSelfieActivity.class.getName(), intruders.intent.getComponent().getClassName());
        assertEquals(AppListFragment.REQUEST_LOCK_APPS, intruders.requestCode & 0xffff); // low bits: the fragment's code
        shadowOf(activity).clearNextStartedActivities();
        // Without storage permission, the theme shortcut requests that permission and starts
        // nothing.
        shortcuts.findViewById(R.id.app_lock_ll_theme).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is fed back with request code 100, and the activity then opens ThemeActivity.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ThemeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // each tab gets its own arguments: the app list flag 0, settings flag 1
        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            if (tab instanceof AppListFragment || tab instanceof SettingsFragment) {
                // Only the two tab fragments are checked; any other fragment the manager holds is
                // skipped.
                assertEquals(tab instanceof SettingsFragment ? 1 : 0, tab.getArguments().getInt("flag"));
            }
        }
    }

    @Test
    public void aRowReusedForAnAppWithAKnownIconKeepsThatIcon() throws Exception {
        installLauncherApps();
        AppLockActivity activity = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        RecyclerView list = loadedList(activity);
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.id_toolbar)).getMenu().findItem(R.id.search).getActionView();
        layOut(list);
        // settle runs before any icon is set, so each row's first icon load finds none.
        settle(); // the first icon loads find no icons
        Drawable notes = new ColorDrawable(Color.RED);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.notes", notes);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.whatsapp", new ColorDrawable(Color.BLUE));
        search.setQuery("Notes", false);
        layOut(list);
        settle(); // the Notes icon is now known
        search.setQuery("WhatsApp", false);
        layOut(list); // the one app row starts loading the WhatsApp icon ...
        search.setQuery("Notes", false);
        layOut(list); // ... and shows Notes again before that load ends
        settle();
        // assertSame checks identity: the row keeps the Notes drawable itself, so the load for the
        // other app, which ended later, did not replace it.
        assertSame(notes, ((ImageView) rowOf(list, "Notes").findViewById(R.id.app_icon)).getDrawable());
    }

    /**
     * Ten rounds of a 20 ms sleep and a main-looper idle, about 200 ms, so icon loads on other
     * threads can post their results.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void anAppInstalledInTheBackgroundIsListedAtTheNextStart() throws Exception {
        // The service is only created, not started, and it is destroyed at the end of the test.
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class).create();
        ActivityController<AppLockActivity> main = Robolectric.buildActivity(AppLockActivity.class).setup();
        RecyclerView list = loadedList(main.get());
        // The main screen is stopped while the package is installed and announced.
        main.pause().stop();
        installLauncherApps();
        // The added-package broadcast names the Notes package in a "package:" URI, the form the
        // system uses.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        shadowOf(Looper.getMainLooper()).idle();
        // Restarting the stopped screen is what brings the new app into the list; the loop waits
        // up to 5 s for it.
        main.restart().start().resume();
        for (int i = 0; i < 250 && !labels(list).contains("Notes"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(labels(list).contains("Notes"));
        service.destroy();
    }

    @Test
    public void searchFiltersByLabelAndKeepsBothHeaders() throws Exception {
        installLauncherApps();
        setUsageAccess(true);
        AppLockActivity activity = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        RecyclerView list = loadedList(activity);
        Toolbar toolbar = activity.findViewById(R.id.id_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        // Matching ignores case and surrounding spaces, so "  NOT" finds "Notes".
        search.setQuery("  NOT", false);
        assertEquals("[Advanced, General, Notes]", labels(list).toString());
        search.setQuery("app", false);
        // Both headers stay even when the query matches no app under one of them.
        assertEquals("[Advanced, WhatsApp, General]", labels(list).toString());
        search.setQuery("", false);
        // An empty query restores all seven rows: the shortcut row, two headers and four apps.
        assertEquals(7, list.getAdapter().getItemCount());
    }

    @Test
    public void withoutUsageAccessATapAsksForItAndOkOpensItsSettings() throws Exception {
        installLauncherApps();
        setUsageAccess(false);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "UsageAccessSettings";
        // Registers an activity for the usage-access settings action, so that intent resolves in
        // the package manager.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), settings);
        AppLockActivity activity = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        RecyclerView list = loadedList(activity);
        // Without usage access, the main screen shows the prompt as soon as it opens.
        Dialog onCreate = showingDialog(); // the main screen asks for usage access first
        assertNotNull(onCreate.findViewById(R.id.dlg_ok));
        onCreate.findViewById(R.id.dlg_cancel).performClick();
        assertNull(showingDialog());

        rowOf(list, "Notes").performClick();
        Dialog dialog = showingDialog();
        assertNotNull(dialog.findViewById(R.id.dlg_ok));
        // The tap locks nothing while access is missing.
        assertEquals("", AppLockSettings.getApplicationList(app));
        shadowOf(app).clearNextStartedActivities();
        dialog.findViewById(R.id.dlg_ok).performClick();
        assertFalse(dialog.isShowing());
        // OK closes the dialog and starts the system usage-access settings through the
        // application.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void theAppLocksItselfOnTheNextStartAfterAllItsScreensStopped() {
        AppLockSettings.setGesturePassword(app, "1236");
        // Drains earlier starts, so the first check sees only the main screen's own.
        clearStartedServices();
        ActivityController<AppLockActivity> main = Robolectric.buildActivity(AppLockActivity.class).setup();
        // A pattern exists and the app was not entered from setup, so its first start asks the
        // service for the lock screen.
        assertTrue(lockScreenShown());
        main.pause().stop();
        clearStartedServices();
        // Stopping every screen and coming back counts as a new start, which locks again.
        main.restart().resume();
        assertTrue(lockScreenShown());

        // turning the screen recreates it, and that is no new start
        Configuration landscape = new Configuration(main.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange destroys and recreates the activity, and that is not treated as a
        // new start.
        main.configurationChange(landscape);
        assertFalse(lockScreenShown());

        // a second screen that starts before the first one stops keeps the app unlocked
        ActivityController<ThemeActivity> other = Robolectric.buildActivity(ThemeActivity.class).create();
        clearStartedServices();
        // The second screen starts while the first is still running, so the app is never without a
        // started screen.
        other.start();
        main.pause().stop();
        assertFalse(lockScreenShown());

        // with the lock paused nothing is shown
        other.pause().stop();
        // With the service disabled, even a real new start asks for nothing.
        AppLockSettings.setServiceEnabled(app, false);
        main.restart().resume();
        assertFalse(lockScreenShown());
    }

    private static Dialog showingDialog() {
        // Returns the first dialog still showing among all ever shown, or null if none is.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    private void clearStartedServices() {
        // Each call removes one intent, so the loop ends with the queue empty.
        while (shadowOf(app).getNextStartedService() != null) {
            // drain
        }
    }

    /** Whether a start of the lock service asked to show the lock screen over this app. */
    private boolean lockScreenShown() {
        Intent intent;
        // Consumes intents up to the first match, and any after it stay queued. A start counts
        // only if it targets LockScreenService, sets "show_lock_screen" and names this app's own
        // package as "locked package name".
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(LockScreenService.class.getName())
                    && intent.getBooleanExtra("show_lock_screen", false)
                    && app.getPackageName().equals(intent.getStringExtra("locked package name"))) {
                return true;
            }
        }
        return false;
    }

    /** Draws the cells (digits 1-9, row by row) on the screen's pattern view with one stroke. */
    private static void draw(android.app.Activity activity, String cells) {
        LockPatternView view = activity.findViewById(R.id.startup_pattern_view);
        // The pattern grid is a centred 3 by 3 square based on the view's shorter side. For a 600
        // by 900 view, cell is 200, left 0 and top 150, so digit 5 (n = 4) lands at x = 300, y =
        // 450.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        float left = (view.getWidth() - cell * 3) / 2, top = (view.getHeight() - cell * 3) / 2;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            // Digits 1-9 map to 0-8, where n % 3 is the column and n / 3 the row.
            int n = cells.charAt(i) - '1';
            float x = left + cell * (n % 3 + 0.5f), y = top + cell * (n / 3 + 0.5f);
            // One stroke: a down on the first cell, moves through the rest 50 ms apart, and an up
            // 10 ms after the last.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50, action, x, y, 0));
            if (i == cells.length() - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50 + 10, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // lets an error shake end
    }

    private void installLauncherApps() {
        String[][] apps = {{"com.example.notes", "Notes"}, {"com.whatsapp", "WhatsApp"},
                {"com.example.calc", "Calculator"}, {"com.android.vending", "Vending"}};
        // Each entry gets an installed package and a ".Main" activity with the given label and a
        // main/launcher filter, so it shows up as a launcher app.
        for (String[] a : apps) {
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = a[0];
            packageInfo.applicationInfo = new ApplicationInfo();
            packageInfo.applicationInfo.packageName = a[0];
            shadowOf(app.getPackageManager()).installPackage(packageInfo);
            ComponentName component = new ComponentName(a[0], a[0] + ".Main");
            ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
            info.nonLocalizedLabel = a[1];
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }

    private void setUsageAccess(boolean granted) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the usage-stats app op for this app's uid and package: allowed grants access,
        // ignored denies it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** The app list once its load task has ended (it runs on a background thread). */
    private static RecyclerView loadedList(AppLockActivity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.app_list);
        // Waits up to 250 times 20 ms, about 5 s, for the adapter to hold rows. It returns the
        // list even if none came, leaving the failure to the caller's asserts.
        for (int i = 0; i < 250 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    /** What the rows show, top to bottom: the shortcut row, header texts and app labels. */
    private static List<String> labels(RecyclerView list) {
        // Only laid-out rows are children, so the list is laid out before reading.
        layOut(list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.app_label);
            TextView tip = row.findViewById(R.id.tv_tip);
            // A row with an app label is an app, one with a tip text is a header, and any other is
            // the shortcut row.
            labels.add(text != null ? text.getText().toString() : tip != null ? tip.getText().toString() : "shortcuts");
        }
        return labels;
    }

    private static void layOut(RecyclerView list) {
        // An exact size of 480 by 4000, tall enough that every row of these short lists becomes a
        // child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }

    private static View rowOf(RecyclerView list, String label) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.app_label);
            // contentEquals compares the label with the TextView's CharSequence text, whatever its
            // concrete type.
            if (text != null && label.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        // Fails the test if no laid-out row has that label.
        throw new AssertionError("no row " + label);
    }
}
