/*
 * Main screen with two tabs, the app list and the settings, shown in a ViewPager under a
 * collapsing app bar. On creation it registers with the application for exit(). It also offers the
 * usage-access dialog and requests camera permission. It decides, through lockOnStart, whether its
 * next start may show the app lock. lockOnStart is false after a launch from StartUpActivity or
 * after a call to setLockOnStart(false). onStart then clears the application's shouldLock before
 * super.onStart() so the lifecycle callback skips the lock. onStop resets lockOnStart to true
 * unless keepLockState was set.
 */
package com.brivanix.applock.activity;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.activity.base.LockActivity;
import com.brivanix.applock.activity.unlock.StartUpActivity;
import com.brivanix.applock.service.LockScreenService;

import app.lock.ui.AppListFragment;
import app.lock.ui.AutoStartSettings;
import app.lock.ui.FirebaseLogger;
import app.lock.ui.SettingsFragment;
import app.lock.ui.UsageAccessDialogs;
import app.lock.ui.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class AppLockActivity extends LockActivity implements ViewPager.OnPageChangeListener {
    /**
     * Index 0 is the app list and index 1 the settings; this order must match the tab title array
     * and the position check in onPageSelected.
     */
    public List<Fragment> mFragments = new ArrayList<>();
    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appBarLayout;
    private Toolbar mToolbar;
    private TabLayout tabLayout;
    private TabPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * When false, onStart stops the lock screen from showing for this start.
     */
    private boolean lockOnStart = true;
    /**
     * When true, onStop leaves lockOnStart as it is instead of resetting it to true.
     */
    private boolean keepLockState = false;
    private String[] tabTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock);
        findViews();
        initFragments();
        setupViewPager();
        ((AppLockerApplication) getApplication()).addActivity(this);
        boolean hasUsageAccess = UsageAccessDialogs.canUseUsageStats(this);
        // Offered only on Lollipop and later, when usage access is missing and the system settings
        // screen for it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !hasUsageAccess) {
            FirebaseLogger.getInstance(this).logStringPair("主页面", "START", "android5.1需要访问应用记录权限");
            if (UsageAccessDialogs.isActivityAvailable(mActivity, Settings.ACTION_USAGE_ACCESS_SETTINGS)) {
                Dialog dialog = UsageAccessDialogs.createLastStepDialog(this);
                if (dialog != null) {
                    dialog.show();
                }
            }
        }
        // A launch from StartUpActivity sets lockOnStart to false, which makes onStart skip the
        // lock screen.
        if (getIntent() != null && TextUtils.equals(getIntent().getStringExtra("from"), StartUpActivity.class.getSimpleName())) {
            lockOnStart = false;
        } else {
            lockOnStart = true;
        }
        // Camera permission is asked for on Marshmallow and later when missing. Both branches send
        // the request, and the rationale branch also shows a snackbar. The answer comes back with
        // request code 101, which onRequestPermissionsResult below does not handle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getApplicationContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (mActivity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    Snackbar.make(viewPager, R.string.please_open_permission, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                    mActivity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
                } else {
                    mActivity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
                }
            }
        }
    }

    public void setKeepLockState(boolean keepLockState) {
        this.keepLockState = keepLockState;
    }

    public void setLockOnStart(boolean lockOnStart) {
        this.lockOnStart = lockOnStart;
    }

    private void setupViewPager() {
        // Views from findViews and fragments and titles from initFragments must exist before this
        // runs, which is the order onCreate keeps.
        setSupportActionBar(mToolbar);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabTitles, mFragments);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 keeps both pages alive while the user swipes between them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(this);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void initFragments() {
        // Titles are read in array order and paired with mFragments by index.
        tabTitles = getResources().getStringArray(R.array.app_lock_activity_tab_titles);
        AppListFragment applistFragment = new AppListFragment();
        Bundle appListArgs = new Bundle();
        // The "flag" argument passes 0 to the app list and 1 to the settings page.
        appListArgs.putInt("flag", 0);
        applistFragment.setArguments(appListArgs);
        SettingsFragment settingFragment = new SettingsFragment();
        Bundle settingsArgs = new Bundle();
        settingsArgs.putInt("flag", 1);
        settingFragment.setArguments(settingsArgs);
        mFragments.add(0, applistFragment);
        mFragments.add(1, settingFragment);
    }

    private void findViews() {
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.id_coordinatorlayout);
        appBarLayout = (AppBarLayout) findViewById(R.id.id_appbarlayout);
        mToolbar = (Toolbar) findViewById(R.id.id_toolbar);
        tabLayout = (TabLayout) findViewById(R.id.id_tablayout);
        viewPager = (ViewPager) findViewById(R.id.id_viewpager);
    }

    @Override
    protected void onStart() {
        // This must come before super.onStart(), because the application's onActivityStarted
        // callback reads shouldLock during it. The flag is not set back here, so it stays false
        // until every activity has stopped.
        if (!lockOnStart) {
            ((AppLockerApplication) getApplication()).shouldLock = false;
        }
        super.onStart();
        AutoStartSettings autoStartSettings = AutoStartSettings.getInstance(this);
        // With auto start on, the lock service is started if it is enabled; otherwise the
        // auto-start setting is switched off.
        if (autoStartSettings.isAutoStart()) {
            if (autoStartSettings.isServiceEnabled())
                startService(new Intent(this, LockScreenService.class));
            else {
                autoStartSettings.setAutoStart(false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 100: when the first permission is granted, ThemeActivity opens with a fade-in
            // and fade-out.
            case 100:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Bundle bundle = ActivityOptions.makeCustomAnimation(AppLockActivity.this, R.anim.fade_in, R.anim.fade_out).toBundle();
                    startActivity(new Intent(this, ThemeActivity.class), bundle);
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After leaving the screen, the next start locks again unless keepLockState was set
        // through setKeepLockState.
        if (!keepLockState) {
            lockOnStart = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((AppLockerApplication) getApplication()).removeActivity(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The settings tab (position 1) collapses the app bar with an animation, and any other tab
        // expands it.
        if (position == 1) {
            appBarLayout.setExpanded(false, true);
        } else {
            appBarLayout.setExpanded(true, true);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
