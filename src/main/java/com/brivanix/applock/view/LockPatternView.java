/*
 * Pattern lock view. onTouchEvent feeds touch points to detectAndAddHit, which maps them to cells
 * and calls addCell; mPattern keeps the order and mSelected the membership, and only addCell and
 * clearPattern change them, always together. onDraw reads both, plus the finger position, to draw
 * the path and the cells; subclasses change the look through getPathColor and drawCell. Every new
 * press clears the previous pattern first, and showWrongPasswordAnimation colours the pattern,
 * blocks touches and clears it when the shake ends.
 */
package com.brivanix.applock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brivanix.applock.R;

import java.util.ArrayList;
import java.util.List;

import app.lock.ui.PatternView;
import app.lock.ui.ResultCallback;

/**
 * 3x3 pattern grid drawn on a Canvas. The finger connects cells; on release the pattern is
 * reported through the ResultCallback as one character per cell, '1' to '9' for row * 3 + column + 1
 * (top-left is '1', bottom-right is '9'). The drawn pattern stays until it is cleared.
 */
public class LockPatternView extends View implements PatternView {

    /**
     * Only Wrong changes the drawing, through isInWrongMode.
     */
    public enum DisplayMode {
        /** The pattern drawn by the user. */
        Correct,
        /** Shown like Correct. */
        Animate,
        /** The pattern drawn in the error colour. */
        Wrong
    }

    public interface OnPatternListener {
        /** The first cell of a new pattern was hit: drawing has started. */
        void onPatternStart();

        /** The finger was lifted; the pattern is then reported through the ResultCallback. */
        void onPatternDetected(List<Cell> pattern);

        /**
         * Called after every added cell with a copy, including the first cell and any middle cell
         * filled in automatically.
         */
        void onPatternCellAdded(List<Cell> pattern);

        /**
         * Also fires on every press, because ACTION_DOWN clears first.
         */
        void onPatternCleared();
    }

    public static class Cell {
        private final int row;
        private final int column;

        public Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    private static final int SIZE = 3;

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    /**
     * Cells in the order they were hit, each at most once, so the size never exceeds 9.
     */
    private final ArrayList<Cell> mPattern = new ArrayList<>(SIZE * SIZE);
    /**
     * True exactly for the cells in mPattern; checked so that a cell cannot be hit twice.
     */
    private final boolean[][] mSelected = new boolean[SIZE][SIZE];

    private ResultCallback mResultCallback;
    private OnPatternListener mOnPatternListener;
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    /**
     * Hides the path and the selected dots in onDraw only; touches are still handled and the
     * pattern is still reported.
     */
    private boolean mInStealthMode;
    private boolean mTactileFeedbackEnabled;
    /**
     * True from ACTION_DOWN until ACTION_UP or a clear; only then do moves add cells and the path
     * follow the finger.
     */
    private boolean mDrawing;
    /**
     * -1 until the first touch; onDraw checks for a value of at least 0 before drawing the
     * trailing segment.
     */
    private float mTouchX = -1;
    private float mTouchY = -1;

    private int mNormalColor;
    private int mHighlightColor;
    private final int mWrongColor;
    /** Path stroke width in pixels; 0 means a width derived from the cell size. */
    private float mPathWidth;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mNormalColor = getResources().getColor(R.color.colorPrimary);
        // Defaults to the normal colour, so the path matches the dots until a highlight colour is
        // set.
        mHighlightColor = mNormalColor;
        mWrongColor = getResources().getColor(R.color.pattern_wrong);
        mDotPaint.setStyle(Paint.Style.FILL);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setNormalColorResourceId(int colorRes) {
        mNormalColor = getResources().getColor(colorRes);
        invalidate();
    }

    public void setHighlightColorResourceId(int colorRes) {
        mHighlightColor = getResources().getColor(colorRes);
        invalidate();
    }

    @Override
    public void setOnValidatePasswordListener(ResultCallback listener) {
        mResultCallback = listener;
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mOnPatternListener = listener;
    }

    @Override
    public void setInStealthMode(boolean inStealthMode) {
        mInStealthMode = inStealthMode;
        invalidate();
    }

