/*
 * A singleton built on the application context sits in front of the Facebook manager, the AdMob
 * controller and the gallery native loader. getInstance only creates the config. init() must then
 * run once to build the three managers, start preloading and register the full-screen receiver;
 * until then every method does nothing or reports not ready. Interstitials and indexed natives are
 * requested on both networks at once, while showing and view lookup try Facebook first and fall
 * back to AdMob. Many public methods are synonyms that delegate to one implementation.
 */
package app.lock.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.brivanix.applock.activity.EmptyActivity;
import com.litesuits.common.assist.Network;

/**
 * The app's one entry to ads: owns the Facebook side (AdManager), the AdMob side (AdController)
 * and the gallery native ad (NativeAdLoader), and holds the ad config and timing constants they
 * read. Indexed native slots and interstitials are tried on Facebook first, then on AdMob. Every
 * method is safe to call before init(): nothing is ready and nothing loads.
 */
public class AdLoader {
    /** Facebook App Events logger, set by the application. */
    public static FacebookLogger facebookLogger;
    /** Firebase event logger, set by the application in its main process. */
    public static FirebaseLogger firebaseLogger;

    /** Age after which a loaded Facebook interstitial or activity ad is stale. */
    public static long expireTime = 60 * 60 * 1000L;
    /** Delay before a shown Facebook native slot is refreshed. */
    public static long refreshDelay = 60 * 1000L;
    /** Per-slot background and title colours of Facebook native ads; null keeps the layout's. */
    public static int[] backgroundColors;
    /**
     * Both colour arrays stay null unless assigned from outside this class.
     */
    public static int[] titleColors;

    /** Age after which a loaded AdMob interstitial is stale. */
    public static final long INTERSTITIAL_EXPIRY_MS = 60 * 60 * 1000L;
    /** An AdMob request still loading after this long is sent again. */
    public static final long RELOAD_INTERVAL_MS = 60 * 1000L;
    /** Delay before a shown AdMob native slot is refreshed. */
    public static final long NATIVE_REFRESH_DELAY_MS = 60 * 1000L;
    /** A gallery native request still loading after this long is abandoned. */
    public static final long LOADING_TIMEOUT = 60 * 1000L;

    /**
     * The preference file read by getConfig(key, def); nothing in this class writes to it.
     */
    private static final String PREFS_NAME = "ad_config";

    /**
     * Created lazily under the class lock in getInstance and never cleared.
     */
    private static AdLoader sInstance;

    private final Context mContext;
    private final AdConfig config;
    private AdManager adManager;
    private AdController adController;
    private NativeAdLoader nativeAdLoader;
    private int splashAdType;

    public static synchronized AdLoader getInstance(Context context) {
        if (sInstance == null) {
            // Keeps the application context rather than the caller's, so an Activity passed in is
            // not held for the life of the process.
            sInstance = new AdLoader(context.getApplicationContext());
        }
        return sInstance;
    }

    // The managers are built in init(), not here: their constructors call getInstance().
    private AdLoader(Context context) {
        mContext = context;
        config = createConfig();
    }

    /**
     * The ad services are not rebuilt (their SDKs are stand-ins that answer every request with
     * no-fill), so the config holds one slot of each kind the app shows, on both networks, and
     * no splash delay.
     */
    private static AdConfig createConfig() {
        AdConfig config = new AdConfig();
        config.interstitialConfig.count = 1;
        config.interstitialConfig.items = new AdConfig.Item[]{new AdConfig.Item("fb_interstitial_0", 0, 0)};
        // count must not exceed the array's length; both are 2 here, one entry per slot index 0
        // and 1.
        config.nativeConfig.count = 2;
        config.nativeConfig.items = new AdConfig.Item[]{new AdConfig.Item("fb_native_0", -1, 250),
                new AdConfig.Item("fb_native_1", -1, 250)};
        config.interstitial.count = 1;
        config.interstitial.slots = new AdConfig.Item[]{new AdConfig.Item("admob_interstitial_0", 0, 0)};
        config.natives.count = 2;
        // AdMob natives get a fixed 320 dp width, while the Facebook natives above use -1 (match
        // parent).
        config.natives.slots = new AdConfig.Item[]{new AdConfig.Item("admob_native_0", 320, 250),
                new AdConfig.Item("admob_native_1", 320, 250)};
        config.nativeGallery.enable = 1;
        config.nativeGallery.fbPlacementId = "fb_native_gallery";
        return config;
    }

