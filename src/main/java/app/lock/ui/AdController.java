/*
 * Loads, caches and shows AdMob ads for one screen: a main banner, per-index slots that each pair
 * a sized banner with a native express ad, and a set of interstitial slots, all built from the ad
 * config held by AdLoader. Each load method runs the same guards in order: a unit ID is required,
 * an already-loaded ad is reused, an in-flight request is left alone until RELOAD_INTERVAL_MS
 * passes, and the matching enable switch must be on. SDK listener callbacks update the slot's
 * loading and ready flags, report to the AdEventListener with type codes 1–4, and log the same
 * event to two analytics sinks. Call refreshConfig after the config changes so slot arrays match
 * it again.
 */
package app.lock.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

/**
 * 广告控制类，作为View调用广告的统一入口
 */
public class AdController {

	// ------------------------------------------------------------
	// Member

	private Context mContext;


	// 主BANNER广告
	private String adUnitId;
	/**
	 * Created lazily by loadMainBanner and reused for later requests. refreshConfig nulls it when
	 * the main unit ID changes, so the next load builds a fresh AdView. onResume and onPause
	 * forward to it only once it exists.
	 */
	private AdView bannerView;
	/**
	 * If this is still set after RELOAD_INTERVAL_MS has passed since bannerLoadTime, the request
	 * counts as stale and loadMainBanner sends a new one.
	 */
	private boolean bannerLoading;
	/**
	 * Once true, loadMainBanner returns early. Only a later load failure or a main unit ID change
	 * in refreshConfig clears it.
	 */
	private boolean bannerLoaded;
	private long bannerLoadTime;
	// Admob的BANNER及原生广告
	private NativeSlot[] bannerSlots;
	// Admob的插页广告
	private InterstitialSlot[] interstitialSlots;

	/**
	 * All four switches start false, so every load method returns without a request until its
	 * setter turns it on.
	 */
	private boolean mainBannerEnabled;
	private boolean bannerEnabled;
	private boolean nativeEnabled;
	private boolean interstitialEnabled;

	// 广告事件监听
	private AdEventListener eventListener;

	// ------------------------------------------------------------
	// 内部对象

	class NativeSlot {
		/**
		 * A slot pairs a banner view and a native view under one index. Both views take their size
		 * from the native config entry. If the banners config has no entry for the index, the
		 * banner falls back to the main banner unit ID.
		 */
		public NativeExpressAdView nativeView;
		private AdView bannerView;
		private String nativeUnitId;
		private String bannerUnitId;
		private boolean bannerReady;
		private boolean nativeReady;
		private boolean bannerLoading;
		private boolean nativeLoading;
		private long nativeLoadTime;
		private long bannerLoadTime;
		/**
		 * Set by getNativeView so that each slot runs only one NativeRefreshTask chain. The task
		 * clears it when it triggers a reload.
		 */
		private boolean refreshScheduled;
		private int width;
		private int height;

		private NativeSlot() {
		}
	}

	/**
	 * loaded together with loadedTime decides expiry. errorCount caps automatic retries after
	 * failures and is reset when the ad is closed.
	 */
	class InterstitialSlot {
		public InterstitialAd interstitialAd;
		public boolean loaded;
		public boolean loading;
		public long loadStartTime;
		public long loadedTime;
		public int errorCount;
		public String id;

		private InterstitialSlot() {
		}
	}

