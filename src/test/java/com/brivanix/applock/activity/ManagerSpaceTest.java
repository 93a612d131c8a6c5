/*
 * Robolectric tests for the manage-space screen. setUp lays down known data: 3000 bytes in the
 * internal cache, 1000 in the external cache, 5000 under files, a database and a preferences file,
 * so the sizes the screen shows can be checked against totals. open launches the activity named in
 * the manifest and checks that it asked for the lock screen. dataSize walks the folders itself to
 * get the expected data figure, and await polls the main looper until background work has posted
 * its result.
 */
package com.brivanix.applock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.widget.TextView;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * The manage-space screen, opened as system Settings opens it: from the application's manageSpaceActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerSpaceTest {

    private AppLockerApplication app;
    private File cached, externalCached, database, preferences, file;

    @Before
    public void setUp() throws Exception {
        app = (AppLockerApplication) RuntimeEnvironment.getApplication();
        // With external storage reported as mounted, getExternalCacheDir gives a folder for the
        // second cache file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cached = write(new File(app.getCacheDir(), "glide/a"), 3000);
        externalCached = write(new File(app.getExternalCacheDir(), "b"), 1000);
        file = write(new File(app.getFilesDir(), "themes/c"), 5000);
        // Opening and closing creates vault.db on disk; commit on the next line writes
        // settings.xml at once, before the isFile check.
        app.openOrCreateDatabase("vault.db", 0, null).close();
        database = app.getDatabasePath("vault.db");
        app.getSharedPreferences("settings", 0).edit().putString("password", "1234").commit();
        // Built by hand from dataDir, since the test checks the preferences file directly on disk.
        preferences = new File(app.getApplicationInfo().dataDir, "shared_prefs/settings.xml");
        assertTrue(database.isFile() && preferences.isFile());
    }

    @Test
    public void clearingTheCacheEmptiesItAndUpdatesBothSizes() throws Exception {
        ManagerSpaceActivity screen = open();
        TextView data = screen.findViewById(R.id.date_size);
        TextView cache = screen.findViewById(R.id.cache_size);
        // 4000 is both cache files together, 3000 internal plus 1000 external; the label text is
        // followed by two spaces.
        assertEquals("Cache  " + Formatter.formatFileSize(app, 4000), cache.getText().toString());
        // The data figure counts the cache files too, because dataSize sums the whole data folder
        // plus the external cache.
        assertEquals("Data  " + Formatter.formatFileSize(app, dataSize()), data.getText().toString());
        long before = dataSize();

        screen.findViewById(R.id.linear_layout_clear_cache).performClick();

        assertFalse(cached.exists());
        assertFalse(externalCached.exists());
        // The cache folder itself must remain; only its contents go.
        assertTrue(app.getCacheDir().isDirectory());
        assertTrue(file.isFile() && database.isFile() && preferences.isFile());
        assertEquals("Cache  " + Formatter.formatFileSize(app, 0), cache.getText().toString());
        // Clearing must drop the data total by exactly the 4000 cache bytes, leaving files,
        // database and preferences untouched.
        assertEquals(before - 4000, dataSize());
        assertEquals("Data  " + Formatter.formatFileSize(app, before - 4000), data.getText().toString());
    }

    @Test
    public void clearingDataAsksRemovesTheAppsDataCountsDownAndExits() throws Exception {
        ShadowProcess.setPid(4321); // Robolectric's pid 0 is one exit() would not kill
        ManagerSpaceActivity screen = open();
        // A second open activity; the end of the test checks that clearing data finishes it as
        // well.
        PhotoVaultActivity vault = Robolectric.buildActivity(PhotoVaultActivity.class).setup().get();

        screen.findViewById(R.id.linear_layout_clear_date).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button cancels: after idling the dialog is gone and every file is still
        // present.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(file.isFile() && database.isFile() && preferences.isFile());

        screen.findViewById(R.id.linear_layout_clear_date).performClick();
        // The second click must show the same dialog instance again, since the test keeps using
        // dialog instead of fetching the latest one.
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (File gone : new File[]{cached, externalCached, file, database, preferences}) {
            assertFalse(gone.getPath(), gone.exists());
        }
        // Both rows must be disabled once data is cleared, while the countdown runs.
        assertFalse(screen.findViewById(R.id.linear_layout_clear_date).isEnabled());
        assertFalse(screen.findViewById(R.id.linear_layout_clear_cache).isEnabled());

        String quit = app.getString(R.string.second_quit);
        // Expects toasts counting 2, 1, 0, each the number followed by the second_quit string,
        // before the process is killed.
        for (int second = 2; second >= 0; second--) {
            String text = second + quit;
            await(() -> ShadowToast.showedToast(text));
        }
        // ShadowProcess records the kill instead of ending the JVM, so wasKilled checks against
        // the pid set at the start of the test.
        await(() -> ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vault.isFinishing());
    }

    /** Settings starts the application's manageSpaceActivity; the app's lock screen comes first. */
    private ManagerSpaceActivity open() {
        // Read from the manifest's application info, so the test fails if the manifest stops
        // naming this class.
        String name = app.getApplicationInfo().manageSpaceActivityName;
        assertEquals(ManagerSpaceActivity.class.getName(), name);
        Intent intent = new Intent().setComponent(new ComponentName(app, name));
        ManagerSpaceActivity screen = Robolectric.buildActivity(ManagerSpaceActivity.class, intent).setup().get();
        Intent service;
        // Skips started services until one has the show_lock_screen extra; if none does, service
        // ends null and the next line throws NullPointerException.
        while ((service = shadowOf(app).getNextStartedService()) != null && !service.hasExtra("show_lock_screen")) {
        }
        // The lock request must name the manage-space activity as the locked one.
        assertEquals(name, service.getStringExtra("locked activity name"));
        return screen;
    }

    /** What the app keeps: every file in its data folder but the native libraries, and its external cache. */
    private long dataSize() throws IOException {
        long size = 0;
        // Sums regular files in dataDir and the external cache, skipping dataDir/lib; after setUp
        // that is 4000 cache bytes plus 5000 in files plus the database and preferences sizes.
        for (File dir : new File[]{new File(app.getApplicationInfo().dataDir), app.getExternalCacheDir()}) {
            try (Stream<Path> files = Files.walk(dir.toPath())) {
                size += files.filter(Files::isRegularFile)
                        .filter(p -> !p.startsWith(new File(app.getApplicationInfo().dataDir, "lib").toPath()))
                        .mapToLong(p -> p.toFile().length()).sum();
            }
        }
        return size;
    }

    private static File write(File target, int bytes) throws IOException {
        // Creates any missing parent folders, then writes a file of the given length filled with
        // zero bytes.
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), new byte[bytes]);
        return target;
    }

    private static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Up to 200 polls 50 ms apart, about ten seconds; the main looper is idled first each
        // round so results posted from other threads land before done is checked.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
