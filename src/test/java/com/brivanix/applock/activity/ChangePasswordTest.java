/*
 * Drives ChangePasswordActivity through its two-step entry, once for a PIN and once for a pattern,
 * and reads the prompt after each step to tell which stage it has reached. Each test records, in
 * order, the actions of the local broadcasts "setting_theme" and "change_password". The success
 * tests then check that both arrive, and in that order, once the activity has been torn down. A
 * saved password is read back through AppLockSettings, and a rejected or unfinished entry must
 * leave it empty.
 */
package com.brivanix.applock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.brivanix.applock.R;
import com.brivanix.applock.view.LockNumberView;
import com.brivanix.applock.view.LockPatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.lock.ui.AppLockSettings;

/**
 * Change password as Settings starts it: ChangePasswordActivity with "default_keypad_type" 0 (PIN) or 1 (pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    /**
     * The receiver adds each action here in delivery order, so the assertions compare ordered
     * lists.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Context context;

    @Before
    public void listen() throws Exception {
        context = LockScreens.freshApp();
        IntentFilter filter = new IntentFilter();
        filter.addAction("setting_theme");
        filter.addAction("change_password");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * setup() runs create, start and resume, and the idle lets anything the activity posted while
     * starting run before the test types or draws.
     */
    private ActivityController<ChangePasswordActivity> start(int keypadType) {
        Intent intent = new Intent(context, ChangePasswordActivity.class).putExtra("default_keypad_type", keypadType);
        ActivityController<ChangePasswordActivity> controller = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup();
        LockScreens.idle();
        return controller;
    }

    private static String prompt(ChangePasswordActivity activity) {
        return LockScreens.text(activity.getWindow().getDecorView(), R.id.password_prompt);
    }

    private static void type(ChangePasswordActivity activity, String digits) {
        LockScreens.type(activity.findViewById(R.id.touch_keypad), digits);
    }

    /** Draws through the given cells, numbered 1-9 row by row, in one gesture. */
    private static void draw(ChangePasswordActivity activity, int... cells) {
        LockPatternView view = LockScreens.findView(activity.findViewById(R.id.touch_keypad), LockPatternView.class);
        // Cells are squares of a third of the shorter side, centred in the view; a 300 by 400 view
        // gives cells of 100, left 0 and top 50.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        float left = (view.getWidth() - cell * 3) / 2, top = (view.getHeight() - cell * 3) / 2;
        long time = SystemClock.uptimeMillis();
        // The loop sends cells.length + 1 events: a down on the first cell, a move to each later
        // cell, and an up that repeats the last cell; 1, 2, 3 becomes down(1), move(2), move(3),
        // up(3).
        for (int i = 0; i <= cells.length; i++) {
            // index maps cells 1 to 9 onto 0 to 8, where index % 3 is the column and index / 3 the
            // row, so cell 6 (index 5) is centred in column 2, row 1.
            int index = cells[Math.min(i, cells.length - 1)] - 1;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Every event shares one down time, with event times 20 ms apart, so the view treats
            // them as a single continuous gesture.
            MotionEvent event = MotionEvent.obtain(time, time + i * 20, action,
                    left + cell * (index % 3 + 0.5f), top + cell * (index / 3 + 0.5f), 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private String text(int id) {
        return context.getString(id);
    }

    @Test
    public void pinIsEnteredConfirmedAndSaved() {
        ActivityController<ChangePasswordActivity> controller = start(0);
        ChangePasswordActivity activity = controller.get();
        View next = activity.findViewById(R.id.tv_next);
        assertEquals(text(R.string.set_password), prompt(activity));
        assertEquals(View.INVISIBLE, next.getVisibility());

        // After four digits the prompt changes and Next appears, so the first PIN is taken only
        // when Next is clicked.
        type(activity, "1357");
        assertEquals(text(R.string.first_pin), prompt(activity));
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        // The confirmation is typed in two parts: after one digit the prompt already shows the
        // confirm step, and the remaining three complete the match.
        type(activity, "1");
        assertEquals(text(R.string.confirm_pin), prompt(activity));
        type(activity, "357");
        LockScreens.idle();

        assertTrue(activity.isFinishing());
        assertEquals("1357", AppLockSettings.getNumberPassword(context));
        assertEquals(0, AppLockSettings.getDefaultKeypadType(context));
        // The list is compared only after destroy and an idle, so it also covers anything the
        // activity sends while closing.
        controller.pause().stop().destroy();
        LockScreens.idle();
        assertEquals(List.of("setting_theme", "change_password"), broadcasts);
    }

    @Test
    public void confirmationPinThatDiffersIsRejectedAndTheFirstPinKept() {
        ChangePasswordActivity activity = start(0).get();
        type(activity, "1357");
        activity.findViewById(R.id.tv_next).performClick();
        // Three matching digits keep the confirm prompt; the fourth, 8 against 7, turns the
        // attempt into a wrong PIN.
        type(activity, "135");
        assertEquals(text(R.string.confirm_pin), prompt(activity));
        type(activity, "8");
        assertEquals(text(R.string.error_wrong_pin), prompt(activity));
        LockScreens.idle();
        // The idle lets the error run its posted reset, after which the pad holds no digits.
        LockNumberView pad = LockScreens.findView(activity.findViewById(R.id.touch_keypad), LockNumberView.class);
        assertEquals("", pad.getPassword());
        assertFalse(activity.isFinishing());
        assertEquals("", AppLockSettings.getNumberPassword(context));

        // The first PIN survives the mismatch, so a correct confirmation saves it without entering
        // it again.
        type(activity, "1357");
        assertTrue(activity.isFinishing());
        assertEquals("1357", AppLockSettings.getNumberPassword(context));
    }

    @Test
    public void aKeyTappedPastALongestConfirmationIsAWrongPin() {
        ChangePasswordActivity activity = start(0).get();
        // A ten-digit first PIN is accepted and used here as the longest one.
        type(activity, "1234567890");
        activity.findViewById(R.id.tv_next).performClick();
        // the eleventh tap comes before the shake has started
        type(activity, "12345678911");
        // The tenth digit, 1 against 0, already makes the confirmation wrong; the extra eleventh
        // tap leaves the wrong-PIN prompt in place and nothing is saved.
        assertEquals(text(R.string.error_wrong_pin), prompt(activity));
        LockScreens.idle();
        assertFalse(activity.isFinishing());

        // After the idle the pad takes a fresh confirmation, and the first PIN is saved.
        type(activity, "1234567890");
        assertTrue(activity.isFinishing());
        assertEquals("1234567890", AppLockSettings.getNumberPassword(context));
    }

    @Test
    public void patternIsDrawnConfirmedAndSaved() {
        ActivityController<ChangePasswordActivity> controller = start(1);
        ChangePasswordActivity activity = controller.get();
        assertEquals(text(R.string.set_pattern), prompt(activity));

        // The path runs along the top row and down the right column; the saved gesture is the cell
        // numbers as a string, "12369".
        draw(activity, 1, 2, 3, 6, 9);
        assertEquals(text(R.string.confirm_pattern), prompt(activity));
        draw(activity, 1, 2, 3, 6, 9);

        assertTrue(activity.isFinishing());
        assertEquals("12369", AppLockSettings.getGesturePassword(context));
        assertEquals(1, AppLockSettings.getDefaultKeypadType(context));
        controller.pause().stop().destroy();
        LockScreens.idle();
        assertEquals(List.of("setting_theme", "change_password"), broadcasts);
    }

    @Test
    public void patternUnderFourCellsOrNotMatchingIsAskedAgain() {
        ChangePasswordActivity activity = start(1).get();
        // Three cells are below the four-cell minimum, so the first step is asked again with the
        // length error.
        draw(activity, 1, 2, 3);
        assertEquals(text(R.string.error_at_least_4), prompt(activity));
        LockScreens.idle();

        // Four cells are the fewest accepted, and the prompt moves on to confirmation.
        draw(activity, 1, 4, 7, 8);
        assertEquals(text(R.string.confirm_pattern), prompt(activity));
        // A confirmation that is too short gets the length error rather than a mismatch, and the
        // test stays on the confirm step.
        draw(activity, 1, 4, 7);
        assertEquals(text(R.string.error_at_least_4), prompt(activity));
        LockScreens.idle();
        // Five cells that begin like the first pattern still differ, which gives the try-again
        // prompt while the first pattern is kept.
        draw(activity, 1, 4, 7, 8, 9);
        assertEquals(text(R.string.pattern_try_again), prompt(activity));
        LockScreens.idle();
        assertFalse(activity.isFinishing());
        assertEquals("", AppLockSettings.getGesturePassword(context));

        draw(activity, 1, 4, 7, 8);
        assertTrue(activity.isFinishing());
        assertEquals("1478", AppLockSettings.getGesturePassword(context));
    }
}
