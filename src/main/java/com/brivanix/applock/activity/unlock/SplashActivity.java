/*
 * Shows the splash icon, then opens the lock screen when a password is set or the first-time setup
 * screen when not. Two triggers race to end it: a delayed runnable and a background thread that
 * polls whether splash ad type 0 is ready. Either one sends message 100 to mHandler on the main
 * thread, and the poll path also removes the delayed runnable. mWaitThread's flag is what stops
 * polling, whether from the handler, onDestroy or a restarted poll.
 */
package com.brivanix.applock.activity.unlock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.activity.AppLockActivity;
import com.brivanix.applock.activity.base.UnlockActivity;
import com.bumptech.glide.Glide;

import app.lock.ui.AdLoader;
import app.lock.ui.FirebaseLogger;
import app.lock.ui.SystemCapabilities;

/**
 * 开屏欢迎页面
 */

public class SplashActivity extends UnlockActivity {

    /**
     * Message 100 ends the splash. It stops the ad poll and opens AppLockActivity if a password
     * exists, or StartUpActivity if not. Once the splash is finishing, a later message 100 is
     * ignored.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if  (msg.what == 100 && !isFinishing()){
                if (mWaitThread != null){
                    mWaitThread.setKeepWaiting(false);
                }
                Intent intent;
                if (SystemCapabilities.isPasswordSet(SplashActivity.this)) {
                    intent = new Intent(mActivity, AppLockActivity.class);
                } else {
                    intent = new Intent(mActivity, StartUpActivity.class);
                }
                startActivity(intent);
                SplashActivity.this.finish();
            }

        }
    };

    private WaitThread mWaitThread;


    private Runnable mRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ImageView iv = (ImageView) findViewById(R.id.imgv_icon);
        Glide.with(this).load(R.drawable.lock_white).into(iv);

        ((AppLockerApplication) getApplication()).shouldLock = true;

        mRunnable = new Runnable() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(100);
            }
        };
        // The delay comes from the ad config; if reading it throws or it is 0, 4000 ms is used
        // instead.
        long delay = 0;
        try {
            delay = AdLoader.getInstance(this).getAdConfig().splash.delay;
        } catch (Exception e){
            e.printStackTrace();
        }
        if (delay == 0) {
            delay = 4000;
        }

        ((AppLockerApplication) getApplication()).addActivity(this);
        SystemCapabilities.prepareSystem(this);
        // The launch waits for the delay; the ad poll starts at once, so a ready ad can drop the
        // timed launch and end the splash early.
        mHandler.postDelayed(mRunnable, delay);



        AdLoader.getInstance(getApplicationContext()).setSplashAdType(0);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                startWaitThread();
            }
        });

        FirebaseLogger.getInstance(this).logStringParam("欢迎页", "打开");
    }


    private void startWaitThread(){
        // Any earlier poll thread is told to stop before a new one replaces it, so only the new
        // thread keeps polling.
        if (mWaitThread != null){
            mWaitThread.setKeepWaiting(false);
        }
        mWaitThread = new WaitThread();
        mWaitThread.start();
    }

    /**
     * Called from the poll thread; it drops the timed launch so only the handler message sent by
     * the poll ends the splash.
     */
    private void cancelLaunch() {
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing all callbacks and messages with a null token stops a pending launch after
        // destruction; the poll thread is stopped too.
        mHandler.removeCallbacksAndMessages(null);
        if (mWaitThread != null) {
            mWaitThread.setKeepWaiting(false);
        }
        ((AppLockerApplication) getApplication()).removeActivity(this);
    }

    class WaitThread extends Thread{

        /**
         * volatile so a false written on the main thread is seen by the polling loop.
         */
        private volatile boolean mKeepWaiting = true; //是否继续等待

        public void setKeepWaiting(boolean keepWaiting) {
            mKeepWaiting = keepWaiting;
        }

        @Override
        public void run() {
            super.run();
            while (mKeepWaiting){
                boolean adReady = AdLoader.getInstance(getApplicationContext()).isAdReady(0);
                if (!adReady){
                    try {
                        // Checks again once a second; an interrupt is printed and the loop goes on
                        // while the flag is still true.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    cancelLaunch();
                    mHandler.sendEmptyMessage(100);
                    break;
                }
            }
        }
    }

}
