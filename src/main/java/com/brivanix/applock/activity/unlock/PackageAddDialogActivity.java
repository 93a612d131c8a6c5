/*
 * Asks whether the package named in the launching intent's data should be added to the locked app
 * list, and adds it on OK. onCreate closes at once when there is no data or the package is already
 * listed, and otherwise looks up the app's label for the title. onResume fills the ad container
 * and flips it into view after half a second; onPause stops that pending flip.
 */
package com.brivanix.applock.activity.unlock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.R;
import com.litesuits.common.assist.Check;

import app.lock.ui.FirebaseLogger;
import app.lock.ui.AppLockSettings;
import app.lock.ui.Rotate3dAnimation;
import app.lock.ui.AdLoader;

import java.util.Arrays;

public class PackageAddDialogActivity extends Activity {

    @Bind(R.id.tv_title)
    TextView mTvTitle;
    @Bind(R.id.tv_message)
    TextView mTvMessage;
    @Bind(R.id.tv_cancel)
    TextView mTvCancel;
    @Bind(R.id.tv_ok)
    TextView mTvOk;
    @Bind(R.id.ad_view)
    FrameLayout mAdView;
    @Bind(R.id.sv_ad)
    ScrollView mSvAd;

    private String packageName;
    /**
     * Shown in the title when the package can't be resolved, because the caught lookup exception
     * leaves this value in place.
     */
    private String appLabel = "New app";

    /**
     * Kept so onPause can remove the delayed flip if the screen leaves within 500 ms.
     */
    private Runnable mRunnable;
    private Rotate3dAnimation flipAnimation;
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        String dataString = intent.getDataString();
        if (Check.isEmpty(dataString)) {
            finish();
            return;
        }
        // Data such as "package:com.example.app" becomes "com.example.app".
        packageName = dataString.replace("package:", "");
        // The stored list is split on ';' and compared entry by entry, so "a;b;" yields a and b; a
        // package already listed closes the dialog without showing anything.
        if (Arrays.asList(AppLockSettings.getApplicationList(this).split(";")).contains(packageName)) {
            finish();
            return;
        }
        PackageManager packageManager = getPackageManager();
        try {
            appLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_package_add_dialog);
        ButterKnife.bind(this);
        mTvTitle.setText(String.format(getString(R.string.lock_app_name), appLabel));
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The locked app list is stored as package names separated by ';'
                StringBuilder addList = new StringBuilder(AppLockSettings.getApplicationList(PackageAddDialogActivity.this));
                // Each name is written with its trailing separator, so "a;b;" plus c gives
                // "a;b;c;", which the split in onCreate reads back as three entries.
                addList.append(packageName).append(";");
                AppLockSettings.setApplicationList(PackageAddDialogActivity.this, addList.toString());
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        // Old children are removed first because onResume runs on every return to the screen, and
        // the ad or recommendation view would otherwise be added again.
        mAdView.removeAllViews();
        mAdView.setVisibility(View.VISIBLE);
        FirebaseLogger.getInstance(getApplicationContext()).logStringPair("广告", "show", "建议加锁页面native");
        // AdLoader is asked for view index 1 only when it reports that index loaded; otherwise its
        // recommendation view is used. A null from either leaves the container empty.
        if (AdLoader.getInstance(getApplicationContext()).isAdLoaded(1)) {
            View nativeAdView = AdLoader.getInstance(getApplicationContext()).getAdView(1);
            if (nativeAdView != null) {
                mAdView.addView(nativeAdView, layoutParams);
                FirebaseLogger.getInstance(getApplicationContext()).logStringPair("广告", "广告准备好", "建议加锁页面native");
            }
        } else {
            View recommendView = AdLoader.getInstance(getApplicationContext()).getRecommendView();
            if (recommendView != null) {
                mAdView.addView(recommendView, layoutParams);
                FirebaseLogger.getInstance(getApplicationContext()).logStringPair("广告", "广告没准备好_推荐", "建议加锁页面native");
            }
        }
        // With a child present the flip is scheduled; with none the container is hidden and the
        // miss is logged.
        if (mAdView.getChildCount() > 0) {

            // The 500 ms delay lets the container be laid out, since its width and height read as
            // zero before layout and would put the rotation center at the corner.
            mHandler.postDelayed(mRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mAdView != null && mAdView.getChildCount() > 0) {
                        float centerX = mAdView.getWidth() / 2.0f;
                        float centerY = mAdView.getHeight() / 2.0f;
                        flipAnimation =
                                new Rotate3dAnimation(PackageAddDialogActivity.this,
                                        180,
                                        360,
                                        centerX,
                                        centerY,
                                        0,
                                        false,
                                        false);

                        // The flip is one second long and linear, and it does not keep its final
                        // transformation once done.
                        flipAnimation.setDuration(1000);
                        flipAnimation.setFillAfter(false);
                        flipAnimation.setInterpolator(new LinearInterpolator());

                        mAdView.startAnimation(flipAnimation);
                        mAdView.setVisibility(View.VISIBLE);
                    }
                }
            }, 500);

        } else {

            FirebaseLogger.getInstance(getApplicationContext()).logStringPair("广告", "广告没准备好", "建议加锁页面native");
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        AdLoader.getInstance(getApplicationContext()).onPause();
        super.onPause();
        // Removing the pending runnable and cancelling the animation stop a flip from starting or
        // running on a screen no longer in front; onResume builds a fresh one next time.
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        if (flipAnimation != null) {
            flipAnimation.cancel();
        }
    }
}
