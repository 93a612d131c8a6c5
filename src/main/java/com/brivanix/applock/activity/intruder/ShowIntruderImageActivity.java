/*
 * Collects the photo rows from the intent into photos, which backs both the pager and the title
 * and time labels. onCreate picks the start page, and showPhotoInfo updates the labels whenever a
 * page is selected. deleteCurrentPhoto removes the photo from the list and the database before it
 * refreshes the pager. PhotoPagerAdapter reports every page as changed, so after a delete the
 * pager rebuilds its pages from the shorter list.
 */
package com.brivanix.applock.activity.intruder;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.activity.base.LockActivity;
import com.brivanix.applock.entity.IntruderEntity;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import app.lock.ui.IntruderDao;
import app.lock.ui.SystemCapabilities;

/**
 * Shows intruder photos full size, one page each, and deletes the shown one. The "entity" list may
 * hold date headers (type 0), which are left out. The first page is "position" when given (from
 * FindIntrudersActivity), else the photo matching "object" (from IntruderSelfieActivity). A delete
 * sets RESULT_OK so the caller reloads or closes; the screen closes once no photo is left.
 */
public class ShowIntruderImageActivity extends LockActivity implements View.OnClickListener {
    private ViewPager mViewPager;
    private TextView mTvTitle;
    private TextView mTvTime;
    /**
     * Holds only type 1 entries, in the order the intent gave them; indexes into this list are
     * pager positions.
     */
    private ArrayList<IntruderEntity> photos = new ArrayList<>();
    /**
     * Read from the from_unlock_activity extra; false when the extra is absent.
     */
    private boolean fromUnlockActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_intruder_image);
        mViewPager = (ViewPager) findViewById(R.id.vp_intruder);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTime = (TextView) findViewById(R.id.tv_time);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.iv_delete).setOnClickListener(this);

        fromUnlockActivity = getIntent().getBooleanExtra("from_unlock_activity", false);
        ArrayList<IntruderEntity> entities = getIntent().getParcelableArrayListExtra("entity");
        IntruderEntity selectedEntity = getIntent().getParcelableExtra("object");
        // Defaults to 0, the first photo, when no position is passed.
        int position = getIntent().getIntExtra("position", 0);
        if (entities != null) {
            for (IntruderEntity entity : entities) {
                if (entity.getType() == 1) {
                    // The match is by id, and the index is taken before adding, e.g. with [header,
                    // A, B, header, C] and C selected, A and B are already in photos, so C gets
                    // position 2.
                    if (selectedEntity != null && TextUtils.equals(selectedEntity.getIntruderId(), entity.getIntruderId())) {
                        position = photos.size();
                    }
                    photos.add(entity);
                }
            }
        }
        // With no photos there is nothing to show, so the screen closes before the pager is set
        // up.
        if (photos.isEmpty()) {
            finish();
            return;
        }

        mViewPager.setAdapter(new PhotoPagerAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPhotoInfo(position);
            }
        });
        // A passed position past the last photo is clamped, e.g. 7 with 3 photos gives 2.
        position = Math.min(position, photos.size() - 1);
        mViewPager.setCurrentItem(position);
        // For position 0 the pager already shows that page and reports no selection, so the labels
        // are set here directly.
        showPhotoInfo(position);
    }

    @Override
    protected void onStart() {
        // Opened from FindIntrudersActivity, which does not clear shouldLock: cleared here so the
        // app's own lock screen is not shown over the photo.
        if (fromUnlockActivity) {
            ((AppLockerApplication) getApplication()).shouldLock = false;
        }
        // The flag is set before super.onStart, so it is already false when the base class's
        // onStart runs.
        super.onStart();
    }

    private void showPhotoInfo(int position) {
        IntruderEntity entity = photos.get(position);
        mTvTitle.setText(entity.getTitle());
        mTvTime.setText(SystemCapabilities.formatTime(entity.getDateTaken()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_delete:
                deleteCurrentPhoto();
                break;
        }
    }

    private void deleteCurrentPhoto() {
        int position = mViewPager.getCurrentItem();
        // remove returns the entry, which then goes to IntruderDao so that both its row and its
        // photo file are dropped.
        IntruderDao.deleteIntruder(photos.remove(position));
        // Set on every delete, even when the screen stays open, so the caller learns of it on
        // return.
        setResult(RESULT_OK);
        if (photos.isEmpty()) {
            finish();
            return;
        }
        // The pager drops and rebuilds its pages; if the last page was deleted it moves back one,
        // e.g. deleting index 2 of 3 photos leaves index 1 current.
        mViewPager.getAdapter().notifyDataSetChanged();
        // The current item is read again because it may have moved during the refresh.
        showPhotoInfo(mViewPager.getCurrentItem());
    }

    private class PhotoPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Loads from the stored file path of the photo at this position, with the load tied to
            // the activity's lifecycle.
            Glide.with(ShowIntruderImageActivity.this).load(new File(photos.get(position).getFilePath())).into(imageView);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt after a delete, so the remaining photos move into place.
            return POSITION_NONE;
        }
    }
}