    /**
     * Builds the three managers, switches on interstitials and natives, starts preloading them and
     * answers EmptyActivity's request for a full-screen ad.
     */
    public void init() {
        // Call once: each call builds fresh managers, dropping the old ones, and registers another
        // receiver.
        adManager = new AdManager(mContext);
        adController = new AdController(mContext);
        nativeAdLoader = new NativeAdLoader(mContext);
        // The gallery loader only gets its config here; its first request is left to callers
        // through loadAd().
        nativeAdLoader.loadConfig();

        // Both networks are switched on before the first load calls below.
        adManager.setInterstitialEnabled(true);
        adManager.setNativeEnabled(true);
        adController.setInterstitialEnabled(true);
        adController.setNativeEnabled(true);
        // Preloading starts on both networks for the same slots, so one slot may end up ready on
        // both; showInterstitialAd and getAdView then use the Facebook one.
        adManager.loadInterstitials();
        adManager.loadNativeAds();
        adController.loadAllInterstitials();
        adController.loadAllNatives();

        // The receiver is anonymous and never unregistered, so it stays for the life of the
        // process.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Without an ad to show, the blank screen is closed at once.
                if (!showInterstitialAd(0)) {
                    // Slot 0 is requested again so a later full-screen request may find an ad
                    // ready. ACTION_FINISH_EMPTY then tells EmptyActivity to close.
                    loadInterstitial(0);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(EmptyActivity.ACTION_FINISH_EMPTY));
                }
            }
        }, new IntentFilter(EmptyActivity.ACTION_SHOW_FULL_AD));
    }

    /**
     * getConfig() and getAdConfig() return the same object, so changes made through either are
     * seen by every reader.
     */
    public AdConfig getConfig() {
        return config;
    }

    public AdConfig getAdConfig() {
        return config;
    }

    /** A remote switch: the value stored under key, else def. */
    public String getConfig(String key, String def) {
        // Each call looks up the preference file again; with MODE_PRIVATE, only this app can
        // access the file.
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(key, def);
    }

    public FirebaseLogger getEventLogger() {
        // The static firebaseLogger is used when the application set it; otherwise the shared
        // FirebaseLogger singleton is used, so the result is never null.
        return firebaseLogger != null ? firebaseLogger : FirebaseLogger.getInstance(mContext);
    }

    public FirebaseLogger getAnalytics() {
        return getEventLogger();
    }

    /**
     * isConnected and isNetworkAvailable are the same check, and both use the context argument
     * rather than mContext.
     */
    public boolean isConnected(Context context) {
        return Network.isAvailable(context);
    }

    public boolean isNetworkAvailable(Context context) {
        return Network.isAvailable(context);
    }

    public void setSplashAdType(int type) {
        splashAdType = type;
    }

    /**
     * The listener goes only to managers that exist, so a call made before init() is lost and must
     * be repeated afterwards.
     */
    public void setAdEventListener(AdEventListener listener) {
        if (adManager != null) {
            adManager.setListener(listener);
        }
        if (adController != null) {
            adController.setEventListener(listener);
        }
        if (nativeAdLoader != null) {
            nativeAdLoader.setListener(listener);
        }
    }

    /**
     * Only the AdMob controller receives lifecycle calls; onPause below matches this.
     */
    public void onResume() {
        if (adController != null) {
            adController.onResume();
        }
    }

    public void onPause() {
        if (adController != null) {
            adController.onPause();
        }
    }

    // ------------------------------------------------------------
    // Interstitials

    public void loadInterstitial(int index) {
        // Both networks request the same slot index, and index is not checked against either
        // list's count here.
        if (adManager != null) {
            adManager.loadInterstitial(index);
        }
        if (adController != null) {
            adController.loadInterstitial(index);
        }
    }

    public void loadInterstitialAd(int index) {
        loadInterstitial(index);
    }

    /** Requests slot index unless it is loaded or loading already (the managers skip those). */
    public void prepareInterstitialAd(int index) {
        loadInterstitial(index);
    }

    /** @return true if an interstitial of slot index was shown */
    public boolean showInterstitialAd(int index) {
        // Facebook is checked first, so when both networks are ready the AdMob ad stays loaded for
        // a later call. Example: if slot 0 is ready only on AdMob, the first test fails and the
        // second shows it, returning true.
        if (adManager != null && adManager.isInterstitialReady(index)) {
            adManager.showInterstitial(index);
            return true;
        }
        if (adController != null && adController.isInterstitialReady(index)) {
            adController.showInterstitial(index);
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------
    // Indexed native slots

    public void preloadNativeAd(int index) {
        // Requests slot index on both networks, just as loadInterstitial does for interstitials.
        if (adManager != null) {
            adManager.loadNativeAd(index);
        }
        if (adController != null) {
            adController.loadNative(index);
        }
    }

    public boolean isAdReady(int index) {
        // True when either network has slot index ready; isAdLoaded and isNativeAdReady return the
        // same answer.
        return (adManager != null && adManager.isNativeReady(index))
                || (adController != null && adController.isNativeReady(index));
    }

    public boolean isAdLoaded(int index) {
        return isAdReady(index);
    }

    public boolean isNativeAdReady(int index) {
        return isAdReady(index);
    }

    /**
     * The ready slot's view, taken out of any earlier host so the caller can add it; null when the
     * slot is not ready.
     */
    public View getAdView(int index) {
        View view = null;
        // Same priority as showInterstitialAd: a ready Facebook view is returned even when AdMob
        // also has one.
        if (adManager != null && adManager.isNativeReady(index)) {
            view = adManager.getNativeView(index);
        } else if (adController != null && adController.isNativeReady(index)) {
            view = adController.getNativeView(index);
        }
        // Adding a view that already has a parent throws in Android, so the view is detached from
        // its old host first.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    public View getNativeAdView(int index) {
        return getAdView(index);
    }

    /** The ads plugin's cross-promotion card is not rebuilt: there is none. */
    public View getRecommendView() {
        // Always null, so callers must be ready to show nothing.
        return null;
    }

    public View getRecommendAdView(int heightDp) {
        return null;
    }

    // ------------------------------------------------------------
    // Gallery native ad (the lock screen's ad panel)

    public boolean isAdReady() {
        // The no-argument overloads below refer to the gallery native ad, not to the indexed
        // slots.
        return nativeAdLoader != null && nativeAdLoader.isLoaded();
    }

    public void loadAd() {
        if (nativeAdLoader != null) {
            nativeAdLoader.loadAd();
        }
    }

    /** The panel's container, taken out of any earlier host; null before init(). */
    public View getAdView() {
        if (nativeAdLoader == null) {
            return null;
        }
        // The container is returned whether or not an ad has loaded; call isAdReady() first to
        // know.
        View view = nativeAdLoader.getContainer();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }
}
