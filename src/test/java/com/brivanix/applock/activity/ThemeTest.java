/*
 * Checks the theme screens and the theme lists with no network, using theme folders that install
 * builds on external storage. setUp waits for requests still listed in ThemeManager's
 * downloadingUrls map (read through inFlight) to end, then clears that map, empties the settings
 * through freshSettings and deletes both theme roots, so every test scans only what it installs.
 * Lists load and downloads fail on background threads, so the tests step the main looper with
 * waitFor. They stop when a grid count, a broadcast recorded by listen, an error counted by
 * downloadErrors or an empty in-flight map shows the work has ended. tickAt drives the lock
 * service's timed refresh by moving the default time zone.
 */
package com.brivanix.applock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.entity.theme.ScreenThemeEntity;
import com.brivanix.applock.entity.theme.ThemeEntity;
import com.brivanix.applock.service.LockScreenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.lock.ui.AppLockSettings;
import app.lock.ui.BroadcastSender;
import app.lock.ui.LockScreenUtils;
import app.lock.ui.ObjectStore;
import app.lock.ui.SettingsPreferences;
import app.lock.ui.ThemeHelper;
import app.lock.ui.ThemeManager;

/**
 * The theme screens and the theme lists, offline, with theme folders the test lays out on external storage
 * (ThemeHelper.baseDir, LockScreenUtils.lockScreenDir) as a download leaves them: zip plus extracted files.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app start's theme refresh and list request (executor, xutils) must settle before the folders change.
        waitFor(() -> inFlight().isEmpty());
        // A request of an earlier test whose answer went to that test's main looper never clears its entry.
        inFlight().clear();
        freshSettings(app);
        // deleteTree does nothing for roots that do not exist yet.
        deleteTree(new File(ThemeHelper.baseDir));
        deleteTree(new File(LockScreenUtils.lockScreenDir));
    }

    /** Job 1: the Themes screen lists the default and installed themes of each kind; the online list fails offline. */
    @Test
    public void themeScreenListsDefaultAndInstalledThemesAndReportsTheFailedOnlineList() throws Exception {
        // One installed theme of each kind, N_1 and S_1, beside the defaults N_0 and S_0.
        installAppLockTheme("N_1");
        installScreenTheme("S_1", true);

        // The main screen's theme shortcut (storage permission granted) opens the Themes screen.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        AppLockActivity main = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.app_lock_ll_theme) != null);
        // Drains what the main screen started on its own, so the next read is the shortcut's
        // intent.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the main screen started by itself
        }
        main.findViewById(R.id.app_lock_ll_theme).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ThemeActivity.class.getName(), open.getComponent().getClassName());

        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class, open).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(app.getString(R.string.app_name), tabs.getTabAt(0).getText().toString());
        assertEquals(app.getString(R.string.lock_screen), tabs.getTabAt(1).getText().toString());

        // Both tab pages are children of the pager, and each page has its own gv_theme grid.
        GridView appLockGrid = pager.getChildAt(0).findViewById(R.id.gv_theme);
        GridView screenGrid = pager.getChildAt(1).findViewById(R.id.gv_theme);
        TextView status = pager.getChildAt(0).findViewById(R.id.tv_theme_status);
        // A count of 2 on each grid means the default plus the installed theme; the status text
        // becomes visible once the online list request has failed offline.
        waitFor(() -> appLockGrid.getCount() == 2 && screenGrid.getCount() == 2 && status.getVisibility() == View.VISIBLE);

        assertEquals("N_0", ((ThemeEntity) appLockGrid.getItemAtPosition(0)).getThemeId());
        assertEquals("N_1", ((ThemeEntity) appLockGrid.getItemAtPosition(1)).getThemeId());
        assertEquals("S_0", ((ScreenThemeEntity) screenGrid.getItemAtPosition(0)).getThemeId());
        assertEquals("S_1", ((ScreenThemeEntity) screenGrid.getItemAtPosition(1)).getThemeId());
        assertEquals(app.getString(R.string.theme_list_failed), status.getText().toString());
    }

    /** Job 2, app-lock themes: the default resets to the plain keypads; an installed theme writes its confs. */
    @Test
    public void detailScreenAppliesTheDefaultAndAnInstalledAppLockTheme() throws Exception {
        File n1 = installAppLockTheme("N_1");
        // A stale theme conf and both passwords are set first, so the test can see Apply clear or
        // replace them.
        AppLockSettings.setPinThemeJson(app, "{\"themeId\":\"N_9\"}");
        AppLockSettings.setPatternThemeJson(app, "{\"themeId\":\"N_9\"}");
        AppLockSettings.setNumberPassword(app, "1234");
        AppLockSettings.setGesturePassword(app, "0124");

        ThemeActivity themes = Robolectric.buildActivity(ThemeActivity.class, new Intent(app, ThemeActivity.class)).setup().get();
        GridView grid = ((ViewPager) themes.findViewById(R.id.viewpager)).getChildAt(0).findViewById(R.id.gv_theme);
        waitFor(() -> grid.getCount() == 2);

        // The default: its previews are the bundled drawables, Apply shows at once and clears both theme confs.
        DefaultThemeDetailActivity detail = openDetail(themes, grid, 0);
        // The default theme has two preview pages.
        assertEquals(2, ((android.support.v4.view.ViewPager) detail.findViewById(R.id.vp)).getAdapter().getCount());
        Button apply = detail.findViewById(R.id.apply);
        assertEquals(View.VISIBLE, apply.getVisibility());
        apply.performClick();
        // The default theme's Apply runs at once, with no download, and stores empty confs.
        assertEquals("", AppLockSettings.getPinThemeJson(app));
        assertEquals("", AppLockSettings.getPatternThemeJson(app));

        // The installed theme: Apply writes num_conf.json and pattern_conf.json and tells the lock screen.
        List<String> received = listen(BroadcastSender.ACTION_SETTING_THEME);
        detail = openDetail(themes, grid, 1);
        apply = detail.findViewById(R.id.apply);
        assertEquals(View.VISIBLE, apply.getVisibility());
        apply.performClick();
        // Idling the main looper delivers the local broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        // The stored conf equals the extracted file's content, read the same way as UTF-8.
        assertEquals(read(new File(n1, "zip_N_1/num_conf.json")), AppLockSettings.getPinThemeJson(app));
        assertEquals(read(new File(n1, "zip_N_1/pattern_conf.json")), AppLockSettings.getPatternThemeJson(app));
        assertEquals(1, received.size());
    }

    /** Job 2, the default theme with no number password yet (a first-run user): it still resets both keypads and asks for one. */
    @Test
    public void defaultThemeAsksForAMissingNumberPassword() {
        AppLockSettings.setPinThemeJson(app, "{\"themeId\":\"N_1\"}");
        AppLockSettings.setPatternThemeJson(app, "{\"themeId\":\"N_1\"}");
        // A default entity with no URLs; this test sets no number password, so the settings hold
        // none.
        ThemeEntity entity = new ThemeEntity("N_0", null, null, null, null, null);
        DefaultThemeDetailActivity detail = Robolectric.buildActivity(DefaultThemeDetailActivity.class,
                new Intent(app, DefaultThemeDetailActivity.class).putExtra("themeEntity", entity)).setup().get();
        detail.findViewById(R.id.apply).performClick();
        assertEquals("", AppLockSettings.getPinThemeJson(app));
        assertEquals("", AppLockSettings.getPatternThemeJson(app));
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
        // ChangePasswordActivity is started with default_keypad_type 0; the fallback of -1 shows
        // the extra is really present.
        assertEquals(0, next.getIntExtra("default_keypad_type", -1));
    }

    /** Job 2, a theme not installed: the download fails offline, Download stays to retry and nothing is applied. */
    @Test
    public void failedDownloadLeavesDownloadToRetry() {
        // An entity with a base URL and relative image and zip paths. N_7 has no folder on disk,
        // so the screen starts a download as it opens.
        ThemeEntity entity = new ThemeEntity("N_7", "https://themes.example/applocktheme", "/icon/num_N_7.jpg",
                "/icon/pattern_N_7.jpg", "/zip/zip_N_7.zip", null);
        DefaultThemeDetailActivity detail = Robolectric.buildActivity(DefaultThemeDetailActivity.class,
                new Intent(app, DefaultThemeDetailActivity.class).putExtra("themeEntity", entity)).setup().get();
        Button download = detail.findViewById(R.id.download);
        // The download fails offline and the screen logs onError once; waitFor gives it up to 10
        // s.
        waitFor(() -> downloadErrors() == 1);
        assertEquals(1, downloadErrors());
        assertEquals(View.VISIBLE, download.getVisibility());
        // After the failure, the progress bar and Apply stay invisible while Download is offered
        // again.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.apply).getVisibility());
        // No zip is left under baseDir.
        assertFalse(new File(ThemeHelper.baseDir, "N_7/zip_N_7.zip").exists());

        // A retry takes the same path and ends the same way.
        download.performClick();
        waitFor(() -> downloadErrors() == 2);
        assertEquals(2, downloadErrors());
        assertEquals(View.VISIBLE, download.getVisibility());
        // Nothing was applied, so the pin conf is still empty.
        assertEquals("", AppLockSettings.getPinThemeJson(app));
    }

    /** Job 2, screen themes: with the screen lock off, Apply asks first; Cancel applies nothing, OK turns it on and applies. */
    @Test
    public void screenThemeAsksToTurnTheScreenLockOnThenApplies() throws Exception {
        File s1 = installScreenTheme("S_1", true);
        // The screen lock is off, so Apply must ask before applying.
        AppLockSettings.setLockScreenSwitch(app, false);
        // The entity comes from the scanner of the lock-screen folder.
        ScreenThemeEntity entity = LockScreenUtils.getLocalThemes(app).get(0);
        DefaultThemeDetailActivity detail = Robolectric.buildActivity(DefaultThemeDetailActivity.class,
                new Intent(app, DefaultThemeDetailActivity.class).putExtra("screenThemeEntity", entity)).setup().get();
        Button apply = detail.findViewById(R.id.apply);
        assertEquals(View.VISIBLE, apply.getVisibility());

        apply.performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Cancel leaves the switch off and applies nothing.
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppLockSettings.isLockScreenSwitch(app));
        assertEquals("", AppLockSettings.getLockScreenThemeJson(app));

        apply.performClick();
        dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // OK turns the screen lock on and then applies the theme.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppLockSettings.isLockScreenSwitch(app));
        assertEquals(read(new File(s1, "zip_S_1/lock_conf.json")), AppLockSettings.getLockScreenThemeJson(app));
    }

    /** Job 3: the lists refresh at app start and on the service's 21:00 tick; offline they end in the no-network path. */
    @Test
    public void themeListsRefreshAtStartAndOnTheDailyTickAndEndOfflineInTheNoNetworkPath() throws Exception {
        // App start (already run): the defaults head both lists.
        assertEquals("N_0", AppLockerApplication.themeEntities.get(0).getThemeId());
        assertEquals("S_0", AppLockerApplication.screenThemeEntities.get(0).getThemeId());

        // With no active network, the refresh takes its no-network path.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        List<String> received = listen(BroadcastSender.ACTION_NO_NETWORK, BroadcastSender.ACTION_THEME_FAIL_APP_LOCK,
                BroadcastSender.ACTION_THEME_FAIL_SCREEN);
        // The service is created before the tick so that it can receive it.
        Robolectric.buildService(LockScreenService.class).create();

        // Minute 1260 of the day is 21:00, the refresh time.
        tickAt(21 * 60);
        waitFor(() -> received.contains(BroadcastSender.ACTION_THEME_FAIL_APP_LOCK) && received.contains(BroadcastSender.ACTION_THEME_FAIL_SCREEN));
        // The no-network action arrives twice, alongside both lists' failure actions.
        assertEquals(2, java.util.Collections.frequency(received, BroadcastSender.ACTION_NO_NETWORK));
        assertTrue(received.contains(BroadcastSender.ACTION_THEME_FAIL_APP_LOCK));
        assertTrue(received.contains(BroadcastSender.ACTION_THEME_FAIL_SCREEN));
        // The failed requests leave the in-flight map empty.
        waitFor(() -> inFlight().isEmpty());
        assertTrue(inFlight().isEmpty());
    }

    /** Job 3 at 21:30: the cached push themes not installed are downloaded (offline: tried and freed); an installed one keeps its zip. */
    @Test
    public void pushThemesNotInstalledAreDownloadedAtHalfPastNine() throws Exception {
        File n1 = installAppLockTheme("N_1");
        // Ten more installed app-lock themes, N_10 to N_19, besides N_1.
        for (int i = 10; i < 20; i++) {
            installAppLockTheme("N_" + i);
        }
        ArrayList<ThemeEntity> push = new ArrayList<>();
        // N_1 is installed and N_5 is not, so only N_5 should be fetched.
        for (String id : new String[]{"N_1", "N_5"}) {
            push.add(new ThemeEntity(id, "https://themes.example/applocktheme", null, null, "/zip/zip_" + id + ".zip", null));
        }
        // as a push list fetched earlier left it
        ObjectStore.getInstance(app).put("uninstall_push_theme_key", push);
        Robolectric.buildService(LockScreenService.class).create();

        // The download URL joins the entity's base URL and its zip path.
        String url = "https://themes.example/applocktheme/zip/zip_N_5.zip";
        // Minute 1290 is 21:30.
        tickAt(21 * 60 + 30);
        // Polls up to 200 times 50 ms without idling, so the request is still in the map because
        // its answer has not been delivered yet.
        for (int i = 0; i < 200 && !inFlight().containsKey(url); i++) {
            Thread.sleep(50); // the answer waits on the main looper, so the request stays listed
        }
        assertTrue(inFlight().containsKey(url));
        waitFor(() -> inFlight().isEmpty());
        assertTrue(inFlight().isEmpty());
        // The installed theme keeps its zip.
        assertTrue(new File(n1, "zip_N_1.zip").exists());
    }

    /** An app-lock theme downloaded but not extracted, whose zip lists nested files without folder entries: Apply extracts and applies it. */
    @Test
    public void applyExtractsAZipWithoutFolderEntries() throws Exception {
        // The extra image sits in an img subfolder, and install writes its zip entry "img/key.png"
        // with no folder entry before it.
        File n2 = installAppLockTheme("N_2", "img/key.png");
        String numConf = read(new File(n2, "zip_N_2/num_conf.json"));
        // Only the zip stays, as after a download that was never extracted.
        deleteTree(new File(n2, "zip_N_2"));
        // Rescans, so themeEntities holds N_2 at index 1, after the default N_0.
        ThemeHelper.refreshThemeLists(app);
        DefaultThemeDetailActivity detail = Robolectric.buildActivity(DefaultThemeDetailActivity.class, new Intent(app,
                DefaultThemeDetailActivity.class).putExtra("themeEntity", AppLockerApplication.themeEntities.get(1))).setup().get();
        detail.findViewById(R.id.apply).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(numConf, AppLockSettings.getPinThemeJson(app));
        // Extraction created the img folder for the nested entry.
        assertTrue(new File(n2, "zip_N_2/img/key.png").exists());
    }

    /**
     * The scanners' rules: a screen theme without lock_conf.json is dropped (its folder deleted), one with it is listed,
     * and one whose zip is not extracted yet is extracted and listed.
     */
    @Test
    public void screenThemeWithoutLockConfIsDropped() throws Exception {
        installScreenTheme("S_1", true);
        // S_2 has only the wallpaper and no lock_conf.json.
        File broken = installScreenTheme("S_2", false);
        File zipOnly = installScreenTheme("S_3", true);
        // S_3 keeps only its zip.
        deleteTree(new File(zipOnly, "zip_S_3"));
        ThemeHelper.refreshScreenThemes(app);
        // Three entries: the default S_0, S_1, and S_3 extracted during the scan; S_2 is gone.
        assertEquals(3, AppLockerApplication.screenThemeEntities.size());
        assertEquals("S_0", AppLockerApplication.screenThemeEntities.get(0).getThemeId());
        assertEquals("S_1", AppLockerApplication.screenThemeEntities.get(1).getThemeId());
        // The wallpaper name comes from the theme's lock_conf.json.
        assertEquals("wallpaper.png", AppLockerApplication.screenThemeEntities.get(1).getWallpaper());
        assertEquals("S_3", AppLockerApplication.screenThemeEntities.get(2).getThemeId());
        assertTrue(new File(zipOnly, "zip_S_3.zip").exists());
        assertFalse(broken.exists());
    }

    // ---- theme folders as a download leaves them ----

    /** baseDir/X/zip_X.zip plus baseDir/X/zip_X/{num_conf.json, pattern_conf.json, images}, with a further image when given. */
    public static File installAppLockTheme(String id, String... more) throws Exception {
        // Ten comma-separated numberInfos entries, one per digit, all using key.png.
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            numbers.append(i == 0 ? "" : ",").append("{\"defaultbgfilePath\":\"key.png\",\"selectedbgfilePath\":\"key.png\"}");
        }
        // The pin conf names bg.png, key.png and dot.png, which install also writes as images.
        String num = "{\"themeId\":\"" + id + "\",\"bgImagePath\":\"bg.png\",\"numberInfo\":{\"cancelNormalfilePath\":\"key.png\","
                + "\"cancelPressfilePath\":\"key.png\",\"indicatorInfos\":[{\"defaultbgfilePath\":\"dot.png\",\"selectedbgfilePath\":\"dot.png\"}],"
                + "\"numberInfos\":[" + numbers + "]}}\n";
        // The pattern conf draws a red line of size 10 between dot.png cells.
        String pattern = "{\"themeId\":\"" + id + "\",\"bgImagePath\":\"bg.png\",\"numberInfo\":{\"defaultbgfilePath\":\"dot.png\","
                + "\"selectedbgfilePath\":\"dot.png\"},\"drawlineColor\":{\"R\":255,\"G\":0,\"B\":0,\"alpha\":255},\"drawLineSize\":10}\n";
        // Only more[0] is added to the three default images.
        return install(ThemeHelper.baseDir, id, new String[]{"num_conf.json", num, "pattern_conf.json", pattern},
                more.length > 0 ? new String[]{"bg.png", "key.png", "dot.png", more[0]} : new String[]{"bg.png", "key.png", "dot.png"});
    }

    /** lockScreenDir/S_X/zip_S_X.zip plus zip_S_X/{lock_conf.json (when withConf), wallpaper.png}. */
    public static File installScreenTheme(String id, boolean withConf) throws Exception {
        String conf = "{\"themeId\":\"" + id + "\",\"wallpaper\":\"wallpaper.png\"}\n";
        // Without withConf the texts array is empty, so the folder and the zip hold only the
        // wallpaper.
        return install(LockScreenUtils.lockScreenDir, id, withConf ? new String[]{"lock_conf.json", conf} : new String[0], "wallpaper.png");
    }

    /** Builds the folder aside and moves it in whole, so a scan running meanwhile never sees it half made. */
    private static File install(String root, String id, String[] texts, String... images) throws Exception {
        // Staged in a new temp directory; the finished folder is renamed into root at the end.
        File stage = Files.createTempDirectory("theme").toFile();
        File folder = new File(stage, id);
        File extracted = new File(folder, "zip_" + id);
        assertTrue(extracted.mkdirs());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "zip_" + id + ".zip")))) {
            // texts holds pairs: a file name at each even index and its content right after it.
            for (int i = 0; i < texts.length; i += 2) {
                // Each text is written as UTF-8 both to the extracted folder and to the zip, under
                // the same name.
                byte[] bytes = texts[i + 1].getBytes(StandardCharsets.UTF_8);
                Files.write(new File(extracted, texts[i]).toPath(), bytes);
                zip.putNextEntry(new ZipEntry(texts[i]));
                zip.write(bytes);
            }
            for (String image : images) {
                // Creates parent folders for nested names such as img/key.png; the zip gets only
                // the file entry.
                new File(extracted, image).getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(new File(extracted, image))) {
                    // The wallpaper has a size of its own (30x50), told apart from the app's default one.
                    boolean wallpaper = image.startsWith("wallpaper");
                    // Ordinary images are 8 by 8 PNGs.
                    Bitmap.createBitmap(wallpaper ? 30 : 8, wallpaper ? 50 : 8, Bitmap.Config.ARGB_8888)
                            .compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                zip.putNextEntry(new ZipEntry(image));
                // The zip entry holds the bytes just written, so the zip and the extracted file
                // match.
                zip.write(Files.readAllBytes(new File(extracted, image).toPath()));
            }
        }
        File target = new File(root, id);
        target.getParentFile().mkdirs();
        // The test fails if the rename cannot move the folder in.
        assertTrue(folder.renameTo(target));
        return target;
    }

    // ---- plumbing ----

    private DefaultThemeDetailActivity openDetail(ThemeActivity themes, GridView grid, int position) {
        // A click on the grid item starts DefaultThemeDetailActivity with that item's extras, and
        // the returned screen is built from that intent.
        grid.performItemClick(null, position, position);
        Intent next = shadowOf(themes).getNextStartedActivity();
        assertEquals(DefaultThemeDetailActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<DefaultThemeDetailActivity> controller = Robolectric.buildActivity(DefaultThemeDetailActivity.class, next);
        return controller.setup().get();
    }

    /** Sends the minute tick at the given minute of the day: the service compares the clock to that minute, so the device goes to the zone where it is that time now. */
    private void tickAt(int minuteOfDay) {
        TimeZone zone = TimeZone.getDefault();
        try {
            // Milliseconds since UTC midnight, cut to whole seconds; the zone offset then puts
            // local time at the wanted minute plus the dropped fraction. For example, at
            // 10:15:30.400 UTC sinceMidnight is 36930000, so for 21:00 the offset is 75600000 -
            // 36930000 = 38670000 and local time comes to 21:00:00.400.
            long sinceMidnight = Math.floorMod(System.currentTimeMillis(), 86400000L) / 1000 * 1000;
            // The offset is negative when the wanted minute is earlier in the day than the current
            // UTC time.
            TimeZone.setDefault(new java.util.SimpleTimeZone((int) (minuteOfDay * 60000L - sinceMidnight), "tick"));
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // The original zone is restored even if the tick throws.
            TimeZone.setDefault(zone);
        }
    }

    private List<String> listen(String... actions) {
        // The returned list fills as local broadcasts of the given actions are delivered on the
        // main looper; the receiver stays registered.
        List<String> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
        return received;
    }

    /** The detail screen logs each failed download (its onError). */
    private static int downloadErrors() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DefaultThemeDetailActivity.TAG)) {
            // Each log line under the detail screen's tag that contains "onError" counts as one
            // failed download.
            n += item.msg.contains("onError") ? 1 : 0;
        }
        return n;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> inFlight() {
        try {
            // Reads the downloadingUrls map of ThemeManager's singleton by reflection; the map
            // object itself is returned, so clearing it clears ThemeManager's state.
            Field field = ThemeManager.class.getDeclaredField("downloadingUrls");
            field.setAccessible(true);
            return (Map<String, String>) field.get(ThemeManager.getInstance());
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of reading as empty.
            throw new AssertionError(e);
        }
    }

    /**
     * SettingsPreferences keeps the first SharedPreferences it is given in a static, across tests: point it at this
     * test's application (in place, so that a thread left from an earlier test cannot bind it back) and empty it.
     */
    public static void freshSettings(Application app) throws Exception {
        // The default preferences file: the package name plus "_preferences".
        SharedPreferences preferences = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SettingsPreferences.getInstance(app);
        Field field = SettingsPreferences.class.getDeclaredField("sharedPreferences");
        field.setAccessible(true);
        field.set(null, preferences);
        // commit writes synchronously, so the settings are empty on return.
        preferences.edit().clear().commit();
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void deleteTree(File file) {
        // listFiles returns null for a plain file or a missing path, so the recursion stops there;
        // deleting a missing path does nothing.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Runs the main looper while background work (executor, xutils) goes on, until the condition holds or 10 s pass. */
    static void waitFor(BooleanSupplier condition) {
        // At most 200 rounds of an idle and a 50 ms sleep, about 10 s. It never fails by itself;
        // callers assert afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle delivers anything posted during the final round.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
