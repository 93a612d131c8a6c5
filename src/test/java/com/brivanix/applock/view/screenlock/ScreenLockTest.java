/*
 * Covers the whole-screen lock that LockScreenService shows on screen off and the random-theme
 * buttons on both lock screens. Each test starts from reset settings, empty theme folders and a
 * freshly created service whose recorded starts are cleared. A screen-off broadcast only records a
 * start intent, so tests pass that intent to startCommand by hand and then drain the main looper.
 * Windows are found through the window manager shadow of the service's context, and which
 * wallpaper shows is told apart by bitmap size: 30x50 for the installed theme, 72x128 for the
 * default.
 */
package com.brivanix.applock.view.screenlock;

import static com.brivanix.applock.activity.ThemeTest.deleteTree;
import static com.brivanix.applock.activity.ThemeTest.installAppLockTheme;
import static com.brivanix.applock.activity.ThemeTest.installScreenTheme;
import static com.brivanix.applock.activity.ThemeTest.read;
import static com.brivanix.applock.activity.ThemeTest.freshSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.service.LockScreenService;
import com.brivanix.applock.view.LockScreenView;
import com.brivanix.applock.view.ThemePasswordKeypadView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.lock.ui.AppLockSettings;
import app.lock.ui.HomeScreenView;
import app.lock.ui.LockScreenUtils;
import app.lock.ui.ThemeHelper;

