/*
 * A singleton string cache in a DiskCache folder under the app's internal cache dir. put writes
 * the expiry in ms and the value to a file named by the key's hashCode. getAsString reads the
 * first line as that time and returns the rest, deleting the file once the time has passed. Both
 * methods are synchronized on the one instance, so within this process a read never sees a
 * half-written file.
 */
package app.lock.ui;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Small string cache on disk. Each value lives in its own file under the cache dir, with the time
 * it expires on the first line, so it outlives the process but not its lifetime.
 */
public class DiskCache {
    private static DiskCache sInstance;
    private final File mDir;

    private DiskCache(File dir) {
        mDir = dir;
        if (!mDir.exists()) {
            // mkdirs failure is ignored here; put tries again before each write.
            mDir.mkdirs();
        }
    }

    public static synchronized DiskCache get(Context context) {
        if (sInstance == null) {
            sInstance = new DiskCache(new File(context.getApplicationContext().getCacheDir(), "DiskCache"));
        }
        return sInstance;
    }

    private File fileFor(String key) {
        // Two keys with the same hashCode map to one file, so the later put replaces the earlier
        // entry.
        return new File(mDir, String.valueOf(key.hashCode()));
    }

    /**
     * Stores value under key for saveTimeSeconds seconds.
     */
    public synchronized void put(String key, String value, int saveTimeSeconds) {
        // Example: saveTimeSeconds 60 stores now + 60000 ms, and 0 or less is already expired on
        // the next read. The 1000L keeps the product in long arithmetic.
        long expiry = System.currentTimeMillis() + saveTimeSeconds * 1000L;
        if (!mDir.exists()) {
            mDir.mkdirs();
        }
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(fileFor(key)), "UTF-8");
            // FileOutputStream truncates the file, so a put replaces the whole old entry.
            writer.write(expiry + "\n" + value);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the value stored under key, or null when there is none or it has expired (an expired
     * entry is removed).
     */
    public synchronized String getAsString(String key) {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            // An empty file or a non-numeric first line throws NumberFormatException, which
            // returns null and leaves the file in place.
            long expiry = Long.parseLong(reader.readLine());
            if (System.currentTimeMillis() > expiry) {
                // Closed before deleting so the file handle is released, then set to null so
                // finally does not close it again.
                reader.close();
                reader = null;
                file.delete();
                return null;
            }
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are rejoined with \n, so a stored "a\r\nb\n" comes back as "a\nb", and
                // leading blank lines are dropped.
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(line);
            }
            return builder.toString();
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