	/**
	 * 构造函数
	 */
	public AdController(Context context) {
		// 初始化广告位单元ID
		mContext = context;
		AdConfig config = AdLoader.getInstance(mContext).getConfig();
		adUnitId = config.mainBanner.adUnitId;
		// The slot count comes from count, but IDs are read from slots[i], so the slots array must
		// hold at least count entries.
		if (config.interstitial.count > 0 && config.interstitial.slots != null) {
			interstitialSlots = new InterstitialSlot[config.interstitial.count];
			for (int i = 0; i < interstitialSlots.length; i++) {
				interstitialSlots[i] = new InterstitialSlot();
				interstitialSlots[i].id = config.interstitial.slots[i].id;
			}
		}
		if (config.natives.count > 0 && config.natives.slots != null) {
			bannerSlots = new NativeSlot[config.natives.count];
			for (int i = 0; i < bannerSlots.length; i++) {
				bannerSlots[i] = new NativeSlot();
				// Banner IDs pair with native slots by index. For example, 3 native entries and 2
				// banner entries give slots 0 and 1 their own banner IDs, while slot 2 uses the
				// main banner ID.
				if (config.banners.count > 0 && config.banners != null && i < config.banners.count) {
					bannerSlots[i].bannerUnitId = config.banners.slots[i].id;
				} else {
					bannerSlots[i].bannerUnitId = adUnitId;
				}
				bannerSlots[i].nativeUnitId = config.natives.slots[i].id;
				bannerSlots[i].width = config.natives.slots[i].width;
				bannerSlots[i].height = config.natives.slots[i].height;
			}
		}
	}
	
	/**
	 * 按最新配置更新广告位，单元ID变化的广告位重新创建
	 */
	public void refreshConfig() {
		AdConfig config = AdLoader.getInstance(mContext).getConfig();
		// Only this state is reset here. The next loadMainBanner call sees a null view and builds
		// a new one for the new ID.
		if (!adUnitId.equals(config.mainBanner.adUnitId)) {
			adUnitId = config.mainBanner.adUnitId;
			bannerView = null;
			bannerLoaded = false;
			bannerLoading = false;
		}
		if (config.interstitial.count > 0 && config.interstitial.slots != null) {
			// A count change (or no slots yet) rebuilds every slot and discards any loaded ads. With
			// an equal count, only slots whose ID changed are replaced.
			if (interstitialSlots == null || interstitialSlots.length != config.interstitial.count) {
				interstitialSlots = new InterstitialSlot[config.interstitial.count];
				for (int i = 0; i < interstitialSlots.length; i++) {
					interstitialSlots[i] = new InterstitialSlot();
					interstitialSlots[i].id = config.interstitial.slots[i].id;
				}
			} else {
				for (int i = 0; i < interstitialSlots.length; i++) {
					if (!interstitialSlots[i].id.equals(config.interstitial.slots[i].id)) {
						interstitialSlots[i] = new InterstitialSlot();
						interstitialSlots[i].id = config.interstitial.slots[i].id;
					}
				}
			}
		}
		if (config.natives.count > 0 && config.natives.slots != null) {
			// Same rule as for interstitials. In the in-place branch only the native ID is
			// compared, so a slot whose native ID is unchanged keeps its old banner ID and size.
			if (bannerSlots == null || bannerSlots.length != config.natives.count) {
				bannerSlots = new NativeSlot[config.natives.count];
				for (int i = 0; i < bannerSlots.length; i++) {
					bannerSlots[i] = new NativeSlot();
					if (config.banners.count > 0 && config.banners != null && i < config.banners.count) {
						bannerSlots[i].bannerUnitId = config.banners.slots[i].id;
					} else {
						bannerSlots[i].bannerUnitId = adUnitId;
					}
					bannerSlots[i].nativeUnitId = config.natives.slots[i].id;
					bannerSlots[i].width = config.natives.slots[i].width;
					bannerSlots[i].height = config.natives.slots[i].height;
				}
			} else {
				for (int i = 0; i < bannerSlots.length; i++) {
					if (!bannerSlots[i].nativeUnitId.equals(config.natives.slots[i].id)) {
						bannerSlots[i] = new NativeSlot();
						if (config.banners.count > 0 && config.banners != null && i < config.banners.count) {
							bannerSlots[i].bannerUnitId = config.banners.slots[i].id;
						} else {
							bannerSlots[i].bannerUnitId = adUnitId;
						}
						bannerSlots[i].nativeUnitId = config.natives.slots[i].id;
						bannerSlots[i].width = config.natives.slots[i].width;
						bannerSlots[i].height = config.natives.slots[i].height;
					}
				}
			}
		}
	}

	/**
	 * 设置广告监听器
	 */
	public void setEventListener(AdEventListener listener) {
		eventListener = listener;
	}

	/**
	 * 恢复调用
	 */
	public void onResume() {
		if (bannerView != null) {
			bannerView.resume();
		}
	}