/**
 * The whole-screen lock the service shows on screen off, and the two random theme buttons (its own and the app
 * lock screen's), with theme folders laid out by ThemeTest's helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLockTest {

    private Application app;
    private ServiceController<LockScreenService> service;

    @Before
    public void setUp() throws Exception {
        // Settings and both theme folders are wiped before the service is created, so it starts
        // with no theme applied.
        app = RuntimeEnvironment.getApplication();
        freshSettings(app);
        deleteTree(new File(ThemeHelper.baseDir));
        deleteTree(new File(LockScreenUtils.lockScreenDir));
        service = Robolectric.buildService(LockScreenService.class).create();
        idle();
        // Clearing here leaves only starts triggered by the test itself for getNextStartedService.
        shadowOf(app).clearStartedServices();
    }

    /** Job 4: screen off shows the pager on its centre page with the hour, the date and the theme's wallpaper; a swipe left hides it. */
    @Test
    public void screenOffShowsTheWholeScreenLockAndSwipingLeftHidesIt() throws Exception {
        installScreenTheme("S_1", true);
        assertTrue(LockScreenUtils.applyThemeById(app, "S_1"));

        // The hour is read before and after the screen-off, so a change of hour mid-test still
        // passes.
        String hourBefore = new SimpleDateFormat("HH", Locale.getDefault()).format(new Date());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        Intent show = shadowOf(app).getNextStartedService();
        assertTrue(show.getBooleanExtra("show_screen_viewpager", false));
        // Flags 0 and start id 1; the service acts on the show_screen_viewpager extra.
        service.withIntent(show).startCommand(0, 1);
        idle();

        HomeScreenView home = homeView();
        ScreenViewpager pager = home.getScreenViewpager();
        assertEquals(View.VISIBLE, home.getVisibility());
        // Item 1 is the centre page with the clock; page 0 lies to its left.
        assertEquals(1, pager.getCurrentItem());
        ScreenCenterView centre = pager.getCenterView();
        String hourAfter = new SimpleDateFormat("HH", Locale.getDefault()).format(new Date());
        String hour = ((TextView) centre.findViewById(R.id.hour_time)).getText().toString();
        assertTrue(hour, hour.equals(hourBefore) || hour.equals(hourAfter));
        assertFalse(((TextView) centre.findViewById(R.id.month)).getText().toString().isEmpty());
        assertWallpaper(pager, 30, 50);

        // Moving to page 0 makes the pager request a start with hide_screen_viewpager instead of
        // hiding the window itself.
        pager.setCurrentItem(0);
        idle();
        Intent hide = shadowOf(app).getNextStartedService();
        assertTrue(hide.getBooleanExtra("hide_screen_viewpager", false));
        service.withIntent(hide).startCommand(0, 2);
        // Only after that intent reaches the service does the home view become GONE.
        assertEquals(View.GONE, home.getVisibility());

        // With the screen lock switched off, screen off starts the service without the pager.
        AppLockSettings.setLockScreenSwitch(app, false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // The service is still started on screen off, but the intent no longer asks for the pager.
        assertFalse(shadowOf(app).getNextStartedService().hasExtra("show_screen_viewpager"));
    }

    /** Job 4, its ad slot: screen off asks the ad loader for slot 0; with no fill the slot is hidden, the clock stays. */
    @Test
    public void screenOffAsksForTheCentreAdAndHidesTheEmptySlot() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // The clock is advanced 1.1 s so work posted with a delay after showing runs, including
        // the ad-slot check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        ScreenCenterView centre = homeView().getScreenViewpager().getCenterView();
        assertEquals(View.GONE, centre.findViewById(R.id.ad_view).getVisibility());
        assertFalse(((TextView) centre.findViewById(R.id.hour_time)).getText().toString().isEmpty());
        // The ad loader reports its unfilled slot with this exact message under that log tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseLogger").stream()
                .anyMatch(log -> log.msg.equals("广告: 广告没准备好 = 屏幕锁界面native")));
    }

    /** Job 4, the change button: a random installed screen theme other than the one showing, with one and two installed. */
    @Test
    public void changeButtonAppliesARandomOtherScreenTheme() throws Exception {
        File s1 = installScreenTheme("S_1", true);
        ThemeHelper.refreshScreenThemes(app);
        ScreenViewpager pager = showWholeScreenLock();
        View change = pager.getCenterView().findViewById(R.id.iv_change);
        assertEquals(View.VISIBLE, change.getVisibility());

        // One installed: from the default it can only go to S_1, and from S_1 only back to the default.
        change.performClick();
        idle();
        assertEquals(read(new File(s1, "zip_S_1/lock_conf.json")), AppLockSettings.getLockScreenThemeJson(app));
        assertWallpaper(pager, 30, 50);
        change.performClick();
        idle();
        // An empty theme JSON means the default, whose wallpaper is 72x128.
        assertEquals("", AppLockSettings.getLockScreenThemeJson(app));
        assertWallpaper(pager, 72, 128);

        // Two installed: every tap moves to another theme, and each one is reached.
        installScreenTheme("S_2", true);
        ThemeHelper.refreshScreenThemes(app);
        Set<String> seen = new HashSet<>();
        String previous = AppLockSettings.getLockScreenThemeJson(app);
        // Forty taps cycle through three states (default, S_1, S_2); no tap may repeat the
        // previous state and all three must appear.
        for (int i = 0; i < 40; i++) {
            change.performClick();
            idle();
            String current = AppLockSettings.getLockScreenThemeJson(app);
            assertNotEquals(previous, current);
            seen.add(current);
            previous = current;
        }
        assertEquals(3, seen.size());
    }

    /** Job 4, the change button when the applied theme's wallpaper failed to load (the default shows): it goes to the default. */
    @Test
    public void changeButtonLeavesAThemeWhoseWallpaperFailed() throws Exception {
        File s1 = installScreenTheme("S_1", true);
        ThemeHelper.refreshScreenThemes(app);
        assertTrue(LockScreenUtils.applyThemeById(app, "S_1"));
        // Deleting the wallpaper file makes the applied theme's image fail to load, so the default
        // image shows.
        assertTrue(new File(s1, "zip_S_1/wallpaper.png").delete());
        ScreenViewpager pager = showWholeScreenLock();
        assertWallpaper(pager, 72, 128);

        pager.getCenterView().findViewById(R.id.iv_change).performClick();
        idle();
        // The button then moves to the default rather than to another installed theme.
        assertEquals("", AppLockSettings.getLockScreenThemeJson(app));
    }

    /** Job 5: the app lock screen's theme button applies a random app-lock theme, and its keypad follows. */
    @Test
    public void lockScreenThemeButtonAppliesARandomAppLockTheme() throws Exception {
        File n1 = installAppLockTheme("N_1");
        ThemeHelper.refreshThemeLists(app);
        // A number password and keypad type 0 make the lock open on the PIN keypad, whose slot the
        // themed keypad later replaces.
        AppLockSettings.setNumberPassword(app, "1234");
        AppLockSettings.setDefaultKeypadType(app, 0);
        LockScreenUtils.showLockScreenForPackage(app, "com.example.mail", "com.example.mail.Main");
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        idle();
        LockScreenView lockView = null;
        for (View view : windowViews()) {
            // The last LockScreenView among the window views is kept.
            lockView = view instanceof LockScreenView ? (LockScreenView) view : lockView;
        }
        assertNotNull(lockView);
        ViewGroup keypad = lockView.findViewById(R.id.container);
        View change = lockView.findViewById(R.id.iv_change);
        assertEquals(View.VISIBLE, change.getVisibility());

        String numConf = read(new File(n1, "zip_N_1/num_conf.json"));
        // Picks are random, so taps repeat until the N_1 number theme is applied, capped at 40.
        for (int i = 0; i < 40 && !numConf.equals(AppLockSettings.getPinThemeJson(app)); i++) {
            change.performClick();
            idle();
        }
        assertEquals(numConf, AppLockSettings.getPinThemeJson(app));
        // Applying an app-lock theme stores both its PIN and its pattern configuration.
        assertEquals(read(new File(n1, "zip_N_1/pattern_conf.json")), AppLockSettings.getPatternThemeJson(app));
        // The container's first child shows the keypad the new theme produced.
        assertTrue(keypad.getChildAt(0) instanceof ThemePasswordKeypadView);

        // The other pick is the default: it resets to the plain keypad.
        for (int i = 0; i < 40 && !AppLockSettings.getPinThemeJson(app).isEmpty(); i++) {
            change.performClick();
            idle();
        }
        assertEquals("", AppLockSettings.getPinThemeJson(app));
        assertFalse(keypad.getChildAt(0) instanceof ThemePasswordKeypadView);
    }

    private ScreenViewpager showWholeScreenLock() {
        // The show intent is built directly, skipping the screen-off broadcast.
        service.withIntent(new Intent(app, LockScreenService.class).putExtra("show_screen_viewpager", true)).startCommand(0, 1);
        idle();
        return homeView().getScreenViewpager();
    }

    private HomeScreenView homeView() {
        for (View view : windowViews()) {
            if (view instanceof HomeScreenView) {
                return (HomeScreenView) view;
            }
        }
        // Failing here makes a missing window a clear test failure rather than a null dereference.
        throw new AssertionError("no whole-screen lock window");
    }

    private java.util.List<View> windowViews() {
        // Lock windows are added through the service's window manager, so its shadow lists them.
        ShadowWindowManagerImpl windows = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    private static void assertWallpaper(View pager, int width, int height) {
        Drawable background = pager.getBackground();
        assertTrue(background instanceof BitmapDrawable);
        // Width and height alone tell the installed theme's wallpaper apart from the default one.
        assertEquals(width, ((BitmapDrawable) background).getBitmap().getWidth());
        assertEquals(height, ((BitmapDrawable) background).getBitmap().getHeight());
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
