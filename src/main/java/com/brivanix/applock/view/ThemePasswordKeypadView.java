/*
 * A themed numeric keypad for entering a lock password: digit keys fill a row of dots, a delete
 * key empties the last filled dot, and each digit press reports the entry so far to a
 * ResultCallback. Each digit key carries a string tag holding a position. That tag picks the key's
 * background from numberDrawables, and getPassword turns it into the reported digit. Each filled
 * dot holds the pressed key as its tag. lastFilledIndex is the cursor into the dots shared by
 * onClick, the delete listener and clear. setNumberImages must run before setRandomKeyboard, which
 * reads numberDrawables.
 */
package com.brivanix.applock.view;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivanix.applock.R;

import app.lock.ui.PasswordKeypad;
import app.lock.ui.ResultCallback;
import app.lock.ui.ThemeHelper.ThemeDrawables;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ThemePasswordKeypadView extends LinearLayout implements View.OnClickListener, PasswordKeypad {
    /**
     * Dots in layout order. A filled dot is visible and tagged with the pressed key; an empty one
     * is GONE with a null tag.
     */
    private ArrayList<ImageView> passwordDots;
    /**
     * Background selectors indexed by key tag. They are built in setNumberImages and stay null
     * until then.
     */
    private ArrayList<StateListDrawable> numberDrawables;
    /**
     * Digit keys in layout order. Position k gets tag "k" at start, but setRandomKeyboard may move
     * tags between keys.
     */
    private ArrayList<ImageButton> keyButtons;
    /**
     * Index of the last filled dot, or -1 when none is filled. onClick advances it before filling
     * a dot; delete reads it before stepping back.
     */
    private int lastFilledIndex;
    @SuppressWarnings("unused")
    private boolean keypadReady;
    private ResultCallback passwordListener;
    private boolean hapticEnabled;

    public ThemePasswordKeypadView(Context context) {
        super(context);
        initView(null, 0);
    }

    public ThemePasswordKeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    public ThemePasswordKeypadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs, defStyle);
    }

    private void initView(AttributeSet attrs, int defStyle) {
        // Inflate password keypad layout
        inflate(getContext(), R.layout.theme_number_keypad_layout, this);

        // Cache all keys (digit keys only)
        ViewGroup keypadLayout = findViewById(R.id.touch_keypad);
        int count = keypadLayout.getChildCount();

        keyButtons = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            View child = keypadLayout.getChildAt(i);
            // The delete key sits in the same container and gets its own listener below, so it is
            // kept out of keyButtons. Every other ImageView child is taken as a digit key.
            if (child instanceof ImageView && child.getId() != R.id.touch_key_delete) {
                keyButtons.add((ImageButton) child);
            }
        }

        keypadReady = true;

        for (int k = 0; k < keyButtons.size(); k++) {
            // The tag is the key's position as a string. getPassword maps it to the digit (k + 1)
            // % 10, so position 0 gives 1 and position 9 gives 0.
            String tag = String.valueOf(k);
            ImageButton keyButton = keyButtons.get(k);
            keyButton.setTag(tag);
            keyButton.setOnClickListener(this);
        }

        // Cache all lock password keys
        ViewGroup lockPasswordLayout = findViewById(R.id.password_list);
        count = lockPasswordLayout.getChildCount();
        passwordDots = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            View child = lockPasswordLayout.getChildAt(i);
            if (child instanceof ImageView) {
                // Dots stay selected so their selector shows the selected-state drawable.
                // Visibility, not selection, marks a dot as filled.
                child.setSelected(true);
                passwordDots.add((ImageView) child);
            }
        }

        // add logic for the delete button.
        View deleteImageView = keypadLayout.findViewById(R.id.touch_key_delete);
        deleteImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (!isEnabled()) {
                    return;
                }
                // Acts only when at least one dot is filled: it hides the dot at lastFilledIndex,
                // then steps back one.
                if (lastFilledIndex > -1) {
                    // Clearing the tag drops this dot from getPassword, even though the other dots
                    // are still walked. For example, a cursor at 3 empties dot 3 and leaves 2.
                    ImageView dot = passwordDots.get(lastFilledIndex--);
                    dot.setVisibility(GONE);
                    dot.setTag(null);

                    // Selected for 100 ms, so the selector briefly shows its selected drawable as
                    // press feedback.
                    view.setSelected(true);
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setSelected(false);
                        }
                    }, 100);
                }
                // The two ignore flags make vibration depend only on hapticEnabled, not on the
                // view's or the system's haptic setting. The same call is used for digit keys.
                if(hapticEnabled)
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                        | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

            }
        });


        lastFilledIndex = -1;
    }

    @Override
    public void setOnValidatePasswordListener(ResultCallback listener) {
        this.passwordListener = listener;
    }

    public ResultCallback getValidatePasswordListener() {
        return passwordListener;
    }

    @Override
    public void onClick(View view) {
        if (!isEnabled()) {
            return;
        }
        // An idx below 9 means a dot is still free. With idx 9, ten dots are filled and a press
        // only reports null.
        int idx = lastFilledIndex;

        if (idx < 9) {
            view.setSelected(true);
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setSelected(false);
                }
            }, 100);

            // The pre-increment fills the next dot; for example, a cursor of -1 fills dot 0. The
            // dot keeps the pressed key itself, so getPassword reads whatever tag that key holds.
            ImageView dot = passwordDots.get(++lastFilledIndex);
            dot.setTag(view);
            dot.setSelected(true);
            dot.setVisibility(VISIBLE);
            // The listener gets the whole entry after every digit and must be set before any key
            // press.
            passwordListener.onResult(getPassword());

            if(hapticEnabled)
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                    | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

        } else if (idx == 9) {
            // all dots are filled: report null
            passwordListener.onResult(null);
        }
    }

    /**
     * Walks every dot in order and reads the tag of the key stored on each; empty dots have null
     * tags and are skipped. Example: keys at positions 0, 4 and 9 give "150".
     */
    private String getPassword() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < passwordDots.size(); i++) {
            ImageButton keyButton = (ImageButton) passwordDots.get(i).getTag();
            if (keyButton != null && keyButton.getTag() != null) {
                sb.append((Integer.parseInt((String) keyButton.getTag()) + 1) % 10);
            }
        }
        return sb.toString();
    }

    @Override
    public void clear() {
        // Empties all dots and resets the cursor to -1, the same state initView leaves.
        for (ImageView dot : passwordDots) {
            dot.setVisibility(GONE);
            dot.setSelected(true);
            dot.setTag(null);
        }
        lastFilledIndex = -1;
    }

    @Override
    public void showWrongPasswordAnimation() {
        // While the shake runs the view is disabled, so the key and delete listeners return early.
        // When it ends, the view is re-enabled and cleared for a new attempt.
        Animation wrongAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        wrongAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                ThemePasswordKeypadView.this.setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ThemePasswordKeypadView.this.setEnabled(true);
                clear();
            }
        });
        this.startAnimation(wrongAnimation);
    }

    @Override
    public void setTactileFeedbackEnabled(boolean enabled) {
        hapticEnabled = enabled;
    }

    @Override
    public void setRandomKeyboard(boolean enabled) {
        if (enabled) {
            Random random = new Random();
            // Each of the first six positions swaps tag and background with a key drawn from
            // positions 0 to 9, so at least ten keys are needed. Tag and drawable always move
            // together, so the face shown matches the digit getPassword reports.
            for (int i = 0; i < 6; i++) {

                ImageButton keyButton1 = keyButtons.get(i);
                String tag1 = (String) keyButton1.getTag();

                int targetIdx = random.nextInt(10);
                ImageButton keyButton2 = keyButtons.get(targetIdx);
                String tag2 = (String) keyButton2.getTag();

                keyButton1.setTag(tag2);
                keyButton1.setBackgroundDrawable(numberDrawables.get(Integer.parseInt(tag2)));

                keyButton2.setTag(tag1);
                keyButton2.setBackgroundDrawable(numberDrawables.get(Integer.parseInt(tag1)));
            }
        } else {
            // Restores layout order: position k gets tag k and drawable k again.
            int k = 0;
            while (k < keyButtons.size()) {
                String tag = String.valueOf(k);
                ImageButton keyButton = keyButtons.get(k);
                keyButton.setTag(tag);
                keyButton.setBackgroundDrawable(numberDrawables.get(k));
                k++;
            }
        }

        postInvalidate();
    }

    public void setPasswordImages(List<ThemeDrawables> passwordImages) {
        // Only the first entry is used, and all dots share that one selector.
        StateListDrawable selDrawable = createKeyDrawable(passwordImages.get(0));

        for (ImageView dot : passwordDots) {
            dot.setBackgroundDrawable(selDrawable);
        }
    }

    /**
     * A StateListDrawable uses the first state set that matches. The empty set matches any state,
     * so it must come last. Selected or pressed shows patternDrawable; anything else shows
     * numDrawable.
     */
    private StateListDrawable createKeyDrawable(ThemeDrawables drawables) {
        StateListDrawable keybg = new StateListDrawable();
        keybg.addState(new int[]{android.R.attr.state_selected}, drawables.patternDrawable);
        keybg.addState(new int[]{android.R.attr.state_pressed}, drawables.patternDrawable);
        keybg.addState(new int[]{}, drawables.numDrawable);

        return keybg;
    }

    /**
     * Entry i becomes the background of the key tagged i, so the list needs an entry for every tag
     * in use.
     */
    public void setNumberImages(List<ThemeDrawables> numberImages) {
        numberDrawables = new ArrayList<>();

        for (int i = 0; i < numberImages.size(); i++) {
            StateListDrawable keybg = createKeyDrawable(numberImages.get(i));
            numberDrawables.add(keybg);
        }

        for (ImageButton keyButton : keyButtons) {
            int tag = Integer.parseInt((String) keyButton.getTag());
            keyButton.setBackgroundDrawable(numberDrawables.get(tag));
        }
    }

    /**
     * The delete key gets the same selected/pressed selector scheme as the digit keys.
     */
    public void setDeleteImage(ThemeDrawables deleteImage) {
        ImageView deleteButton = findViewById(R.id.touch_key_delete);
        StateListDrawable keybg = createKeyDrawable(deleteImage);
        deleteButton.setBackgroundDrawable(keybg);
    }
}
