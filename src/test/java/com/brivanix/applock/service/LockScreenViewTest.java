/*
 * Exercises the app-lock screen end to end under Robolectric through LockHarness. Each test stores
 * settings first, starts the harness, and brings CHAT forward so the lock appears. It then acts on
 * the lock view by typing PINs, drawing patterns with synthetic touches, clicking menu items and
 * sending broadcasts. It checks the view tree, the saved settings and any started activity.
 * Pattern checks render the grid into a bitmap and sample the pixel midway between two cell
 * centres, so a drawn line and its colour can be seen.
 */
package com.brivanix.applock.service;

import static com.brivanix.applock.service.LockHarness.CHAT;
import static com.brivanix.applock.service.LockHarness.HOME;
import static com.brivanix.applock.service.LockHarness.PATTERN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.ChangePasswordActivity;
import com.brivanix.applock.view.LockNumberView;
import com.brivanix.applock.view.LockPatternView;
import com.brivanix.applock.view.LockScreenView;
import com.brivanix.applock.view.ThemePasswordKeypadView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.lock.ui.AppLockSettings;
import app.lock.ui.BroadcastSender;
import app.lock.ui.ThemeHelper;

/**
 * Native graphics mode makes grid.draw rasterise real pixels into the bitmap, which pixelBetween
 * depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockScreenViewTest {

    /**
     * A new harness is built for every test and stopped in tearDown, so no lock window or setting
     * carries over between tests.
     */
    private LockHarness h;

    @Before
    public void setUp() throws Exception {
        h = new LockHarness();
        // PATTERN is stored before any test calls h.start(), so pattern tests can unlock with it;
        // tests that need no gesture password overwrite it before starting.
        AppLockSettings.setGesturePassword(h.app, PATTERN);
    }

    @After
    public void tearDown() {
        h.stop();
    }

    /**
     * CHAT is brought forward after HOME, so it arrives as a switch from another package; the
     * assertion fails fast if the lock did not appear.
     */
    private void openChat() throws Exception {
        h.foreground(HOME);
        h.foreground(CHAT);
        assertTrue(h.locked());
    }

    @Test
    public void wrongPinShakesAndClearsRightPinUnlocks() throws Exception {
        h.start();
        openChat();
        LockNumberView pad = (LockNumberView) h.keypad();
        // Three digits are not yet a full entry, so they stay on the pad unchecked.
        h.typePin("999");
        assertEquals("999", pad.getPassword());
        // The fourth digit completes a wrong entry, which starts an animation on the pad and keeps
        // the lock.
        h.typePin("9");
        assertNotNull(pad.getAnimation());
        // One second lets the animation finish; the pad is empty afterwards.
        h.idleFor(Duration.ofSeconds(1));
        assertEquals("", pad.getPassword());
        assertTrue(h.locked());

        h.unlock();
        assertFalse(h.locked());
        // Unlocking by PIN leaves the saved keypad type at 0.
        assertEquals(0, AppLockSettings.getDefaultKeypadType(h.app));
    }

    @Test
    public void patternIsDrawnOnTheGridAndHiddenWhenInvisible() throws Exception {
        // Type 1 makes the pattern grid the first keypad shown, and hidden-pattern mode is on from
        // the start.
        AppLockSettings.setDefaultKeypadType(h.app, 1);
        AppLockSettings.setPatternVisible(h.app, false);
        h.start();
        openChat();
        LockPatternView grid = (LockPatternView) h.keypad();

        touch(grid, MotionEvent.ACTION_DOWN, 1);
        touch(grid, MotionEvent.ACTION_MOVE, 2);
        // With the pattern hidden, the segment from cell 1 to cell 2 leaves its midpoint
        // unpainted.
        assertEquals(Color.TRANSPARENT, pixelBetween(grid, 1, 2));
        AppLockSettings.setPatternVisible(h.app, true);
        // The pattern_visible broadcast makes the showing grid reread the setting without
        // reopening the lock.
        LocalBroadcastManager.getInstance(h.app).sendBroadcast(new Intent("pattern_visible"));
        h.idle();
        assertEquals(Color.WHITE, pixelBetween(grid, 1, 2));

        // Lifting after only cells 1 and 2 submits that short path as a wrong pattern.
        touch(grid, MotionEvent.ACTION_UP, 2);
        assertTrue("a wrong pattern keeps the lock", h.locked());
        assertNotEquals("shown in the error colour", Color.WHITE, pixelBetween(grid, 1, 2));
        assertNotNull(grid.getAnimation());
        h.idleFor(Duration.ofSeconds(1));
        assertEquals("the wrong pattern is cleared", Color.TRANSPARENT, pixelBetween(grid, 1, 2));

        // The correct pattern unlocks after a short delay, so the clock is advanced before
        // checking.
        draw(grid, PATTERN);
        h.idleFor(Duration.ofMillis(500));
        assertFalse(h.locked());
        assertEquals(1, AppLockSettings.getDefaultKeypadType(h.app));
    }

    @Test
    public void randomKeyboardShufflesTheDigits() throws Exception {
        AppLockSettings.setRandomKeyboard(h.app, true);
        h.start();
        openChat();
        // Labels of every key under number_keypad are joined in layout order; ten distinct
        // characters means each digit appears exactly once.
        String shuffled = keyLabels(h.keypad().findViewById(R.id.number_keypad));
        assertNotEquals("1234567890", shuffled);
        assertEquals(10, shuffled.chars().distinct().count());

        AppLockSettings.setRandomKeyboard(h.app, false);
        // The random_keyboard broadcast makes the open lock rebuild its keys in plain order.
        LocalBroadcastManager.getInstance(h.app).sendBroadcast(new Intent("random_keyboard"));
        h.idle();
        assertEquals("1234567890", keyLabels(h.keypad().findViewById(R.id.number_keypad)));
        h.unlock();
        assertFalse(h.locked());
    }

    @Test
    public void appliedThemeGivesTheThemedKeypadAndAMissingImageThePlainOne() throws Exception {
        // The PNG must exist in the theme folder before the lock reads the theme JSON.
        writeTheme("T1");
        AppLockSettings.setPinThemeJson(h.app, themeJson("T1", "bg.png"));
        h.start();
        openChat();
        assertTrue(h.keypad() instanceof ThemePasswordKeypadView);

        // Hiding the lock view lets the next openChat show it again with the new theme.
        h.lockView().setVisibility(View.GONE);
        AppLockSettings.setPinThemeJson(h.app, themeJson("T1", "missing.png"));
        BroadcastSender.sendSettingThemeChanged(h.app);
        h.idle();
        openChat();
        // A background file that does not exist makes the lock fall back to the plain number
        // keypad.
        assertTrue(h.keypad() instanceof LockNumberView);
    }

    @Test
    public void settingsBroadcastsReachTheVisibleLockScreen() throws Exception {
        // With no gesture password the more button is hidden, since there is no pattern keypad to
        // switch to.
        AppLockSettings.setGesturePassword(h.app, "");
        h.start();
        openChat();
        LockScreenView view = h.lockView();
        assertEquals(View.GONE, view.findViewById(R.id.more).getVisibility());

        AppLockSettings.setGesturePassword(h.app, PATTERN);
        // After the password-change broadcast the visible lock rereads the password and shows the
        // more button.
        BroadcastSender.sendChangePasswordBroadcast(h.app);
        h.idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.more).getVisibility());

        // Question index 1 maps to the pet-name text shown in tv_question.
        AppLockSettings.setQuestion(h.app, 1);
        AppLockSettings.setAnswer(h.app, "Rex");
        BroadcastSender.sendAnswerBroadcast(h.app);
        h.idle();
        assertEquals("What was the name of your first pet?", text(view, R.id.tv_question));

        // Switching the saved type and sending the theme broadcast swaps the keypad to the pattern
        // grid and relabels the switch button.
        AppLockSettings.setDefaultKeypadType(h.app, 1);
        BroadcastSender.sendSettingThemeChanged(h.app);
        h.idle();
        assertTrue(h.keypad() instanceof LockPatternView);
        assertEquals("Switch to PIN", text(view, R.id.change_keypad));
    }

    @Test
    public void moreMenuSwitchesKeypadAndForgotPasswordAsksTheQuestion() throws Exception {
        AppLockSettings.setQuestion(h.app, 2);
        AppLockSettings.setAnswer(h.app, "Paris");
        h.start();
        openChat();
        LockScreenView view = h.lockView();
        view.findViewById(R.id.more).performClick();
        // 300 ms covers the menu's opening delay before its visibility is checked.
        h.idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, view.findViewById(R.id.menu).getVisibility());
        // Switching from the menu both replaces the keypad and saves type 1.
        view.findViewById(R.id.change_keypad).performClick();
        assertTrue(h.keypad() instanceof LockPatternView);
        assertEquals(1, AppLockSettings.getDefaultKeypadType(h.app));

        view.findViewById(R.id.more).performClick();
        h.idleFor(Duration.ofMillis(300));
        view.findViewById(R.id.forget_password).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.rl_security_setting).getVisibility());
        assertEquals("In which city were you born?", text(view, R.id.tv_question));
        // Submitting with an empty field only shows a prompt.
        view.findViewById(R.id.tv_submit).performClick();
        assertEquals("Please enter your answer", text(view, R.id.tv_answer_tip));
        ((EditText) view.findViewById(R.id.et_answer)).setText("Rome");
        view.findViewById(R.id.tv_submit).performClick();
        assertEquals("Wrong answer", text(view, R.id.tv_answer_tip));
        // A wrong answer starts no activity.
        assertEquals(null, shadowOf(h.app).getNextStartedActivity());

        ((EditText) view.findViewById(R.id.et_answer)).setText(" Paris ");
        // The padded answer is accepted, so the comparison ignores surrounding spaces.
        view.findViewById(R.id.tv_submit).performClick();
        Intent change = shadowOf(h.app).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
        // The intent carries the current keypad type and marks the lock screen as its caller.
        assertEquals(1, change.getIntExtra("default_keypad_type", -1));
        assertEquals("lockscreen", change.getStringExtra(LockScreenView.EXTRA_FROM));
        // Starting ChangePasswordActivity with that intent makes the lock go away.
        Robolectric.buildActivity(ChangePasswordActivity.class, change).setup();
        h.idle();
        assertFalse("the password screen is shown instead of the lock", h.locked());
    }

    @Test
    public void backGoesHomeAndTheHomeKeyHidesTheLock() throws Exception {
        h.start();
        openChat();
        LockScreenView view = h.lockView();
        // A back key down alone does nothing; the lock reacts on key up.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(h.locked());
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(h.locked());
        // Leaving by back starts the home activity instead of showing CHAT.
        assertTrue(shadowOf(h.app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        openChat();
        // A CLOSE_SYSTEM_DIALOGS broadcast with reason homekey is how the home key reaches the
        // lock; it hides without starting anything.
        h.app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        h.idleFor(Duration.ofMillis(300));
        assertFalse(h.locked());
    }

    // pattern cells are numbered 1-9, row by row
    private static float[] center(LockPatternView grid, int cell) {
        // Cell size is a third of the smaller content side, so the 3x3 grid is square and centred
        // in the content area.
        float size = Math.min(grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight(),
                grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom()) / 3f;
        float left = grid.getPaddingLeft() + (grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight() - 3 * size) / 2;
        float top = grid.getPaddingTop() + (grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom() - 3 * size) / 2;
        // Example: a 300x360 view with no padding gives size 100, left 0, top 30; cell 5 maps to
        // column 1, row 1, so its centre is (150, 180).
        return new float[]{left + size * ((cell - 1) % 3 + 0.5f), top + size * ((cell - 1) / 3 + 0.5f)};
    }

    private static void touch(LockPatternView grid, int action, int cell) {
        float[] at = center(grid, cell);
        long now = SystemClock.uptimeMillis();
        // A fresh event is obtained for every touch, with down time and event time both set to now
        // and no meta state.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0], at[1], 0));
    }

    /**
     * Each character of the pattern is a cell number 1-9; the lift happens on the last cell so the
     * whole path is submitted.
     */
    private static void draw(LockPatternView grid, String pattern) {
        touch(grid, MotionEvent.ACTION_DOWN, pattern.charAt(0) - '0');
        for (int i = 1; i < pattern.length(); i++) {
            touch(grid, MotionEvent.ACTION_MOVE, pattern.charAt(i) - '0');
        }
        touch(grid, MotionEvent.ACTION_UP, pattern.charAt(pattern.length() - 1) - '0');
    }

    private static int pixelBetween(LockPatternView grid, int a, int b) {
        // The whole view is drawn into a new bitmap each call, so the pixel reflects the grid's
        // current state.
        Bitmap bitmap = Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888);
        grid.draw(new Canvas(bitmap));
        float[] p = center(grid, a), q = center(grid, b);
        // The midpoint lies on the straight segment joining the two cell centres, so it shows
        // whether that line was painted and in which colour.
        return bitmap.getPixel((int) ((p[0] + q[0]) / 2), (int) ((p[1] + q[1]) / 2));
    }

    /** The digits on the keys in layout order (1-9, then 0 when not shuffled). */
    private static String keyLabels(View view) {
        // TextView subclasses such as buttons contribute their text; any other leaf view
        // contributes nothing.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder labels = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                labels.append(keyLabels(((ViewGroup) view).getChildAt(i)));
            }
        }
        return labels.toString();
    }

    private static String text(View root, int id) {
        // The id must name a TextView in root, or the cast fails.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void writeTheme(String themeId) throws Exception {
        // An 8x8 solid blue PNG stands in for every image the theme names; PNG is lossless, so the
        // quality argument has no effect.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(ThemeHelper.getThemeDir(themeId), "bg.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** num_conf.json with every image "bg.png" except the given background. */
    private static String themeJson(String themeId, String background) {
        // Every digit and button image points to bg.png, so only the background argument decides
        // whether a file is missing.
        String image = "{'defaultbgfilePath':'bg.png','selectedbgfilePath':'bg.png'}";
        String digits = String.join(",", java.util.Collections.nCopies(10, image));
        // Single quotes keep the literal readable and become double quotes at the end;
        // themeJson("T1", "missing.png") yields valid JSON whose bgImagePath names a file never
        // written.
        return ("{'themeId':'" + themeId + "','bgImagePath':'" + background + "','numberInfo':{'cancelNormalfilePath':'bg.png',"
                + "'cancelPressfilePath':'bg.png','indicatorInfos':[" + image + "],'numberInfos':[" + digits + "]}}")
                .replace('\'', '"');
    }
}
