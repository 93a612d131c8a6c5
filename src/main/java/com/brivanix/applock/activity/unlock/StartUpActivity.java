/*
 * Shows a PatternFragment for setting the first password and waits for it, or another tag, to
 * report a selection through onTagSelected. A selected tag that is a LabelProvider has its label
 * stored as the password, then AppLockActivity opens with a "from" extra naming this class and
 * this screen finishes.
 */
package com.brivanix.applock.activity.unlock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.AppLockActivity;
import com.brivanix.applock.activity.base.UnlockActivity;
import com.brivanix.applock.fragment.startup.PatternFragment;

import app.lock.ui.AppLockSettings;
import app.lock.ui.BroadcastSender;
import app.lock.ui.FirebaseLogger;
import app.lock.ui.LabelProvider;
import app.lock.ui.OnTagSelectedListener;
import app.lock.ui.Tag;

/**
 * 第一次安装启动APP后没有设置密码时显示此界面，设置密码
 */

public class StartUpActivity extends UnlockActivity implements OnTagSelectedListener {

    private FragmentManager mFragmentManager;
    private PatternFragment mPatternFragment;

    private LabelProvider mLockFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_up);
        FirebaseLogger.getInstance(mActivity).logStringParam("第一次设置密码界面", "启动");
        FirebaseLogger.getInstance(StartUpActivity.this).logStringParam("第一次设置密码界面", "显示");
        setupPatternFragment();
    }


    private void setupPatternFragment(){
        mFragmentManager = getSupportFragmentManager();
        if (mPatternFragment == null){
            mPatternFragment = new PatternFragment();
        }
        // commitAllowingStateLoss does not throw if the activity state has already been saved.
        mFragmentManager.beginTransaction().replace(R.id.container, mPatternFragment).commitAllowingStateLoss();
    }

    @Override
    public void onTagSelected(Tag tag) {
        // Tags that are not a LabelProvider are ignored and the screen stays.
        if (tag instanceof LabelProvider){
            mLockFragment = (LabelProvider) tag;
            savePassword();
            //startActivity
            Intent intent = new Intent(this, AppLockActivity.class);
            intent.putExtra("from", StartUpActivity.class.getSimpleName());
            startActivity(intent);
            this.finish();
        }
    }

    private void savePassword(){
        String password = mLockFragment.getLabel();
        String value;
        // A PatternFragment label is saved as the gesture password with keypad type 1; any other
        // LabelProvider's label goes in as a number password with type 0.
        if (mLockFragment instanceof PatternFragment){
            AppLockSettings.setDefaultKeypadType(mActivity, 1);
            AppLockSettings.setGesturePassword(mActivity, password);
            value = "手势";
        } else {
            AppLockSettings.setDefaultKeypadType(mActivity, 0);
            AppLockSettings.setNumberPassword(mActivity, password);
            value = "数字";
        }
        FirebaseLogger.getInstance(mActivity).logStringPair("第一次设置密码界面", "保存密码", value);

        // The settings broadcast goes out after the password and keypad type are written.
        BroadcastSender.sendSettingThemeChanged(mActivity);
    }
}
