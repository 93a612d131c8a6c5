/*
 * On/off switch the user cannot touch. init makes it neither clickable nor focusable, and
 * onTouchEvent returns false, so its state changes only through updateChecked or setChecked.
 */
package com.brivanix.applock.view.switchButton;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Shows an on/off state. It takes no touches itself: the settings row around it handles the
 * click, stores the value and then updates this switch.
 */
public class SwitchButton extends SwitchCompat {

    public SwitchButton(Context context) {
        super(context);
        init();
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setClickable(false);
        setFocusable(false);
    }

    /**
     * Touches (taps and thumb drags) pass through to the row.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without calling super means a tap or drag never toggles the switch, and
        // the event goes up to the parent.
        return false;
    }

    /**
     * Moves the switch to the given state, animated when the view is shown.
     */
    public void updateChecked(boolean checked) {
        setChecked(checked);
    }
}
