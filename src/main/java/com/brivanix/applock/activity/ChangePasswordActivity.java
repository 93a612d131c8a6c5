/*
 * Screen for setting a new password, as either a numeric PIN or a pattern, in two passes: first
 * entry, then confirmation. The keypad type comes from the stored default, which an intent extra
 * can override. setupKeypad places the matching fragment, which reports back through refresh() and
 * onResult(). On a matching confirmation the screen saves the password and that keypad type,
 * broadcasts a theme change and finishes with RESULT_OK. Back steps out of a half-done entry
 * before it leaves the screen. When launched from the lock screen, the screen suppresses the app
 * lock around its own start.
 */
package com.brivanix.applock.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.activity.base.LockActivity;
import com.brivanix.applock.view.LockScreenView;
import com.litesuits.common.assist.Check;

import app.lock.ui.AppLockSettings;
import app.lock.ui.BroadcastSender;
import app.lock.ui.LockScreenUtils;
import app.lock.ui.NumberLockFragment;
import app.lock.ui.PatternLockFragment;
import app.lock.ui.Refreshable;
import app.lock.ui.ResultCallback;

public class ChangePasswordActivity extends LockActivity implements View.OnClickListener, Refreshable, ResultCallback {
    @Bind(R.id.touch_keypad)
    LinearLayout mTouchKeypad;
    @Bind(R.id.password_prompt)
    TextView mPasswordPrompt;
    @Bind(R.id.tv_next)
    TextView mTvNext;

    /**
     * The first entry of each kind; null or empty means the user is still on the first pass.
     */
    private String firstPattern, firstPin;
    /**
     * 0 selects the number keypad and 1 the pattern keypad, as setupKeypad shows.
     */
    private int keypadType;
    private Fragment keypadFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        ButterKnife.bind(ChangePasswordActivity.this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        mTvNext.setVisibility(View.INVISIBLE);
        mTvNext.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        keypadType = AppLockSettings.getDefaultKeypadType(this);
        Intent intent = getIntent();
        // The extra is used only when present, so a caller can force a keypad type different from
        // the stored default.
        if (intent != null && intent.hasExtra("default_keypad_type")) {
            keypadType = intent.getIntExtra("default_keypad_type", AppLockSettings.getDefaultKeypadType(this));
        }
        setupKeypad();
    }

    @Override
    protected void onStart() {
        // From either lock-screen source, shouldLock is cleared before super.onStart() so the
        // application's start callback does not lock this screen again. The "lockscreen" source
        // also hides the lock screen itself.
        if (getIntent().hasExtra(LockScreenView.EXTRA_FROM)) {
            if (TextUtils.equals("lockscreen", getIntent().getStringExtra(LockScreenView.EXTRA_FROM))) {
                ((AppLockerApplication) getApplication()).shouldLock = false;
                LockScreenUtils.hideLockScreen(this);
            } else if (TextUtils.equals("lockscreen_simple", getIntent().getStringExtra(LockScreenView.EXTRA_FROM))) {
                ((AppLockerApplication) getApplication()).shouldLock = false;
            }
        }
        super.onStart();
        // Set back to true right after super.onStart(), so the skip covers only this start.
        if (getIntent().hasExtra(LockScreenView.EXTRA_FROM)) {
            if (TextUtils.equals("lockscreen", getIntent().getStringExtra(LockScreenView.EXTRA_FROM))) {
                ((AppLockerApplication) getApplication()).shouldLock = true;
            } else if (TextUtils.equals("lockscreen_simple", getIntent().getStringExtra(LockScreenView.EXTRA_FROM))) {
                ((AppLockerApplication) getApplication()).shouldLock = true;
            }
        }
    }

    private void setupKeypad() {
        switch (keypadType) {
            case 0:
                // Only the PIN keypad uses the Next link, which stores the first PIN in onClick.
                mTvNext.setOnClickListener(this);
                keypadFragment = NumberLockFragment.newInstance(true);
                ((NumberLockFragment) keypadFragment).setListener(this);
                mPasswordPrompt.setText(R.string.set_password);
                break;
            case 1:
                mTvNext.setVisibility(View.INVISIBLE);
                keypadFragment = PatternLockFragment.newInstance(true);
                ((PatternLockFragment) keypadFragment).setListener(this);
                mPasswordPrompt.setText(R.string.set_pattern);
                break;
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.touch_keypad, keypadFragment);
        // Commits even after the activity state is saved, instead of throwing.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void refresh() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.touch_keypad);
        if (fragment instanceof PatternLockFragment) {
            mPasswordPrompt.setText(R.string.release_finger);
        } else if (fragment instanceof NumberLockFragment) {
            if (Check.isEmpty(firstPin)) {
                mPasswordPrompt.setText(R.string.first_pin);
            } else {
                mPasswordPrompt.setText(R.string.confirm_pin);
            }
        }
    }

