/*
 * Walks the app's data directory and external cache recursively, either summing file sizes for
 * display or deleting contents. Sizes are formatted by Formatter.formatFileSize for the caller's
 * context. The lib child of the data directory is skipped by both the total and the full clear, so
 * it is never counted or emptied. Failed deletes are ignored, and unreadable directories count as
 * empty.
 */
package app.lock.ui;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;

/**
 * Sizes and clearing of the app's storage for the manage-space screen. The photo vault on shared
 * storage is not touched.
 */
public class CacheCleaner {

    /**
     * Everything the app stores: its data directory (files, databases, preferences, cache) plus
     * the external cache.
     */
    public static String getTotalCacheSize(Context context) {
        long size = 0;
        // listFiles returns null when dataDir cannot be listed, and the total then counts only the
        // external cache.
        File[] children = new File(context.getApplicationInfo().dataDir).listFiles();
        if (children != null) {
            for (File child : children) {
                if (!"lib".equals(child.getName())) {
                    size += sizeOf(child);
                }
            }
        }
        // getExternalCacheDir may return null when shared storage is unavailable, and sizeOf
        // counts that as 0.
        size += sizeOf(context.getExternalCacheDir());
        return Formatter.formatFileSize(context, size);
    }

    /**
     * The internal and external cache directories.
     */
    public static String getCacheSizeText(Context context) {
        long size = sizeOf(context.getCacheDir()) + sizeOf(context.getExternalCacheDir());
        return Formatter.formatFileSize(context, size);
    }

    public static void clearExternalAndInternalCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    /**
     * Clears both caches and every other child of the data directory except the native libraries.
     */
    public static void clearAllCaches(Context context) {
        clearExternalAndInternalCache(context);
        // Databases are removed through deleteDatabase first, which also removes their journal
        // files.
        for (String name : context.databaseList()) {
            context.deleteDatabase(name);
        }
        File[] children = new File(context.getApplicationInfo().dataDir).listFiles();
        if (children != null) {
            for (File child : children) {
                if (!"lib".equals(child.getName())) {
                    // Only contents are removed here, so top-level directories such as cache stay;
                    // a top-level plain file is deleted itself.
                    deleteContents(child);
                }
            }
        }
    }

    private static long sizeOf(File file) {
        // A null or missing entry counts as 0, so callers need no checks.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * Deletes what is inside dir; a plain file is deleted itself.
     */
    private static void deleteContents(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        if (dir.isFile()) {
            dir.delete();
            return;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteContents(child);
                // The child is deleted after its own contents, because a directory must be empty
                // to be deleted; a failed delete is ignored.
                child.delete();
            }
        }
    }
}
