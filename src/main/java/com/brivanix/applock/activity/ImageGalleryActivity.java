/*
 * Shows image folders from external storage as a grid and opens a tapped folder's images in
 * ListImageActivity. loadImages queries MediaStore on a worker thread, groups existing file paths
 * by parent-folder name into imagesByFolder, and posts message 1. The handler then builds folders
 * from that map and sets the grid adapter. A RESULT_OK returned from ListImageActivity triggers a
 * fresh scan and is passed on to this activity's caller. The activity registers itself with the
 * application in onCreate and removes itself in onDestroy.
 */
package com.brivanix.applock.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.crashlytics.android.Crashlytics;

import app.lock.ui.Analytics;
import app.lock.ui.ImageFolder;
import app.lock.ui.ImageFolderAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ImageGalleryActivity extends AppCompatActivity{
    /**
     * Keyed by the parent folder's name only, so two directories with the same name, such as two
     * folders called Camera, merge into one entry.
     */
    private HashMap<String, List<String>> imagesByFolder= new HashMap();
    /**
     * Rebuilt from imagesByFolder on each message 1; grid positions index into this list.
     */
    private List<ImageFolder> folders = new ArrayList();
    private ImageFolderAdapter folderAdapter;
    private GridView gridView;
    /**
     * Created without a looper, so it runs on the thread that builds the activity, the main
     * thread; the worker thread posts to it.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {

                // Message 1 means the scan ended, whether or not it found images.
                case 1: {
                    // hide progress dialog
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // use a adapter to show the images
                    folderAdapter = new ImageFolderAdapter(ImageGalleryActivity.this,
                            folders = buildFolderList(imagesByFolder), gridView);
                    // When no image was found, buildFolderList returns null and the adapter is
                    // built with null.
                    gridView.setAdapter(folderAdapter);
                }
                break;
            }
        }
    };
    private ProgressDialog progressDialog;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        gridView = (GridView)findViewById(R.id.main_grid);
        loadImages();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Paths travel in the "data" extra. If starting with the extra throws (too large
                // for a transaction), the static selectedImages carries them instead.
                List<String> selectList = imagesByFolder.get(folders.get(position).getName());
                Intent intent = new Intent(view.getContext(), ListImageActivity.class);
                try {
                    intent.putStringArrayListExtra("data", (ArrayList)selectList);
                    startActivityForResult(intent,  0);
                } catch (Exception e) {
                    // The static list is emptied and refilled, so ListImageActivity sees only this
                    // folder's paths.
                    if(selectedImages != null){
                        selectedImages.clear();
                    }
                    selectedImages.addAll(selectList);
                    intent.removeExtra("data");
                    startActivityForResult(intent,  0);
                    Crashlytics.logException(e);
                }
                Analytics.getInstance(ImageGalleryActivity.this).sendEvent("图库", "打开图片");
            }
        });

        // Paired with removeActivity in onDestroy.
        AppLockerApplication app = (AppLockerApplication)getApplication();
        app.addActivity(this);
    }

    /**
     * Does nothing when external storage is not mounted; then no dialog appears and the grid stays
     * empty.
     */
    private void loadImages() {
        // check if sdcard is mounted
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            // show a progress dialog
            progressDialog = ProgressDialog.show(
                    this,
                    getResources().getString(R.string.progress_dlg_title),
                    getResources().getString(R.string.progress_dlg_loading));

            // use background thread to search the images
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Uri originalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                    // Matches four MIME types, sorted by DATE_MODIFIED ascending. Each folder's
                    // list is therefore oldest-first, and its cover, the first path, is the oldest
                    // image.
                    ContentResolver cr = ImageGalleryActivity.this.getContentResolver();
                    // get all the images
                    Cursor cursor = cr.query(originalUri,
                            null,
                            MediaStore.Images.Media.MIME_TYPE + "=? or "
                                            + MediaStore.Images.Media.MIME_TYPE + "=? or "
                                            + MediaStore.Images.Media.MIME_TYPE + "=? or "
                                            + MediaStore.Images.Media.MIME_TYPE + "=?",
                            new String[]{"image/jpeg", "image/png", "image/jpg", "image/gif"},
                            MediaStore.Images.Media.DATE_MODIFIED);
                    // A missing or column-less cursor still posts message 1, so the progress
                    // dialog is dismissed.
                    if (cursor == null || cursor.getColumnCount() == 0) {
                        mHandler.sendEmptyMessage(1);
                        return;
                    }

                    try {
                        // A row whose data column is null is skipped.
                        while (cursor != null && cursor.moveToNext()) {
                            // get the image uri
                            String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                            if(imagePath == null){
                                continue;
                            }
                            File file = new File(imagePath);
                            // drop media entries whose file no longer exists
                            if(file == null || !file.exists() || file.getParentFile() == null){
                                try {
                                    cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            MediaStore.MediaColumns.DATA + "=?",
                                            new String[]{imagePath});
                                } catch (SecurityException e) {
                                    // an entry the app may not delete is only skipped
                                    Crashlytics.logException(e);
                                }
                                continue;
                            }
                            // The first image of a folder creates its list, and later images
                            // append to it in cursor order.
                            if (!imagesByFolder.containsKey(file.getParentFile().getName())) {
                                List<String> images = new ArrayList<String>();
                                images.add(imagePath);
                                imagesByFolder.put(file.getParentFile().getName(), images);
                            } else {
                                imagesByFolder.get(file.getParentFile().getName()).add(imagePath);
                            }
                        }
                    } catch (IllegalStateException exception) {
                        // Ends the scan early but keeps the folders gathered so far.
                        Crashlytics.logException(exception);
                    }
                    // Runs after the loop, including after a caught IllegalStateException.
                    if(cursor != null && !cursor.isClosed()){
                        cursor.close();
                    }

                    // send empty message to handler
                    mHandler.sendEmptyMessage(1);
                }
            });

            thread.start();
        }
    }

    /**
     * Makes one ImageFolder per map entry with its name, image count and first path as cover; for
     * example, Camera with [a.jpg, b.jpg] gives count 2 and cover a.jpg. Returns null for an empty
     * map. The order follows HashMap iteration, so folder order is not fixed.
     */
    private List<ImageFolder> buildFolderList(HashMap<String, List<String>> hashMap){
        List<ImageFolder> folderList = null;
        if(hashMap.size() == 0){

        } else {
            folderList = new ArrayList<ImageFolder>();
            Iterator iterator = hashMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String, List<String>> entry = (Map.Entry<String, List<String>>) iterator.next();
                ImageFolder folder = new ImageFolder();
                String folderName = entry.getKey();
                List<String> paths = entry.getValue();
                folder.setName(folderName);
                folder.setCount(paths.size());
                folder.setCoverPath(paths.get(0));
                folderList.add(folder);
            }
        }
        return folderList;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A new map is made before rescanning, so the scan starts empty; the old grid stays on
        // screen until message 1 arrives.
        if(resultCode == RESULT_OK){
            imagesByFolder = new HashMap<String, List<String>>();
            loadImages();
            setResult(RESULT_OK);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // app icon in action bar clicked; go home
        if(item.getItemId() == android.R.id.home){
            finish();
            Analytics.getInstance(this).sendEvent("图库", "后退");
        }
        // Returns true for every item, so the superclass never sees a menu selection.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Analytics.getInstance(this).sendEvent("GA_CATEGORE", "后退");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.getInstance(this).sendScreen("图库");
    }

    @Override
    protected void onStop() {
        // Drops the dialog when the screen stops; a later message 1 finds it null and only
        // rebuilds the grid.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLockerApplication app = (AppLockerApplication)getApplication();
        app.removeActivity(this);
    }

    /**
     * Static fallback for handing a folder's paths to ListImageActivity when the intent extra
     * fails. It keeps the last folder opened this way.
     */
    static public ArrayList<String> selectedImages = new ArrayList<>();
}
