/*
 * Robolectric tests that drive every ad-requesting screen and the AdLoader, AdController and
 * AdManager classes with ad requests that never fill, checking that each takes its no-ad path.
 * Before each test the AdLoader and LocalBroadcastManager singletons are reset, the log is cleared
 * and Application.onCreate runs again, so counts start with init's own preload requests. The main
 * looper is advanced by hand through idle and idleFor, and exact messages logged under the
 * FirebaseLogger tag are counted as the app's ad events. Teardown destroys any started service and
 * clears the ad_config preferences a test may have written.
 */
package app.lock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.AppLockActivity;
import com.brivanix.applock.activity.EmptyActivity;
import com.brivanix.applock.activity.unlock.PackageAddDialogActivity;
import com.brivanix.applock.activity.unlock.SplashActivity;
import com.brivanix.applock.activity.unlock.StartUpActivity;
import com.brivanix.applock.service.LockScreenService;
import com.brivanix.applock.view.LockScreenView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Every place that asks for an ad, run with the stand-in ad services (nothing ever fills): each takes
 * its no-ad path. Ad events are read from the app's own event logger (FirebaseLogger writes to the log).
 */
@RunWith(RobolectricTestRunner.class)
public class AdPlacesTest {

    private Application app;
    /**
     * Set only by showLockFor; it stays null for the other tests, and teardown then skips destroy.
     */
    private ServiceController<LockScreenService> service;

