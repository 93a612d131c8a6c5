/*
 * Adds no behaviour of its own; its three constructors pass straight to FrameLayout, so it can be
 * built in code or inflated from XML with attributes and a default style.
 */
package com.brivanix.applock.circularreveal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Container of the lock screen's ad panel. The reveal itself runs on its child, so this is a plain
 * FrameLayout.
 */
public class RevealFrameLayout extends FrameLayout {

    public RevealFrameLayout(Context context) {
        super(context);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
