/*
 * Builds the root layout of the whole-screen lock window: the constructor creates one
 * ScreenViewpager and adds it to fill the view, and callers reach that pager through
 * getScreenViewpager.
 */
package app.lock.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brivanix.applock.view.screenlock.ScreenViewpager;

/**
 * Root of the whole-screen lock window: holds the ScreenViewpager as its direct child.
 */
public class HomeScreenView extends FrameLayout {
    private ScreenViewpager screenViewpager;

    public HomeScreenView(Context context) {
        super(context);
        // The pager is created once, here, so the getter returns the same instance for the view's
        // whole life.
        screenViewpager = new ScreenViewpager(context);
        addView(screenViewpager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public ScreenViewpager getScreenViewpager() {
        return screenViewpager;
    }

    /**
     * The service's window shows the real lock, never a preview.
     */
    public boolean isPreview() {
        return false;
    }
}
