/*
 * Follows intruder photos end to end. Wrong entries on the service's lock screen make the front
 * camera take a photo, stored as a file plus an IntruderDao record. The unlock leads to
 * FindIntrudersActivity, which marks the photo read and can open or delete it.
 * IntruderSelfieActivity lists stored photos under day headers and deletes one or all, and
 * SettingIntruderSelfieActivity's switches decide whether a photo is taken and a warning shown.
 * The camera shadow and the settle and await helpers bridge the app's worker threads and
 * Robolectric's paused main looper; setUp resets the camera shadow's static fields because they
 * outlive each test, and tearDown stops the service each test started.
 */
package com.brivanix.applock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.intruder.IntruderSelfieActivity;
import com.brivanix.applock.activity.intruder.SettingIntruderSelfieActivity;
import com.brivanix.applock.activity.intruder.ShowIntruderImageActivity;
import com.brivanix.applock.activity.unlock.FindIntrudersActivity;
import com.brivanix.applock.entity.IntruderEntity;
import com.brivanix.applock.service.LockScreenService;
import com.brivanix.applock.view.LockScreenView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import app.lock.ui.AppLockSettings;
import app.lock.ui.IntruderDao;
import app.lock.ui.SystemCapabilities;

/**
 * Intruder selfies: taken by the service's lock screen, shown by FindIntrudersActivity after the unlock, listed by
 * IntruderSelfieActivity (the main screen's shortcut) and switched by SettingIntruderSelfieActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IntruderTest.MainLooperCamera.class)
public class IntruderTest {
    /**
     * The locked app's package, used as the key for every record and photo file name.
     */
    private static final String CHAT = LockScreens.CHAT;

    /**
     * Robolectric's camera, except that the picture is handed over on the main looper, as android.hardware.Camera
     * does for a camera opened on a thread without a Looper (the lock screen opens it on its executor);
     * ShadowCamera calls back on the thread that asked for the picture.
     */
    @Implements(Camera.class)
    public static class MainLooperCamera extends ShadowCamera {
        /** A camera opening while this view is shown takes until half a second after it is hidden; the camera last opened. */
        static volatile View openUntilHidden;
        /**
         * Written by open() on whichever thread opened the camera, and volatile because the test
         * reads it from the main thread.
         */
        static volatile Camera opened;
        /**
         * Raised as soon as open() is entered, before any wait, so a test can act while the open
         * is still pending.
         */
        static volatile boolean opening;

        @Implementation
        protected static Camera open(int cameraId) {
            opening = true;
            try {
                // Polls every 10 ms while the view stays visible, for at most 500 rounds or five
                // seconds, then waits another 500 ms whenever a view is set, so the open finishes
                // after the test has hidden the view.
                for (int i = 0; i < 500 && openUntilHidden != null && openUntilHidden.getVisibility() == View.VISIBLE; i++) {
                    Thread.sleep(10);
                }
                Thread.sleep(openUntilHidden == null ? 0 : 500);
            } catch (InterruptedException e) {
                // open declares no checked exceptions, so an interrupt is rethrown as an unchecked
                // one.
                throw new IllegalStateException(e);
            }
            // The real shadow performs the open, so the last opened id and release tracking still
            // work, and the result is kept for the test to inspect.
            return opened = ShadowCamera.open(cameraId);
        }

        @Override
        @Implementation
        protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                                   final Camera.PictureCallback jpeg) {
            // Posting means the picture callbacks run only when the test idles the main looper,
            // never on the thread that asked for the picture.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MainLooperCamera.super.takePicture(shutter, raw, jpeg);
                }
            });
        }
    }

    private Application app;
    private File folder;

    @Before
    public void setUp() throws Exception {
        app = LockScreens.freshApp();
        folder = new File(app.getFilesDir(), "intruder");
        // Camera 0 faces back and camera 1 faces front, which is why the front camera shows up as
        // id 1 below.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // These static fields survive from one test to the next; clearing them keeps a leftover
        // view from delaying later opens.
        MainLooperCamera.openUntilHidden = null;
        MainLooperCamera.opening = false;
    }

    /** Lets the app's worker threads finish and their results reach the main looper. */
    private static void settle() throws InterruptedException {
        // Five rounds of a 200 ms sleep plus an idle give worker threads about a second, with
        // their posted results run after each sleep.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(200);
            LockScreens.idle();
        }
    }

    /** Settles until the condition holds, for at most 20 s (the app's threads share the machine with others). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 20 settles of about a second each, then a final check that fails the test if the
        // condition still does not hold.
        for (int i = 0; i < 20 && !condition.call(); i++) {
            settle();
        }
        assertTrue(condition.call());
    }

    /**
     * Three wrong PINs, with a settle after each so the app's reaction to one finishes before the
     * next is typed.
     */
    private static void wrongThreeTimes(LockScreenView lock) throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            LockScreens.type(lock, "9999");
            settle();
        }
    }

    @After
    public void tearDown() {
        LockScreens.stopService();
    }

    @Test
    public void thirdWrongEntryIsPhotographedAndShownAfterTheRightOne() throws Exception {
        LockScreenView lock = LockScreens.showLockScreen(app);
        // Opening and releasing camera 0 sets the last opened id to 0, so the check below proves
        // that the lock screen itself opened camera 1.
        Camera.open(0).release();

        LockScreens.type(lock, "9999");
        settle();
        assertEquals("the front camera", 1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.fl_wran).getVisibility());
        LockScreens.type(lock, "9999");
        settle();
        // After two wrong entries there is still no record and no folder; only the third saves a
        // photo.
        assertNull(IntruderDao.findIntruder(CHAT, "unread"));
        assertFalse(folder.exists());

        LockScreens.type(lock, "9999");
        await(() -> IntruderDao.findIntruder(CHAT, "unread") != null);
        IntruderEntity record = IntruderDao.findIntruder(CHAT, "unread");
        File photo = new File(record.getFilePath());
        assertEquals(folder, photo.getParentFile());
        // The name is the package, an underscore and a number; record() below builds the same form
        // from the time taken.
        assertTrue(photo.getName().matches("com\\.example\\.chat_\\d+\\.png"));
        assertTrue(photo.length() > 0);
        assertEquals("Chat", record.getTitle());

        // The right PIN hides the lock screen and starts FindIntrudersActivity through the
        // application context.
        LockScreens.type(lock, "1234");
        settle();
        assertEquals(View.GONE, lock.getVisibility());
        Intent found = shadowOf(app).getNextStartedActivity();
        assertEquals(FindIntrudersActivity.class.getName(), found.getComponent().getClassName());
        FindIntrudersActivity activity = Robolectric.buildActivity(FindIntrudersActivity.class, found).setup().get();
        await(() -> ((ImageView) activity.findViewById(R.id.iv_intruder)).getDrawable() != null);
        View screen = activity.getWindow().getDecorView();
        // Opening the screen turns the unread record into a read one.
        assertEquals("read", IntruderDao.queryIntruder(CHAT).getReadFlag());
        assertEquals("Someone tried to open Chat", LockScreens.text(screen, R.id.tv_lock_app));
        assertEquals(SystemCapabilities.formatDate(record.getDateTaken()), LockScreens.text(screen, R.id.tv_time));
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_lock_app)).getDrawable());

        activity.findViewById(R.id.ll_intruder).performClick();
        ShadowActivity.IntentForResult full = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ShowIntruderImageActivity.class.getName(), full.intent.getComponent().getClassName());
        // The viewer receives the whole list plus a position, and the entry at that position must
        // be this record.
        assertEquals(record.getIntruderId(),
                full.intent.<IntruderEntity>getParcelableArrayListExtra("entity").get(full.intent.getIntExtra("position", -1)).getIntruderId());

        // Delete removes both the record and the file and closes the screen; after the idle the
        // service stays enabled and still points at CHAT.
        activity.findViewById(R.id.iv_delete).performClick();
        assertTrue(activity.isFinishing());
        assertNull(IntruderDao.queryIntruder(CHAT));
        assertFalse(photo.exists());
        LockScreens.idle();
        assertTrue(AppLockSettings.isServiceEnabled(app));
        assertEquals(CHAT, LockScreenService.currentPackage);
    }

    @Test
    public void leavingWhileTheCameraOpensReleasesIt() throws Exception {
        LockScreenView lock = LockScreens.showLockScreen(app);
        // With the lock view as openUntilHidden, the camera open waits until back hides the view
        // and completes 500 ms later.
        MainLooperCamera.openUntilHidden = lock;
        LockScreens.type(lock, "9999");
        // Spins until a worker thread has entered open, so back is pressed while the open is still
        // pending.
        while (!MainLooperCamera.opening) {
            Thread.sleep(10);
        }
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, lock.getVisibility());
        settle();
        // The camera that finished opening after the screen closed must end up released.
        assertTrue(shadowOf(MainLooperCamera.opened).isReleased());
    }

    private IntruderEntity record(int day, int hour) throws Exception {
        // GregorianCalendar counts months from zero, so 2 is the third month; each call's day and
        // hour give distinct times, which lets the order be checked.
        long time = new GregorianCalendar(2026, 2, day, hour, 0).getTimeInMillis();
        folder.mkdirs();
        // Uses the same name form as the lock screen's photos, so the list handles these files
        // like real ones.
        File file = new File(folder, CHAT + "_" + time + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        IntruderEntity entity = new IntruderEntity();
        entity.setIntruderId(file.getAbsolutePath());
        entity.setIntruderPackageName(CHAT);
        entity.setTitle("Chat");
        entity.setFilePath(file.getAbsolutePath());
        entity.setDateTaken(time);
        entity.setDateModify(time);
        // Stored as read, so none of these records is found by a search for unread ones.
        entity.setReadFlag("read");
        IntruderDao.insert(entity);
        return entity;
    }

    private static String rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            IntruderEntity entity = (IntruderEntity) adapter.getItem(i);
            // Type 0 rows are day headers and print their title; other rows print formatTime from
            // its twelfth character on, the time after the date, so a photo taken at 13:00 prints
            // 13:00.
            rows.append(entity.getType() == 0 ? entity.getTitle() : SystemCapabilities.formatTime(entity.getDateTaken()).substring(11)).append(';');
        }
        return rows.toString();
    }

    @Test
    public void photosAreListedByDateAndDeletedOneOrAll() throws Exception {
        record(9, 12);
        record(10, 12);
        IntruderEntity newest = record(10, 13);
        IntruderSelfieActivity activity = Robolectric.buildActivity(IntruderSelfieActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv);
        await(() -> list.getAdapter() != null);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Newest day first and newest photo first within a day: a header, 13:00 and 12:00, then
        // the earlier day's header and its 12:00.
        assertEquals("2026-03-10;13:00;12:00;2026-03-09;12:00;", rows(list));

        // Position 1 is the first photo row under the first header, the 13:00 one.
        list.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(300, open.requestCode);
        ShowIntruderImageActivity viewer = Robolectric.buildActivity(ShowIntruderImageActivity.class, open.intent).setup().get();
        assertEquals(SystemCapabilities.formatTime(newest.getDateTaken()), LockScreens.text(viewer.getWindow().getDecorView(), R.id.tv_time));
        viewer.findViewById(R.id.iv_delete).performClick();
        // The viewer reports RESULT_OK after deleting, and handing that result back to the list
        // makes it reload without the deleted row.
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        assertFalse(new File(newest.getFilePath()).exists());
        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, null);
        await(() -> rows(list).equals("2026-03-10;12:00;2026-03-09;12:00;"));

        // While photos are listed, this button asks whether to delete all instead of opening the
        // settings screen.
        activity.findViewById(R.id.iv_setting).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertTrue(folder.exists());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delete-all removes the folder itself, off the main thread, so await polls until it is
        // gone.
        await(() -> !folder.exists());
        assertTrue(IntruderDao.isIntruderListEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_no_intruder).getVisibility());
    }

    @Test
    public void cancellingDeleteAllLeavesTheBroomAskingAgain() throws Exception {
        record(9, 12);
        IntruderSelfieActivity activity = Robolectric.buildActivity(IntruderSelfieActivity.class).setup().get();
        await(() -> ((ListView) activity.findViewById(R.id.lv)).getAdapter() != null);
        activity.findViewById(R.id.iv_setting).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel keeps the records, so a second click asks again and starts no activity.
        LockScreens.idle();

        activity.findViewById(R.id.iv_setting).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static long poolThreads() {
        // Counts threads named with the "pool-" prefix that Executors' default thread factory
        // gives.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    @Test
    public void closedListLeavesNoWorkerThreadBehind() throws Exception {
        record(9, 12);
        // Counted before the list starts, so every pool thread it creates must be gone once it is
        // destroyed.
        long before = poolThreads();
        ActivityController<IntruderSelfieActivity> list = Robolectric.buildActivity(IntruderSelfieActivity.class).setup();
        await(() -> ((ListView) list.get().findViewById(R.id.lv)).getAdapter() != null);
        list.pause().stop().destroy();
        await(() -> poolThreads() <= before);
    }

    @Test
    public void settingsSwitchesDecideWhetherTheLockScreenPhotographsAndWarns() throws Exception {
        // With no records the list shows its empty view, and this button then opens the settings
        // screen.
        IntruderSelfieActivity list = Robolectric.buildActivity(IntruderSelfieActivity.class).setup().get();
        settle();
        assertEquals(View.VISIBLE, list.findViewById(R.id.ll_no_intruder).getVisibility());
        list.findViewById(R.id.iv_setting).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(SettingIntruderSelfieActivity.class.getName(), open.getComponent().getClassName());
        SettingIntruderSelfieActivity settings = Robolectric.buildActivity(SettingIntruderSelfieActivity.class, open).setup().get();

        // A first click turns photos off, since photos were taken in the other tests without
        // touching this switch.
        settings.findViewById(R.id.rl_intruder_selfie).performClick();
        assertFalse(AppLockSettings.isIntruderSelfie(app));
        LockScreenView lock = LockScreens.showLockScreen(app);
        wrongThreeTimes(lock);
        // With photos off, the warning stays hidden as well and no record is made.
        assertNotEquals(View.VISIBLE, lock.findViewById(R.id.fl_wran).getVisibility());
        assertNull(IntruderDao.findIntruder(CHAT, "unread"));
        LockScreens.type(lock, "1234");
        settle();

        // A second click turns photos back on, and the warning switch's click turns the warning
        // off.
        settings.findViewById(R.id.rl_intruder_selfie).performClick();
        settings.findViewById(R.id.rl_warn_steal).performClick();
        assertTrue(AppLockSettings.isIntruderSelfie(app));
        assertFalse(AppLockSettings.isWarnSteal(app));
        // The lock screen is shown again, and the same lock view is then used for the next three
        // wrong entries.
        assertEquals(View.VISIBLE, LockScreens.showLockScreen(app).getVisibility());
        wrongThreeTimes(lock);
        // With the warning off the banner stays hidden, yet a photo is still saved.
        assertNotEquals(View.VISIBLE, lock.findViewById(R.id.fl_wran).getVisibility());
        await(() -> IntruderDao.findIntruder(CHAT, "unread") != null);
    }
}
