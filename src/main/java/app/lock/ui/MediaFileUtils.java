/*
 * Supports keeping files out of sight of media scanners in a folder marked with .nomedia, under
 * names that encode their original path. encodeFileName and decodeFileName are inverses over paths
 * relative to external storage. Paths from listHiddenFiles are what deleteFiles and restoreFiles
 * expect. restoreFiles decodes each name, moves the file back, and registers it with MediaStore.
 */
package app.lock.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Helper methods for mediafiles.
 *
 */
public class MediaFileUtils {

    /**
     * Returns the .nomedia folder under the package-named folder on external storage,
     * creating it and a .nomedia marker file inside it.
     */
    public static File getNoMediaDir(Context context) {
        File sdCard = Environment.getExternalStorageDirectory();
        String folder = context.getPackageName();
        File noMediaDir = new File(sdCard, folder + "/.nomedia");
        // mkdirs also creates the package-named parent folder. The .nomedia marker inside tells
        // the media scanner to skip the folder, and createNewFile leaves an existing marker
        // untouched.
        noMediaDir.mkdirs();

        File nomedia = new File(noMediaDir, ".nomedia");
        try {
            nomedia.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return noMediaDir;
    }

    /**
     * Gzips the path relative to external storage, Base64-encodes it with '/' replaced by '%'
     * and prefixes a dot so the result is a hidden file name.
     */
    public static String encodeFileName(String filePath) {
        // replace removes every occurrence of the storage root, not only a leading one. Example:
        // with root "/storage/emulated/0", the path "/storage/emulated/0/DCIM/a.jpg" becomes
        // "/DCIM/a.jpg".
        String convertedPath = filePath.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "");
        String encodedFileName = null;

        ByteArrayOutputStream byteOutputStream;
        GZIPOutputStream gzipOutputStream;
        try {
            byteOutputStream = new ByteArrayOutputStream();
            gzipOutputStream = new GZIPOutputStream(byteOutputStream);

            gzipOutputStream.write(convertedPath.getBytes());
            gzipOutputStream.close();

            byte[] gzipByteArray = byteOutputStream.toByteArray();
            encodedFileName = Base64.encodeToString(gzipByteArray, Base64.NO_WRAP);
            // Base64 output can contain '/', which a file name cannot hold. '%' is not in the
            // Base64 alphabet, so decodeFileName can turn it back exactly. NO_WRAP keeps line
            // breaks out of the name.
            encodedFileName = encodedFileName.replaceAll("/", "%");

            // The leading dot hides the file from plain directory listings; decodeFileName strips
            // it first.
            encodedFileName = "." + encodedFileName;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return encodedFileName;
    }

    public static String decodeFileName(String cipheredPath) {

        String decodedPath = null;
        try {
            cipheredPath = cipheredPath.substring(1); // remove leading dot

            cipheredPath = cipheredPath.replaceAll("%", "/");

            // The steps run in reverse order of encodeFileName, and the gunzipped bytes, read 256
            // at a time, are the relative path.
            byte[] byteArray = Base64.decode(cipheredPath, Base64.NO_WRAP);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);
            GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            byte tempBytes[] = new byte[256];
            int length;
            while ((length = gzipInputStream.read(tempBytes)) != -1) {
                byteArrayOutputStream.write(tempBytes, 0, length);
            }
            gzipInputStream.close();
            byte[] fileBytes = byteArrayOutputStream.toByteArray();
            decodedPath = new String(fileBytes);

            File sdCard = Environment.getExternalStorageDirectory();
            // Resolving against the current storage root rebuilds the absolute path. The method
            // returns null if the data is not valid gzip.
            File file = new File(sdCard, decodedPath);

            decodedPath = file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return decodedPath;

    }

    /**
     * List media files on nomedia folder.
     */
    public static List<String> listHiddenFiles(Context context) {
        List<String> mediaFiles;
        File dir = getNoMediaDir(context);
        if (dir.exists() && dir.isDirectory()) {

            // nomedia excluded
            File[] listFiles = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Only the marker is excluded, so every other entry, folders included, is
                    // returned.
                    return !filename.endsWith(".nomedia");
                }
            });

            if (listFiles != null) {
                mediaFiles = new ArrayList<>(listFiles.length);

                for (int i = 0; i < listFiles.length; i++) {
                    File file = listFiles[i];
                    mediaFiles.add(file.getAbsolutePath());
                }
            } else {
                mediaFiles = Collections.emptyList();
            }

        } else {
            // Collections.emptyList is immutable, so callers cannot add to an empty result.
            mediaFiles = Collections.emptyList();
        }
        return mediaFiles;
    }

    /**
     * @param absolutePaths list of absolute paths to on nomedia folder.
     */
    public static List<String> deleteFiles(List<String> absolutePaths) {
        List<String> deletedFiles = new ArrayList<String>();

        for (String path : absolutePaths) {
            File file = new File(path);
            // Only regular files are deleted; the result holds just the paths whose deletion
            // succeeded.
            if (file.isFile() && file.delete()) {
                deletedFiles.add(path);
            }
        }

        return deletedFiles;
    }

    public static List<String> restoreFiles(Context context, List<String> absolutePaths) {
        List<String> restoredFiles = new ArrayList<String>();
        for (String path : absolutePaths) {
            File file = new File(path);
            if (file.exists() && file.isFile()) {

                String decodedPath = decodeFileName(file.getName());
                File restoredFile = new File(decodedPath);

                // renameTo creates no folders, so a folder removed since hiding is made again.
                restoredFile.getParentFile().mkdirs();
                // A failed rename leaves the file hidden and keeps it out of the result.
                if (file.renameTo(restoredFile)) {
                    addToMediaStore(context.getContentResolver(), restoredFile);
                    // The result holds the hidden path, not the restored one.
                    restoredFiles.add(path);
                }
            }
        }

        return restoredFiles;
    }

    public static Uri addToMediaStore(ContentResolver contentResolver, File file) {
        String name = file.getName();
        Uri uri = null;
        int dotIndex = name.lastIndexOf(".");
        // Names without a dot are not registered, and null is returned for them.
        if (dotIndex > -1) {
            String extension = name.substring(dotIndex + 1).toLowerCase();
            if (extension.equals("jpg")) {
                // Example: "Photo.JPG" gives title "Photo" and MIME type "image/jpeg". Other
                // extensions pass straight through, so "png" gives "image/png".
                extension = "jpeg";
            }
            String filename = name.substring(0, dotIndex);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, filename);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            values.put(MediaStore.Images.Media.DESCRIPTION, filename);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + extension);
            // DATE_ADDED is stored in seconds, while DATE_TAKEN is stored in milliseconds.
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.ImageColumns.DATA, file.toString());
            try {
                uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                // An insert failure is logged to crash reporting, and the method returns a null
                // Uri.
                Crashlytics.logException(e);
            }
        }
        return uri;
    }
}
