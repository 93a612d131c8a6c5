/*
 * Loads, tracks and shows Facebook Audience Network ads for five kinds of placement: one banner,
 * interstitials, native views, native cards and full-screen native ads that open in an activity.
 * Placement ids and sizes come from the AdConfig that AdLoader supplies; the constructor builds
 * slot arrays from it and reloadConfig brings them in line later. Each slot keeps loaded and
 * loading flags. The load methods return at once while a slot is busy, already filled or its kind
 * is disabled. SDK callbacks flip these flags, report to the AdEventListener and send each
 * request, success and click to both Analytics and AdLoader's event logger.
 */
package app.lock.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bestgo.adsplugin.R;
import com.bestgo.adsplugin.ads.MyFrameLayout;
import com.bestgo.adsplugin.ads.activity.AdActivity;
import com.bestgo.adsplugin.ads.activity.ScreenActivity;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AdManager {

    private Context mContext;
    private AdEventListener listener;
    /**
     * bannerLoading is set when a request starts and bannerLoaded when it succeeds. loadBanner
     * returns early while either is true, so only one banner request runs at a time, and a loaded
     * banner is never requested again until reloadConfig changes the banner id.
     */
    private boolean bannerLoaded, bannerLoading;
    /**
     * All five flags start false, so every load method does nothing until the matching setter has
     * enabled its kind. Disabling a kind stops new requests only; ads already loaded stay loaded
     * and can still be shown.
     */
    private boolean bannerEnabled, interstitialEnabled, nativeEnabled, activityAdEnabled, nativeCardEnabled;
    private String bannerPlacementId;
    /**
     * These arrays stay null when the config gives a kind no items, so every accessor checks for
     * null before it indexes them.
     */
    private InterstitialSlot[] interstitialSlots;
    private AdSlot[] nativeSlots, activitySlots, nativeCardSlots;
    private AdView bannerView;

    /**
     * Brings the slot arrays in line with the current config without throwing away slots that
     * still point at the same placement. If a section's count is zero or its items are null, the
     * existing slots for that kind are left exactly as they were rather than cleared. Config items
     * are read by index up to count, so each items array must hold at least count entries.
     */
    public void reloadConfig() {
        AdConfig config = AdLoader.getInstance(mContext).getConfig();

        // A new banner id discards the old AdView, so the next loadBanner builds one for the new
        // id, and the old one's answers are ignored.
        if (!bannerPlacementId.equals(config.bannerConfig.placementId)) {
            bannerPlacementId = config.bannerConfig.placementId;
            bannerView = null;
            bannerLoaded = false;
            bannerLoading = false;
        }

        if (config.interstitialConfig.count > 0 && config.interstitialConfig.items != null) {
            // A change in count rebuilds the whole array, and every slot of this kind starts over
            // empty, including ones whose id did not change.
            if (interstitialSlots == null || interstitialSlots.length != config.interstitialConfig.count) {
                interstitialSlots = new InterstitialSlot[config.interstitialConfig.count];
                for (int i = 0; i < interstitialSlots.length; i++) {
                    interstitialSlots[i] = new InterstitialSlot();
                    interstitialSlots[i].id = config.interstitialConfig.items[i].id;
                }
            } else {
                // With an unchanged count, only positions whose id differs get a fresh
                // InterstitialSlot. The old InterstitialAd's listener still holds the replaced
                // slot object, so its late callbacks change that object and never touch the new
                // one.
                for (int i = 0; i < interstitialSlots.length; i++) {
                    if (!interstitialSlots[i].id.equals(config.interstitialConfig.items[i].id)) {
                        interstitialSlots[i] = new InterstitialSlot();
                        interstitialSlots[i].id = config.interstitialConfig.items[i].id;
                    }
                }
            }
        }

        if (config.nativeConfig.count > 0 && config.nativeConfig.items != null) {
            // Native slots also copy width and height. onAdLoaded in loadNativeAd uses them to
            // pick the layout and set the ad's width.
            if (nativeSlots == null || nativeSlots.length != config.nativeConfig.count) {
                nativeSlots = new AdSlot[config.nativeConfig.count];
                for (int i = 0; i < nativeSlots.length; i++) {
                    nativeSlots[i] = new AdSlot();
                    nativeSlots[i].placementId = config.nativeConfig.items[i].id;
                    nativeSlots[i].container = new MyFrameLayout(mContext);
                    nativeSlots[i].width = config.nativeConfig.items[i].width;
                    nativeSlots[i].height = config.nativeConfig.items[i].height;
                }
            } else {
                for (int i = 0; i < nativeSlots.length; i++) {
                    // The slot object is reused, but it gets a new container. Views handed out
                    // earlier by getNativeView no longer receive this slot's ads. The old
                    // placement's ad is dropped, so an answer to its request is ignored. Width and
                    // height are re-read only here, when the id changes.
                    if (!nativeSlots[i].placementId.equals(config.nativeConfig.items[i].id)) {
                        AdSlot slot = nativeSlots[i];
                        slot.placementId = config.nativeConfig.items[i].id;
                        slot.container = new MyFrameLayout(mContext);
                        slot.nativeAd = null;
                        slot.loaded = false;
                        slot.loading = false;
                        slot.width = config.nativeConfig.items[i].width;
                        slot.height = config.nativeConfig.items[i].height;
                    }
                }
            }
        }

        if (config.nativeCardConfig.count > 0 && config.nativeCardConfig.items != null) {
            // Card slots never get width or height, so both stay 0; loadNativeCard uses a fixed
            // layout and does not read them.
            if (nativeCardSlots == null || nativeCardSlots.length != config.nativeCardConfig.count) {
                nativeCardSlots = new AdSlot[config.nativeCardConfig.count];
                for (int i = 0; i < nativeCardSlots.length; i++) {
                    nativeCardSlots[i] = new AdSlot();
                    nativeCardSlots[i].placementId = config.nativeCardConfig.items[i].id;
                    nativeCardSlots[i].container = new MyFrameLayout(mContext);
                }
            } else {
                for (int i = 0; i < nativeCardSlots.length; i++) {
                    if (!nativeCardSlots[i].placementId.equals(config.nativeCardConfig.items[i].id)) {
                        AdSlot slot = nativeCardSlots[i];
                        slot.placementId = config.nativeCardConfig.items[i].id;
                        slot.container = new MyFrameLayout(mContext);
                        slot.nativeAd = null;
                        slot.loaded = false;
                        slot.loading = false;
                    }
                }
            }
        }

        if (config.activityConfig.count > 0 && config.activityConfig.items != null) {
            // Activity slots also get a container, although loadActivityAd builds no views into
            // it; their ad is handed to an activity instead.
            if (activitySlots == null || activitySlots.length != config.activityConfig.count) {
                activitySlots = new AdSlot[config.activityConfig.count];
                for (int i = 0; i < activitySlots.length; i++) {
                    activitySlots[i] = new AdSlot();
                    activitySlots[i].placementId = config.activityConfig.items[i].id;
                    activitySlots[i].container = new MyFrameLayout(mContext);
                }
            } else {
                for (int i = 0; i < activitySlots.length; i++) {
                    if (!activitySlots[i].placementId.equals(config.activityConfig.items[i].id)) {
                        AdSlot slot = activitySlots[i];
                        slot.placementId = config.activityConfig.items[i].id;
                        slot.container = new MyFrameLayout(mContext);
                        slot.nativeAd = null;
                        slot.loaded = false;
                        slot.loading = false;
                    }
                }
            }
        }
    }

    /**
     * Reads the config once and builds only the arrays whose count is above zero and whose items
     * exist. Unlike reloadConfig, it never compares ids, and the banner AdView is not built until
     * loadBanner runs.
     */
    public AdManager(Context context) {
        mContext = context;

        AdConfig config = AdLoader.getInstance(mContext).getConfig();

        bannerPlacementId = config.bannerConfig.placementId;

        if (config.interstitialConfig.count > 0 && config.interstitialConfig.items != null) {
            interstitialSlots = new InterstitialSlot[config.interstitialConfig.count];
            for (int i = 0; i < interstitialSlots.length; i++) {
                interstitialSlots[i] = new InterstitialSlot();
                interstitialSlots[i].id = config.interstitialConfig.items[i].id;
            }
        }

        if (config.nativeConfig.count > 0 && config.nativeConfig.items != null) {
            nativeSlots = new AdSlot[config.nativeConfig.count];
            for (int i = 0; i < nativeSlots.length; i++) {
                nativeSlots[i] = new AdSlot();
                nativeSlots[i].placementId = config.nativeConfig.items[i].id;
                nativeSlots[i].container = new MyFrameLayout(mContext);
                nativeSlots[i].width = config.nativeConfig.items[i].width;
                nativeSlots[i].height = config.nativeConfig.items[i].height;
            }
        }

        if (config.nativeCardConfig.count > 0 && config.nativeCardConfig.items != null) {
            nativeCardSlots = new AdSlot[config.nativeCardConfig.count];
            for (int i = 0; i < nativeCardSlots.length; i++) {
                nativeCardSlots[i] = new AdSlot();
                nativeCardSlots[i].placementId = config.nativeCardConfig.items[i].id;
                nativeCardSlots[i].container = new MyFrameLayout(mContext);
            }
        }

        if (config.activityConfig.count > 0 && config.activityConfig.items != null) {
            activitySlots = new AdSlot[config.activityConfig.count];
            for (int i = 0; i < activitySlots.length; i++) {
                activitySlots[i] = new AdSlot();
                activitySlots[i].placementId = config.activityConfig.items[i].id;
                activitySlots[i].container = new MyFrameLayout(mContext);
            }
        }
    }

    public void setListener(AdEventListener listener) {
        this.listener = listener;
    }

    public void setBannerEnabled(boolean enabled) {
        bannerEnabled = enabled;
    }

    public void setNativeEnabled(boolean enabled) {
        nativeEnabled = enabled;
    }

    public void setInterstitialEnabled(boolean enabled) {
        interstitialEnabled = enabled;
    }

    public void setActivityAdEnabled(boolean enabled) {
        activityAdEnabled = enabled;
    }

    public void setNativeCardEnabled(boolean enabled) {
        nativeCardEnabled = enabled;
    }

    /**
     * Native readiness is just the loaded flag, with no age check. A native ad stays ready until
     * RefreshTask clears the flag or reloadConfig replaces the placement.
     */
    public boolean isNativeReady(int index) {
        if (nativeSlots != null && index < nativeSlots.length && index >= 0) {
            return nativeSlots[index].loaded;
        }
        return false;
    }

    /**
     * True as soon as one slot has loaded and is younger than AdLoader.expireTime. For example,
     * with an expireTime of 3,600,000 ms, an ad loaded 59 minutes ago counts as ready and one
     * loaded 61 minutes ago does not.
     */
    public boolean hasInterstitialReady() {
        if (interstitialSlots != null) {
            for (int i = 0; i < interstitialSlots.length; i++) {
                if (interstitialSlots[i].loaded) {
                    if (System.currentTimeMillis() - interstitialSlots[i].loadedTime < AdLoader.expireTime) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The same age test as hasInterstitialReady, for one slot. An out-of-range index returns
     * false.
     */
    public boolean isInterstitialReady(int index) {
        if (interstitialSlots != null && index < interstitialSlots.length && index >= 0) {
            if (interstitialSlots[index].loaded) {
                if (System.currentTimeMillis() - interstitialSlots[index].loadedTime < AdLoader.expireTime) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Age here is measured from loadTime, which loadActivityAd sets when the request starts, not
     * when the ad arrives. A slow load therefore leaves the ad less time before it counts as
     * expired.
     */
    public boolean hasActivityAdReady() {
        if (activitySlots != null) {
            for (int i = 0; i < activitySlots.length; i++) {
                if (activitySlots[i].loaded) {
                    if (System.currentTimeMillis() - activitySlots[i].loadTime < AdLoader.expireTime) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isActivityAdReady(int index) {
        if (activitySlots != null && index < activitySlots.length && index >= 0) {
            if (activitySlots[index].loaded) {
                if (System.currentTimeMillis() - activitySlots[index].loadTime < AdLoader.expireTime) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the slot's long-lived container, which loadNativeAd refills in place, so the caller
     * attaches it once. The first call for a slot posts a RefreshTask after AdLoader.refreshDelay.
     * refreshScheduled keeps repeated calls from stacking tasks until that task reloads the ad and
     * clears the flag. Out-of-range indices return null.
     */
    public View getNativeView(int index) {
        MyFrameLayout view = null;
        if (nativeSlots != null && index >= 0 && index < nativeSlots.length) {
            AdSlot slot = nativeSlots[index];
            if (!slot.refreshScheduled) {
                slot.refreshScheduled = true;
                slot.container.postDelayed(new RefreshTask(slot, index), AdLoader.refreshDelay);
            }
            view = slot.container;
        }
        return view;
    }

    /** The banner built by loadBanner, for the caller to attach; null before the first load. */
    public View getBannerView() {
        return bannerView;
    }

    /** A card slot's container; each load of the card fills it in place. */
    public View getNativeCardView(int index) {
        if (nativeCardSlots != null && index >= 0 && index < nativeCardSlots.length) {
            return nativeCardSlots[index].container;
        }
        return null;
    }

    /**
     * Picks the first slot whose InterstitialAd itself reports isAdLoaded. It ignores this class's
     * loaded flag and expiry time, so an ad that hasInterstitialReady treats as expired can still
     * be chosen.
     */
    public void showInterstitial() {
        if (interstitialSlots != null) {
            for (int i = 0; i < interstitialSlots.length; i++) {
                if (interstitialSlots[i].interstitialAd != null && interstitialSlots[i].interstitialAd.isAdLoaded()) {
                    showInterstitial(i);
                    return;
                }
            }
        }
    }

    /**
     * The loop only finds the slot whose position equals index, so an out-of-range index does
     * nothing. A slot that was never requested has a null InterstitialAd; the exception this
     * raises is swallowed by the catch, and nothing is shown.
     */
    public void showInterstitial(int index) {
        if (interstitialSlots != null) {
            for (int i = 0; i < interstitialSlots.length; i++) {
                if (index == i) {
                    try {
                        if (interstitialSlots[i].interstitialAd.isAdLoaded()) {
                            Analytics.getInstance(mContext).trackEvent("ADSDK_\u5e7f\u544a\u4f4d", interstitialSlots[index].id, "\u6253\u5f00");
                            AdLoader.getInstance(mContext).getEventLogger().logEvent("ADSDK_\u5e7f\u544a\u4f4d", interstitialSlots[index].id, "\u6253\u5f00");
                            // loaded is cleared before show, so readiness checks report false
                            // while the ad is on screen and later. loadInterstitial then refuses
                            // to reload because displayed is true until the dismiss callback.
                            interstitialSlots[i].loaded = false;
                            interstitialSlots[i].interstitialAd.show();
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                }
            }
        }
    }

    /**
     * Shows the first loaded activity slot in ScreenActivity rather than AdActivity, with the
     * AUTO_FINISH extra set. No expiry check is made here, so an ad that hasActivityAdReady would
     * reject can still be shown.
     */
    public void showScreenActivityAd() {
        if (activitySlots != null) {
            for (int i = 0; i < activitySlots.length; i++) {
                if (activitySlots[i].loaded) {
                    Analytics.getInstance(mContext).trackEvent("ADSDK_\u5e7f\u544a\u4f4d", activitySlots[i].placementId, "\u6253\u5f00");
                    AdLoader.getInstance(mContext).getEventLogger().logEvent("ADSDK_\u5e7f\u544a\u4f4d", activitySlots[i].placementId, "\u6253\u5f00");
                    activitySlots[i].loaded = false;
                    // The ad, its id and its index reach the activity through static fields, not
                    // the intent. They must be set before startActivity, and they hold only the
                    // most recently launched ad.
                    ScreenActivity.nativeAd = activitySlots[i].nativeAd;
                    ScreenActivity.placementId = activitySlots[i].placementId;
                    ScreenActivity.adIndex = i;
                    Intent intent = new Intent(mContext, ScreenActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required for Android to start an activity from a
                    // context that is not itself an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("AUTO_FINISH", true);
                    mContext.startActivity(intent);
                    break;
                }
            }
        }
    }

    /**
     * Delegates to showActivityAd(int) for the first slot whose loaded flag is set, with no expiry
     * check.
     */
    public void showActivityAd() {
        if (activitySlots != null) {
            for (int i = 0; i < activitySlots.length; i++) {
                if (activitySlots[i].loaded) {
                    showActivityAd(i);
                    break;
                }
            }
        }
    }

    /**
     * Clears loaded before launching AdActivity, so the same ad is not shown twice. A later
     * loadActivityAd call then sees the slot as free and requests a new one.
     */
    public void showActivityAd(int index) {
        if (activitySlots != null && index >= 0 && index < activitySlots.length) {
            if (activitySlots[index].loaded) {
                Analytics.getInstance(mContext).trackEvent("ADSDK_\u5e7f\u544a\u4f4d", activitySlots[index].placementId, "\u6253\u5f00");
                AdLoader.getInstance(mContext).getEventLogger().logEvent("ADSDK_\u5e7f\u544a\u4f4d", activitySlots[index].placementId, "\u6253\u5f00");
                activitySlots[index].loaded = false;
                AdActivity.nativeAd = activitySlots[index].nativeAd;
                AdActivity.placementId = activitySlots[index].placementId;
                AdActivity.adIndex = index;
                Intent intent = new Intent(mContext, AdActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * The AdView and its listener are created only on the first load for the current id.
     * reloadConfig nulls bannerView on an id change, so the next call builds a new one. Every call
     * that gets past the guards issues a new loadAd on the same view.
     */
    public void loadBanner() {
        if (TextUtils.isEmpty(bannerPlacementId) || bannerLoaded || bannerLoading) {
            return;
        }
        if (!bannerEnabled) {
            return;
        }
        // The flag is set before the view exists or loadAd runs, so a second call that comes in
        // during setup returns at the guard.
        bannerLoading = true;

        if (bannerView == null) {
            bannerView = new AdView(mContext, bannerPlacementId, AdSize.BANNER_HEIGHT_50);

            bannerView.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                    // The check compares with the current bannerView, so answers from a view that
                    // reloadConfig discarded leave the flags of the new banner alone. Clicks are
                    // not checked this way.
                    if (ad != bannerView) {
                        return;
                    }
                    bannerLoading = false;
                    bannerLoaded = false;
                    if (listener != null) {
                        listener.onAdFailed(new AdEvent(5), 0, error.getErrorMessage());
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    if (ad != bannerView) {
                        return;
                    }
                    Analytics.getInstance(mContext).trackEvent("ADSDK_\u5e7f\u544a\u4f4d", bannerPlacementId, "\u52a0\u8f7d\u6210\u529f");
                    AdLoader.getInstance(mContext).getEventLogger().logEvent("ADSDK_\u5e7f\u544a\u4f4d", bannerPlacementId, "\u52a0\u8f7d\u6210\u529f");
                    bannerLoaded = true;
                    bannerLoading = false;
                    if (listener != null) {
                        listener.onAdLoaded(new AdEvent(5), 0);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    Analytics.getInstance(mContext).trackEvent("ADSDK_\u5e7f\u544a\u4f4d", bannerPlacementId, "\u70b9\u51fb");
                    AdLoader.getInstance(mContext).getEventLogger().logEvent("ADSDK_\u5e7f\u544a\u4f4d", bannerPlacementId, "\u70b9\u51fb");
                    if (listener != null) {
                        listener.onAdClicked(new AdEvent(5), 0);
                    }
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });
        }

        bannerView.loadAd();
        Analytics.getInstance(mContext).trackEvent("ADSDK_\u5e7f\u544a\u4f4d", bannerPlacementId, "\u8bf7\u6c42");
        AdLoader.getInstance(mContext).getEventLogger().logEvent("ADSDK_\u5e7f\u544a\u4f4d", bannerPlacementId, "\u8bf7\u6c42");
    }

    /**
     * Requests every interstitial slot in order. Each call applies the per-slot guards in
     * loadInterstitial on its own.
     */
    public void loadInterstitials() {
        if (interstitialSlots != null) {
            for (int i = 0; i < interstitialSlots.length; i++) {
                loadInterstitial(i);
            }
        }
    }

    /**
     * Returns early for a bad index, an empty id, a loaded ad that has not yet expired, a request
     * already in flight, an ad on screen, or interstitials disabled. An expired loaded ad passes
     * the guards and is replaced by a new request.
     */
    public void loadInterstitial(final int index) {
        if (interstitialSlots == null || index < 0 || index >= interstitialSlots.length) {
            return;
        }

        // Taken before the guards and stored on the slot only once a request actually starts.
        // onAdLoaded measures load time from it.
        final long requestTime = System.currentTimeMillis();

        final InterstitialSlot interstitialSlot = interstitialSlots[index];
        if (TextUtils.isEmpty(interstitialSlot.id)) {
            return;
        }
        if (interstitialSlot.loaded) {
            if (System.currentTimeMillis() - interstitialSlots[index].loadedTime < AdLoader.expireTime) {
                return;
            }
        }
        if (interstitialSlot.loading) {
            return;
        }
        if (interstitialSlot.displayed) {
            return;
        }
        if (!interstitialEnabled) {
            return;
        }

        interstitialSlot.loading = true;
        interstitialSlot.requestTime = requestTime;
        interstitialSlot.displayed = false;
        // The InterstitialAd and its listener are made once per slot, and later requests reuse
        // them. The listener therefore captures this slot object and index for as long as the slot
        // lives.
        if (interstitialSlot.interstitialAd == null) {
            interstitialSlot.interstitialAd = new InterstitialAd(mContext, interstitialSlot.id);
            interstitialSlot.interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    interstitialSlot.displayed = true;
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // When the ad is closed, displayed is cleared first, so the reload requested
                    // through AdLoader for this index is not stopped by the displayed guard.
                    interstitialSlot.displayed = false;
                    AdLoader.getInstance(mContext).loadInterstitial(index);
                    if (listener != null) {
                        listener.onAdClosed(new AdEvent(7), index);
                    }
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    interstitialSlot.loaded = false;
                    interstitialSlot.loading = false;
                    if (listener != null) {
                        listener.onAdFailed(new AdEvent(7), index, adError.getErrorMessage());
                    }
                    if (AdLoader.getInstance(mContext).isConnected(mContext)) {
                        AdConfig config = AdLoader.getInstance(mContext).getConfig();
                        // Retries right away from inside the callback, and only while the device
                        // is connected. The post-increment compares the old value, so with
                        // maxRetryCount 3 the counts 0, 1 and 2 each allow a retry. After three
                        // retries fail, no more are made until a success resets errorCount to 0.
                        if (interstitialSlot.errorCount++ < config.adSettings.maxRetryCount) {
                            loadInterstitial(index);
                        }
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Only the slot's current InterstitialAd may mark it loaded. loadedTime is the
                    // clock that the readiness and expiry checks use.
                    if (ad == interstitialSlot.interstitialAd) {
                        Analytics.getInstance(mContext).trackEvent("ADSDK_\u5e7f\u544a\u4f4d", interstitialSlot.id, "\u52a0\u8f7d\u6210\u529f");
                        AdLoader.getInstance(mContext).getEventLogger().logEvent("ADSDK_\u5e7f\u544a\u4f4d", interstitialSlot.id, "\u52a0\u8f7d\u6210\u529f");
                        interstitialSlot.loaded = true;
                        interstitialSlot.loading = false;
                        interstitialSlot.errorCount = 0;
                        interstitialSlot.loadedTime = System.currentTimeMillis();
                        if (listener != null) {
                            listener.onAdLoaded(new AdEvent(7), index);
                        }

                        // Whole seconds, cut down by integer division. A load of 2,500 ms is
                        // recorded as 2.
                        long timeSpan = (System.currentTimeMillis() - interstitialSlot.requestTime) / 1000;
                        Analytics.getInstance(mContext).trackTiming("ADSDK_\u5e7f\u544a", "FB\u5168\u5c4f\u52a0\u8f7d\u65f6\u95f4", "" + timeSpan, timeSpan);
                        AdLoader.getInstance(mContext).getEventLogger().logTiming("ADSDK_\u5e7f\u544a", "FB\u5168\u5c4f\u52a0\u8f7d\u65f6\u95f4", timeSpan);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    Analytics.getInstance(mContext).trackEvent("ADSDK_\u5e7f\u544a\u4f4d", interstitialSlot.id, "\u70b9\u51fb");
                    AdLoader.getInstance(mContext).getEventLogger().logEvent("ADSDK_\u5e7f\u544a\u4f4d", interstitialSlot.id, "\u70b9\u51fb");
                    if (listener != null) {
                        listener.onAdClicked(new AdEvent(7), index);
                    }
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    Analytics.getInstance(mContext).trackEvent("ADSDK_\u5e7f\u544a\u4f4d", interstitialSlot.id, "\u663e\u793a");
                    AdLoader.getInstance(mContext).getEventLogger().logEvent("ADSDK_\u5e7f\u544a\u4f4d", interstitialSlot.id, "\u663e\u793a");
                }
            });
        }

        // If loadAd throws, loading stays true, and loadInterstitial ignores this slot until its
        // listener reports back.
        try {
            interstitialSlot.interstitialAd.loadAd();
            Analytics.getInstance(mContext).trackEvent("ADSDK_\u5e7f\u544a\u4f4d", interstitialSlot.id, "\u8bf7\u6c42");
            AdLoader.getInstance(mContext).getEventLogger().logEvent("ADSDK_\u5e7f\u544a\u4f4d", interstitialSlot.id, "\u8bf7\u6c42");
        } catch (Exception e) {
            AdLoader.getInstance(mContext).getEventLogger().logEvent("ADSDK_\u5e7f\u544a", "\u9519\u8bef", e.getMessage());
        }
    }

    public void loadNativeAds() {
        if (nativeSlots != null) {
            for (int i = 0; i < nativeSlots.length; i++) {
                loadNativeAd(i);
            }
        }
    }

    /**
     * Returns early for a bad index, an empty id, a request in flight, native ads disabled, or a
     * slot already loaded; native slots have no expiry. A fresh NativeAd is built for every
     * request, and the views are filled in the container only when it arrives.
     */
    public void loadNativeAd(final int index) {
        if (nativeSlots == null || index < 0 || index >= nativeSlots.length) {
            return;
        }
        final AdSlot adSlot = nativeSlots[index];
        if (TextUtils.isEmpty(adSlot.placementId)) {
            return;
        }
        // A loaded native slot is reloaded only after RefreshTask clears loaded while the
        // container is on screen.
        if (adSlot.loaded) {
            return;
        }
        if (adSlot.loading) {
            return;
        }
        if (!nativeEnabled) {
            return;
        }

        adSlot.loading = true;
        adSlot.loadTime = System.currentTimeMillis();

        // The previous ad is kept aside, so its views stay registered and visible until a
        // replacement has loaded. It is unregistered only in onAdLoaded, just before the container
        // is cleared and refilled.
        final NativeAd previousAd = adSlot.nativeAd;
        adSlot.nativeAd = new NativeAd(mContext, adSlot.placementId);
        adSlot.nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                // An answer for an ad the slot no longer holds (reloadConfig dropped it) is ignored.
                if (ad != adSlot.nativeAd) {
                    return;
                }
                if (error.getErrorCode() == 1002) {
                }
                adSlot.loading = false;
                adSlot.loaded = false;
                if (listener != null) {
                    listener.onAdFailed(new AdEvent(6), index, error.getErrorMessage());
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (ad != adSlot.nativeAd) {
                    return;
                }
                Analytics.getInstance(mContext).trackEvent("ADSDK_\u5e7f\u544a\u4f4d", adSlot.placementId, "\u52a0\u8f7d\u6210\u529f");
                AdLoader.getInstance(mContext).getEventLogger().logEvent("ADSDK_\u5e7f\u544a\u4f4d", adSlot.placementId, "\u52a0\u8f7d\u6210\u529f");
                adSlot.loaded = true;
                adSlot.loading = false;

                if (previousAd != null) {
                    previousAd.unregisterView();
                }

                // The container that getNativeView handed out is emptied and refilled in place, so
                // callers holding it see the new ad without attaching anything again.
                adSlot.container.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(mContext);
                int layoutId = R.layout.native_250_ad_layout;
                // Heights other than 50, 80, 150, 180, 250 and 300 fall back to the 250 layout. A
                // height of 100, for example, gets the 250 layout.
                switch (adSlot.height) {
                    case 50:
                        layoutId = R.layout.native_50_ad_layout;
                        break;
                    case 80:
                        layoutId = R.layout.native_80_ad_layout;
                        break;
                    case 150:
                        layoutId = R.layout.native_150_ad_layout;
                        break;
                    case 180:
                        layoutId = R.layout.native_180_ad_layout;
                        break;
                    case 250:
                        layoutId = R.layout.native_250_ad_layout;
                        break;
                    case 300:
                        layoutId = R.layout.native_300_ad_layout;
                        break;
                }
                View adView = inflater.inflate(layoutId, adSlot.container, false);
                // The configured width is in dp and is turned into pixels unless it equals
                // MATCH_PARENT. A width of 320 at density 2.0 becomes 640 px. Height always wraps
                // its content, and the ad is centred in the container.
                int width = adSlot.width;
                if (width != FrameLayout.LayoutParams.MATCH_PARENT) {
                    width = (int) (width * mContext.getResources().getDisplayMetrics().density);
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                adSlot.container.addView(adView, params);

                View unit = adView.findViewById(R.id.ads_plugin_native_ad_unit);
                AdLoader.getInstance(mContext);
                // The per-index background and text colours come from static arrays on AdLoader.
                // An index beyond an array's length keeps the layout's own colours, and the grey
                // default text colour is applied only when a title colour exists.
                if (AdLoader.backgroundColors != null && index < AdLoader.backgroundColors.length) {
                    unit.setBackgroundColor(AdLoader.backgroundColors[index]);
                }

                int textColor = Color.parseColor("#aaaaaa");
                boolean modifyColor = false;
                if (AdLoader.titleColors != null && index < AdLoader.titleColors.length) {
                    textColor = AdLoader.titleColors[index];
                    modifyColor = true;
                }

                ImageView adIcon = (ImageView) adView.findViewById(R.id.ads_plugin_native_ad_icon);
                TextView adTitle = (TextView) adView.findViewById(R.id.ads_plugin_native_ad_title);
                MediaView adMedia = (MediaView) adView.findViewById(R.id.ads_plugin_native_ad_media);
                TextView adBody = (TextView) adView.findViewById(R.id.ads_plugin_native_ad_body);
                Button adCtaButton = (Button) adView.findViewById(R.id.ads_plugin_native_ad_call_to_action);

                AdConfig config = AdLoader.getInstance(mContext).getConfig();

                // nextInt(100) returns 0 to 99, so a nativeRegisterPercent of 30 makes the whole
                // container clickable on 30 of every 100 loads. In the other cases only the view
                // with the ignore-button id is registered as clickable. A value of 0 never
                // registers the container, and 100 or more always does.
                if (new Random().nextInt(100) < config.adSettings.nativeRegisterPercent) {
                    adSlot.nativeAd.registerViewForInteraction(adSlot.container);
                } else {
                    List<View> clickableViews = new ArrayList<>();
                    View ignoreButton = adView.findViewById(R.id.ads_plugin_ignore_btn);
                    clickableViews.add(ignoreButton);
                    adSlot.nativeAd.registerViewForInteraction(adSlot.container, clickableViews);
                }

                if (adTitle != null) {
                    adTitle.setText(adSlot.nativeAd.getAdTitle());
                    if (modifyColor) {
                        adTitle.setTextColor(textColor);
                    }
                }
                if (adBody != null) {
                    adBody.setText(adSlot.nativeAd.getAdBody());
                    if (modifyColor) {
                        adBody.setTextColor(textColor);
                    }
                }
                if (adCtaButton != null) {
                    adCtaButton.setText(adSlot.nativeAd.getAdCallToAction());
                }

                NativeAd.Image adIconImage = adSlot.nativeAd.getAdIcon();
                if (adIcon != null) {
                    if (adIconImage != null) {
                        NativeAd.downloadAndDisplayImage(adIconImage, adIcon);
                    }
                }

                if (adMedia != null) {
                    adMedia.setNativeAd(adSlot.nativeAd);
                }

                LinearLayout adChoicesContainer = (LinearLayout) adView.findViewById(R.id.ads_plugin_ad_choices_container);
                if (adChoicesContainer != null) {
                    AdChoicesView adChoicesView = new AdChoicesView(mContext, adSlot.nativeAd, true);
                    adChoicesContainer.addView(adChoicesView);
                }

                if (listener != null) {
                    listener.onAdLoaded(new AdEvent(6), index);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                Analytics.getInstance(mContext).trackEvent("ADSDK_\u5e7f\u544a\u4f4d", adSlot.placementId, "\u70b9\u51fb");
                AdLoader.getInstance(mContext).getEventLogger().logEvent("ADSDK_\u5e7f\u544a\u4f4d", adSlot.placementId, "\u70b9\u51fb");
                if (listener != null) {
                    listener.onAdClicked(new AdEvent(6), index);
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        adSlot.nativeAd.loadAd();
        Analytics.getInstance(mContext).trackEvent("ADSDK_\u5e7f\u544a\u4f4d", adSlot.placementId, "\u8bf7\u6c42");
        AdLoader.getInstance(mContext).getEventLogger().logEvent("ADSDK_\u5e7f\u544a\u4f4d", adSlot.placementId, "\u8bf7\u6c42");
    }

    public void loadNativeCards() {
        if (nativeCardSlots != null) {
            for (int i = 0; i < nativeCardSlots.length; i++) {
                loadNativeCard(i);
            }
        }
    }

    /**
     * Works like loadNativeAd for the card slots, with its own enable flag and register percent.
     * Cards have no RefreshTask and no expiry, so once loaded, a card slot is requested again only
     * after reloadConfig resets it.
     */
    public void loadNativeCard(final int index) {
        if (nativeCardSlots == null || index < 0 || index >= nativeCardSlots.length) {
            return;
        }
        final AdSlot adSlot = nativeCardSlots[index];
        if (TextUtils.isEmpty(adSlot.placementId)) {
            return;
        }
        // Nothing in the card path clears loaded after success, so this guard keeps the first
        // loaded card in place.
        if (adSlot.loaded) {
            return;
        }
        if (adSlot.loading) {
            return;
        }
        if (!nativeCardEnabled) {
            return;
        }

        adSlot.loading = true;
        adSlot.loadTime = System.currentTimeMillis();

        adSlot.nativeAd = new NativeAd(mContext, adSlot.placementId);
        adSlot.nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                // An answer for an ad the slot no longer holds (reloadConfig dropped it) is ignored.
                if (ad != adSlot.nativeAd) {
                    return;
                }
                if (error.getErrorCode() == 1002) {
                }
                adSlot.loading = false;
                adSlot.loaded = false;
                if (listener != null) {
                    listener.onAdFailed(new AdEvent(9), index, error.getErrorMessage());
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (ad != adSlot.nativeAd) {
                    return;
                }
                Analytics.getInstance(mContext).trackEvent("ADSDK_\u5e7f\u544a\u4f4d", adSlot.placementId, "\u52a0\u8f7d\u6210\u529f");
                AdLoader.getInstance(mContext).getEventLogger().logEvent("ADSDK_\u5e7f\u544a\u4f4d", adSlot.placementId, "\u52a0\u8f7d\u6210\u529f");
                adSlot.loaded = true;
                adSlot.loading = false;

                if (adSlot.nativeAd != null) {
                    adSlot.nativeAd.unregisterView();
                }

                adSlot.container.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(mContext);
                // Every card uses the 50 layout at full width, whatever the config says, since
                // card slots carry no size.
                View adView = inflater.inflate(R.layout.native_50_ad_layout, adSlot.container, false);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                adSlot.container.addView(adView, params);

                ImageView adIcon = (ImageView) adView.findViewById(R.id.ads_plugin_native_ad_icon);
                TextView adTitle = (TextView) adView.findViewById(R.id.ads_plugin_native_ad_title);
                TextView adBody = (TextView) adView.findViewById(R.id.ads_plugin_native_ad_body);
                Button adCtaButton = (Button) adView.findViewById(R.id.ads_plugin_native_ad_call_to_action);

                AdConfig config = AdLoader.getInstance(mContext).getConfig();

                // The same random split as for native views, but decided by
                // nativeCardRegisterPercent.
                if (new Random().nextInt(100) < config.adSettings.nativeCardRegisterPercent) {
                    adSlot.nativeAd.registerViewForInteraction(adSlot.container);
                } else {
                    List<View> clickableViews = new ArrayList<>();
                    View ignoreButton = adView.findViewById(R.id.ads_plugin_ignore_btn);
                    clickableViews.add(ignoreButton);
                    adSlot.nativeAd.registerViewForInteraction(adSlot.container, clickableViews);
                }

                if (adTitle != null) {
                    adTitle.setText(adSlot.nativeAd.getAdTitle());
                }
                if (adBody != null) {
                    adBody.setText(adSlot.nativeAd.getAdBody());
                }
                if (adCtaButton != null) {
                    adCtaButton.setText(adSlot.nativeAd.getAdCallToAction());
                }

                NativeAd.Image adIconImage = adSlot.nativeAd.getAdIcon();
                if (adIcon != null) {
                    if (adIconImage != null) {
                        NativeAd.downloadAndDisplayImage(adIconImage, adIcon);
                    }
                }

                LinearLayout adChoicesContainer = (LinearLayout) adView.findViewById(R.id.ads_plugin_ad_choices_container);
                if (adChoicesContainer != null) {
                    AdChoicesView adChoicesView = new AdChoicesView(mContext, adSlot.nativeAd, true);
                    adChoicesContainer.addView(adChoicesView);
                }

                if (listener != null) {
                    listener.onAdLoaded(new AdEvent(9), index);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                Analytics.getInstance(mContext).trackEvent("ADSDK_\u5e7f\u544a\u4f4d", adSlot.placementId, "\u70b9\u51fb");
                AdLoader.getInstance(mContext).getEventLogger().logEvent("ADSDK_\u5e7f\u544a\u4f4d", adSlot.placementId, "\u70b9\u51fb");
                if (listener != null) {
                    listener.onAdClicked(new AdEvent(9), index);
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        adSlot.nativeAd.loadAd();
        Analytics.getInstance(mContext).trackEvent("ADSDK_\u5e7f\u544a\u4f4d", adSlot.placementId, "\u8bf7\u6c42");
        AdLoader.getInstance(mContext).getEventLogger().logEvent("ADSDK_\u5e7f\u544a\u4f4d", adSlot.placementId, "\u8bf7\u6c42");
    }

    public void loadActivityAds() {
        if (activitySlots != null) {
            for (int i = 0; i < activitySlots.length; i++) {
                loadActivityAd(i);
            }
        }
    }

    /**
     * Builds no views. It only fetches the NativeAd, and showActivityAd or showScreenActivityAd
     * later hands it to an activity. Unlike native views, a loaded activity ad becomes eligible
     * for a fresh request once it is older than AdLoader.expireTime.
     */
    public void loadActivityAd(final int index) {
        if (activitySlots == null || index < 0 || index >= activitySlots.length) {
            return;
        }
        final AdSlot adSlot = activitySlots[index];
        if (TextUtils.isEmpty(adSlot.placementId)) {
            return;
        }
        // The age is measured from loadTime, which is the time of the last request, so an expired
        // ad is replaced even though it was never shown.
        if (adSlot.loaded) {
            if (System.currentTimeMillis() - adSlot.loadTime < AdLoader.expireTime) {
                return;
            }
        }
        if (adSlot.loading) {
            return;
        }
        if (!activityAdEnabled) {
            return;
        }

        adSlot.loading = true;
        // loadTime marks the request start, and the readiness checks on activity slots measure age
        // from it.
        adSlot.loadTime = System.currentTimeMillis();

        adSlot.nativeAd = new NativeAd(mContext, adSlot.placementId);
        adSlot.nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                // An answer for an ad the slot no longer holds (reloadConfig dropped it) is ignored.
                if (ad != adSlot.nativeAd) {
                    return;
                }
                if (error.getErrorCode() == 1002) {
                }
                adSlot.loading = false;
                adSlot.loaded = false;
                if (listener != null) {
                    listener.onAdFailed(new AdEvent(8), index, error.getErrorMessage());
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (ad != adSlot.nativeAd) {
                    return;
                }
                Analytics.getInstance(mContext).trackEvent("ADSDK_\u5e7f\u544a\u4f4d", adSlot.placementId, "\u52a0\u8f7d\u6210\u529f");
                AdLoader.getInstance(mContext).getEventLogger().logEvent("ADSDK_\u5e7f\u544a\u4f4d", adSlot.placementId, "\u52a0\u8f7d\u6210\u529f");
                adSlot.loaded = true;
                adSlot.loading = false;
                if (listener != null) {
                    listener.onAdLoaded(new AdEvent(8), index);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                Analytics.getInstance(mContext).trackEvent("ADSDK_\u5e7f\u544a\u4f4d", adSlot.placementId, "\u70b9\u51fb");
                AdLoader.getInstance(mContext).getEventLogger().logEvent("ADSDK_\u5e7f\u544a\u4f4d", adSlot.placementId, "\u70b9\u51fb");
                if (listener != null) {
                    listener.onAdClicked(new AdEvent(8), index);
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        adSlot.nativeAd.loadAd();
        Analytics.getInstance(mContext).trackEvent("ADSDK_\u5e7f\u544a\u4f4d", adSlot.placementId, "\u8bf7\u6c42");
        AdLoader.getInstance(mContext).getEventLogger().logEvent("ADSDK_\u5e7f\u544a\u4f4d", adSlot.placementId, "\u8bf7\u6c42");
    }

    /**
     * State for one interstitial placement, created by the constructor or reloadConfig and mutated
     * by loadInterstitial and its listener.
     */
    class InterstitialSlot {

        public String id;
        public InterstitialAd interstitialAd;
        /**
         * displayed stays true between the display and dismiss callbacks and blocks new requests
         * for the slot during that time.
         */
        public boolean loaded, loading, displayed;
        public int errorCount;
        /**
         * loadedTime is set on success and decides expiry. requestTime is set when a request
         * starts and is used only to measure how long the load took.
         */
        public long loadedTime, requestTime;

        private InterstitialSlot() {
        }
    }

    /**
     * Shared state for native, card and activity placements. The container outlives individual ads
     * and is refilled on each native or card load.
     */
    class AdSlot {

        private String placementId;
        private NativeAd nativeAd;
        private MyFrameLayout container;
        /**
         * refreshScheduled is set by getNativeView and cleared only when RefreshTask starts a
         * reload, so at most one refresh chain runs per slot.
         */
        private boolean loaded, loading, refreshScheduled;
        /**
         * The time the last request started, not the time it finished.
         */
        private long loadTime;
        /**
         * Sizes in dp from the native config; card and activity slots leave both at 0.
         */
        private int width, height;

        private AdSlot() {
        }
    }

    /**
     * Timer for a native slot, posted on the slot's container. It reloads the ad once the
     * container is showing and the ad is at least refreshDelay old, and otherwise checks again
     * every second.
     */
    class RefreshTask implements Runnable {

        private AdSlot slot;
        private int index;

        public RefreshTask(AdSlot slot, int index) {
            this.slot = slot;
            this.index = index;
        }

        @Override
        public void run() {
            // Both conditions must hold. An off-screen container is not refreshed, however old its
            // ad is, so a hidden view keeps its current ad.
            if (slot.container.isShown() && (System.currentTimeMillis() - slot.loadTime) >= AdLoader.refreshDelay) {
                slot.loaded = false;
                slot.loading = false;
                // The flags are cleared so that loadNativeAd's guards let the request through.
                // Clearing refreshScheduled means the next refresh cycle starts only when
                // getNativeView is called again.
                slot.refreshScheduled = false;
                loadNativeAd(index);
            } else {
                // The retry is posted on whatever container the slot holds at run time, one second
                // later, and keeps going until the refresh conditions are met.
                if (slot.refreshScheduled) {
                    slot.container.postDelayed(new RefreshTask(slot, index), 1000);
                }
            }
        }
    }
}