    @Override
    public void onResult(String result) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.touch_keypad);
        if (fragment instanceof PatternLockFragment) {
            PatternLockFragment patternLockFragment = (PatternLockFragment) fragment;
            // A pattern shorter than 4 characters is rejected and does not change the pass.
            if (Check.isEmpty(result) || result.length() < 4) {
                patternLockFragment.showErrorAnimation();
                mPasswordPrompt.setText(R.string.error_at_least_4);
            } else {
                // A first valid pattern is stored and the grid is cleared for confirmation. A
                // different second pattern shows an error and keeps the stored first one. A match
                // saves the pattern and finishes.
                if (Check.isEmpty(firstPattern)) {
                    firstPattern = result;
                    patternLockFragment.clearPattern();
                    mPasswordPrompt.setText(R.string.confirm_pattern);
                } else if (!result.equals(firstPattern)) {
                    patternLockFragment.showErrorAnimation();
                    mPasswordPrompt.setText(R.string.pattern_try_again);
                } else {
                    AppLockSettings.setGesturePassword(this, firstPattern);
                    setResult(RESULT_OK);
                    AppLockSettings.setDefaultKeypadType(this, 1);
                    BroadcastSender.sendSettingThemeChanged(this);
                    finish();
                }
            }
        } else if (fragment instanceof NumberLockFragment) {
            NumberLockFragment numberLockFragment = (NumberLockFragment) fragment;
            // On the first PIN pass, null shows the error animation and empty clears the input.
            // Anything else reveals Next. firstPin itself is set only when Next is clicked.
            if (Check.isEmpty(firstPin)) {
                if (result == null) {
                    mTvNext.setVisibility(View.INVISIBLE);
                    numberLockFragment.showErrorAnimation();
                } else if (Check.isEmpty(result)) {
                    mTvNext.setVisibility(View.INVISIBLE);
                    numberLockFragment.clearPassword();
                } else {
                    mTvNext.setVisibility(View.VISIBLE);
                    mPasswordPrompt.setText(R.string.first_pin);
                }
            } else {
                // With firstPin "1234": "1234" saves and finishes, "1235" (same length) shows the
                // wrong-PIN error, and "12" does nothing, so a shorter partial entry raises no
                // error.
                if (firstPin.equals(result)) {
                    AppLockSettings.setNumberPassword(this, firstPin);
                    setResult(RESULT_OK);
                    AppLockSettings.setDefaultKeypadType(this, 0);
                    BroadcastSender.sendSettingThemeChanged(this);
                    finish();
                } else if (result == null || firstPin.length() == result.length()) {
                    numberLockFragment.showErrorAnimation();
                    mPasswordPrompt.setText(R.string.error_wrong_pin);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.touch_keypad);
        // Back on the pattern confirm pass returns to the first pass; otherwise the screen closes
        // with RESULT_CANCELED.
        if (fragment instanceof PatternLockFragment) {
            if (firstPattern != null) {
                firstPattern = null;
                mPasswordPrompt.setText(R.string.first_pattern);
                ((PatternLockFragment) fragment).clearPattern();
            } else {
                setResult(RESULT_CANCELED);
                super.onBackPressed();
            }
        } else if (fragment instanceof NumberLockFragment) {
            // A visible Next means a first PIN is typed but not submitted, so back clears it
            // instead of leaving.
            if (mTvNext.getVisibility() == View.VISIBLE) {
                firstPin = null;
                mPasswordPrompt.setText(R.string.first_pin);
                ((NumberLockFragment) fragment).clearPassword();
                mTvNext.setVisibility(View.INVISIBLE);
            } else {
                super.onBackPressed();
            }
        } else
            super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_next:
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.touch_keypad);
                if (fragment instanceof NumberLockFragment) {
                    // The typed PIN becomes firstPin and the keypad is cleared for the
                    // confirmation pass.
                    firstPin = ((NumberLockFragment) fragment).getNumberView().getPassword();
                    ((NumberLockFragment) fragment).getNumberView().clear();
                    mTvNext.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The password-change broadcast goes out on every destroy, whether saved or cancelled. A
        // "lockscreen_simple" launch also reopens the lock screen with the "shake" source.
        BroadcastSender.sendChangePasswordBroadcast(this);
        if (getIntent().hasExtra(LockScreenView.EXTRA_FROM) && TextUtils.equals("lockscreen_simple", getIntent().getStringExtra(LockScreenView.EXTRA_FROM))) {
            LockScreenUtils.showLockScreenFrom(this, "shake");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home cancels and closes. Every item returns true, so the selection counts as handled.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return true;
    }
}
