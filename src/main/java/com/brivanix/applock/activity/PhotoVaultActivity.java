/*
 * Shows the vault's hidden photos in a grid and lets the user add photos, delete them, or move
 * them out of the vault. Loading, deleting and restoring each run as a PhotoTask on a two-thread
 * executor. Each task shows a progress dialog, does its file work in the background, then puts a
 * fresh adapter over the resulting path list and keeps the current selection mode. The edit menu
 * item toggles selection mode, which swaps the add button for the bar holding select-all, delete
 * and unlock. A successful activity result either reloads the list, or selects a returned path and
 * runs a delete or unlock task on it.
 */
package com.brivanix.applock.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;

import app.lock.ui.Analytics;
import android.support.v7.app.AlertDialog;
import app.lock.ui.GridImageAdapter;
import app.lock.ui.MediaFileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoVaultActivity extends AppCompatActivity {
    /**
     * Paths shown in the grid, in adapter order, so checked positions index straight into this
     * list. Each task's onPostExecute replaces it, and the delete and unlock tasks first remove
     * the finished paths from it in place.
     */
    private List<String> photoPaths;
    private GridImageAdapter photoAdapter;
    private GridView photoGrid;
    /**
     * Progress dialog of the running PhotoTask. It is set in onPreExecute and set back to null by
     * whichever of the task or onStop dismisses it first.
     */
    private ProgressDialog loadingDialog;
    /**
     * Two worker threads, so at most two tasks run at once. It is shut down in onDestroy.
     */
    private ExecutorService taskExecutor = Executors.newFixedThreadPool(2);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_vault);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The grid starts with an empty adapter so it is never without one; the first LoadTask
        // swaps in a new adapter when it finishes.
        photoPaths = Collections.emptyList();
        photoGrid = (GridView) findViewById(R.id.child_grid);
        photoAdapter = new GridImageAdapter(this, photoPaths, photoGrid);
        // Selection mode stays off until the edit menu item turns it on.
        photoAdapter.setSelectionMode(false);
        photoGrid.setAdapter(photoAdapter);
        // Loads the hidden files in the background while the progress dialog covers the screen.
        new LoadTask(this).executeOnExecutor(taskExecutor);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below API 23 storage permission is granted at install time, so the gallery opens
                // straight away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // When a rationale is due, a snackbar explains it and the permission is
                        // requested again. Both branches use request code 1, and
                        // onRequestPermissionsResult opens the gallery if the user grants it.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            System.out.println("PhotoVaultActivity.onClick-------1");
                            Snackbar.make(view, R.string.please_open_permission, Snackbar.LENGTH_LONG).setAction("Action", null).show();
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                        } else {
                            System.out.println("PhotoVaultActivity.onClick-------2");
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                        }
                    } else {
                        System.out.println("PhotoVaultActivity.onClick---------3");
                        Intent intent = new Intent(view.getContext(), ImageGalleryActivity.class);
                        // Request code 0 is not checked later; onActivityResult looks only at the
                        // result code and extras.
                        startActivityForResult(intent, 0);
                    }

                } else {
                    Intent intent = new Intent(view.getContext(), ImageGalleryActivity.class);
                    startActivityForResult(intent, 0);
                }
                // This event is logged on every tap, whether the gallery opened or a permission
                // request was made.
                Analytics.getInstance(PhotoVaultActivity.this).trackEvent("图片保险箱", "添加图片");
            }
        });

        View selectAll = findViewById(R.id.select_all);
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<Integer, Boolean> checkedStates = photoAdapter.getCheckedStates();
                // Everything counts as selected only when there is a state entry for each item and
                // every entry is true. With 5 items and 5 true entries the selection is cleared.
                // With 5 items and 4 entries, or with any false entry, all items are selected.
                if (photoAdapter.getCount() == checkedStates.size()) {
                    boolean allSelected = true;
                    for (Map.Entry<Integer, Boolean> entry : checkedStates.entrySet()) {
                        if (!entry.getValue()) {
                            allSelected = false;
                            break;
                        }
                    }
                    if (allSelected) {
                        photoAdapter.clearSelection();
                        Analytics.getInstance(PhotoVaultActivity.this).trackEvent("图片保险箱", "取消全择");
                    } else {
                        photoAdapter.selectAll();
                        Analytics.getInstance(PhotoVaultActivity.this).trackEvent("图片保险箱", "全择");
                    }
                    // Redraws the grid so the check marks match the new states.
                    photoAdapter.notifyDataSetChanged();
                } else {
                    photoAdapter.selectAll();
                    Analytics.getInstance(PhotoVaultActivity.this).trackEvent("图片保险箱", "全择");
                    photoAdapter.notifyDataSetChanged();
                }
            }
        });

        final View delete = findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection here only decides whether to ask for confirmation and which
                // analytics label to send. DeleteTask reads the checked positions again when it
                // runs.
                List<Integer> positions = photoAdapter.getCheckedPositions();
                if (!positions.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.DialogStyle);
                    builder.setTitle(R.string.delete).setMessage(R.string.delete_alert);
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new DeleteTask(PhotoVaultActivity.this).executeOnExecutor(taskExecutor);
                        }
                    });
                    builder.show();
                    // The analytics label depends on the count: more than one, exactly one, or
                    // none in the else branch below.
                    if (positions.size() > 1) {
                        Analytics.getInstance(PhotoVaultActivity.this).trackEvent("图片保险箱", "删除", "多");
                    } else {
                        Analytics.getInstance(PhotoVaultActivity.this).trackEvent("图片保险箱", "删除", "一");
                    }
                } else {
                    Analytics.getInstance(PhotoVaultActivity.this).trackEvent("图片保险箱", "删除", "无");
                }
            }
        });

        final View unlock = findViewById(R.id.unlock);
        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as delete, but confirming runs UnlockTask, which restores the files
                // out of the vault.
                List<Integer> positions = photoAdapter.getCheckedPositions();
                if (!positions.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext(), R.style.DialogStyle);
                    builder.setTitle(R.string.move_out).setMessage(R.string.move_out_multi);
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new UnlockTask(PhotoVaultActivity.this).executeOnExecutor(taskExecutor);
                        }
                    });
                    builder.show();
                    if (positions.size() > 1) {
                        Analytics.getInstance(PhotoVaultActivity.this).trackEvent("图片保险箱", "解锁", "多");
                    } else{
                        Analytics.getInstance(PhotoVaultActivity.this).trackEvent("图片保险箱", "解锁", "一");
                    }
                } else {
                    Analytics.getInstance(PhotoVaultActivity.this).trackEvent("图片保险箱", "解锁", "无");
                }
            }
        });
        ((AppLockerApplication) getApplication()).addActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only request code 1 from the add button is handled. An empty result array, as
                // with a cancelled request, opens nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this, ImageGalleryActivity.class);
                    startActivityForResult(intent, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared progress and refresh logic for the vault tasks. Subclasses supply doInBackground and
     * may change the list before passing it to this onPostExecute. The task holds the activity
     * directly so it can reach the activity's private fields.
     */
    public abstract static class PhotoTask extends AsyncTask<Void, Void, List<String>> {
        protected PhotoVaultActivity activity;

        public PhotoTask(PhotoVaultActivity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            Resources resources = activity.getResources();
            // The dialog is stored on the activity so onStop can dismiss it if the screen stops
            // while the task is still running.
            activity.loadingDialog = ProgressDialog.show(activity, resources.getString(R.string.progress_dlg_title), resources.getString(R.string.progress_dlg_loading));
        }

        @Override
        protected void onPostExecute(List<String> strings) {
            ProgressDialog dlg = activity.loadingDialog;
            // onStop may already have dismissed the dialog and set it to null.
            if (dlg != null && dlg.isShowing()) {
                dlg.dismiss();
                activity.loadingDialog = null;
            }
            activity.photoPaths = strings;
            // Selection mode is read from the old adapter and applied to the new one, so an edit
            // session in progress stays in edit mode after the refresh.
            boolean isSelection = activity.photoAdapter.isSelectionMode();
            activity.photoAdapter = new GridImageAdapter(activity, activity.photoPaths, activity.photoGrid);
            activity.photoAdapter.setSelectionMode(isSelection);
            activity.photoGrid.setAdapter(activity.photoAdapter);
        }
    }

    public static class LoadTask extends PhotoTask {

        public LoadTask(PhotoVaultActivity activity) {
            super(activity);
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            // The grid shows whatever list MediaFileUtils returns.
            return MediaFileUtils.listHiddenFiles(activity);
        }

        @Override
        protected void onPostExecute(List<String> strings) {
            super.onPostExecute(strings);
        }
    }

    public static class DeleteTask extends PhotoTask {

        public DeleteTask(PhotoVaultActivity activity) {
            super(activity);
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            // Positions at or past the size of photoPaths are skipped. For example, checked
            // positions [0, 7] with 5 paths send only the path at index 0.
            List<Integer> positions = activity.photoAdapter.getCheckedPositions();
            if (!positions.isEmpty()) {
                List<String> paths = new ArrayList<String>();
                for (int i = 0; i < positions.size(); i++) {
                    if (positions.get(i) < activity.photoPaths.size()) {
                        paths.add(activity.photoPaths.get(positions.get(i)));
                    }
                }
                // Only the paths returned here are removed from photoPaths in onPostExecute; a
                // path that is not returned stays in the grid.
                return MediaFileUtils.deleteFiles(paths);
            }
            // With nothing checked, no file is touched and the current list is shown again.
            return Collections.emptyList();
        }

        @Override
        protected void onPostExecute(List<String> strings) {
            // Each returned path is removed by value before the shared refresh shows the shortened
            // list.
            if (!strings.isEmpty()) {
                for (String item : strings) {
                    activity.photoPaths.remove(item);
                }
            }
            super.onPostExecute(activity.photoPaths);
        }
    }

    public static class UnlockTask extends PhotoTask {

        public UnlockTask(PhotoVaultActivity activity) {
            super(activity);
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            // Selects the paths the same way as DeleteTask, but hands them to restoreFiles, which
            // also takes the activity.
            List<Integer> positions = activity.photoAdapter.getCheckedPositions();
            if (!positions.isEmpty()) {
                List<String> paths = new ArrayList<String>();
                for (int i = 0; i < positions.size(); i++) {
                    if (positions.get(i) < activity.photoPaths.size()) {
                        paths.add(activity.photoPaths.get(positions.get(i)));
                    }
                }
                return MediaFileUtils.restoreFiles(activity, paths);
            }
            return Collections.emptyList();
        }

        @Override
        protected void onPostExecute(List<String> strings) {
            // Restored paths leave the grid just as deleted ones do.
            if (!strings.isEmpty()) {
                for (String item : strings) {
                    activity.photoPaths.remove(item);
                }
            }
            super.onPostExecute(activity.photoPaths);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_photo_vault, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes the screen and logs the same event as the back key.
        if (id == android.R.id.home) {
            finish();
            Analytics.getInstance(PhotoVaultActivity.this).trackEvent("图片保险箱", "后退");
        } else if (id == R.id.action_edit) {
            View addButton = findViewById(R.id.add);
            View menuBar = findViewById(R.id.toolbar_menu_container);
            // The menu bar takes the add button's visibility before the button flips, so only one
            // of them is visible at a time. Entering edit mode shows the bar and hides the button;
            // leaving it does the reverse.
            menuBar.setVisibility(addButton.getVisibility());
            if (addButton.getVisibility() == View.VISIBLE) {
                addButton.setVisibility(View.INVISIBLE);
                Drawable check = getResources().getDrawable(R.drawable.ic_check_24dp);
                // The check icon is tinted white before it replaces the edit icon.
                check.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                item.setIcon(check);
                photoAdapter.setSelectionMode(true);
                Analytics.getInstance(PhotoVaultActivity.this).trackEvent("图片保险箱", "编辑");
            } else {
                addButton.setVisibility(View.VISIBLE);
                item.setIcon(R.drawable.ic_mode_edit_24dp);
                photoAdapter.setSelectionMode(false);
                // Leaving edit mode clears the selection, so it cannot carry over into a later
                // delete or unlock.
                photoAdapter.clearSelection();
                Analytics.getInstance(PhotoVaultActivity.this).trackEvent("图片保险箱", "编辑完成");
            }
            photoAdapter.notifyDataSetChanged();
        }
        // Every item is reported as handled, including ones not matched above.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance(this).trackPage("图片保险箱");
    }

    @Override
    protected void onStop() {
        // Dismisses the dialog while the activity stops. The task's onPostExecute then finds null
        // and skips its own dismiss.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Instance state is not saved.
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Analytics.getInstance(PhotoVaultActivity.this).trackEvent("图片保险箱", "后退");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is acted on; a cancelled result leaves the grid unchanged.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                String action = data.getStringExtra("action");
                String path = data.getStringExtra("data");
                if ("delete".equals(action)) {
                    // The path is marked in the adapter first because DeleteTask builds its list
                    // from the adapter's checked positions, not from this path.
                    photoAdapter.selectItem(path);
                    new DeleteTask(this).executeOnExecutor(taskExecutor);
                } else if ("unlock".equals(action)) {
                    photoAdapter.selectItem(path);
                    new UnlockTask(this).executeOnExecutor(taskExecutor);
                }
            } else {
                // A successful result without data reloads the whole list from storage.
                new LoadTask(this).executeOnExecutor(taskExecutor);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After shutdown, tasks already submitted still run, but the executor accepts no new ones.
        taskExecutor.shutdown();
        ((AppLockerApplication) getApplication()).removeActivity(this);
    }

}
