/*
 * Extracts a zip archive into a folder that is emptied first, streaming each file entry to disk in
 * 1 KB chunks and creating folders as the entries name them. An IOException from reading or
 * writing stops extraction partway and is passed on to the caller.
 */
package app.lock.ui;

import com.litesuits.common.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
    public static void unzip(String zipFileString, String outPathString) throws IOException {
        File outDir = new File(outPathString);
        // Deleting first means no file from an earlier extraction stays alongside the new entries.
        if(outDir.exists()){
            FileUtil.deleteFile(outDir);
        }
        outDir.mkdirs();
        // entries resolving outside the output folder are skipped
        String outCanonicalPath = outDir.getCanonicalPath() + File.separator;
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFileString))) {
            ZipEntry zipEntry;

            while ((zipEntry = zipInputStream.getNextEntry()) != null){
                String name = zipEntry.getName();

                if(zipEntry.isDirectory()){
                    // Directory entry names end with "/", so one character is dropped: "img/"
                    // becomes "img".
                    name = name.substring(0, name.length() - 1);
                    File folder = new File(outPathString + File.separator + name);
                    // The check compares against the folder path plus a separator, so a sibling
                    // such as zip_N_10 cannot pass for zip_N_1 just because it shares the prefix.
                    if (!folder.getCanonicalPath().startsWith(outCanonicalPath)) {
                        continue;
                    }
                    folder.mkdirs();
                } else {
                    File file = new File(outPathString + File.separator + name);
                    if (!file.getCanonicalPath().startsWith(outCanonicalPath)) {
                        continue;
                    }
                    // An archive need not list a file's folders, or may list them after the file.
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        int len;
                        byte[] buffer = new byte[1024];
                        // read returns -1 at the end of the current entry, not the end of the
                        // archive, so this loop copies exactly one entry before getNextEntry moves
                        // on.
                        while ((len = zipInputStream.read(buffer)) != -1) {
                            fos.write(buffer,0,len);
                            fos.flush();
                        }
                    }
                }
            }
        }
    }
}
