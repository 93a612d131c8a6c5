/*
 * Shows one recorded intrusion: its app's icon and title, the time, and the saved image, with
 * actions to view the image full screen, delete the record or leave. onCreate checks the passed
 * entity and its file, then loadIntruderInfo reloads the stored record, marks it read and fills
 * the views. Leaving through onBackPressed first switches the lock service off, then schedules it
 * back on one second later for the shown package.
 */
package com.brivanix.applock.activity.unlock;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.activity.base.UnlockActivity;
import com.brivanix.applock.activity.intruder.ShowIntruderImageActivity;
import com.brivanix.applock.entity.IntruderEntity;
import com.brivanix.applock.service.LockScreenService;
import com.bumptech.glide.Glide;

import app.lock.ui.IntruderDao;
import app.lock.ui.SystemCapabilities;
import app.lock.ui.FirebaseLogger;
import app.lock.ui.AppLockSettings;

import java.io.File;
import java.util.ArrayList;

public class FindIntrudersActivity extends UnlockActivity implements View.OnClickListener {
    @Bind(R.id.iv_back)
    ImageView mIvBack;
    @Bind(R.id.tv_title)
    TextView mTvTitle;
    @Bind(R.id.tv_lock_app)
    TextView mTvLockApp;
    @Bind(R.id.tv_time)
    TextView mTvTime;
    @Bind(R.id.iv_intruder)
    ImageView mIvIntruder;
    @Bind(R.id.iv_lock_app)
    ImageView mIvLockApp;
    @Bind(R.id.ll_intruder)
    LinearLayout mLlIntruder;
    @Bind(R.id.iv_delete)
    ImageView mIvDelete;

    private IntruderEntity intruderEntity = null;
    /**
     * Set only in loadIntruderInfo; if onCreate leaves early, it is still null when
     * restoreLockScreen passes it to LockScreenService.
     */
    private String mPackageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intruderEntity = getIntent().getParcelableExtra("entity");
        // This onBackPressed runs before setContentView, so the method must return at once because
        // the view fields are still unbound.
        if (intruderEntity == null || !new File(intruderEntity.getFilePath()).exists()) {
            onBackPressed();
            return;
        }
        setContentView(R.layout.activity_find_intruders);
        ButterKnife.bind(this);
        loadIntruderInfo();
        setClickListeners();
        FirebaseLogger.getInstance(this).logStringParam("发现入侵者界面", "打开界面");
    }

    private void setClickListeners() {
        mIvBack.setOnClickListener(this);
        mLlIntruder.setOnClickListener(this);
        mIvDelete.setOnClickListener(this);
    }

    private void loadIntruderInfo() {
        mTvTitle.setText(R.string.app_name);
        // The record is reloaded by package name so the screen reflects the database; if the
        // record is gone, the screen finishes without restoreLockScreen running.
        intruderEntity = IntruderDao.queryIntruder(intruderEntity.getIntruderPackageName());
        if (intruderEntity == null) {
            finish();
            return;
        }
        // The read flag is saved before any view work, so it sticks even if the icon or image
        // later fails to load.
        intruderEntity.setReadFlag("read");
        IntruderDao.updateIntruder(intruderEntity);
        Bitmap icon = SystemCapabilities.getAppIcon(this, intruderEntity.getIntruderPackageName());
        Drawable drawable = icon != null ? new BitmapDrawable(getResources(), icon) : null;
        if (drawable != null) {
            mIvLockApp.setImageDrawable(drawable);
        }
        mPackageName = intruderEntity.getIntruderPackageName();
        mTvLockApp.setText(Html.fromHtml(String.format(getResources().getString(R.string.intruder_app_message), intruderEntity.getTitle())));
        mTvTime.setText(SystemCapabilities.formatDate(intruderEntity.getDateTaken()));
        Glide.with(this)
                .load(new File(intruderEntity.getFilePath()))
                .into(mIvIntruder);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            // The detail screen takes a list and a position, so the record goes into a one-element
            // list at index 0; request code 100 links the result back to onActivityResult.
            case R.id.ll_intruder: {
                ArrayList<IntruderEntity> data = new ArrayList<IntruderEntity>();
                data.add(intruderEntity);
                intruderEntity.setType(1);
                Intent intent = new Intent(this, ShowIntruderImageActivity.class);
                intent.putExtra("from_unlock_activity", true);
                intent.putParcelableArrayListExtra("entity", data);
                intent.putExtra("position", 0);
                startActivityForResult(intent, 100);
                FirebaseLogger.getInstance(mActivity).logStringPair("发现入侵者界面", "点击", "详细浏览");
                break;
            }
            case R.id.iv_delete:
                IntruderDao.deleteIntruder(intruderEntity);
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from the detail screen closes this one as well.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        restoreLockScreen();
        super.onBackPressed();
    }

    // Pause the lock service and re-enable it shortly after this screen closes
    private void restoreLockScreen() {
        // The service setting and the application's shouldLock flag are both cleared before the
        // delay starts.
        AppLockSettings.setServiceEnabled(this, false);
        ((AppLockerApplication) getApplication()).shouldLock = false;
        // After 1000 ms on the main thread, the service's current package is set to the shown app
        // and the service is re-enabled through the application context, which outlives this
        // activity.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LockScreenService.currentPackage = mPackageName;
                AppLockSettings.setServiceEnabled(FindIntrudersActivity.this.getApplicationContext(), true);
            }
        }, 1000);
    }
}
