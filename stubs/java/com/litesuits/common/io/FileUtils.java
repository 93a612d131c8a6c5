// Stand-in for litesuits-common (not served): directory helpers.
package com.litesuits.common.io;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    private FileUtils() {
    }

    /** Deletes a directory and everything in it; a missing directory is fine. */
    public static void deleteDirectory(File directory) throws IOException {
        if (!directory.exists()) {
            return;
        }
        File[] children = directory.listFiles();
        if (children == null) {
            throw new IOException("Unable to list " + directory);
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteDirectory(child);
            } else if (!child.delete() && child.exists()) {
                throw new IOException("Unable to delete " + child);
            }
        }
        if (!directory.delete() && directory.exists()) {
            throw new IOException("Unable to delete " + directory);
        }
    }
}
