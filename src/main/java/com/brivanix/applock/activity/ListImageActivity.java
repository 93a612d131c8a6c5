/*
 * Shows a grid of image paths, lets the user check some or all of them, and hides the checked
 * ones. Each hidden file is moved into the folder from MediaFileUtils.getNoMediaDir and its
 * media-store row is deleted. The path list comes from the launching intent's "data" extra or,
 * failing that, from ImageGalleryActivity.selectedImages, and that same list object backs the
 * GridImageAdapter. An AsyncTask moves the files on a pool thread while a progress dialog is
 * shown; when it finishes, the activity removes the moved paths, rebuilds the adapter and reports
 * RESULT_OK. The activity registers itself with AppLockerApplication in onCreate and unregisters
 * in onDestroy.
 */
package com.brivanix.applock.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;

import app.lock.ui.Analytics;
import app.lock.ui.GridImageAdapter;
import app.lock.ui.MediaFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListImageActivity extends AppCompatActivity {
    /**
     * Paths shown in the grid. The lock task removes moved entries from this same list object, so
     * when it is ImageGalleryActivity.selectedImages, that shared list shrinks too.
     */
    private List<String> imagePaths;
    private GridView gridView;
    private GridImageAdapter imageAdapter;
    /**
     * Set in onPreExecute and set back to null by whichever of onPostExecute or onStop dismisses
     * it first.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_image);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        gridView = (GridView) findViewById(R.id.child_grid);
        Intent intent = getIntent();
        if (intent.hasExtra("data")) {
            imagePaths = intent.getStringArrayListExtra("data");
        } else {
            // With no "data" extra the field refers to the gallery's static list itself, not a
            // copy.
            imagePaths = ImageGalleryActivity.selectedImages;
        }
        imageAdapter = new GridImageAdapter(this, imagePaths, gridView);
        gridView.setAdapter(imageAdapter);

        findViewById(R.id.select_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If every position has an entry in the checked map and all entries are true, the
                // selection is cleared; otherwise everything is selected. For 5 items with 5 true
                // entries the selection clears; with only 3 entries, or any false entry, all 5
                // become checked.
                HashMap<Integer, Boolean> states = imageAdapter.getCheckedStates();
                if (imageAdapter.getCount() == states.size()) {
                    boolean allChecked = true;
                    for (Map.Entry<Integer, Boolean> entry : states.entrySet()) {
                        if (!entry.getValue()) {
                            allChecked = false;
                            break;
                        }
                    }
                    if (allChecked) {
                        imageAdapter.clearSelection();
                        Analytics.getInstance(ListImageActivity.this).logEvent("图库", "取消全择");
                    } else {
                        imageAdapter.selectAll();
                        Analytics.getInstance(ListImageActivity.this).logEvent("图库", "全择");
                    }
                } else {
                    imageAdapter.selectAll();
                    Analytics.getInstance(ListImageActivity.this).logEvent("图库", "全择");
                }

                // Redraws the grid so the checkboxes show the new states.
                imageAdapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.lock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These positions are indexes into imagePaths as it was when the current adapter
                // was built.
                final List<Integer> positions = imageAdapter.getCheckedPositions();
                if (!positions.isEmpty()) {
                    new AsyncTask<Void, Void, List<String>>() {
                        @Override
                        protected void onPreExecute() {
                            Resources resources = getResources();
                            progressDialog = ProgressDialog.show(ListImageActivity.this,
                                    resources.getString(R.string.progress_dlg_title),
                                    resources.getString(R.string.progress_dlg_locking));
                        }

                        @Override
                        protected List<String> doInBackground(Void... params) {
                            List<String> locked = new ArrayList<>();
                            for (int position : positions) {
                                // Skips any position past the end of the list.
                                if (position < imagePaths.size()) {
                                    String filePath = imagePaths.get(position);

                                    // Move the image into the app's own folder and drop it from the media store
                                    String fileName = MediaFileUtils.encodeFileName(filePath);
                                    File noMediaDir = MediaFileUtils.getNoMediaDir(ListImageActivity.this);
                                    File newPath = new File(noMediaDir, fileName);
                                    File file = new File(filePath);
                                    // renameTo performs the move. Only when the file exists and
                                    // the move succeeds is the path counted as locked and its
                                    // media-store entry removed, so a failed move leaves both the
                                    // file and the index as they were.
                                    if (file.exists() && file.renameTo(newPath)) {
                                        locked.add(filePath);
                                        String[] selectionArgs = {filePath};
                                        ((AppLockerApplication) getApplication()).log("TAG", "delete file: " + filePath);
                                        // Deletes the media rows whose DATA column equals the
                                        // original path, so gallery queries stop returning it.
                                        getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", selectionArgs);
                                    }
                                }
                            }
                            // Never returns null, so onPostExecute can call isEmpty directly.
                            return !locked.isEmpty() ? locked : Collections.<String>emptyList();
                        }

                        @Override
                        protected void onPostExecute(List<String> locked) {
                            // onStop may already have dismissed the dialog and set it to null.
                            if ((progressDialog != null) && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            if (!locked.isEmpty()) {
                                // RESULT_OK is set only when at least one file was moved.
                                setResult(Activity.RESULT_OK);
                                for (String path : locked) {
                                    imagePaths.remove(path);
                                }
                                // A fresh adapter is built over the shortened list instead of
                                // keeping the one that holds the old checked positions.
                                imageAdapter = new GridImageAdapter(ListImageActivity.this, imagePaths, gridView);
                                gridView.setAdapter(imageAdapter);
                                imageAdapter.notifyDataSetChanged();
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // Logged on every tap, even when nothing is checked and no task runs.
                Analytics.getInstance(ListImageActivity.this).logEvent("图库", "锁文件");
            }
        });
        ((AppLockerApplication) getApplication()).addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance(this).trackScreen("图库");
    }

    @Override
    protected void onStop() {
        // Closes the dialog if the activity stops while the lock task is still running.
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            Analytics.getInstance(this).logEvent("图库", "后退");
        }
        // Consumes every menu item, not only Up.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Logs the same event as the Up button, so both ways out are counted alike.
        Analytics.getInstance(this).logEvent("图库", "后退");
    }

    @Override
    protected void onDestroy() {
        // Pairs with the addActivity call in onCreate.
        super.onDestroy();
        ((AppLockerApplication) getApplication()).removeActivity(this);
    }
}
