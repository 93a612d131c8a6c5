/*
 * A two-page ViewPager for the lock screen, with a LeftPanelView at position 0 and a
 * ScreenCenterView at position 1, both created anew on each attach. Selecting the left page starts
 * LockScreenService with a hide request. Visibility changes either load an ad or reset the center
 * view's ad. isPreview lets the pages ask whether the pager sits in a HomeScreenView preview.
 */
package com.brivanix.applock.view.screenlock;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.brivanix.applock.service.LockScreenService;
import com.facebook.FacebookSdk;

import app.lock.ui.AdLoader;
import app.lock.ui.HomeScreenView;
import app.lock.ui.LeftPanelView;

import java.util.ArrayList;

public class ScreenViewpager extends ViewPager {
    /**
     * Pages in adapter order; setupPages replaces the list on each attach.
     */
    private ArrayList<View> pages = new ArrayList<>();
    private LeftPanelView leftView;
    private ScreenCenterView centerView;
    private Context mContext = null;

    public ScreenViewpager(Context context) {
        super(context);
        mContext = context;
        addOnPageChangeListener(pageChangeListener);
    }

    public ScreenViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        addOnPageChangeListener(pageChangeListener);
    }

    public LeftPanelView getLeftView() {
        return leftView;
    }

    public ScreenCenterView getCenterView() {
        return centerView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setupPages();
    }

    /**
     * An offscreen limit of 2 keeps both pages alive while the other is shown.
     */
    private void setupPages() {
        // Setup other two screens
        setOffscreenPageLimit(2);
        setOverScrollMode(OVER_SCROLL_NEVER);
        leftView = new LeftPanelView(mContext, this);
        centerView = new ScreenCenterView(mContext, this);
        pages = new ArrayList<>();
        pages.add(leftView);
        pages.add(centerView);
        setAdapter(pagerAdapter);
        // Posted, so it runs after the current call returns. ViewPager clamps an index past the
        // end to the last page, so 2 lands on the center view at position 1.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setCurrentItem(2);
            }
        },0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        System.gc();
    }

    public boolean isPreview() {
        // Outside a HomeScreenView parent, the pager is never treated as a preview.
        if (getParent() != null && getParent() instanceof HomeScreenView) {
            return ((HomeScreenView)getParent()).isPreview();
        }
        return false;
    }

    private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Reaching the left page starts LockScreenService with hide_screen_viewpager set to
            // true.
            if (position == 0) {
                Intent hideIntent = new Intent(mContext, LockScreenService.class);
                hideIntent.putExtra("hide_screen_viewpager", true);
                mContext.startService(hideIntent);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return pages == null ? 0 : pages.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        // POSITION_NONE makes every notifyDataSetChanged remove and re-instantiate all pages.
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    };

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Going GONE resets the center view's ad. Any other change, including INVISIBLE, or GONE
        // before the pages exist, asks AdLoader to load an ad.
        if (visibility == GONE && centerView != null) {
            centerView.resetAd();
        } else {
            AdLoader.getInstance(FacebookSdk.getApplicationContext()).loadAd();
        }
    }
}
