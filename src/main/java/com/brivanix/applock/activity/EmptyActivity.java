/*
 * Shows an empty layout that talks to the rest of the app only through local broadcasts. onCreate
 * registers a receiver that finishes the activity on ACTION_FINISH_EMPTY. onStart waits 200 ms and
 * then sends ACTION_SHOW_FULL_AD. onDestroy unregisters the receiver.
 */
package com.brivanix.applock.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.brivanix.applock.R;

public class EmptyActivity extends Activity {
    public static String ACTION_FINISH_EMPTY = "finish_activity";
    public static String ACTION_SHOW_FULL_AD = "show_full_ad";
    private IntentFilter filter;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        filter = new IntentFilter();
        filter.addAction(ACTION_FINISH_EMPTY);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("执行了广播------>");
                finish();
            }
        };
        registerLocalReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The sleep blocks the UI thread for 200 ms. Because it sits in onStart, the broadcast
        // goes out each time the activity becomes visible again.
        SystemClock.sleep(200);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SHOW_FULL_AD));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLocalReceiver();
    }

    /**
     * Only LocalBroadcastManager is used, so both actions stay inside this app's process.
     */
    public void registerLocalReceiver(){
        if(receiver != null){
            System.out.println("注册了广播-Empty--------》");
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        }
    }

    public void unregisterLocalReceiver(){
        if(receiver != null){
            System.out.println("解除了广播-Empty--------》");
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
    }
}