    @Override
    public void setTactileFeedbackEnabled(boolean enabled) {
        mTactileFeedbackEnabled = enabled;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mDisplayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        mPattern.clear();
        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                mSelected[r][c] = false;
            }
        }
        // Resetting the mode here means a pattern drawn after a wrong attempt is not shown in the
        // error colour.
        mDisplayMode = DisplayMode.Correct;
        mDrawing = false;
        if (mOnPatternListener != null) {
            mOnPatternListener.onPatternCleared();
        }
        invalidate();
    }

    @Override
    public void clear() {
        clearPattern();
    }

    /**
     * Shows the pattern in the error colour and shakes; input is off during the shake and the
     * pattern is cleared when it ends.
     */
    @Override
    public void showWrongPasswordAnimation() {
        Animation shakeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        shakeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // While disabled, onTouchEvent returns false, so nothing can be drawn during the
                // shake.
                setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setEnabled(true);
                clearPattern();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(shakeAnim);
        // Redraws the current pattern in mWrongColor; the clearPattern in onAnimationEnd sets the
        // mode back to Correct.
        setDisplayMode(DisplayMode.Wrong);
    }

    protected void setPathWidth(float pathWidth) {
        mPathWidth = pathWidth;
        invalidate();
    }

    /** Colour of the path (and the hit cells) while the display mode is not Wrong. */
    protected int getPathColor() {
        return mHighlightColor;
    }

    protected boolean isInWrongMode() {
        return mDisplayMode == DisplayMode.Wrong;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 300 dp is used for any side whose spec is UNSPECIFIED.
        int defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
                getResources().getDisplayMetrics());
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? defaultSize : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? defaultSize : MeasureSpec.getSize(heightMeasureSpec);
        // The smaller side is asked for on both axes, but resolveSize returns an EXACTLY spec
        // unchanged, so the view can still end up 600 by 900; the drawing math handles that by
        // using the smaller inner side.
        int side = Math.min(width, height);
        setMeasuredDimension(resolveSize(side, widthMeasureSpec), resolveSize(side, heightMeasureSpec));
    }

    private float getCellSize() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Cells are square and sized to the shorter inner side: 900 by 600 inner gives 200 px
        // cells and a 600 px grid.
        return Math.min(w, h) / (float) SIZE;
    }

    private float getLeftOffset() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        // Centres the grid on the longer axis: inner width 900 with a 600 grid gives paddingLeft +
        // 150.
        return getPaddingLeft() + (w - getCellSize() * SIZE) / 2f;
    }

    private float getTopOffset() {
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        return getPaddingTop() + (h - getCellSize() * SIZE) / 2f;
    }

    private float getCenterX(int column) {
        // Column 0's centre is half a cell in from the left offset: 100 px for 200 px cells.
        return getLeftOffset() + getCellSize() * (column + 0.5f);
    }

    private float getCenterY(int row) {
        return getTopOffset() + getCellSize() * (row + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellSize = getCellSize();
        // Before layout the size is 0 and nothing is drawn.
        if (cellSize <= 0) {
            return;
        }
        boolean showPattern = !mInStealthMode;
        // The error colour takes precedence over any path colour a subclass supplies.
        int activeColor = isInWrongMode() ? mWrongColor : getPathColor();

        if (showPattern && !mPattern.isEmpty()) {
            // rewind empties the path but keeps its storage, so the same object is rebuilt every
            // frame.
            mPath.rewind();
            for (int i = 0; i < mPattern.size(); i++) {
                Cell cell = mPattern.get(i);
                float x = getCenterX(cell.getColumn());
                float y = getCenterY(cell.getRow());
                if (i == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
            }
            // The trailing segment to the finger is drawn only while a drag is in progress.
            if (mDrawing && mTouchX >= 0) {
                mPath.lineTo(mTouchX, mTouchY);
            }
            mPathPaint.setColor(activeColor);
            // With 200 px cells and no width set, the stroke is about 16.7 px.
            mPathPaint.setStrokeWidth(mPathWidth > 0 ? mPathWidth : cellSize / 12f);
            canvas.drawPath(mPath, mPathPaint);
        }

        for (int r = 0; r < SIZE; r++) {
            for (int c = 0; c < SIZE; c++) {
                // In stealth mode every cell is drawn as unselected.
                boolean selected = showPattern && mSelected[r][c];
                drawCell(canvas, getCenterX(c), getCenterY(r), cellSize, selected, activeColor);
            }
        }
    }

    /**
     * Draws one cell: a small dot in the normal colour, or a larger one in the active colour when
     * the cell is part of the shown pattern.
     */
    protected void drawCell(Canvas canvas, float cx, float cy, float cellSize, boolean selected, int activeColor) {
        // With 200 px cells a selected dot has a radius of about 33 px and a plain one 20 px.
        if (selected) {
            mDotPaint.setColor(activeColor);
            canvas.drawCircle(cx, cy, cellSize / 6f, mDotPaint);
        } else {
            mDotPaint.setColor(mNormalColor);
            canvas.drawCircle(cx, cy, cellSize / 10f, mDotPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each press starts from an empty pattern and fires onPatternCleared.
                clearPattern();
                mDrawing = true;
                mTouchX = x;
                mTouchY = y;
                // The point where the finger goes down can already hit a cell.
                detectAndAddHit(x, y);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDrawing) {
                    // Historical samples are the points between two move events; checking them
                    // keeps a fast swipe from skipping a cell it passed through.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        detectAndAddHit(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    detectAndAddHit(x, y);
                    mTouchX = x;
                    mTouchY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDrawing) {
                    mDrawing = false;
                    invalidate();
                    // A release with no cell hit reports nothing and leaves the pattern empty.
                    if (!mPattern.isEmpty()) {
                        if (mOnPatternListener != null) {
                            // A copy, so the listener can keep the list after the pattern changes.
                            mOnPatternListener.onPatternDetected(new ArrayList<>(mPattern));
                        }
                        if (mResultCallback != null) {
                            // The pattern stays drawn after it is reported; the caller has to
                            // clear it or call showWrongPasswordAnimation.
                            mResultCallback.onResult(patternToString(mPattern));
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDrawing) {
                    // A cancelled gesture is dropped without being reported.
                    clearPattern();
                }
                return true;
        }
        // Any other action is left unconsumed.
        return false;
    }

    private void detectAndAddHit(float x, float y) {
        float cellSize = getCellSize();
        // floor rather than a plain cast, so a point just left of the grid gives -1 and not 0:
        // (int) -0.5 would be 0.
        int column = (int) Math.floor((x - getLeftOffset()) / cellSize);
        int row = (int) Math.floor((y - getTopOffset()) / cellSize);
        // Repeat hits are ignored, so crossing back over a used cell adds nothing.
        if (row < 0 || row >= SIZE || column < 0 || column >= SIZE || mSelected[row][column]) {
            return;
        }
        // Only the inner part of a cell counts, so a diagonal stroke can pass between cells.
        float dx = x - getCenterX(column);
        float dy = y - getCenterY(row);
        // With 200 px cells only points within 70 px of the centre count.
        float hitRadius = cellSize * 0.35f;
        if (dx * dx + dy * dy > hitRadius * hitRadius) {
            return;
        }
        if (!mPattern.isEmpty()) {
            // A stroke straight across a cell's centre (e.g. 1 to 3) takes the cell in between.
            Cell last = mPattern.get(mPattern.size() - 1);
            int dRow = row - last.getRow();
            int dColumn = column - last.getColumn();
            // Two even steps mean a skipped cell in between: (0,0) to (0,2) gives (0,1), and (0,0)
            // to (2,2) gives (1,1), while (0,0) to (1,2) is skipped because dRow is 1; negative
            // steps such as -2 also pass, since -2 % 2 is 0.
            if (dRow % 2 == 0 && dColumn % 2 == 0) {
                int midRow = last.getRow() + dRow / 2;
                int midColumn = last.getColumn() + dColumn / 2;
                // If the middle cell was used earlier, the pattern jumps over it instead of adding
                // it a second time.
                if (!mSelected[midRow][midColumn]) {
                    addCell(midRow, midColumn);
                }
            }
        }
        addCell(row, column);
    }

    private void addCell(int row, int column) {
        // mSelected is set before the listeners run, so they see a consistent state.
        mSelected[row][column] = true;
        mPattern.add(new Cell(row, column));
        // For the first cell, onPatternStart fires before onPatternCellAdded.
        if (mPattern.size() == 1 && mOnPatternListener != null) {
            mOnPatternListener.onPatternStart();
        }
        if (mOnPatternListener != null) {
            mOnPatternListener.onPatternCellAdded(new ArrayList<>(mPattern));
        }
        if (mTactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                    | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    private static String patternToString(List<Cell> pattern) {
        StringBuilder sb = new StringBuilder(pattern.size());
        for (Cell cell : pattern) {
            // Row 2, column 0 gives '1' + 6 = '7', so the top row left to right reads "123".
            sb.append((char) ('1' + cell.getRow() * SIZE + cell.getColumn()));
        }
        return sb.toString();
    }
}
