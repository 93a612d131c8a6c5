/*
 * Creates the lock's first page as an empty FrameLayout from the context, with no children or
 * drawing of its own.
 */
package app.lock.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.brivanix.applock.view.screenlock.ScreenViewpager;

/**
 * Page 0 of the whole-screen lock: an empty, see-through page over the wallpaper. Swiping onto it
 * dismisses the lock (ScreenViewpager's page listener).
 */
public class LeftPanelView extends FrameLayout {
    public LeftPanelView(Context context, ScreenViewpager pager) {
        super(context);
    }
}
