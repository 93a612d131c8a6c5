/*
 * Overrides LockPatternView's two drawing hooks: getPathColor for the path and drawCell for each
 * cell, falling back to the parent's dots for a cell whose drawable is unset. Touch handling, the
 * hit test and reporting are inherited unchanged, and in Wrong mode the path still uses the
 * parent's error colour, because onDraw checks that mode before calling getPathColor.
 */
package com.brivanix.applock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * LockPatternView drawn with a theme: each cell shows the theme's normal or selected image, and
 * the path uses the theme's colour and width. The reported pattern string is the same as
 * LockPatternView's.
 */
public class ThemeLockPatternView extends LockPatternView {
    private Drawable mNormalDrawable;
    private Drawable mSelectedDrawable;
    private int mPathColor;
    /**
     * Needed because any int, 0 included, is a valid colour; without the flag an unset colour
     * could not be told apart from a set one.
     */
    private boolean mPathColorSet;

    public ThemeLockPatternView(Context context) {
        super(context);
    }

    public ThemeLockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNormalDrawable(Drawable drawable) {
        mNormalDrawable = drawable;
        invalidate();
    }

    public void setSelectedDrawable(Drawable drawable) {
        mSelectedDrawable = drawable;
        invalidate();
    }

    public void setPathColor(int color) {
        mPathColor = color;
        mPathColorSet = true;
        invalidate();
    }

    /**
     * The theme's line size, in dp.
     */
    public void setPathSize(int size) {
        // Size 4 on a screen with density 3 gives a 12 px stroke.
        setPathWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,
                getResources().getDisplayMetrics()));
    }

    @Override
    protected int getPathColor() {
        return mPathColorSet ? mPathColor : super.getPathColor();
    }

    @Override
    protected void drawCell(Canvas canvas, float cx, float cy, float cellSize, boolean selected, int activeColor) {
        Drawable drawable = selected ? mSelectedDrawable : mNormalDrawable;
        if (drawable == null) {
            // The check is per state, so selected cells can fall back to dots while normal cells
            // are drawn as images.
            super.drawCell(canvas, cx, cy, cellSize, selected, activeColor);
            return;
        }
        // The image keeps its aspect ratio and fits in 70% of the cell.
        float box = cellSize * 0.7f;
        float w = box;
        float h = box;
        int iw = drawable.getIntrinsicWidth();
        int ih = drawable.getIntrinsicHeight();
        if (iw > 0 && ih > 0) {
            // A 140 px box and a 100 by 50 image give a scale of min(1.4, 2.8) = 1.4, so the image
            // is drawn 140 by 70.
            float scale = Math.min(box / iw, box / ih);
            w = iw * scale;
            h = ih * scale;
        }
        // The casts truncate, so the bounds can be up to a pixel off centre.
        drawable.setBounds((int) (cx - w / 2), (int) (cy - h / 2), (int) (cx + w / 2), (int) (cy + h / 2));
        drawable.draw(canvas);
    }
}
