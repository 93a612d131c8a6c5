/*
 * Drives the app-lock settings tab of the main activity under Robolectric and checks what each row
 * does when tapped: the value it stores, the switch it shows, and the broadcast, dialog, activity
 * or service it causes. Every test resets the preference singletons, builds the activity and
 * selects its second tab, and then taps rows through helpers that idle the main looper so that
 * posted work has run before anything is asserted. Global broadcasts and started activities and
 * services are read back from Robolectric's shadows. Local broadcasts are caught by a receiver
 * registered on the test's LocalBroadcastManager.
 */
package app.lock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.AppLockActivity;
import com.brivanix.applock.activity.ChangePasswordActivity;
import com.brivanix.applock.activity.unlock.QuestionActivity;
import com.brivanix.applock.service.LockScreenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The settings tab of the main screen: each row as the user taps it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Global broadcast actions that the notification switch sends when it turns on (SHOW) and off
     * (HIDE); lastBroadcast() is compared against them.
     */
    private static final String SHOW = "com.brivanix.app.lock.applockshow_notification_action";
    private static final String HIDE = "com.brivanix.app.lock.applockhide_notification_action";

    private Application app;
    private AppLockActivity activity;

    @Before
    public void setUp() {
        // The preference singletons outlive one test's application: start each test from empty settings.
        ReflectionHelpers.setStaticField(SettingsPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(SettingsPreferences.class, "sharedPreferences", null);
        ReflectionHelpers.setStaticField(AppLockSettings.class, "cachedAppList", null);
        ReflectionHelpers.setStaticField(AutoStartSettings.class, "instance", null);
        // Fetched after the statics are cleared, so that the settings classes rebuild their state
        // against this test's application.
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the activity through create, start, resume and visible, then selects tab index 1,
     * which holds the settings rows. Idling lets the tab switch and any fragment work finish
     * before the rows are looked up.
     */
    private void openSettings() {
        activity = Robolectric.buildActivity(AppLockActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.id_tablayout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a whole row rather than its switch, then idles the main looper so that handler posts
     * and dialogs caused by the click exist before the caller asserts.
     */
    private void tap(int row) {
        activity.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean checked(int switchId) {
        return ((CompoundButton) activity.findViewById(switchId)).isChecked();
    }

    @Test
    public void switchRowsStoreTheirValueAndTellTheLockScreen() {
        // Stored before the activity is built, so the checked switch proves the row reads the
        // saved value at startup rather than a default.
        AppLockSettings.setRandomKeyboard(app, true);
        openSettings();
        assertTrue(checked(R.id.sb_random));
        final List<Intent> local = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent);
            }
        };
        // Only these two actions are collected, so the swipe row's tap adds nothing here and
        // exactly two entries are expected.
        IntentFilter filter = new IntentFilter("pattern_visible");
        filter.addAction("random_keyboard");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Swipe, pattern and lock-new-app start checked, so one tap on each turns it off; random
        // keyboard starts on because it was set above.
        tap(R.id.rl_swipe);
        assertFalse(AppLockSettings.isLockScreenSwitch(app));
        assertFalse(checked(R.id.sb_swipe));
        tap(R.id.rl_pattern);
        assertFalse(AppLockSettings.isPatternVisible(app));
        assertFalse(checked(R.id.sb_pattern));
        tap(R.id.rl_random);
        assertFalse(AppLockSettings.isRandomKeyboard(app));
        assertFalse(checked(R.id.sb_random));
        assertEquals(2, local.size());
        assertEquals("pattern_visible", local.get(0).getAction());
        // The default of true makes this check fail unless the intent carries the extra explicitly
        // set to false.
        assertFalse(local.get(0).getBooleanExtra("pattern_visible", true));
        assertEquals("random_keyboard", local.get(1).getAction());
        assertFalse(local.get(1).getBooleanExtra("random_keyboard", true));

        tap(R.id.rl_lock_new_app);
        assertFalse(AppLockSettings.isLockNewApp(app));
        assertFalse(checked(R.id.sb_lock_new_app));
        // A second tap turning it back on shows the row is a toggle and not a one-way switch.
        tap(R.id.rl_lock_new_app);
        assertTrue(AppLockSettings.isLockNewApp(app));
        assertTrue(checked(R.id.sb_lock_new_app));

        // the main screen built again shows the stored values
        openSettings();
        assertFalse(checked(R.id.sb_swipe));
        assertFalse(checked(R.id.sb_pattern));
        assertFalse(checked(R.id.sb_random));
        assertTrue(checked(R.id.sb_lock_new_app));
    }

    @Test
    public void notificationSwitchAsksFirstOnlyWhileTheLockIsPaused() {
        openSettings();
        TextView summary = activity.findViewById(R.id.tv_switch_message);
        // The notification bar starts off, and the summary under the row follows the switch state.
        assertEquals(app.getString(R.string.switch_enabled_summary_off), summary.getText().toString());
        tap(R.id.rl_switch);
        assertTrue(AppLockSettings.isShowNotificationBar(app));
        assertTrue(checked(R.id.sb_switch));
        assertEquals(app.getString(R.string.switch_enabled_summary_on), summary.getText().toString());
        assertEquals(SHOW, lastBroadcast());

        // lock on: switching it off needs no confirmation
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        tap(R.id.rl_switch);
        assertFalse(AppLockSettings.isShowNotificationBar(app));
        assertEquals(HIDE, lastBroadcast());
        assertSame(before, ShadowDialog.getLatestDialog());

        // lock paused: switching it off asks, cancel keeps it on, done turns it off
        tap(R.id.rl_switch);
        AppLockSettings.setServiceEnabled(app, false);
        tap(R.id.rl_switch);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is only showing; the stored value stays on until a button is pressed.
        assertTrue(AppLockSettings.isShowNotificationBar(app));
        // Clears the record so that lastBroadcast() sees only what the cancel press sends; if
        // nothing were sent, lastBroadcast() would throw on the empty list.
        shadowOf(app).clearBroadcastIntents();
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertTrue(AppLockSettings.isShowNotificationBar(app));
        assertTrue(checked(R.id.sb_switch));
        assertEquals(SHOW, lastBroadcast());
        tap(R.id.rl_switch);
        // The positive button is the path that really turns the bar off and sends HIDE.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(AppLockSettings.isShowNotificationBar(app));
        assertFalse(checked(R.id.sb_switch));
        assertEquals(HIDE, lastBroadcast());
    }

    @Test
    public void notificationSwitchTurnedOffThroughItsNoticeSaysItIsOff() {
        // Starts with the bar on and the lock paused, so the first tap goes straight to the
        // confirming dialog.
        AppLockSettings.setShowNotificationBar(app, true);
        AppLockSettings.setServiceEnabled(app, false);
        openSettings();
        tap(R.id.rl_switch);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(checked(R.id.sb_switch));
        // Turning the bar off through the dialog must update the summary text as well as the
        // switch.
        assertEquals(app.getString(R.string.switch_enabled_summary_off),
                ((TextView) activity.findViewById(R.id.tv_switch_message)).getText().toString());
    }

    @Test
    public void dialogRowsChangePasswordRelockTimeAndShowTheVersion() {
        openSettings();
        tap(R.id.rl_change_password);
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks list item 0 with a null view; the started intent must carry default_keypad_type 0,
        // and the default of -1 fails the check if the extra is missing.
        choose.getListView().performItemClick(null, 0, 0);
        Intent change = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
        assertEquals(0, change.getIntExtra("default_keypad_type", -1));

        tap(R.id.rl_relock);
        AlertDialog relock = (AlertDialog) ShadowDialog.getLatestDialog();
        // With nothing stored, the relock dialog preselects position 0.
        assertEquals(0, relock.getListView().getCheckedItemPosition());
        // Empties the queue of started services so that the next one read is the one caused by the
        // list click.
        emptyStartedServices();
        // Position 3 is stored as relock time 5, and the service is started with
        // reset_relock_timeout so that it picks up the new timeout.
        relock.getListView().performItemClick(null, 3, 3);
        assertEquals(5, AppLockSettings.getRelockTime(app));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LockScreenService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("reset_relock_timeout", false));
        assertFalse(relock.isShowing());
        tap(R.id.rl_relock);
        // A newly opened relock dialog preselects the stored choice, position 3.
        assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());

        tap(R.id.rl_version);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The version row's dialog shows this exact text in its standard message view.
        assertEquals("App Lock (1.0)", message.getText().toString());
    }

    @Test
    public void rowsThatLeaveTheAppOpenTheirScreens() {
        openSettings();
        tap(R.id.rl_mail);
        ShadowActivity.IntentForResult question = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QuestionActivity.class.getName(), question.intent.getComponent().getClassName());
        // Fragment-started requests carry extra bits above the low 16 in the activity-level code,
        // so only the low half is compared with 111.
        assertEquals(111, question.requestCode & 0xffff);
        // Clears the started-activity queue so that the feedback row's intent is the next one
        // read.
        shadowOf(activity).clearNextStartedActivities();

        tap(R.id.rl_feedback);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The feedback row opens a SENDTO intent with a mailto URI for the support address.
        assertEquals("mailto:support@mail.example", mail.getDataString());

        // without a store app the rate row opens the store's web page
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        tap(R.id.rl_five_start);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        // Once the store-app URI also resolves, the same row opens it directly instead of the web
        // page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())), browser);
        tap(R.id.rl_five_start);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
    }

    /**
     * Returns the action of the newest global broadcast the application sent; throws if none was
     * sent.
     */
    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    /**
     * getNextStartedService pops one intent each call and gives null once the queue is empty.
     */
    private void emptyStartedServices() {
        while (shadowOf(app).getNextStartedService() != null) {
            // drain
        }
    }
}
