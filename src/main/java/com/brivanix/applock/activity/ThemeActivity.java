/*
 * Hosts two theme pages as swipeable tabs under a toolbar that has an up button: one page for the
 * app lock and one for the lock screen. onCreate binds the views through
 * ThemeActivity$$ViewBinder, sets up the toolbar, and then builds the pager in initViewPager. In
 * initViewPager, the fragment list and the title list are matched by index. A "from" extra equal
 * to "lockscreen" moves the pager off the first page.
 */
package com.brivanix.applock.activity;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.base.LockActivity;
import com.brivanix.applock.fragment.theme.ApplockThemeFragment;
import com.brivanix.applock.fragment.theme.ScreenLockThemeFragment;

import app.lock.ui.FirebaseLogger;
import app.lock.ui.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ThemeActivity extends LockActivity {

    public static String onlineThemeListKey = "online_theme_list_entity";
    public static String apkThemeListKey = "apk_theme_list_entity";
    public static String installThemeListKey = "install_theme_list_entity";

    @Bind(R.id.toolbar)
    Toolbar mToolbar;
    @Bind(R.id.appbar)
    AppBarLayout mAppbar;
    @Bind(R.id.tabs)
    TabLayout mTabs;
    @Bind(R.id.viewpager)
    ViewPager mViewpager;
    @Bind(R.id.main_content)
    LinearLayout mMainContent;
    private List<String> pageTitles;
    private List<Fragment> mFragments;
    private TabPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        // Must come after setContentView, because the binder looks up views by id in the inflated
        // layout.
        ButterKnife.bind(this);
        mToolbar.setTitle(R.string.theme);
        // setSupportActionBar has to run first so that getSupportActionBar returns this toolbar's
        // action bar.
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // Depends on mViewpager and mTabs, which are bound above.
        initViewPager();

        FirebaseLogger.getInstance(mActivity).logStringParam("应用锁主题界面", "显示");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void initViewPager() {
        mFragments = new ArrayList<>();
        Fragment applockTheme = new ApplockThemeFragment();
        mFragments.add(applockTheme);
        Fragment lockscreenTheme = new ScreenLockThemeFragment();
        mFragments.add(lockscreenTheme);

        pageTitles = new ArrayList<>();
        // Titles line up with mFragments by position: index 0 is the app-lock page and index 1 is
        // the lock-screen page.
        pageTitles.add(getString(R.string.app_name));
        pageTitles.add(getString(R.string.lock_screen));


        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), mFragments, pageTitles);

        mViewpager.setAdapter(pagerAdapter);
        // Builds the tabs from the adapter's pages, so this must follow setAdapter.
        mTabs.setupWithViewPager(mViewpager);
        // With only two pages, a limit of 2 keeps both fragments alive whichever page is shown.
        mViewpager.setOffscreenPageLimit(2);
        // Selects page 1 and then page 0, so both pages get selected once and the pager ends on
        // the first tab.
        mViewpager.setCurrentItem(1);
        mViewpager.setCurrentItem(0);

        if (TextUtils.equals("lockscreen", getIntent().getStringExtra("from"))) {
            // ViewPager clamps an index past the last page, so with two pages this selects index
            // 1, the lock-screen page.
            mViewpager.setCurrentItem(2);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            result = true;
        }
        return result;
    }
}
