/*
 * Shows a single vault image and offers to delete it or move it out. The path comes from the data
 * extra of the launching intent. The image is decoded only after the view reports its measured
 * size, so it is sampled to fit the view. Confirming delete or unlock does no file work here: the
 * activity sets RESULT_OK with the path and an action extra, then finishes, and the caller does
 * the rest.
 */
package com.brivanix.applock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.view.MyImageView;

import app.lock.ui.Analytics;
import android.support.v7.app.AlertDialog;
import app.lock.ui.BitmapUtils;

public class ShowImageActivity extends AppCompatActivity {
    /**
     * Null until the background thread reads it from the intent. The delete and unlock handlers
     * check for null or empty before using it.
     */
    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The intent is read and the measure listener registered on a separate thread. The bitmap
        // itself is decoded inside the measure callback.
        new Thread() {
            @Override
            public void run() {
                Intent intent = ShowImageActivity.this.getIntent();
                if (intent != null) {
                    imagePath = intent.getStringExtra("data");
                    if (imagePath != null) {
                        final MyImageView imageView = (MyImageView) findViewById(R.id.image);
                        // Waiting for measurement lets BitmapUtils downsample to the view's real
                        // width and height instead of loading the image at full size.
                        imageView.setOnMeasureListener(new MyImageView.OnMeasureListener() {
                            @Override
                            public void onMeasure(int width, int height) {
                                imageView.setImageBitmap(BitmapUtils.decodeSampledBitmap(imagePath, width, height));
                            }
                        });
                    }
                }
            }
        }.start();

        final View delete = findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete dialog appears even when no path is known; only the confirm action
                // checks the path.
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.DialogStyle);
                builder.setTitle(R.string.delete).setMessage(R.string.delete_alert);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.getInstance(ShowImageActivity.this).trackEvent("显示图片", "删除文件", "取消");
                    }
                });
                builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a path the dialog just closes and the screen stays open, though
                        // the completion event is still logged.
                        if(imagePath != null && ! imagePath.isEmpty()) {
                            Intent intent = new Intent();
                            intent.putExtra("data", imagePath);
                            intent.putExtra("action", "delete");
                            // The action and data extras are the ones
                            // PhotoVaultActivity.onActivityResult reads to choose a delete or
                            // unlock task.
                            setResult(RESULT_OK, intent);
                            ShowImageActivity.this.finish();
                        }
                        Analytics.getInstance(ShowImageActivity.this).trackEvent("显示图片", "删除文件", "完成");
                    }
                });
                builder.show();
                Analytics.getInstance(ShowImageActivity.this).trackEvent("显示图片", "删除文件", "开始");
            }
        });

        final View unlock = findViewById(R.id.unlock);
        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike delete, the confirm dialog appears only when a path is known, but the
                // start event below is logged either way.
                if(imagePath != null && ! imagePath.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.DialogStyle);
                    builder.setTitle(R.string.move_out).setMessage(R.string.move_out_one);
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Analytics.getInstance(ShowImageActivity.this).trackEvent("显示图片", "解锁文件", "取消");
                        }
                    });
                    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The path is checked again inside the confirm handler.
                            if(imagePath != null && ! imagePath.isEmpty()) {
                                Intent intent = new Intent();
                                intent.putExtra("data", imagePath);
                                intent.putExtra("action", "unlock");
                                setResult(RESULT_OK, intent);
                                ShowImageActivity.this.finish();
                            }
                            Analytics.getInstance(ShowImageActivity.this).trackEvent("显示图片", "解锁文件", "完成");
                        }
                    });
                    builder.show();
                }
                Analytics.getInstance(ShowImageActivity.this).trackEvent("显示图片", "解锁文件", "开始");
            }
        });
        ((AppLockerApplication) getApplication()).addActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up closes the screen like back, with no result set.
        if (id == android.R.id.home) {
            finish();
            Analytics.getInstance(ShowImageActivity.this).trackEvent("显示图片", "后退");
        }
        // Every item is reported as handled.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Analytics.getInstance(ShowImageActivity.this).trackEvent("显示图片", "后退");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance(this).trackPage("显示图片");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((AppLockerApplication) getApplication()).removeActivity(this);
    }
}
