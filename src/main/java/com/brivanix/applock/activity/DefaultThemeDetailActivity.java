/*
 * Previews one app-lock theme or one lock-screen theme received in the intent, and lets the user
 * download its zip and apply it. onCreate reads at most one entity, fills pagePaths with preview
 * sources for ThemePagerAdapter, and shows Apply or Download depending on whether the theme is
 * default or its zip is already on disk. onClick serves both buttons and is also called directly
 * to start a download. The downloadTheme callbacks update the progress text, extract the zip on
 * success and switch to Apply. The single request in downloadCancelable is cancelled before a new
 * one starts and in onDestroy.
 */
package com.brivanix.applock.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.activity.base.LockActivity;
import com.brivanix.applock.entity.theme.ScreenThemeEntity;
import com.brivanix.applock.entity.theme.ThemeEntity;
import com.brivanix.applock.view.MyViewPager;
import com.litesuits.common.assist.Check;
import com.litesuits.common.utils.FileUtil;

import app.lock.ui.AppLockSettings;
import app.lock.ui.BroadcastSender;
import app.lock.ui.FirebaseLogger;
import app.lock.ui.HttpClient;
import app.lock.ui.HttpRequest;
import app.lock.ui.LockScreenUtils;
import app.lock.ui.LogUtil;
import app.lock.ui.ThemePagerAdapter;
import app.lock.ui.ThemeHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;