    @Before
    public void startAppWithFreshAdLoader() throws Exception {
        // AdLoader and LocalBroadcastManager are process singletons; Robolectric keeps statics between tests.
        clearStatic(AdLoader.class, "sInstance");
        clearStatic(LocalBroadcastManager.class, "mInstance");
        app = RuntimeEnvironment.getApplication();
        // Cleared before onCreate so the counts include init's logs and nothing earlier.
        ShadowLog.clear();
        app.onCreate();
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
        // Runs the main-looper tasks queued by the destroy before the preferences are cleared.
        idle();
        // commit writes synchronously, so the next test starts without the remote switch.
        app.getSharedPreferences("ad_config", Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void applicationInitBuildsTheConfigAndPreloadsEverySlotToNoFill() {
        AdConfig config = AdLoader.getInstance(app).getConfig();
        // Every config section must exist once init has run.
        for (Object section : new Object[]{config.bannerConfig, config.interstitialConfig, config.nativeConfig,
                config.nativeCardConfig, config.activityConfig, config.adSettings, config.mainBanner, config.interstitial,
                config.natives, config.banners, config.retry, config.nativeGallery, config.splash}) {
            assertNotNull(section);
        }
        // The failures arrive only when the looper idles, so a listener set now still records
        // init's six preload requests.
        List<String> failures = listenForFailures();
        for (String id : new String[]{"fb_interstitial_0", "fb_native_0", "fb_native_1", "admob_interstitial_0",
                "admob_native_0", "admob_native_1"}) {
            // Each preload slot is asked for exactly once by onCreate, before the looper has run.
            assertEquals(id, 1, count("ADSDK_广告位: " + id + " / 请求"));
        }

        idle();

        // One failure per slot, each written as "type/index/error" by recorder.
        assertEquals(6, failures.size());
        assertTrue(failures.contains("7/0/No fill"));
        assertTrue(failures.contains("6/1/No fill"));
        assertTrue(failures.contains("4/0/ERROR_CODE_NO_FILL"));
        assertTrue(failures.contains("3/1/ERROR_CODE_NO_FILL"));
        // After no fill nothing is ready, and asking to show returns false.
        assertFalse(AdLoader.getInstance(app).isAdReady(0));
        assertFalse(AdLoader.getInstance(app).showInterstitialAd(0));
    }

    @Test
    public void splashWaitsFourSecondsThenOpensTheNextScreen() {
        // The splash delay setting is 0, yet the screen waits about four seconds: nothing is
        // started at 3900 ms, and the next screen is started by 4100 ms.
        assertEquals(0, AdLoader.getInstance(app).getAdConfig().splash.delay);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        idleFor(3900);
        assertNull(shadowOf(splash).getNextStartedActivity());

        idleFor(200);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The target depends on whether a password has been set.
        Class<?> expected = SystemCapabilities.isPasswordSet(app) ? AppLockActivity.class : StartUpActivity.class;
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        idleFor(1500); // the ad poll stops without launching a second time
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void lockScreenHidesTheNativeAreaAndTheAdPanelFailsShowsTheTipAndCloses() {
        // Starts the service with a lock intent for the package and takes the lock view out of the
        // window manager.
        LockScreenView lockView = showLockFor("com.whatsapp");
        assertEquals(View.GONE, lockView.findViewById(R.id.sv_ad).getVisibility());
        View panel = lockView.findViewById(R.id.rfl_ad);
        View tip = lockView.findViewById(R.id.tv_tip);
        assertEquals(View.GONE, panel.getVisibility());

        // A tap on the ad button opens the panel and asks for the gallery slot.
        lockView.findViewById(R.id.iv_ad_display).performClick();
        idleFor(100);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(1, count("ADSDK_广告位: fb_native_gallery / 请求"));
        // 700 ms after the tap the tip is shown; 3 s later the tip and the panel are gone.
        idleFor(600); // no fill: the tip shows for 1 s and the empty panel closes 2 s later
        assertEquals(View.VISIBLE, tip.getVisibility());
        idleFor(3000);
        assertEquals(View.GONE, tip.getVisibility());
        assertEquals(View.GONE, panel.getVisibility());

        lockView.findViewById(R.id.iv_ad_display).performClick();
        idleFor(100);
        // The close button hides the panel without waiting for the request.
        lockView.findViewById(R.id.iv_close_ad_display).performClick();
        idleFor(600);
        assertEquals(View.GONE, panel.getVisibility());

        lockView.findViewById(R.id.iv_ad_display).performClick();
        idleFor(100);
        // Back closes the panel while the lock view itself stays visible.
        lockView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleFor(600);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, lockView.getVisibility());

        // Switched on remotely, the area is asked for slot 0 and, with nothing ready, hidden again.
        app.getSharedPreferences("ad_config", Context.MODE_PRIVATE).edit().putString("app_lock_native", "1").commit();
        // The lock is hidden and shown again with the preference now set; start ids 2 and 3 follow
        // the first command's 1.
        service.withIntent(new Intent(app, LockScreenService.class).putExtra("show_lock_screen", false)).startCommand(0, 2);
        service.withIntent(lockIntent("com.whatsapp")).startCommand(0, 3);
        idle();
        assertEquals(View.GONE, lockView.findViewById(R.id.sv_ad).getVisibility());
        // Two requests: init's preload plus this one.
        assertEquals(2, count("ADSDK_广告位: fb_native_0 / 请求"));
        assertEquals(1, count("广告: 广告没准备好 / 应用锁页面native"));
    }

    @Test
    public void goingHomeAfterAnUnlockAsksForTheInterstitialAndLoadsItAgain() throws Exception {
        // Registers a HOME activity: the launcher whose foreground event is added below.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.launcher";
        home.activityInfo.name = "com.example.launcher.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        LockScreenView lockView = showLockFor("com.whatsapp");
        idle(); // the preloads end in no fill
        // Called through reflection because the method is private.
        Method unlocked = LockScreenView.class.getDeclaredMethod("onUnlocked"); // what a right password runs
        unlocked.setAccessible(true);
        unlocked.invoke(lockView);
        idleFor(300);
        assertEquals(View.GONE, lockView.getVisibility());
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) service.get().getSystemService(Context.USAGE_STATS_SERVICE));
        // A foreground event for the launcher, dated 100 ms back, that the service's usage-stats
        // poll can read.
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.example.launcher")
                .setClass("com.example.launcher.Home").setTimeStamp(System.currentTimeMillis() - 100)
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());

        // A real sleep, because the poll runs on a real timer thread; up to 50 tries, five seconds
        // in all, stopping as soon as mUnlocked turns false.
        for (int i = 0; i < 50 && lockView.mUnlocked; i++) {
            Thread.sleep(100); // the service's poll timer (a real thread) posts its check every 200 ms
            idle();
        }
        idleFor(600);

