/*
 * Checks three helpers under Robolectric. A media path must encode to a hidden, flat file name and
 * decode back. Unzipping a theme archive must replace the target folder and keep every entry
 * inside it. The day helpers must agree with the local Calendar. Each test builds its own input,
 * so the tests share no state and can run in any order.
 */
package app.lock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void hiddenNameIsADotFileThatDecodesToTheOriginalPath() {
        // The space and the nested folders make the round trip carry characters that a single file
        // name cannot hold as they are, such as the path separators.
        String path = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/my photo.jpg").getAbsolutePath();
        String hidden = MediaFileUtils.encodeFileName(path);
        // The leading dot makes the encoded name a hidden file, and the missing slash lets it sit
        // directly in one folder.
        assertTrue(hidden.startsWith("."));
        assertFalse(hidden.contains("/"));
        assertEquals(path, MediaFileUtils.decodeFileName(hidden));
    }

    @Test
    public void unzipReplacesTheFolderWithTheArchiveAndSkipsEntriesOutsideIt() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File zip = new File(dir, "theme.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("conf/"));
            out.putNextEntry(new ZipEntry("conf/num_conf.json"));
            out.write("{}".getBytes(StandardCharsets.UTF_8));
            // Extracted by a plain join of names, this entry would land beside the archive in dir;
            // the last assertion checks that it never appears there.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write("x".getBytes(StandardCharsets.UTF_8));
        }
        File target = new File(dir, "out");
        // A leftover folder inside the target shows whether unzip clears the folder before
        // extracting or merges into it.
        assertTrue(new File(target, "stale").mkdirs());

        ZipUtil.unzip(zip.getPath(), target.getPath());

        assertEquals("{}", new String(Files.readAllBytes(new File(target, "conf/num_conf.json").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(target, "stale").exists());
        assertFalse(new File(dir, "outside.txt").exists());
    }

    @Test
    public void dayNumbersFollowTheLocalCalendar() {
        Calendar now = Calendar.getInstance();
        // The day number is year * 10000 + month * 100 + day, and Calendar counts months from
        // zero, hence the + 1; month index 2 and day 5 end in 0305.
        assertEquals(now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH),
                DateUtil.getTodayDateNumber());

        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(DateUtil.getTodayStartMillis());
        assertEquals(now.get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
        // The sum is zero only when hour, minute and second are all zero, so the start of today is
        // local midnight.
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY) + start.get(Calendar.MINUTE) + start.get(Calendar.SECOND));
        // 1800 seconds is thirty minutes, so the second helper is half past nine in the evening;
        // below, midnight in millis is turned into seconds and must lie 75600 s, 21 hours, before
        // nine.
        assertEquals(1800, DateUtil.getNinePmThirtySeconds() - DateUtil.getNinePmSeconds());
        assertEquals(21 * 3600, DateUtil.getNinePmSeconds() - DateUtil.getTodayStartMillis() / 1000);
    }
}
