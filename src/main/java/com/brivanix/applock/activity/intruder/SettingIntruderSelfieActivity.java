/*
 * Screen with two switches stored in AppLockSettings. onCreate reads both stored values into the
 * switches before attaching the listeners, so loading writes nothing back. After that each switch
 * change is saved at once. Tapping a row toggles its switch, which runs the same listener as
 * touching the switch itself.
 */
package com.brivanix.applock.activity.intruder;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.base.LockActivity;

import app.lock.ui.AppLockSettings;

/**
 * Intruder selfie settings: take a photo after wrong passwords ("intruder_selfie"), and show a
 * warning on the lock screen while doing so ("warn_steal"). The warning only applies while photos
 * are taken, so its switch is enabled only then.
 */
public class SettingIntruderSelfieActivity extends LockActivity implements View.OnClickListener {
    private SwitchCompat mSwIntruderSelfie;
    private SwitchCompat mSwWarnSteal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_intruder_selfie);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.intruder_selfie_setting);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.rl_intruder_selfie).setOnClickListener(this);
        findViewById(R.id.rl_warn_steal).setOnClickListener(this);
        mSwIntruderSelfie = (SwitchCompat) findViewById(R.id.sw_intruder_selfie);
        mSwWarnSteal = (SwitchCompat) findViewById(R.id.sw_warn_steal);

        mSwIntruderSelfie.setChecked(AppLockSettings.isIntruderSelfie(this));
        mSwWarnSteal.setChecked(AppLockSettings.isWarnSteal(this));
        // The warning switch follows the selfie switch's state from the start, not only after a
        // change.
        mSwWarnSteal.setEnabled(mSwIntruderSelfie.isChecked());
        mSwIntruderSelfie.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppLockSettings.setIntruderSelfie(SettingIntruderSelfieActivity.this, isChecked);
                // Turning photos off only disables the warning switch; its stored value stays, and
                // it is shown again when photos are turned back on.
                mSwWarnSteal.setEnabled(isChecked);
            }
        });
        mSwWarnSteal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppLockSettings.setWarnSteal(SettingIntruderSelfieActivity.this, isChecked);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.rl_intruder_selfie:
                // toggle fires the checked-change listener, so a row tap also saves.
                mSwIntruderSelfie.toggle();
                break;
            case R.id.rl_warn_steal:
                // A disabled warning switch ignores row taps as well, matching the switch's own
                // state.
                if (mSwWarnSteal.isEnabled()) {
                    mSwWarnSteal.toggle();
                }
                break;
        }
    }
}