	/**
	 * 暂停调用
	 */
	public void onPause() {
		if (bannerView != null) {
			bannerView.pause();
		}
	}

	/**
	 * 设置是否允许主BANNER
	 */
	public void setMainBannerEnabled(boolean enabled) {
		mainBannerEnabled = enabled;
	}

	/**
	 * 设置是否允许BANNER广告
	 */
	public void setBannerEnabled(boolean enabled) {
		bannerEnabled = enabled;
	}

	/**
	 * 设置是否允许原生广告
	 */
	public void setNativeEnabled(boolean enabled) {
		nativeEnabled = enabled;
	}

	/**
	 * 设置是否允许插页广告
	 */
	public void setInterstitialEnabled(boolean enabled) {
		interstitialEnabled = enabled;
	}

	/**
	 * 查看广告位的广告是否就绪
	 */
	public boolean isBannerReady(int index) {
		// Out-of-range or missing slots report false instead of throwing. isNativeReady and
		// getBannerView use the same bounds check.
		if (bannerSlots != null && index < bannerSlots.length && index >= 0) {
			return bannerSlots[index].bannerReady;
		} else {
			return false;
		}
	}

	/**
	 * 查看广告位的广告是否就绪
	 */
	public boolean isNativeReady(int index) {
		if (bannerSlots != null && index < bannerSlots.length && index >= 0) {
			return bannerSlots[index].nativeReady;
		} else {
			return false;
		}
	}

