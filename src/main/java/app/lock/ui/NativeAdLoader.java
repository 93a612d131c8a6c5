/*
 * Builds a self-contained view that shows one Facebook native ad and lets the user ask for a new
 * one through a next button. loadConfig must run before loadAd: placementId starts empty and
 * enabled starts false, so any earlier loadAd returns without requesting. Each loadAd call creates
 * a NativeAd whose SDK callbacks fill the inflated layout, update the loading and loaded flags
 * that loadAd checks, log analytics events and forward the result to the optional AdEventListener.
 */
package app.lock.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bestgo.adsplugin.R;
import com.bestgo.adsplugin.ads.MyFrameLayout;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

import java.util.ArrayList;
import java.util.List;

public class NativeAdLoader {
    private Context mContext;
    private String placementId = "";
    private NativeAd nativeAd;
    /**
     * True from the moment a request starts until onError or onAdLoaded clears it.
     */
    private boolean loading;
    private boolean loaded;
    private boolean enabled;
    /**
     * Start time of the latest request, compared against AdLoader.LOADING_TIMEOUT so that a
     * request which never called back does not block new loads forever.
     */
    private long lastLoadTime;
    private MyFrameLayout container;
    private View progressBar;
    private View nextButton;
    private AdEventListener listener;

    /**
     * The layout is inflated here, so getContainer can be attached to the screen before any ad has
     * loaded.
     */
    public NativeAdLoader(Context context) {
        mContext = context;
        container = new MyFrameLayout(mContext);
        initViews();
    }

    public void loadConfig() {
        AdConfig adsConfig = AdLoader.getInstance(mContext).getConfig();
        // Only an enable value of exactly 1 turns the loader on.
        enabled = adsConfig.nativeGallery.enable == 1;
        placementId = adsConfig.nativeGallery.fbPlacementId;
    }

    public void setListener(AdEventListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The progress bar starts hidden. A click on next starts a load and replaces the button with
     * the progress bar, and showNextButton reverses this when either load callback fires.
     */
    private void initViews() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.native_gallery_layout, container, false);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        container.addView(view, layoutParams);
        progressBar = container.findViewById(R.id.ads_plugin_pb);
        progressBar.setVisibility(View.GONE);
        nextButton = container.findViewById(R.id.ads_plugin_native_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAd();
                progressBar.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
            }
        });
    }

    private void showNextButton() {
        progressBar.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
    }

    public View getContainer() {
        return container;
    }

    public void loadAd() {
        // The guards run in order: no placement id, a request still within the timeout, then the
        // disabled flag, and each one returns silently.
        if (TextUtils.isEmpty(placementId)) {
            return;
        }
        // A request still in flight blocks a new one until the timeout has passed
        if (loading && System.currentTimeMillis() - lastLoadTime < AdLoader.LOADING_TIMEOUT) {
            return;
        }
        if (!enabled) {
            return;
        }
        loading = true;
        lastLoadTime = System.currentTimeMillis();
        // The previous ad is destroyed before it is replaced, so the loader holds one NativeAd at
        // a time.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = new NativeAd(mContext, placementId);
        nativeAd.setAdListener(new AdListener() {

            @Override
            public void onError(Ad ad, AdError adError) {
                // Clearing both flags lets the next loadAd go ahead at once, and showing the next
                // button lets the user retry.
                loading = false;
                loaded = false;
                showNextButton();
                if (listener != null) {
                    listener.onAdFailed(new AdEvent(10), 0, adError.getErrorMessage());
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                showNextButton();
                Analytics.getInstance(mContext).sendEvent("ADSDK_广告位", placementId, "加载成功");
                AdLoader.getInstance(mContext).getAnalytics().sendEvent("ADSDK_广告位", placementId, "加载成功");
                loaded = true;
                loading = false;
                // The same container is registered on every successful load, so any earlier
                // binding is dropped first.
                if (nativeAd != null) {
                    nativeAd.unregisterView();
                }

                ImageView adIcon = (ImageView) container.findViewById(R.id.ads_plugin_native_ad_icon);
                TextView adTitle = (TextView) container.findViewById(R.id.ads_plugin_native_ad_title);
                MediaView adMedia = (MediaView) container.findViewById(R.id.ads_plugin_native_ad_media);
                TextView adBody = (TextView) container.findViewById(R.id.ads_plugin_native_ad_body);
                Button adCallToAction = (Button) container.findViewById(R.id.ads_plugin_native_ad_call_to_action);
                // Only title, media, body and call-to-action are clickable for the ad; the icon
                // and AdChoices views are not in this list.
                List<View> views = new ArrayList<>();
                views.add(adTitle);
                views.add(adMedia);
                views.add(adBody);
                views.add(adCallToAction);
                nativeAd.registerViewForInteraction(container, views);

                // The null checks let a layout leave out any of these views without a crash.
                if (adTitle != null) {
                    adTitle.setText(nativeAd.getAdTitle());
                }
                if (adBody != null) {
                    adBody.setText(nativeAd.getAdBody());
                }
                if (adCallToAction != null) {
                    adCallToAction.setText(nativeAd.getAdCallToAction());
                }
                NativeAd.Image nativeIcon = nativeAd.getAdIcon();
                if (adIcon != null && nativeIcon != null) {
                    NativeAd.downloadAndDisplayImage(nativeIcon, adIcon);
                }
                if (adMedia != null) {
                    adMedia.setNativeAd(nativeAd);
                }

                LinearLayout adChoicesContainer = (LinearLayout) container.findViewById(R.id.ads_plugin_ad_choices_container);
                if (adChoicesContainer != null) {
                    // Old AdChoices views are removed first, so repeated loads do not stack
                    // several of them.
                    adChoicesContainer.removeAllViews();
                    AdChoicesView choicesView = new AdChoicesView(mContext, nativeAd, true);
                    adChoicesContainer.addView(choicesView);
                }
                if (listener != null) {
                    listener.onAdLoaded(new AdEvent(10), 0);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Clicks are logged to both trackers before the listener is told, just as
                // successes are.
                Analytics.getInstance(mContext).sendEvent("ADSDK_广告位", placementId, "点击");
                AdLoader.getInstance(mContext).getAnalytics().sendEvent("ADSDK_广告位", placementId, "点击");

                if (listener != null) {
                    listener.onAdClicked(new AdEvent(10), 0);
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        // The request event is logged right after loadAd is called, to the same two trackers as
        // the other events.
        nativeAd.loadAd();
        Analytics.getInstance(mContext).sendEvent("ADSDK_广告位", placementId, "请求");
        AdLoader.getInstance(mContext).getAnalytics().sendEvent("ADSDK_广告位", placementId, "请求");
    }
}
