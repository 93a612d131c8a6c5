/*
 * Turns every broadcast it receives into a start command for LockScreenService. Only screen off
 * adds extras: stop_service always, plus show_screen_viewpager and ad_show when the lock-screen
 * switch is on. Any other action starts the service with a plain intent.
 */
package com.brivanix.applock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivanix.applock.service.LockScreenService;

import app.lock.ui.AppLockSettings;

/**
 * Starts LockScreenService on boot and on screen changes. Screen off ends the relock grace and
 * stops polling, and shows the whole-screen lock with its ad when it is switched on; screen on and unlock
 * start polling again.
 */
public class StartupServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, LockScreenService.class);
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            // Set before the switch check, so it is sent on every screen off, even when the
            // lock-screen switch is off.
            serviceIntent.putExtra("stop_service", true);
            if (AppLockSettings.isLockScreenSwitch(context)) {
                serviceIntent.putExtra("show_screen_viewpager", true);
                serviceIntent.putExtra("ad_show", true);
            }
        }
        context.startService(serviceIntent);
    }
}