        assertFalse(lockView.mUnlocked);
        assertEquals(1, count("广告: 广告没准备好 / 退出全屏"));
        // Two requests on each interstitial slot: init's preload plus the reload after the failed
        // show.
        assertEquals(2, count("ADSDK_广告位: fb_interstitial_0 / 请求"));
        assertEquals(2, count("ADSDK_广告位: admob_interstitial_0 / 请求"));
        // The quick full-ad counters keep 0 and -1, since no ad was shown.
        assertEquals(0, AppLockSettings.getQuickFullAdCount(app));
        assertEquals(-1, AppLockSettings.getQuickFullAdTime(app));
    }

    @Test
    public void lockNewAppDialogKeepsItsAdCardHidden() {
        Intent intent = new Intent(app, PackageAddDialogActivity.class).setData(Uri.parse("package:com.whatsapp"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<PackageAddDialogActivity> dialog = Robolectric.buildActivity(PackageAddDialogActivity.class, intent).setup();
        // 600 ms lets the dialog ask for its native ad and get no fill.
        idleFor(600);

        assertEquals(View.GONE, dialog.get().findViewById(R.id.ad_view).getVisibility());
        assertEquals(1, count("广告: 广告没准备好 = 建议加锁页面native"));
        dialog.pause().stop().destroy();
    }

    @Test
    public void emptyActivityIsAnsweredByAdLoaderAndCloses() {
        Activity empty = Robolectric.buildActivity(EmptyActivity.class).setup().get();
        idle();

        assertTrue(empty.isFinishing());
        // The activity's own ask adds a second request on fb_interstitial_0, and the activity
        // finishes.
        assertEquals(2, count("ADSDK_广告位: fb_interstitial_0 / 请求"));
    }

    @Test
    public void adControllerNamesEachErrorCodeAndRetriesNoFillAsConfigured() throws Exception {
        idle(); // init's own requests end first
        // The shared config is changed before the controller is built, so the controller reads
        // maxRetries 1.
        AdLoader.getInstance(app).getConfig().retry.maxRetries = 1;
        AdController controller = new AdController(app);
        List<String> failures = new ArrayList<>();
        controller.setEventListener(recorder(failures));
        controller.setInterstitialEnabled(true);
        controller.loadInterstitial(0);
        // A second call while the first is in flight sends nothing.
        controller.loadInterstitial(0); // still loading: not sent again
        idle();
        // no fill, one retry, no fill: two requests, then the retries are used up
        assertEquals(2, failures.size());
        assertEquals("4/0/ERROR_CODE_NO_FILL", failures.get(0));
        // Three: init's preload, this request and its one retry.
        assertEquals(3, count("ADSDK_广告位: admob_interstitial_0 / 请求")); // init's request plus these two
        assertFalse(controller.isInterstitialReady(0));

        // The error codes the ad SDK reports, as the controller's listener names them.
        Object slot = ((Object[]) field(controller, "interstitialSlots"))[0];
        AdListener sdkListener = (AdListener) field(field(slot, "interstitialAd"), "adListener");
        failures.clear();
        for (int code : new int[]{AdRequest.ERROR_CODE_INTERNAL_ERROR, AdRequest.ERROR_CODE_INVALID_REQUEST,
                AdRequest.ERROR_CODE_NETWORK_ERROR, AdRequest.ERROR_CODE_NO_FILL, 99}) {
            sdkListener.onAdFailedToLoad(code);
        }
        // The unknown code 99 is named like an internal error.
        assertEquals("[4/0/ERROR_CODE_INTERNAL_ERROR, 4/0/ERROR_CODE_INVALID_REQUEST, 4/0/ERROR_CODE_NETWORK_ERROR, "
                + "4/0/ERROR_CODE_NO_FILL, 4/0/ERROR_CODE_INTERNAL_ERROR]", failures.toString());
    }

    @Test
    public void adControllerBuiltWithoutSlotsTakesThemUpOnRefresh() {
        idle(); // init's own requests end first
        AdConfig config = AdLoader.getInstance(app).getConfig();
        // The controller is built with no slots, then the counts are raised before refreshConfig
        // reads them.
        config.interstitial.count = 0;
        config.natives.count = 0;
        AdController controller = new AdController(app);
        config.interstitial.count = 1;
        config.natives.count = 2;
        controller.refreshConfig();
        controller.setInterstitialEnabled(true);
        controller.setNativeEnabled(true);
        controller.loadAllInterstitials();
        controller.loadAllNatives();
        assertEquals(2, count("ADSDK_广告位: admob_interstitial_0 / 请求"));
        // Two: init's preload plus this one; slot 1 is there only because the refresh read a count
        // of 2.
        assertEquals(2, count("ADSDK_广告位: admob_native_1 / 请求"));
    }

    @Test
    public void facebookNativeSlotGivenANewPlacementIgnoresTheOldRequestsAnswer() {
        idle(); // init's own requests end first
        AdManager manager = new AdManager(app);
        List<String> failures = new ArrayList<>();
        manager.setListener(recorder(failures));
        manager.setNativeEnabled(true);
        manager.loadNativeAd(0);
        // The placement id is changed in the shared config and then read again through
        // reloadConfig.
        AdLoader.getInstance(app).getConfig().nativeConfig.items[0].id = "fb_native_new";
        manager.reloadConfig();
        manager.loadNativeAd(0);
        // runOneTask runs only the next queued task, the no-fill answer for the old placement.
        shadowOf(Looper.getMainLooper()).runOneTask(); // the old placement answers first
        manager.loadNativeAd(0); // the new placement's request is still in flight: not sent again
        idle();
        assertEquals(1, count("ADSDK_广告位: fb_native_new / 请求"));
        // Only one failure is recorded, so the old placement's answer to the replaced request does
        // not count.
        assertEquals("[6/0/No fill]", failures.toString());
    }

    @Test
    public void interstitialThatNeverLoadedIsNeverShownAndIsRequestedAgainOnlyAfterItsFailure() {
        AdLoader loader = AdLoader.getInstance(app);
        // Asking again while init's requests are in flight sends nothing new.
        loader.prepareInterstitialAd(0); // init's requests are still in flight
        assertEquals(1, count("ADSDK_广告位: fb_interstitial_0 / 请求"));
        assertEquals(1, count("ADSDK_广告位: admob_interstitial_0 / 请求"));
        idle();

        assertFalse(loader.showInterstitialAd(0));
        // Once the first request has failed, a load sends a new one on both networks.
        loader.loadInterstitialAd(0);
        assertEquals(2, count("ADSDK_广告位: fb_interstitial_0 / 请求"));
        assertEquals(2, count("ADSDK_广告位: admob_interstitial_0 / 请求"));
        int requests = countRequests();
        // An index with no slot sends nothing and does not throw.
        loader.loadInterstitial(5); // no such slot
        assertEquals(requests, countRequests());
    }

    @Test
    public void adLoaderBeforeInitHasNothingReadyAndLoadsNothing() throws Exception {
        // Clearing the singleton again without running onCreate leaves a loader that has never
        // been set up.
        clearStatic(AdLoader.class, "sInstance");
        ShadowLog.clear();
        AdLoader loader = AdLoader.getInstance(app);

        assertFalse(loader.isAdReady(0));
        assertFalse(loader.isAdLoaded(1));
        assertFalse(loader.isNativeAdReady(0));
        assertFalse(loader.isAdReady());
        assertNull(loader.getAdView(0));
        assertNull(loader.getNativeAdView(0));
        assertNull(loader.getAdView());
        assertNull(loader.getRecommendView());
        assertFalse(loader.showInterstitialAd(0));
        loader.preloadNativeAd(0);
        loader.prepareInterstitialAd(0);
        loader.loadAd();
        loader.setAdEventListener(null);
        loader.onResume();
        loader.onPause();
        // Without init, the given default comes back.
        assertEquals("0", loader.getConfig("app_lock_native", "0"));
        // None of the calls above sent a request.
        assertEquals(0, countRequests());
    }

    // ------------------------------------------------------------

    private LockScreenView showLockFor(String packageName) {
        // Each call builds a new service; only the latest is kept in the field for teardown.
        service = Robolectric.buildService(LockScreenService.class).create();
        service.withIntent(lockIntent(packageName)).startCommand(0, 1);
        // 300 ms lets the service add the lock view to the window and show it.
        idleFor(300);
        LockScreenView lockView = windowView(LockScreenView.class);
        assertEquals(View.VISIBLE, lockView.getVisibility());
        return lockView;
    }

    private Intent lockIntent(String packageName) {
        return new Intent(app, LockScreenService.class).putExtra("show_lock_screen", true)
                .putExtra("locked activity name", packageName + ".Main").putExtra("locked package name", packageName);
    }

    private <T extends View> T windowView(Class<T> type) {
        // The lock view is added through the WindowManager, not inside an activity, so it is
        // looked up there.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in the window manager");
    }

    private List<String> listenForFailures() {
        List<String> failures = new ArrayList<>();
        AdLoader.getInstance(app).setAdEventListener(recorder(failures));
        return failures;
    }

    /** Writes each failure as "type/index/error". */
    private static AdEventListener recorder(final List<String> failures) {
        return new AdEventListener() {
            @Override
            public void onAdFailed(AdEvent event, int index, String type) {
                failures.add(event.getType() + "/" + index + "/" + type);
            }
        };
    }

    /**
     * Exact match, so a slot id that is a prefix of another is not counted twice.
     */
    private static int count(String event) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseLogger")) {
            if (item.msg.equals(event)) {
                n++;
            }
        }
        return n;
    }

    private static int countRequests() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseLogger")) {
            // Counts the request message of any slot.
            if (item.msg.startsWith("ADSDK_广告位: ") && item.msg.endsWith(" / 请求")) {
                n++;
            }
        }
        return n;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Moves the looper clock forward by ms, running every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass is
        // not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // A null owner sets the static field.
        f.set(null, null);
    }
}
