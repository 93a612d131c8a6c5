// Stand-in for litesuits-common (not served): file helpers.
package com.litesuits.common.utils;

import java.io.File;
import java.io.IOException;

public class FileUtil {
    private FileUtil() {
    }

    /** Deletes a file, or a directory with everything in it. A missing file is fine. */
    public static void deleteFile(File file) throws IOException {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        if (!file.delete() && file.exists()) {
            throw new IOException("Unable to delete " + file);
        }
    }
}
