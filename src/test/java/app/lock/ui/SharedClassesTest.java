/*
 * Checks four shared helpers through their results, under Robolectric: IntruderDao's queries,
 * updates and deletes over a small set of intruder records; DiskCache's time-based expiry; the
 * local or global transport that each BroadcastSender method uses; and BitmapUtils' halving of a
 * decoded image until it fits a pixel budget. Each test sets up its own data and checks results
 * only through the public methods.
 */
package app.lock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.brivanix.applock.R;
import com.brivanix.applock.entity.IntruderEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each test stands alone; the intruder test clears the stored records at its start and at its end.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedClassesTest {

    /**
     * Robolectric's application for the running test; it backs file storage, resources and
     * broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void intruderDaoFindsTheNewestUnreadRecordOfAPackageAndForgetsDeletedOnes() throws Exception {
        // Starts from an empty table so that records left by other runs cannot change which record
        // counts as newest.
        IntruderDao.clearIntruders();
        // A real file, so that deleting its record can be checked by the file disappearing.
        File photo = new File(app.getFilesDir(), "com.victim_2000.png");
        assertTrue(photo.createNewFile());
        // Four records: unread at 1000 and 2000, read at 3000 for the same package, and unread at
        // 4000 for another package. The newest unread for com.victim is therefore 2000.
        IntruderEntity older = record("com.victim", 1000, "unread", null);
        IntruderEntity newer = record("com.victim", 2000, "unread", photo.getPath());
        record("com.victim", 3000, "read", null);
        record("com.other", 4000, "unread", null);

        IntruderEntity found = IntruderDao.findIntruder("com.victim", "unread");
        assertEquals(2000, found.getDateTaken());
        assertEquals(photo.getPath(), found.getFilePath());
        // A null or unknown package finds nothing rather than matching other packages.
        assertNull(IntruderDao.findIntruder(null, "unread"));
        assertNull(IntruderDao.findIntruder("com.absent", "unread"));
        // queryIntruder ignores the read flag and gives the newest record of the package, here the
        // read one at 3000.
        assertEquals(3000, IntruderDao.queryIntruder("com.victim").getDateTaken());

        // FindIntrudersActivity marks the shown record read and writes it back.
        found.setReadFlag("read");
        IntruderDao.updateIntruder(found);
        // With 2000 now read, the newest unread record left is the older one at 1000.
        assertEquals(older.getIntruderId(), IntruderDao.findIntruder("com.victim", "unread").getIntruderId());

        IntruderDao.deleteIntruder(newer);
        assertFalse(photo.exists());
        List<Long> left = new ArrayList<>();
        for (IntruderEntity entity : IntruderDao.loadIntruderList()) {
            left.add(entity.getDateTaken());
        }
        // The list comes back newest first across all packages; the deleted 2000 record is gone.
        assertEquals(Arrays.asList(4000L, 3000L, 1000L), left);
        assertFalse(IntruderDao.isIntruderListEmpty());

        IntruderDao.clearIntruders();
        assertTrue(IntruderDao.isIntruderListEmpty());
        assertNull(IntruderDao.findIntruder("com.victim", "unread"));
    }

    /**
     * Builds and inserts one record whose id joins package and time, for example com.victim_2000,
     * so ids stay unique. The modify date equals the taken date.
     */
    private static IntruderEntity record(String packageName, long dateTaken, String readFlag, String filePath) {
        IntruderEntity entity = new IntruderEntity();
        entity.setIntruderId(packageName + "_" + dateTaken);
        entity.setIntruderPackageName(packageName);
        entity.setFilePath(filePath);
        entity.setAlbumName("intruder");
        entity.setDateModify(dateTaken);
        entity.setDateTaken(dateTaken);
        entity.setReadFlag(readFlag);
        IntruderDao.insert(entity);
        return entity;
    }

    @Test
    public void diskCacheGivesNothingAfterExpiry() throws Exception {
        // The expiry is wall-clock time (System.currentTimeMillis), which the Robolectric clock does not move.
        DiskCache cache = DiskCache.get(app);
        // The last argument is a lifetime in seconds; the 1100 ms sleep below takes the entry just
        // past it.
        cache.put("shake_theme", "Y", 1);
        assertEquals("Y", cache.getAsString("shake_theme"));

        Thread.sleep(1100);
        assertNull(cache.getAsString("shake_theme"));
        // A key that was never stored also gives null, from a newly fetched handle on the same
        // cache.
        assertNull(DiskCache.get(app).getAsString("never_put"));
    }

    @Test
    public void everyBroadcastReachesTheActionAndTransportItsReceiverRegisters() {
        final List<String> local = new ArrayList<>();
        final List<String> global = new ArrayList<>();
        // The actions exactly as LockScreenView (locally), the theme fragments (locally), LockScreenService
        // and ScreenCenterView (through Context.registerReceiver) register them.
        LocalBroadcastManager.getInstance(app).registerReceiver(collector(local), filter("setting_theme",
                "change_password", "answer", BroadcastSender.ACTION_NO_NETWORK,
                BroadcastSender.ACTION_THEME_SUCCESS_APP_LOCK, BroadcastSender.ACTION_THEME_FAIL_APP_LOCK,
                BroadcastSender.ACTION_THEME_SUCCESS_SCREEN, BroadcastSender.ACTION_THEME_FAIL_SCREEN));
        // Context broadcasts reach only this global receiver, so any sender that used the wrong
        // transport leaves its action missing from one list.
        app.registerReceiver(collector(global), filter("com.brivanix.app.lock.applockshow_notification_action",
                "com.brivanix.app.lock.applockhide_notification_action",
                "com.brivanix.app.lock.applockunlock_notification_action",
                "com.brivanix.app.lock.applock_change_lock_screen_theme_action"));

        BroadcastSender.sendSettingThemeChanged(app);
        BroadcastSender.sendChangePasswordBroadcast(app);
        BroadcastSender.sendAnswerBroadcast(app);
        BroadcastSender.sendNoNetWorkBroadcast(app);
        BroadcastSender.sendThemeSuccessAppLockBroadcast(app);
        BroadcastSender.sendThemeFailAppLockBroadcast(app);
        BroadcastSender.sendThemeSuccessScreenBroadcast(app);
        BroadcastSender.sendThemeFailScreenBroadcast(app);
        BroadcastSender.sendAppLockNotification(app, true);
        BroadcastSender.sendAppLockNotification(app, false);
        BroadcastSender.sendAppLockUnlockBroadcast(app);
        BroadcastSender.sendChangeLockScreenThemeBroadcast(app);
        // Both transports deliver through the main looper here, so nothing reaches the receivers
        // until it is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // Each list must hold every action once and in send order; show and hide come from the
        // same sender called with true and false.
        assertEquals(Arrays.asList("setting_theme", "change_password", "answer", BroadcastSender.ACTION_NO_NETWORK,
                BroadcastSender.ACTION_THEME_SUCCESS_APP_LOCK, BroadcastSender.ACTION_THEME_FAIL_APP_LOCK,
                BroadcastSender.ACTION_THEME_SUCCESS_SCREEN, BroadcastSender.ACTION_THEME_FAIL_SCREEN), local);
        assertEquals(Arrays.asList("com.brivanix.app.lock.applockshow_notification_action",
                "com.brivanix.app.lock.applockhide_notification_action",
                "com.brivanix.app.lock.applockunlock_notification_action",
                "com.brivanix.app.lock.applock_change_lock_screen_theme_action"), global);
    }

    /**
     * Records the action of each delivered intent into the given list.
     */
    private static BroadcastReceiver collector(final List<String> actions) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        };
    }

    /**
     * One filter that accepts every action given.
     */
    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        return filter;
    }

    @Test
    public void decodeBitmapHalvesTheWallpaperUntilItFitsItsPixelBudget() {
        // wallpaper.png is 72 x 128 = 9216 pixels: ScreenCenterView's budget of 307200 keeps it whole,
        // a budget of 1000 needs a quarter of each side (18 x 32), not an eighth.
        Bitmap whole = BitmapUtils.decodeBitmap(app.getResources(), R.drawable.wallpaper, -1, 307200);
        assertEquals(72, whole.getWidth());
        assertEquals(128, whole.getHeight());

        // Sampling halves each side per step: 9216 pixels at 1, 36 x 64 = 2304 at 2, and 18 x 32 =
        // 576 at 4, the first that fits 1000.
        Bitmap small = BitmapUtils.decodeBitmap(app.getResources(), R.drawable.wallpaper, -1, 1000);
        assertNotNull(small);
        assertTrue(small.getWidth() * small.getHeight() <= 1000);
        assertEquals(18, small.getWidth());
        assertEquals(32, small.getHeight());
    }
}
