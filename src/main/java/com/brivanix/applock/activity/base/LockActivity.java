/*
 * BaseActivity subclass whose onCreate only calls BaseActivity's onCreate.
 */
package com.brivanix.applock.activity.base;

import android.os.Bundle;

public class LockActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