	/**
	 * 查看是否存在任一有缓存的广告位
	 */
	public boolean isAnyInterstitialReady() {
		// A slot counts as ready only if it is loaded and younger than INTERSTITIAL_EXPIRY_MS. An
		// ad checked exactly that long after loading is already stale, because the test is strict.
		for (int i = 0; interstitialSlots != null && i < interstitialSlots.length; i++) {
			if (interstitialSlots[i].loaded) {
				long now = System.currentTimeMillis();
				if (now - interstitialSlots[i].loadedTime < AdLoader.INTERSTITIAL_EXPIRY_MS) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 查看广告位的广告是否就绪
	 */
	public boolean isInterstitialReady(int index) {
		if (interstitialSlots != null && index < interstitialSlots.length && index >= 0) {
			if (interstitialSlots[index].loaded) {
				long now = System.currentTimeMillis();
				if (now - interstitialSlots[index].loadedTime < AdLoader.INTERSTITIAL_EXPIRY_MS) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * 取得广告位的BANNER对象
	 */
	public View getBannerView(int index) {
		if (bannerSlots != null && index < bannerSlots.length && index >= 0) {
			return bannerSlots[index].bannerView;
		} else {
			return null;
		}
	}

	/**
	 * 取得原生广告，自动广告刷新
	 */
	public View getNativeView(int index) {
		NativeExpressAdView result = null;

		// The refresh task posts on slot.nativeView, so loadNative must already have created that
		// view for this index.
		if (null != bannerSlots && index < bannerSlots.length && index >= 0) {
			NativeSlot slot = bannerSlots[index];
			// Only the first call per cycle schedules a refresh; later calls just return the same
			// view until the task clears the flag.
			if (!slot.refreshScheduled) {
				slot.refreshScheduled = true;
				slot.nativeView.postDelayed(new NativeRefreshTask(slot, index), AdLoader.NATIVE_REFRESH_DELAY_MS);
			}
			result = slot.nativeView;
		}

		return result;
	}

	/**
	 * 显示任一插页广告
	 */
	public void showInterstitial() {
		for (int i = 0; interstitialSlots != null && i < interstitialSlots.length; i++) {
			// Readiness here comes from the SDK's isLoaded, not from the slot's loaded flag or its
			// expiry. The first loaded slot in index order is shown, and the loop then stops.
			if (interstitialSlots[i].interstitialAd != null && interstitialSlots[i].interstitialAd.isLoaded()) {
				try {
					showInterstitial(i);
				} catch (Exception e) {
					// 这里吞掉异常
				}
				break;
			}
		}
	}

	/**
	 * 显示特定插页广告
	 */
	public void showInterstitial(int index) {
		for (int i = 0; interstitialSlots != null && i < interstitialSlots.length; i++) {
			// The loop only locates index, so an out-of-range index or an unloaded ad shows
			// nothing.
			if (i == index && interstitialSlots[i].interstitialAd != null && interstitialSlots[i].interstitialAd.isLoaded()) {
				try {
					Analytics.getInstance(mContext).logEvent("ADSDK_广告位", interstitialSlots[index].id, "打开");
					AdLoader.getInstance(mContext).getAnalytics().logEvent("ADSDK_广告位", interstitialSlots[index].id, "打开");
					// loaded is cleared before show, so ready checks return false while the ad is
					// open. onAdClosed then starts a reload.
					interstitialSlots[i].loaded = false;
					interstitialSlots[i].interstitialAd.show();
				} catch (Exception e) {
					// 这里吞掉异常
				}
				break;
			}
		}
	}

	/**
	 * 加载主BANNER广告
	 */
	public void loadMainBanner() {
		// An empty unit ID or an already-loaded banner ends the call before any timing or switch
		// checks run.
		if (TextUtils.isEmpty(adUnitId) || bannerLoaded) {
			return;
		}

		// 正在请求且未超过重试间隔时，不重复请求
		if (bannerLoading) {
			long now = System.currentTimeMillis();
			if (now - bannerLoadTime < AdLoader.RELOAD_INTERVAL_MS) {
				return;
			}
		}

		// 如开关关闭，不发送请求
		if (mainBannerEnabled == false) {
			return;
		}

		// Flags are set before the request so that a second call within RELOAD_INTERVAL_MS is
		// ignored.
		bannerLoading = true;
		bannerLoadTime = System.currentTimeMillis();

		if (bannerView == null) {
			bannerView = new AdView(mContext);
			bannerView.setAdUnitId(adUnitId);
			bannerView.setAdSize(AdSize.BANNER);

			bannerView.setAdListener(new AdListener() {

				@Override
				public void onAdLeftApplication() {
					Analytics.getInstance(mContext).logEvent("ADSDK_广告位", adUnitId, "点击");
					AdLoader.getInstance(mContext).getAnalytics().logEvent("ADSDK_广告位", adUnitId, "点击");
					if (eventListener != null) {
						eventListener.onAdClicked(new AdEvent(1), 0);
					}
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					bannerLoading = false;
					bannerLoaded = false;
					if (eventListener != null) {
						eventListener.onAdFailed(new AdEvent(1), 0, errorName(errorCode));
					}
				}

				@Override
				public void onAdLoaded() {
					bannerLoaded = true;
					bannerLoading = false;
					if (eventListener != null) {
						eventListener.onAdLoaded(new AdEvent(1), 0);
					}
					Analytics.getInstance(mContext).logEvent("ADSDK_广告位", adUnitId, "加载成功");
					AdLoader.getInstance(mContext).getAnalytics().logEvent("ADSDK_广告位", adUnitId, "加载成功");
				}

			});

		}
		// Every request that gets past the guards sends a new AdRequest on the same view. The
		// listener is attached only once, when the view is created.
		AdRequest adRequest = new AdRequest.Builder().build();
		bannerView.loadAd(adRequest);
		Analytics.getInstance(mContext).logEvent("ADSDK_广告位", adUnitId, "请求");
		AdLoader.getInstance(mContext).getAnalytics().logEvent("ADSDK_广告位", adUnitId, "请求");
	}

	/**
	 * 加载全部插页广告
	 */
	public void loadAllInterstitials() {
		for (int i = 0; interstitialSlots != null && i < interstitialSlots.length; i++) {
			loadInterstitial(i);
		}
	}

	/**
	 * 加载广告位广告，加载失败时允许重试
	 */
	public void loadInterstitial(final int index) {
		if (interstitialSlots == null || index < 0 || index >= interstitialSlots.length) {
			return;
		}

		// now is captured once and used for the loading-interval test below. The expiry test reads
		// the clock again.
		long now = System.currentTimeMillis();
		final InterstitialSlot slot = interstitialSlots[index];

		if (TextUtils.isEmpty(slot.id)) {
			return;
		}
		// 已有未过期的缓存广告时，不重复请求
		if (slot.loaded) {
			long curMillis = System.currentTimeMillis();
			if (curMillis - slot.loadedTime < AdLoader.INTERSTITIAL_EXPIRY_MS) {
				return;
			}
		}
		// 正在请求且未超过重试间隔时，不重复请求
		if (slot.loading) {
			if (now - slot.loadStartTime < AdLoader.RELOAD_INTERVAL_MS) {
				return;
			}
		}

		// The switch is checked after the cache and in-flight tests, so a disabled controller
		// still returns early for those cases without a request.
		if (interstitialEnabled == false) {
			return;
		}

		slot.loading = true;
		slot.loadStartTime = now;

		// The listener captures this slot object and its index. A slot replaced by refreshConfig
		// therefore keeps updating the old object, not the new one.
		if (slot.interstitialAd == null) {
			slot.interstitialAd = new InterstitialAd(mContext);
			slot.interstitialAd.setAdUnitId(slot.id);
			slot.interstitialAd.setAdListener(new AdListener() {

				@Override
				public void onAdLeftApplication() {
					Analytics.getInstance(mContext).logEvent("ADSDK_广告位", slot.id, "点击");
					AdLoader.getInstance(mContext).getAnalytics().logEvent("ADSDK_广告位", slot.id, "点击");
					if (eventListener != null) {
						eventListener.onAdClicked(new AdEvent(4), index);
					}
				}

				@Override
				public void onAdClosed() {
					// Closing resets the retry budget and clears both flags so the reload handed
					// to AdLoader for this index can pass the guards.
					slot.errorCount = 0;
					slot.loaded = false;
					slot.loading = false;
					AdLoader.getInstance(mContext).loadInterstitial(index);
					if (eventListener != null) {
						eventListener.onAdClosed(new AdEvent(4), index);
					}
				}

				@Override
				public void onAdLoaded() {
					slot.loaded = true;
					slot.loading = false;
					slot.loadedTime = System.currentTimeMillis();
					if (eventListener != null) {
						eventListener.onAdLoaded(new AdEvent(4), index);
					}
					// Elapsed time is in whole seconds by integer division; for example, 2500 ms
					// logs as 2.
					long spend = (System.currentTimeMillis() - slot.loadStartTime) / 1000;
					Analytics.getInstance(mContext).logTiming("ADSDK_广告", "Admob全屏加载时间", spend + "", spend);
					AdLoader.getInstance(mContext).getAnalytics().logTiming("ADSDK_广告", "Admob全屏加载时间", spend);
					Analytics.getInstance(mContext).logEvent("ADSDK_广告位", slot.id, "加载成功");
					AdLoader.getInstance(mContext).getAnalytics().logEvent("ADSDK_广告位", slot.id, "加载成功");
				}

				@Override
				public void onAdOpened() {
					Analytics.getInstance(mContext).logEvent("ADSDK_广告位", slot.id, "显示");
					AdLoader.getInstance(mContext).getAnalytics().logEvent("ADSDK_广告位", slot.id, "显示");
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					slot.loaded = false;
					slot.loading = false;
					if (eventListener != null) {
						eventListener.onAdFailed(new AdEvent(4), index, errorName(errorCode));
					}

					if (AdLoader.getInstance(mContext).isNetworkAvailable(mContext)) {
						AdConfig config = AdLoader.getInstance(mContext).getConfig();
						// Post-increment compares before counting. With maxRetries 3, failures at
						// counts 0, 1 and 2 retry, and the fourth failure stops. The retry passes
						// the loading guard because loading was just cleared. When no network is
						// available, nothing is retried.
						if (slot.errorCount++ < config.retry.maxRetries) {
							loadInterstitial(index);
						}
					}
				}

			});

		}
		AdRequest adRequest = new AdRequest.Builder().build();
		slot.interstitialAd.loadAd(adRequest);
		Analytics.getInstance(mContext).logEvent("ADSDK_广告位", slot.id, "请求");
		AdLoader.getInstance(mContext).getAnalytics().logEvent("ADSDK_广告位", slot.id, "请求");
	}

	/**
	 * 加载全部BANNER广告
	 */
	public void loadAllBanners() {
		for (int i = 0; bannerSlots != null && i < bannerSlots.length; i++) {
			loadBanner(i);
		}
	}

	/**
	 * 加载广告位的BANNER对象，仅允许载入一次
	 */
	public void loadBanner(final int index) {
		// The banner half of a slot follows the same guard order as the main banner, but its state
		// lives in the slot.
		if (bannerSlots == null || index < 0 || index >= bannerSlots.length) {
			return;
		}

		final NativeSlot slot = bannerSlots[index];

		// A ready banner is never reloaded here. There is no refresh path for banners, so each
		// slot loads once unless a load fails.
		if (TextUtils.isEmpty(slot.bannerUnitId) || slot.bannerReady) {
			return;
		}

		// 正在请求且未超过重试间隔时，不重复请求
		if (slot.bannerLoading) {
			long now = System.currentTimeMillis();
			if (now - slot.bannerLoadTime < AdLoader.RELOAD_INTERVAL_MS) {
				return;
			}
		}

		// 如开关关闭，不发送请求
		if (bannerEnabled == false) {
			return;
		}

		slot.bannerLoading = true;
		slot.bannerLoadTime = System.currentTimeMillis();

		if (slot.bannerView == null) {
			slot.bannerView = new AdView(mContext);
			slot.bannerView.setAdUnitId(slot.bannerUnitId);
			// The banner uses the native slot's width and height instead of a standard banner
			// size.
			slot.bannerView.setAdSize(new AdSize(slot.width, slot.height));

			slot.bannerView.setAdListener(new AdListener() {

				@Override
				public void onAdLeftApplication() {
					Analytics.getInstance(mContext).logEvent("ADSDK_广告位", slot.bannerUnitId, "点击");
					AdLoader.getInstance(mContext).getAnalytics().logEvent("ADSDK_广告位", slot.bannerUnitId, "点击");
					if (eventListener != null) {
						eventListener.onAdClicked(new AdEvent(2), index);
					}
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					slot.bannerLoading = false;
					// A failure leaves bannerReady false and clears loading, so the next
					// loadBanner call retries at once without waiting for the interval.
					slot.bannerReady = false;
					if (eventListener != null) {
						eventListener.onAdFailed(new AdEvent(2), index, errorName(errorCode));
					}
				}

				@Override
				public void onAdLoaded() {
					Analytics.getInstance(mContext).logEvent("ADSDK_广告位", slot.bannerUnitId, "加载成功");
					AdLoader.getInstance(mContext).getAnalytics().logEvent("ADSDK_广告位", slot.bannerUnitId, "加载成功");
					slot.bannerReady = true;
					slot.bannerLoading = false;
					if (eventListener != null) {
						eventListener.onAdLoaded(new AdEvent(2), index);
					}
				}

			});

		}
		AdRequest adRequest = new AdRequest.Builder().build();
		slot.bannerView.loadAd(adRequest);
		Analytics.getInstance(mContext).logEvent("ADSDK_广告位", slot.bannerUnitId, "请求");
		AdLoader.getInstance(mContext).getAnalytics().logEvent("ADSDK_广告位", slot.bannerUnitId, "请求");
	}

	/**
	 * 加载全部原生广告
	 */
	public void loadAllNatives() {
		for (int i = 0; bannerSlots != null && i < bannerSlots.length; i++) {
			loadNative(i);
		}
	}

	/**
	 * 加载原生广告，仅允许载入一次
	 */
	public void loadNative(final int index) {
		if (bannerSlots == null || index < 0 || index >= bannerSlots.length) {
			return;
		}

		final NativeSlot slot = bannerSlots[index];

		// nativeReady blocks reloads. Only NativeRefreshTask clears it to force a new request.
		if (TextUtils.isEmpty(slot.nativeUnitId) || slot.nativeReady) {
			return;
		}

		// 正在请求且未超过重试间隔时，不重复请求
		if (slot.nativeLoading) {
			long now = System.currentTimeMillis();
			if (now - slot.nativeLoadTime < AdLoader.RELOAD_INTERVAL_MS) {
				return;
			}
		}

		// 如开关关闭，不发送请求
		if (nativeEnabled == false) {
			return;
		}

		slot.nativeLoading = true;
		// nativeLoadTime marks when the request was sent, and NativeRefreshTask measures the
		// refresh delay from it.
		slot.nativeLoadTime = System.currentTimeMillis();

		if (slot.nativeView == null) {
			slot.nativeView = new NativeExpressAdView(mContext);
			slot.nativeView.setAdUnitId(slot.nativeUnitId);
			slot.nativeView.setAdSize(new AdSize(slot.width, slot.height));

			slot.nativeView.setAdListener(new AdListener() {

				// For native ads a click is counted on onAdOpened, while the banner and
				// interstitial listeners use onAdLeftApplication.
				@Override
				public void onAdOpened() {
					Analytics.getInstance(mContext).logEvent("ADSDK_广告位", slot.nativeUnitId, "点击");
					AdLoader.getInstance(mContext).getAnalytics().logEvent("ADSDK_广告位", slot.nativeUnitId, "点击");
					if (eventListener != null) {
						eventListener.onAdClicked(new AdEvent(3), index);
					}
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					slot.nativeLoading = false;
					slot.nativeReady = false;
					if (eventListener != null) {
						eventListener.onAdFailed(new AdEvent(3), index, errorName(errorCode));
					}
				}

				@Override
				public void onAdLoaded() {
					Analytics.getInstance(mContext).logEvent("ADSDK_广告位", slot.nativeUnitId, "加载成功");
					AdLoader.getInstance(mContext).getAnalytics().logEvent("ADSDK_广告位", slot.nativeUnitId, "加载成功");
					slot.nativeReady = true;
					slot.nativeLoading = false;
					if (eventListener != null) {
						eventListener.onAdLoaded(new AdEvent(3), index);
					}
				}

			});

		}

		AdRequest adRequest = new AdRequest.Builder().build();
		slot.nativeView.loadAd(adRequest);
		Analytics.getInstance(mContext).logEvent("ADSDK_广告位", slot.nativeUnitId, "请求");
		AdLoader.getInstance(mContext).getAnalytics().logEvent("ADSDK_广告位", slot.nativeUnitId, "请求");
	}

	/**
	 * 将错误码转换为错误名称
	 */
	private String errorName(int errorCode) {
		// Codes outside the four listed cases keep this default name, so an unknown code is
		// reported as an internal error.
		String msg = "ERROR_CODE_INTERNAL_ERROR";
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			msg = "ERROR_CODE_INTERNAL_ERROR";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			msg = "ERROR_CODE_INVALID_REQUEST";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			msg = "ERROR_CODE_NETWORK_ERROR";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			msg = "ERROR_CODE_NO_FILL";
			break;
		}
		return msg;
	}

	/**
	 * 刷新任务
	 */
	class NativeRefreshTask implements Runnable {

		/**
		 * Holds the slot object itself, not a lookup by index, so it keeps acting on that object
		 * even after refreshConfig replaces it.
		 */
		private NativeSlot slot;
		private int index;

		public NativeRefreshTask(NativeSlot slot, int index) {
			this.slot = slot;
			this.index = index;
		}

		@Override
		public void run() {
			// A reload happens only when the view is on screen and at least
			// NATIVE_REFRESH_DELAY_MS has passed since the last request. Clearing ready and
			// loading lets loadNative pass its guards, and clearing refreshScheduled lets the next
			// getNativeView start a new cycle.
			if (slot.nativeView.isShown() && System.currentTimeMillis() - slot.nativeLoadTime >= AdLoader.NATIVE_REFRESH_DELAY_MS) {
				slot.nativeReady = false;
				slot.nativeLoading = false;
				slot.refreshScheduled = false;
				loadNative(index);
			} else if (slot.refreshScheduled) {
				// While the view is hidden or too fresh, the task polls once per second. It stops
				// when refreshScheduled has been cleared.
				slot.nativeView.postDelayed(new NativeRefreshTask(slot, index), 1000);
			}
		}
	}
}