public class DefaultThemeDetailActivity extends LockActivity implements View.OnClickListener{
    public static final String TAG = DefaultThemeDetailActivity.class.getSimpleName();
    @Bind(R.id.vp)
    MyViewPager mVp;
    @Bind(R.id.progress)
    TextView mProgress;
    @Bind(R.id.apply)
    Button mApply;
    @Bind(R.id.download)
    Button mDownload;
    private ThemePagerAdapter themePagerAdapter;
    private ThemeEntity theme;
    private ScreenThemeEntity screenTheme;
    private ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Preview sources for the pager: built-in names such as default_num, local jpg paths, or
     * remote URLs built from the entity.
     */
    private List<String> pagePaths = new ArrayList<>();
    /**
     * Set in onCreate; when true, Apply never needs a downloaded file and onClick takes its
     * default branch.
     */
    private boolean isDefaultTheme;
    /**
     * Holds only the latest request: downloadTheme overwrites it, and cancelDownload acts on it.
     */
    private Callback.Cancelable downloadCancelable;
    /**
     * Kept so showDialog can dismiss an earlier dialog before it builds a new one.
     */
    private AlertDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_theme_detail);
        ButterKnife.bind(this);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // At most one entity is read, and themeEntity wins when both extras exist. With neither
        // extra, both fields stay null and the pager gets an empty list.
        if(getIntent() != null && getIntent().hasExtra("themeEntity")){
            theme = getIntent().getParcelableExtra("themeEntity");
        } else if(getIntent() != null && getIntent().hasExtra("screenThemeEntity")){
            screenTheme = getIntent().getParcelableExtra("screenThemeEntity");
        }
        // An app-lock theme with an empty id is given N_0. The branch below and getLocalThemeFile
        // then treat it as the default theme.
        if(theme != null && Check.isEmpty(theme.getThemeId())){
            theme.setThemeId("N_0");
        }
        if (theme != null) {
            if (TextUtils.equals(theme.getThemeId(), "N_0")) {
                //默认主题
                pagePaths.add("default_num");
                pagePaths.add("default_pattern");
                isDefaultTheme = true;
                showApplyButton();
            } else {
                // Ids containing T_ preview from extracted images; for example, id T_5 gives
                // baseDir/T_5/zip_T_5/num_T_5.jpg. Other ids preview from the entity's base URL
                // joined with its image URLs.
                if(theme.getThemeId() != null && theme.getThemeId().contains("T_")){
                    //已下载
                    pagePaths.add(ThemeHelper.baseDir + "/" + theme.getThemeId() + "/zip_" + theme.getThemeId() + "/num_" + theme.getThemeId() + ".jpg");
                    pagePaths.add(ThemeHelper.baseDir + "/" + theme.getThemeId() + "/zip_" + theme.getThemeId() + "/pattern_" + theme.getThemeId() + ".jpg");
                } else {
                    //未下载
                    pagePaths.add(theme.getBaseUrl() + theme.getNumUrl());
                    pagePaths.add(theme.getBaseUrl() + theme.getPatternUrl());
                }
                //非默认主题
                isDefaultTheme = false;
                showDownloadButton();
                // A theme not installed yet starts its download as soon as the screen opens,
                // through the same path as a tap. That path deletes any earlier zip first.
                if (getLocalThemeFile() == null) {
                    onClick(mDownload);
                }
            }
        } else if(screenTheme != null){
            if (TextUtils.equals(screenTheme.getThemeId(), LockScreenUtils.defaultThemeId)) {
                //默认主题
                pagePaths.add("default_lock_screen");
                isDefaultTheme = true;
                showApplyButton();
            } else {
                //非默认主题
                pagePaths.add(screenTheme.getBaseUrl() + screenTheme.getUrl());
                isDefaultTheme = false;
                if (getLocalThemeFile() == null) {
                    showProgress();
                    onClick(mDownload);
                }
            }
        }
        // With an offscreen limit of 2 and at most two previews, no page is released while
        // swiping.
        themePagerAdapter = new ThemePagerAdapter(pagePaths, this);
        mVp.setAdapter(themePagerAdapter);
        mVp.setOffscreenPageLimit(2);
        // An installed theme's zip is found here and Apply shows. Otherwise the download button
        // shows until the download callbacks switch the view.
        if(!isDefaultTheme) {
            File file = getLocalThemeFile();
            if (file != null && file.exists()) {
                showApplyButton();
            } else {
                showDownloadButton();
            }
        }
        // Listeners are attached last; the automatic download above calls onClick directly, so it
        // does not depend on them.
        mApply.setOnClickListener(this);
        mDownload.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Stops any running download before the activity is torn down.
        cancelDownload();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each of the three show methods leaves exactly one of Apply, Download and the progress text
     * visible. The others become INVISIBLE, so the layout keeps their space.
     */
    public void showApplyButton(){
        mApply.setVisibility(View.VISIBLE);
        mDownload.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.INVISIBLE);
    }

    public void showDownloadButton(){
        mDownload.setVisibility(View.VISIBLE);
        mApply.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.INVISIBLE);
    }

    public void showProgress(){
        mDownload.setVisibility(View.INVISIBLE);
        mApply.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null for a default theme, when neither entity is set, or when the zip is absent.
     * Otherwise the path is dir/id/zip_id.zip; for example, id T_5 gives baseDir/T_5/zip_T_5.zip.
     * Lock-screen themes use LockScreenUtils.lockScreenDir instead of ThemeHelper.baseDir.
     */
    public File getLocalThemeFile(){
        File file = null;
        if(theme != null) {
            String themeId = theme.getThemeId();
            if (TextUtils.equals(themeId, "N_0")) {
                return file;
            }
            String path = ThemeHelper.baseDir + "/" + themeId + "/" + "zip" + "_" + themeId + ".zip";
            file = new File(path);
            if(file == null || !file.exists()){
                file = null;
            }
        } else if(screenTheme != null){
            String themeId = screenTheme.getThemeId();
            if (TextUtils.equals(themeId, LockScreenUtils.defaultThemeId)) {
                return file;
            }
            String path = LockScreenUtils.lockScreenDir + "/" + themeId + "/" + "zip" + "_" + themeId + ".zip";
            file = new File(path);
            if(file == null || !file.exists()){
                file = null;
            }
        }
        return file;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.apply:
                boolean success = false;
                // For a default app-lock theme, success is only the result of the password-setup
                // check. A default lock-screen theme is applied by storing an empty theme JSON.
                if(isDefaultTheme){
                    if(theme != null) {
                        success = ThemeHelper.checkPasswordSetup(this);
                    } else if(screenTheme != null){
                        // When the lock-screen switch is off, the dialog asks to turn it on; the
                        // return skips the snackbar and the logging below.
                        if (!AppLockSettings.isLockScreenSwitch(this)) {
                            showDialog();
                            return;
                        }
                        AppLockSettings.setLockScreenThemeJson(this, "");
                        success = true;
                    }
                }else {
                    if(theme != null) {
                        success = ThemeHelper.applyTheme(this, theme);
                    } else if(screenTheme != null){
                        if (!AppLockSettings.isLockScreenSwitch(this)) {
                            showDialog();
                            return;
                        }
                        success = LockScreenUtils.applyTheme(this, screenTheme);
                    }
                }
                // On success each kind sends its own change broadcast. Lock-screen themes also
                // refresh the screen-theme list as a task on the application's executor.
                if (success) {
                    Snackbar.make(mApply, getResources().getString(R.string.apply_successfully), Snackbar.LENGTH_SHORT).show();
                    if(theme != null) {
                        BroadcastSender.sendSettingThemeChanged(this);
                    } else if(screenTheme != null){
                        BroadcastSender.sendChangeLockScreenThemeBroadcast(this);
                        AppLockerApplication.getExecutor().execute(new Thread() {
                            @Override
                            public void run() {
                                ThemeHelper.refreshScreenThemes(getApplicationContext());
                            }
                        });

                    }
                }else{
                    Snackbar.make(mApply, getResources().getString(R.string.error_apply_failed), Snackbar.LENGTH_SHORT).show();
                }
                FirebaseLogger.getInstance(this).logStringPair("主题详情界面", "点击", "应用");
                break;
            case R.id.download:
                if (theme != null) {
                    // The remote file and the local target share the zip_<id>.zip name pattern.
                    // The folder is created first. A failed delete is only printed, and the
                    // download still proceeds.
                    String url = "https://cdn.example/theme/zip/zip_" + theme.getThemeId() + ".zip";
                    File dir = new File(ThemeHelper.baseDir + "/" + theme.getThemeId());
                    File file = new File(ThemeHelper.baseDir + "/" + theme.getThemeId() + "/" + "zip" + "_" + theme.getThemeId() + ".zip");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    if (file.exists()) {
                        try {
                            FileUtil.deleteFile(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    downloadTheme(url, file.getAbsolutePath());
                } else if(screenTheme != null){
                    // Same steps for a lock-screen theme, rooted at LockScreenUtils.lockScreenDir
                    // and a separate remote folder.
                    String url = "https://cdn.example/screentheme/zip/zip_" + screenTheme.getThemeId() + ".zip";
                    File dir = new File(LockScreenUtils.lockScreenDir + "/" + screenTheme.getThemeId());
                    File file = new File(LockScreenUtils.lockScreenDir + "/" + screenTheme.getThemeId() + "/" + "zip" + "_" + screenTheme.getThemeId() + ".zip");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    if (file.exists()) {
                        try {
                            FileUtil.deleteFile(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    downloadTheme(url, file.getAbsolutePath());
                }
                break;
        }
    }

    /**
     * OK turns the lock-screen switch on, applies screenTheme and reports the result in a
     * snackbar. Cancel always reports failure. Any earlier dialog is dismissed first, so this
     * field tracks at most one dialog.
     */
    private void showDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppLockSettings.setLockScreenSwitch(mActivity, true);
                if (LockScreenUtils.applyTheme(mActivity, screenTheme)) {
                    BroadcastSender.sendChangeLockScreenThemeBroadcast(mActivity);
                    Snackbar.make(mApply, getResources().getString(R.string.apply_successfully), Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(mApply, getResources().getString(R.string.error_apply_failed), Snackbar.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Snackbar.make(mApply, getResources().getString(R.string.error_apply_failed), Snackbar.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        };
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.lock_screen)
                .setMessage(R.string.lock_screen_message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(R.string.cancel, cancelListener)
                .show();
    }

    /**
     * Saves a GET response to path with a 30 s connect timeout. Any earlier request is cancelled
     * before the new handle is stored, so repeated taps leave one active download.
     */
    public void downloadTheme(String url, String path){
        HttpRequest httpRequest = new HttpRequest(url);
        httpRequest.setConnectTimeout(30*1000);
        httpRequest.setMethod(HttpMethod.GET);
        httpRequest.setSaveFilePath(path);
        httpRequest.setAutoResume(true);//支持断点
        httpRequest.setAutoRename(true);//自动重命名

        cancelDownload();
        downloadCancelable = HttpClient.getInstance().get(httpRequest, new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {
                LogUtil.d(TAG, "------>onWaiting: ");
            }

            @Override
            public void onStarted() {
                showProgress();
                LogUtil.d(TAG, "------>onStarted: ");
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                showProgress();
                // Multiplying before dividing keeps integer precision; for example, 512 of 2048
                // bytes gives 100*512/2048 = 25, whereas 512/2048 alone would be 0.
                mProgress.setText(getString(R.string.downloading)+100*current/total+"%");
                LogUtil.d(TAG, "------>onLoading: "+current);
            }

            @Override
            public void onSuccess(File result) {
                LogUtil.d(TAG, "------>onSuccess: ");
                // Extracts the zip for whichever entity is set, then offers Apply and sets
                // RESULT_OK for the caller.
                if(theme != null){
                    ThemeHelper.unzipTheme(theme);
                } else if(screenTheme != null){
                    LockScreenUtils.extractTheme(screenTheme);
                }
                showApplyButton();
                setResult(RESULT_OK);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtil.d(TAG, "------>onError: "+ex.getMessage());
                // Errors and cancellation both return to the Download button, so the user can
                // retry.
                showDownloadButton();
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                showDownloadButton();
            }

            @Override
            public void onFinished() {
            }
        });
    }

    public void cancelDownload(){
        if(downloadCancelable != null){
            downloadCancelable.cancel();
        }
    }
}
