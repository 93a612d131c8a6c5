/*
 * Shows the app's data and cache sizes as reported by CacheCleaner and offers two actions. Tapping
 * the cache row clears the internal and external caches at once and refreshes both size labels.
 * Tapping the data row opens a confirmation dialog that cannot be cancelled. Confirming clears all
 * caches, disables both rows, and starts a timer thread that posts three countdown messages one
 * second apart to mHandler, which toasts them, before AppLockerApplication.exit is called.
 */
package com.brivanix.applock.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;

import android.support.v7.app.AlertDialog;
import app.lock.ui.CacheCleaner;

import java.util.Timer;
import java.util.TimerTask;

public class ManagerSpaceActivity extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout clearDataLayout;
    private LinearLayout clearCacheLayout;
    private TextView dataSizeView;
    private TextView cacheSizeView;
    private Dialog mDialog;
    private String dataLabel;
    private String cacheLabel;
    /**
     * Suffix appended to the countdown number in each toast.
     */
    private String quitText;

    private String dialogTitle;
    private String dialogContent;

    // Shows the countdown before the app exits
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each toast shows arg1 minus one, so messages carrying 3, 2 and 1 display 2, 1 and 0.
            // The no-argument Handler is bound to the looper of the thread that constructs the
            // activity, so this runs on the main thread even though the timer thread sends the
            // messages.
            Toast.makeText(getApplication(), (msg.arg1 - 1) + quitText, Toast.LENGTH_SHORT).show();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_space);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // These strings must be loaded before createClearDialog runs, because it reads dialogTitle
        // and dialogContent.
        quitText = getResources().getString(R.string.second_quit);
        dataLabel = getResources().getString(R.string.data_string);
        cacheLabel = getResources().getString(R.string.cache_string);
        dialogTitle = getResources().getString(R.string.title_string);
        dialogContent = getResources().getString(R.string.content_string);

        clearDataLayout = (LinearLayout) findViewById(R.id.linear_layout_clear_date);
        clearCacheLayout = (LinearLayout) findViewById(R.id.linear_layout_clear_cache);
        dataSizeView = (TextView) findViewById(R.id.date_size);
        cacheSizeView = (TextView) findViewById(R.id.cache_size);
        // The data row shows the total size, while the cache row shows the cache-only text.
        dataSizeView.setText(dataLabel + "  " + CacheCleaner.getTotalCacheSize(this));
        cacheSizeView.setText(cacheLabel + "  " + CacheCleaner.getCacheSizeText(this));

        // Built once and reused; onClick shows it only when it is not already showing.
        mDialog = createClearDialog();
        clearDataLayout.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        // Returning false passes other menu items on to default handling.
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linear_layout_clear_date:
                if (mDialog != null && !mDialog.isShowing()) {
                    mDialog.show();
                }
                break;
            case R.id.linear_layout_clear_cache:
                // Clears without asking for confirmation, then re-reads both sizes so the labels
                // match.
                CacheCleaner.clearExternalAndInternalCache(this);
                dataSizeView.setText(dataLabel + "  " + CacheCleaner.getTotalCacheSize(this));
                cacheSizeView.setText(cacheLabel + "  " + CacheCleaner.getCacheSizeText(this));
                break;
            default:
                break;
        }
    }

    private Dialog createClearDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(dialogTitle);
        builder.setMessage(dialogContent);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CacheCleaner.clearAllCaches(ManagerSpaceActivity.this);
                // Disabling both rows stops further taps during the countdown.
                clearCacheLayout.setEnabled(false);
                clearDataLayout.setEnabled(false);
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Sends 3, 2 and 1, sleeping one second after each, so the exit comes
                        // about three seconds after confirming; the sleep blocks only the timer
                        // thread.
                        for (int i = 3; i > 0; i--) {
                            Message msg = mHandler.obtainMessage();
                            msg.arg1 = i;
                            mHandler.sendMessage(msg);
                            SystemClock.sleep(1000);
                        }
                        ((AppLockerApplication)getApplication()).exit();
                    }
                }, 0);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Back presses and outside taps cannot close the dialog; only its two buttons can.
        builder.setCancelable(false);
        return builder.create();
    }
}
