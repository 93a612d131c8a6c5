/*
 * The center page of the lock-screen pager. It shows a clock with weekday and date, and paints the
 * pager background from the applied lock-screen theme or a bundled default wallpaper. A button
 * switches to a random other theme, and a native ad container flips into view. When the view is
 * attached it looks up its views, loads the theme and registers a receiver. That receiver
 * refreshes the clock every minute and reloads the wallpaper on a theme-change broadcast outside
 * preview. Detaching unregisters the receiver and drops the wallpaper drawable. showAd and resetAd
 * share mRunnable and flipAnimation, so a reset can stop a pending flip.
 */
package com.brivanix.applock.view.screenlock;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.entity.theme.ScreenThemeEntity;
import com.brivanix.applock.view.ShimmerFrameLayout;
import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.litesuits.common.assist.Check;
import com.litesuits.common.utils.BitmapUtil;

import app.lock.ui.AdLoader;
import app.lock.ui.FirebaseLogger;
import app.lock.ui.BitmapUtils;
import app.lock.ui.DateUtil;
import app.lock.ui.Rotate3dAnimation;
import app.lock.ui.LockScreenUtils;
import app.lock.ui.AppLockSettings;
import app.lock.ui.BroadcastSender;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public class ScreenCenterView extends RelativeLayout implements View.OnClickListener{
    private TextView hourText, minuteText, colonText, weekText, monthText;
    private FrameLayout mAdView;
    private ScreenViewpager pager = null;
    private ImageView changeButton;
    private Runnable mRunnable;
    private Rotate3dAnimation flipAnimation;
    private Drawable wallpaper;
    private ShimmerFrameLayout shimmerLayout;
    private ScreenThemeEntity theme;
    private Context mContext;
    private LinearLayout contentLayout;
    private ImageView slipTipView;
    private ObjectAnimator tipAnimator;
    /**
     * True when the pager shows the bundled wallpaper rather than a theme's. loadTheme sets it and
     * onClick reads it.
     */
    private boolean useDefaultWallpaper = true;

    /**
     * Minute ticks refresh the clock. The theme-change action reloads the theme unless the pager
     * is in preview, where the current wallpaper stays.
     */
    private BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(Intent.ACTION_TIME_TICK, intent.getAction())) {
                // tick the time
                updateClock();
            } else if (TextUtils.equals(BroadcastSender.ACTION_CHANGE_LOCK_SCREEN_THEME, intent.getAction())) {
                if (!pager.isPreview()) {
                    loadTheme();
                }
            }
        }
    };

    /**
     * Message 1 hides the ad container; message 1022 only re-posts itself one second later.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                mAdView.setVisibility(INVISIBLE);
            } else if (msg.what == 1022) {
                removeMessages(1022);
                sendEmptyMessageDelayed(1022, 1000L);
            }
        }
    };

    /**
     * ScreenViewpager passes itself in, so the wallpaper can be set as the pager's background and
     * an ad click can move the pager.
     */
    public ScreenCenterView(Context context, ScreenViewpager pager) {
        super(context);
        this.pager = pager;
        mContext = context;

        LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.screen_lock_layout, this);

        mAdView = view.findViewById(R.id.ad_view);
        shimmerLayout = view.findViewById(R.id.sfl);

        mAdView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 0 is the left panel. Selecting it makes ScreenViewpager start
                // LockScreenService with a request to hide the pager.
                pager.setCurrentItem(0);
            }
        });
    }

    public ScreenCenterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.screen_lock_layout, this);

        mAdView = (FrameLayout) view.findViewById(R.id.ad_view);
        shimmerLayout = (ShimmerFrameLayout) view.findViewById(R.id.sfl);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // init must run first, since it finds the text views before the receiver can call
        // updateClock or loadTheme. Both run on every attach, matching the unregister in
        // onDetachedFromWindow.
        init();
        registerReceivers();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            // The change button is shown only when there is more than one theme to switch between.
            if (AppLockerApplication.screenThemeEntities.size() <= 1) {
                changeButton.setVisibility(GONE);
            } else {
                changeButton.setVisibility(VISIBLE);
            }
        }
    }

    private void init() {
        contentLayout = (LinearLayout) findViewById(R.id.ll_layout);
        changeButton = (ImageView) findViewById(R.id.iv_change);
        changeButton.setOnClickListener(this);

        hourText = (TextView) findViewById(R.id.hour_time);
        minuteText = (TextView) findViewById(R.id.minute_time);
        mAdView = (FrameLayout) findViewById(R.id.ad_view);
        colonText = (TextView) findViewById(R.id.colon);
        weekText = (TextView) findViewById(R.id.week);
        monthText = findViewById(R.id.month);
        slipTipView = (ImageView) findViewById(R.id.iv_slip_tip);
        updateClock();
        loadTheme();
    }

    private void updateClock() {
        // HOUR_OF_DAY gives a 24-hour value, and minutes below 10 get a leading zero; for example,
        // 7 becomes "07".
        Calendar date = Calendar.getInstance(TimeZone.getDefault());
        final int hour = date.get(Calendar.HOUR_OF_DAY);
        final int minute = date.get(Calendar.MINUTE);
        hourText.setText(hour + "");
        if (minute < 10) {
            minuteText.setText("0" + minute);
        } else {
            minuteText.setText(minute + "");
        }
        // These DateUtil results replace the texts set above, so they are what is displayed.
        minuteText.setText(DateUtil.formatDate("mm", mContext));
        hourText.setText(DateUtil.formatDate("HH", mContext));
        weekText.setText(DateUtil.formatDate("EEEE", mContext));
        monthText.setText(DateUtil.formatDate("dd/MMM./yyyy", mContext));
    }

    private void loadTheme() {
        // An empty setting leaves theme null, as does JSON that Gson cannot parse. Either case
        // falls back to the default wallpaper below.
        String themeJson = AppLockSettings.getLockScreenThemeJson(mContext);
        theme = null;
        if (!Check.isEmpty(themeJson)) {
            try {
                theme = new Gson().fromJson(themeJson, new TypeToken<ScreenThemeEntity>(){}.getType());
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                theme = null;
            }
        }
        // useDefaultWallpaper records which wallpaper is shown. onClick uses it to avoid picking
        // the default theme while the default wallpaper is up and no theme is applied.
        if (!applyThemeWallpaper()) {
            useDefaultWallpaper = true;
            applyDefaultWallpaper();
        } else {
            useDefaultWallpaper = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterReceivers();
        clearWallpaper();
        System.gc();
        cancelTipAnimation();
    }

    private boolean applyThemeWallpaper() {
        boolean ok = false;

        // Returns true only when a theme is set and its drawable loads. A null drawable or any
        // exception returns false, so loadTheme falls back to the default.
        if (theme != null) {
            try {
                // The previous drawable is released before loading, so a failed load leaves no
                // stale wallpaper behind.
                clearWallpaper();
                wallpaper = LockScreenUtils.loadThemeDrawable(theme.getThemeId(), theme.getWallpaper());

                if (wallpaper == null) {
                    clearWallpaper();
                } else {
                    pager.setBackgroundDrawable(wallpaper);
                    ok = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ok;
    }

    private void applyDefaultWallpaper() {
        // Releases the current drawable first, as applyThemeWallpaper does, so only one wallpaper
        // drawable is held at a time.
        clearWallpaper();
        // load the default wallpaper
        wallpaper = BitmapUtil.bitmapToDrawable(BitmapUtils.decodeBitmap(getResources(), R.drawable.wallpaper, -1, 307200));
        pager.setBackgroundDrawable(wallpaper);
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(BroadcastSender.ACTION_CHANGE_LOCK_SCREEN_THEME);

        try {
            // Registration errors are only logged, so attaching goes on without live clock or
            // theme updates.
            mContext.registerReceiver(timeReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterReceivers() {
        // Pairs with the registration made on each attach.
        mContext.unregisterReceiver(timeReceiver);
    }

    /**
     * Detaches the drawable's callback so it no longer refers back to a view. It does nothing when
     * no drawable is held, so repeated calls are harmless.
     */
    private void clearWallpaper() {
        if (wallpaper != null) {
            pager.setBackgroundDrawable(null);
            wallpaper.setCallback(null);
            wallpaper = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_change) {
            List<ScreenThemeEntity> themes = new ArrayList<>();

            // Draws work on a copy of the shared list, so later changes to it do not affect this
            // pick.
            themes.addAll(AppLockerApplication.screenThemeEntities);

            // With a single theme there is nothing else to switch to.
            if (themes.size() == 1) {
                return;
            }

            // Example: themes D (the default) and T, nothing applied, default wallpaper showing. A
            // draw of D meets the first test and is redrawn until T comes up. With T applied,
            // draws of T are redrawn until another theme is picked.
            ScreenThemeEntity picked = pickRandomTheme(themes);

            // Draws again while the pick is the default theme with no theme applied, or is the
            // theme already applied (whose wallpaper may have failed, leaving the default showing).
            while ((useDefaultWallpaper && this.theme == null && TextUtils.equals(picked.getThemeId(), LockScreenUtils.defaultThemeId)) ||
                    (picked != null && this.theme != null && themes.size() > 1 && TextUtils.equals(picked.getThemeId(), this.theme.getThemeId()))) {
                picked = pickRandomTheme(themes);
            }
            LockScreenUtils.applyThemeById(getContext(), picked.getThemeId());

            // Records a theme-switch event in analytics.
            FirebaseLogger.getInstance(getContext()).logStringParam("屏幕锁主题", "切换");
        }
    }

    /**
     * Returns a uniformly chosen element, or null for an empty list.
     */
    public ScreenThemeEntity pickRandomTheme(List<ScreenThemeEntity> themes

    ) {
        ScreenThemeEntity theme = null;

        int count = themes.size();

        if (count > 0) {
            Random random = new Random();
            int themeIndex = random.nextInt(count);

            if (themeIndex >= count) {
                themeIndex = count / 2;
            }
            theme = themes.get(themeIndex);
        }

        return theme;
    }

    public void resetAd() {
        // Stops a flip that is still waiting or running, so showAd starts from an unrotated,
        // visible container.
        if (null != mRunnable) {
            mHandler.removeCallbacks(mRunnable);
        }

        if (null != flipAnimation) {
            flipAnimation.cancel();
        }

        mAdView.setVisibility(VISIBLE);
    }

    public void showAd() {
        resetAd();
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;

        // Old ad views are removed so that only the view added below is shown.
        mAdView.removeAllViews();
        FirebaseLogger.getInstance(FacebookSdk.getApplicationContext()).logStringPair("广告", "show", "屏幕锁界面native");
        mAdView.setVisibility(VISIBLE);
        // Slot 0 is checked first. When no ad is ready, a recommendation view takes its place, and
        // either view is added only if non-null.
        if (!AdLoader.getInstance(FacebookSdk.getApplicationContext()).isAdReady(0)) {
            View adView = AdLoader.getInstance(FacebookSdk.getApplicationContext()).getRecommendView();
            if (adView != null) {

                mAdView.addView(adView, layoutParams);
                FirebaseLogger.getInstance(FacebookSdk.getApplicationContext()).logStringPair("广告", "广告没准备好_推荐", "屏幕锁界面native");
            }
        } else {
            View adView = AdLoader.getInstance(FacebookSdk.getApplicationContext()).getAdView(0);
            if (adView != null) {
                mAdView.addView(adView, layoutParams);
                FirebaseLogger.getInstance(FacebookSdk.getApplicationContext()).logStringPair("广告", "广告准备好", "屏幕锁界面native");
            }
        }

        // When a view was added, it flips from 180 to 360 degrees about the container's center
        // over one second, 500 ms later. Width and height are read when the runnable runs, not
        // now. Otherwise the container is hidden.
        if (mAdView.getChildCount() > 0) {
            mHandler.postDelayed(mRunnable =new Runnable() {
                @Override
                public void run() {
                    if(null != mAdView && mAdView.getChildCount()>0){
                        final float centerX = mAdView.getWidth() / 2.0f;
                        final float centerY = mAdView.getHeight() / 2.0f;
                        flipAnimation = new Rotate3dAnimation(FacebookSdk.getApplicationContext(), 180, 360, centerX, centerY, 0.0f, false);
                        flipAnimation.setDuration(1000);
                        flipAnimation.setFillAfter(false);
                        flipAnimation.setInterpolator(new LinearInterpolator());
                        mAdView.startAnimation(flipAnimation);
                        mAdView.setVisibility(VISIBLE);
                    }
                }
            }, 500);
        } else {
            mAdView.setVisibility(GONE);
            FirebaseLogger.getInstance(FacebookSdk.getApplicationContext()).logStringPair("广告", "广告没准备好", "屏幕锁界面native");
        }
    }

    public void cancelTipAnimation() {
        // Acts only when an animator is held.
        if (tipAnimator != null) {
            tipAnimator.cancel();
        }
    }
}
