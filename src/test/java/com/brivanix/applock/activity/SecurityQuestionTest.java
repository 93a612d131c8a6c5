/*
 * Drives QuestionActivity as opened with "from_setting_activity" and checks what it saves and what
 * it broadcasts. setUp builds the app through LockScreens.freshApp, reads the question array the
 * screen offers, and registers a local receiver that records every "answer" action into
 * broadcasts, so each test can count what was sent. openFromSettings builds and resumes the screen
 * with that extra. The first test also shows a LockScreenView beforehand, so the saved question
 * reaches its forgot-password panel. tearDown stops the service through LockScreens after every
 * test.
 */
package com.brivanix.applock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.test.platform.app.InstrumentationRegistry;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.unlock.QuestionActivity;
import com.brivanix.applock.view.LockScreenView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.lock.ui.AppLockSettings;

/**
 * The security question as Settings opens it (QuestionActivity, "from_setting_activity"), and the lock screen's
 * forgot-password panel that then asks it (its answers are LockScreenViewTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityQuestionTest {

    /**
     * Actions of the local "answer" broadcasts in arrival order, filled by the receiver registered
     * in setUp; a save must leave exactly one entry and a refusal none.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private String[] questions;

    @Before
    public void setUp() throws Exception {
        app = LockScreens.freshApp();
        // The same resource array the screen shows, so an index picked in the list maps straight
        // to its expected text.
        questions = app.getResources().getStringArray(R.array.question);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("answer"));
    }

    /**
     * setup() runs create, start and resume, and LockScreens.idle runs before the screen is
     * returned, so every test starts from a settled screen.
     */
    private QuestionActivity openFromSettings() {
        Intent intent = new Intent(app, QuestionActivity.class).putExtra("from_setting_activity", true);
        QuestionActivity activity = Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
        LockScreens.idle();
        return activity;
    }

    @After
    public void tearDown() {
        LockScreens.stopService();
    }

    @Test
    public void chosenQuestionAndAnswerAreSavedAndAskedByTheLockScreen() {
        // The lock screen is shown before the question is saved, so it is already listening when
        // the "answer" broadcast goes out.
        LockScreenView lock = LockScreens.showLockScreen(app);
        QuestionActivity activity = openFromSettings();
        // With nothing saved yet, the first question of the array is preselected.
        assertEquals(questions[0], LockScreens.text(activity.getWindow().getDecorView(), R.id.tv_question));

        // Focus alone opens the question list; no tap is needed here.
        activity.findViewById(R.id.tv_question).requestFocus();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView().findViewById(R.id.lv_question);
        assertEquals(questions.length, list.getAdapter().getCount());
        // Picks index 2 (position and id both 2); the list closes and that question replaces the
        // shown one.
        list.performItemClick(null, 2, 2);
        assertFalse(popup.isShowing());
        assertEquals(questions[2], LockScreens.text(activity.getWindow().getDecorView(), R.id.tv_question));
        ((EditText) activity.findViewById(R.id.et_answer)).setText("  Rex ");
        activity.findViewById(R.id.tv_done).performClick();
        LockScreens.idle();

        assertTrue(activity.isFinishing());
        assertEquals(2, AppLockSettings.getQuestion(app));
        assertEquals("Rex", AppLockSettings.getAnswer(app));
        // Exactly one "answer" broadcast goes out per save.
        assertEquals(List.of("answer"), broadcasts);

        // The lock screen took the broadcast: its menu offers "forgot password", whose panel asks that question.
        lock.findViewById(R.id.more).performClick();
        LockScreens.idle();
        lock.findViewById(R.id.forget_password).performClick();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.rl_security_setting).getVisibility());
        assertEquals(questions[2], LockScreens.text(lock, R.id.tv_question));
    }

    @Test
    public void questionListOpensOnATapAndStaysClosedAfterAPick() {
        // Touch mode makes focus follow taps as on a device, so the list must open from the touch
        // events below rather than from a focus request.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // the user taps through the app
        QuestionActivity activity = openFromSettings();
        assertNull(shadowOf(app).getLatestPopupWindow());
        View question = activity.findViewById(R.id.tv_question);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at (5, 5) inside the view form one tap.
        question.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        question.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());

        ((ListView) popup.getContentView().findViewById(R.id.lv_question)).performItemClick(null, 1, 1);
        LockScreens.idle();
        assertFalse(popup.isShowing());
        assertEquals(questions[1], LockScreens.text(activity.getWindow().getDecorView(), R.id.tv_question));
        EditText answer = activity.findViewById(R.id.et_answer);
        // Moving focus to the answer field after a pick must not reopen the list, although focus
        // on the question opened it in the first test.
        assertTrue(answer.requestFocus());
        LockScreens.idle();
        assertTrue(answer.hasFocus());
        assertFalse(popup.isShowing());
    }

    @Test
    public void backArrowClosesTheScreen() {
        QuestionActivity activity = openFromSettings();
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blankAnswerIsRefused() {
        QuestionActivity activity = openFromSettings();
        ((EditText) activity.findViewById(R.id.et_answer)).setText("   ");
        activity.findViewById(R.id.tv_done).performClick();
        assertEquals(app.getString(R.string.please_input_answer), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // getQuestion returns -1 when no question was ever saved, so nothing was stored.
        assertEquals(-1, AppLockSettings.getQuestion(app));
        assertTrue(broadcasts.isEmpty());
    }
}
