/*
 * PIN keypad view. The constructor inflates the layout, collects the digit keys and dots, and
 * wires the delete key. A tap edits mPassword, then updateDots and notifyPassword run in that
 * order, so the dots already match when the listeners read the entry. mInputEnabled gates both the
 * digit and the delete path and is switched off only while the wrong-password shake runs, unless a
 * caller changes it.
 */
package com.brivanix.applock.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivanix.applock.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.lock.ui.PasswordKeypad;
import app.lock.ui.ResultCallback;

/**
 * Plain PIN pad: indicator dots above digit keys 0-9 and a delete key. After every digit and
 * every delete the whole entry goes to the ResultCallback ("" once emptied); a digit typed when
 * MAX_LENGTH digits are already entered reports null.
 */
public class LockNumberView extends LinearLayout implements PasswordKeypad, View.OnClickListener {

    /**
     * Takes no arguments; a listener that needs the entry calls getPassword().
     */
    public interface OnPasswordChangedListener {
        /** Called on each change of the entry, before the ResultCallback gets it. */
        void onPasswordChanged();
    }

    /** Same limit as ThemePasswordKeypadView, so a PIN set here can be typed there. */
    private static final int MAX_LENGTH = 10;

    /**
     * Digit keys in layout order; key k shows digit (k + 1) % 10 unless the keyboard is shuffled.
     */
    private final List<TextView> mKeys = new ArrayList<>();
    /**
     * One dot per entered digit; if the layout has fewer dots than MAX_LENGTH, digits past the
     * last dot are entered but not shown.
     */
    private final List<ImageView> mDots = new ArrayList<>();
    private ImageView mDeleteKey;
    private final StringBuilder mPassword = new StringBuilder();

    private ResultCallback mResultCallback;
    private OnPasswordChangedListener mOnPasswordChangedListener;
    /**
     * When false, digit and delete taps are dropped with no feedback and no callback.
     */
    private boolean mInputEnabled = true;
    private boolean mTactileFeedbackEnabled;

    public LockNumberView(Context context) {
        this(context, null);
    }

    public LockNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        inflate(context, R.layout.lock_number_view_layout, this);

        // Keys in layout order: 1-9, then 0.
        ViewGroup keypad = (ViewGroup) findViewById(R.id.number_keypad);
        // Must run before setRandomKeyboard, which labels only the keys already in mKeys.
        collectKeys(keypad);
        setRandomKeyboard(false);

        ViewGroup dots = (ViewGroup) findViewById(R.id.number_password_list);
        for (int i = 0; i < dots.getChildCount(); i++) {
            mDots.add((ImageView) dots.getChildAt(i));
        }

        mDeleteKey = (ImageView) findViewById(R.id.number_key_delete);
        mDeleteKey.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mInputEnabled) {
                    return;
                }
                performTactileFeedback();
                // Delete on an empty entry vibrates but sends no callback, so "" is reported once,
                // when the last digit goes.
                if (mPassword.length() > 0) {
                    mPassword.deleteCharAt(mPassword.length() - 1);
                    updateDots();
                    notifyPassword();
                }
            }
        });
    }

    /**
     * Depth-first walk: every TextView anywhere under the keypad becomes a digit key and gets a
     * label; the delete key is an ImageView and so is never collected.
     */
    private void collectKeys(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                child.setOnClickListener(this);
                mKeys.add((TextView) child);
            } else if (child instanceof ViewGroup) {
                collectKeys((ViewGroup) child);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (!mInputEnabled) {
            return;
        }
        // A digit past the limit leaves the entry as it is, gives no feedback and sends null
        // instead of a string, so the callback must accept null.
        if (mPassword.length() >= MAX_LENGTH) {
            if (mResultCallback != null) {
                mResultCallback.onResult(null);
            }
            return;
        }
        performTactileFeedback();
        // Appends the key's current label, so on a shuffled keyboard the digit is the one
        // setRandomKeyboard put there, not the one the key's position suggests.
        mPassword.append(((TextView) v).getText());
        updateDots();
        notifyPassword();
    }

    /**
     * The changed listener runs before the result callback, so it has already run even if the
     * callback validates and clears the entry.
     */
    private void notifyPassword() {
        if (mOnPasswordChangedListener != null) {
            mOnPasswordChangedListener.onPasswordChanged();
        }
        if (mResultCallback != null) {
            mResultCallback.onResult(getPassword());
        }
    }

    private void performTactileFeedback() {
        if (mTactileFeedbackEnabled) {
            // Both ignore flags make the key vibrate even when the view or the system has haptics
            // off; only mTactileFeedbackEnabled decides.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                    | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    private void updateDots() {
        for (int i = 0; i < mDots.size(); i++) {
            mDots.get(i).setVisibility(i < mPassword.length() ? VISIBLE : GONE);
        }
    }

    public String getPassword() {
        return mPassword.toString();
    }

    @Override
    public void clear() {
        // Sends no callback and leaves mInputEnabled as it is.
        mPassword.setLength(0);
        updateDots();
    }

    public void setInputEnabled(boolean enabled) {
        mInputEnabled = enabled;
    }

    @Override
    public void setOnValidatePasswordListener(ResultCallback listener) {
        mResultCallback = listener;
    }

    public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
        mOnPasswordChangedListener = listener;
    }

    @Override
    public void setTactileFeedbackEnabled(boolean enabled) {
        mTactileFeedbackEnabled = enabled;
    }

    /**
     * Puts the digits on the keys in a shuffled order, or back in the order 1-9, 0.
     */
    @Override
    public void setRandomKeyboard(boolean enabled) {
        List<Integer> digits = new ArrayList<>();
        for (int k = 0; k < mKeys.size(); k++) {
            // With ten keys this gives 1, 2, ... 9, 0; an eleventh key would repeat 1.
            digits.add((k + 1) % 10);
        }
        if (enabled) {
            // With ten keys each digit still appears exactly once, only on a different key.
            Collections.shuffle(digits);
        }
        for (int k = 0; k < mKeys.size(); k++) {
            mKeys.get(k).setText(String.valueOf(digits.get(k)));
        }
    }

    /**
     * Shakes with input off, then clears the entry.
     */
    @Override
    public void showWrongPasswordAnimation() {
        Animation shakeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        shakeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Taps during the shake would add to an entry that is about to be cleared.
                setInputEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setInputEnabled(true);
                // Re-enabling and clearing happen in one callback on the UI thread, so no tap can
                // land between them.
                clear();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        startAnimation(shakeAnim);
    }

    public void setPasswordNumberTextColor(int color) {
        for (TextView key : mKeys) {
            key.setTextColor(color);
        }
    }

    public void setDeleteTintColor(int color) {
        mDeleteKey.setColorFilter(color);
    }

    public void setPasswordNumberBackgroundResource(int drawableRes) {
        for (TextView key : mKeys) {
            key.setBackgroundResource(drawableRes);
        }
    }

    public void setPasswordIndicatorBackgroundResource(int drawableRes) {
        for (ImageView dot : mDots) {
            dot.setBackgroundResource(drawableRes);
        }
    }
}
