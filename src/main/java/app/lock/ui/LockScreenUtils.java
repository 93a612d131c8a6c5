/*
 * Manages lock-screen themes kept as folders under lockScreenDir on external storage, and asks
 * LockScreenService to show or hide the lock screen. Each theme id owns a folder holding
 * zip_<id>.zip and, once extracted, a zip_<id> folder with lock_conf.json and the theme's images.
 * Listing and applying extract the zip when lock_conf.json is missing, then read that file.
 * Applying also stores the JSON through AppLockSettings and broadcasts the change, while the
 * default theme id clears the stored JSON instead.
 */
package app.lock.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import com.brivanix.applock.entity.theme.ScreenThemeEntity;
import com.brivanix.applock.service.LockScreenService;
import com.brivanix.applock.view.LockScreenView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.litesuits.common.assist.Check;
import com.litesuits.common.utils.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LockScreenUtils {
    public static int themeColor = 0xFF303030;
    public static float defaultAngle = 180;
    /**
     * Computed once when the class loads, so every path built here uses the external storage root
     * as it was at that moment.
     */
    public static final String lockScreenDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.GreenAppLockScreen";
    /**
     * The built-in theme id: applying it needs no files and clears the stored theme JSON.
     */
    public static String defaultThemeId = "S_0";

    public static void showLockScreenForPackage(Context context, String packageName, String activityName) {
        Intent intent = new Intent(context, LockScreenService.class);
        // The service reads "show_lock_screen" to choose between showing and hiding, and receives
        // the locked package and activity names with the request.
        intent.putExtra("show_lock_screen", true).putExtra("locked activity name", activityName).putExtra("locked package name", packageName);
        context.startService(intent);
    }

    public static void showLockScreenFrom(Context context, String from) {
        Intent intent = new Intent(context, LockScreenService.class);
        intent.putExtra("show_lock_screen", true).putExtra("from_show_lock_screen", from);
        context.startService(intent);
    }

    public static void hideLockScreen(Context context) {
        Intent intent = new Intent(context, LockScreenService.class);
        intent.putExtra("show_lock_screen", false);
        context.startService(intent);
    }

    public static void hideLockScreenView(LockScreenView lockScreenView) {
        // Hides the view directly in this process instead of sending a request to
        // LockScreenService as hideLockScreen does.
        lockScreenView.setVisibility(View.GONE);
        lockScreenView.invalidate();
        System.out.println("------------->LockScreenUtils.hideLockScreenViewAnimation");

    }

    public static Drawable loadThemeDrawable(String themeId, String drawableName) {
        Drawable drawable = null;
        // getThemeDir creates the folder if needed, so the existence check passes even for an
        // unknown id. A missing or undecodable image file then yields null, as does running out of
        // memory.
        File themeDir = getThemeDir(themeId);
        if (themeDir != null && themeDir.exists()) {
            File drawableFile = new File(themeDir, drawableName);
            try {
                drawable = BitmapDrawable.createFromPath(drawableFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }catch (OutOfMemoryError error) {
                // not enough memory for the image: return null
            }
        }
        return drawable;
    }

    public static File getThemeDir(String themeId) {
        File themeDir;
        // Example: id "S_3" gives lockScreenDir/S_3/zip_S_3. Because the folder is created here,
        // calling this for any id leaves an empty folder behind.
        String path = lockScreenDir + "/" + themeId + "/zip_" + themeId;
        themeDir = new File(path);
        if (!themeDir.exists() || !themeDir.isDirectory()) {
            themeDir.mkdirs();
        }
        return themeDir;
    }

    public static String readThemeFile(String themeId, String filename) {
        String result = null;
        File themeDir = getThemeDir(themeId);
        try {
            if (themeDir != null && themeDir.exists()) {
                File confFile = new File(themeDir, filename);

                if (confFile.exists()) {
                    InputStream inputStream = new FileInputStream(confFile);
                    if (inputStream != null) {
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                        BufferedReader reader = new BufferedReader(inputStreamReader);
                        StringBuilder builder = new StringBuilder();

                        String line;

                        // Every line, including the last, gets a trailing newline, and text is
                        // read in the platform default charset. The method returns null when the
                        // file is missing or reading fails.
                        while ((line = reader.readLine()) != null) {
                            builder.append(line).append("\n");
                        }

                        inputStream.close();
                        result = builder.toString();
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static List<ScreenThemeEntity> getLocalThemes(Context context) {
        List<ScreenThemeEntity> screenThemeEntities = new ArrayList<>();
        File dir = new File(lockScreenDir);
        if (dir.exists()) {
            File[] themeDirs = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Only folders whose name contains "S_" are treated as themes.
                    return pathname.isDirectory() && pathname.getName().contains("S_");
                }
            });
            if (themeDirs == null) {
                return screenThemeEntities;
            }
            for (final File themeDir : themeDirs) {
                final String themeId = themeDir.getName();
                File[] zipFiles = themeDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // A theme is listed only if its folder holds a .zip whose name contains
                        // the id; folders without one are skipped and left in place.
                        return pathname.getName().contains(themeId) && pathname.getName().endsWith(".zip");
                    }
                });
                if (zipFiles == null || zipFiles.length <= 0) {
                    continue;
                }
                // A zip downloaded but not yet extracted is extracted before its conf is read.
                ScreenThemeEntity zipped = new ScreenThemeEntity();
                zipped.setThemeId(themeId);
                extractTheme(zipped);
                String confJson = readThemeFile(themeId, "lock_conf.json");
                ScreenThemeEntity screenThemeEntity = null;
                try {
                    // Gson returns null for a null string, which readThemeFile yields when
                    // lock_conf.json is absent. A missing conf and a malformed one therefore both
                    // reach the else branch.
                    screenThemeEntity = new Gson().fromJson(confJson, new TypeToken<ScreenThemeEntity>() {
                    }.getType());
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }

                if (screenThemeEntity != null) {
                    screenThemeEntity.setBaseUrl("https://themes.example/screentheme");
                    // The icon path follows the theme id, for example "/icon/S_3.jpg", relative to
                    // the base set just above.
                    screenThemeEntity.setUrl("/icon/" + screenThemeEntity.getThemeId() + ".jpg");
                    screenThemeEntity.setLocal(true);
                    screenThemeEntities.add(screenThemeEntity);
                } else {
                    try {
                        // A theme whose conf cannot be read is deleted entirely, zip included, so
                        // it is not offered again.
                        FileUtil.deleteFile(themeDir);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            dir.mkdirs();
        }
        // The order comes from ScreenThemeEntity's own comparison.
        Collections.sort(screenThemeEntities);
        return screenThemeEntities;
    }

    public static boolean applyThemeById(Context context, String themeId) {
        boolean result = true;
        if (TextUtils.equals(defaultThemeId, themeId)) {
            // Storing null removes the theme JSON, so getLockScreenThemeJson returns an empty
            // string afterwards.
            AppLockSettings.setLockScreenThemeJson(context, null);
            BroadcastSender.sendChangeLockScreenThemeBroadcast(context);
        } else {
            File themeDir = new File(lockScreenDir + "/" + themeId + "/zip_" + themeId);
            // Unlike applyTheme, this method never extracts the zip. A theme that has not been
            // unpacked has no conf to read and returns false.
            if (!themeDir.exists() || themeDir.length() <= 0) {
                result = false;
            } else {
                String confJson = readThemeFile(themeId, "lock_conf.json");
                // Only a non-empty conf is stored and broadcast; on any false result the stored
                // JSON is left unchanged.
                if (!Check.isEmpty(confJson)) {
                    AppLockSettings.setLockScreenThemeJson(context, confJson);
                    BroadcastSender.sendChangeLockScreenThemeBroadcast(context);
                } else {
                    result = false;
                }
            }
        }

        return result;
    }

    public static boolean applyTheme(Context context, ScreenThemeEntity screenThemeEntity) {
        boolean result = true;
        if (TextUtils.equals(defaultThemeId, screenThemeEntity.getThemeId())) {
            AppLockSettings.setLockScreenThemeJson(context, null);
            BroadcastSender.sendChangeLockScreenThemeBroadcast(context);
        } else {
            File zipFile = new File(lockScreenDir + "/" + screenThemeEntity.getThemeId() + "/zip_" + screenThemeEntity.getThemeId() + ".zip");

            String themeId = screenThemeEntity.getThemeId();
            // If unzipping fails, the partly extracted folder and the zip are both deleted, so a
            // broken archive is not tried again.
            if (!isThemeExtracted(themeId) && zipFile.exists()) {
                try {
                    ZipUtil.unzip(zipFile.getAbsolutePath(), lockScreenDir + "/" + themeId + "/zip_" + themeId);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {

                        File themeDir = new File(lockScreenDir + "/" + themeId + "/zip_" + themeId);
                        if(themeDir.exists() && themeDir.length() > 0) {
                            FileUtil.deleteFile(themeDir);
                        }
                        FileUtil.deleteFile(zipFile);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            String path = lockScreenDir + "/" + themeId + "/zip_" + themeId;
            File themeDir = new File(path);
            // Also reached when extraction was skipped because lock_conf.json already exists.
            if (!themeDir.exists()) {
                result = false;
            } else {
                String confJson = readThemeFile(themeId, "lock_conf.json");
                if (!Check.isEmpty(confJson)) {
                    AppLockSettings.setLockScreenThemeJson(context, confJson);
                    BroadcastSender.sendChangeLockScreenThemeBroadcast(context);
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    public static boolean isThemeExtracted(String themeId) {
        boolean result = false;
        // Extraction is judged by lock_conf.json alone. Since getThemeDir creates the folder,
        // calling this also leaves the folder behind.
        File themeDir = getThemeDir(themeId);
        if (themeDir != null && themeDir.exists()) {
            File confFile = new File(themeDir, "lock_conf.json");
            if (confFile != null && confFile.exists()) {
                result = true;
            }
        }
        return result;
    }

    public static void extractTheme(ScreenThemeEntity screenThemeEntity) {
        File zipFile = new File(lockScreenDir + "/" + screenThemeEntity.getThemeId() + "/zip_" + screenThemeEntity.getThemeId() + ".zip");

        String themeId = screenThemeEntity.getThemeId();

        // Does nothing when the conf already exists or the zip is absent. On failure only the zip
        // is deleted, and any partly extracted files stay in place.
        if (!isThemeExtracted(themeId) && zipFile.exists()) {

            try {
                ZipUtil.unzip(zipFile.getAbsolutePath(), lockScreenDir + "/" + themeId + "/zip_" + themeId);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    FileUtil.deleteFile(zipFile);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public static boolean hasThemeZip(final String themeId) {
        File dir = new File(lockScreenDir);
        if (dir.exists()) {
            File[] matches = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // Requires an exact folder-name match, unlike the "S_" substring test in
                    // getLocalThemes.
                    return pathname.getName().equals(themeId);
                }
            });
            if (matches == null || matches.length == 0) {
                return false;
            }

            File themeDir = matches[0];
            if (themeDir.isDirectory()) {
                File[] zips = themeDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getName().startsWith("zip_" + themeId);
                    }
                });
                if (zips != null && zips.length >= 1) {
                    for (File file : zips) {
                        // startsWith only narrows the list; this loop then requires the exact name
                        // zip_<id>.zip.
                        if (file.getName().equals("zip_" + themeId + ".zip")) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
}
