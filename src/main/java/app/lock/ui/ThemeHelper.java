/*
 * Manages lock-screen themes kept on external storage under a hidden base folder. Each theme lives
 * in a folder named by its id, which holds an archive zip_<id>.zip that is extracted into a
 * sibling folder zip_<id> containing num_conf.json, pattern_conf.json and images. The loaders scan
 * the base folder by id prefix (N_, P_, T_) into ThemeEntity lists, and refreshThemeLists copies
 * those lists into the application's shared static lists. applyTheme extracts the archive when
 * needed, stores both JSON configs and the theme id in AppLockSettings, and prompts for a missing
 * password; applyThemeOrReset only reads configs that were already extracted and broadcasts the
 * change.
 */
package app.lock.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.activity.ChangePasswordActivity;
import com.brivanix.applock.entity.theme.ScreenThemeEntity;
import com.brivanix.applock.entity.theme.ThemeEntity;
import com.litesuits.common.assist.Check;
import com.litesuits.common.utils.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThemeHelper {
    /**
     * Every path in this class is built on this folder, which is resolved once when the class
     * loads.
     */
    public static final String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.GreenAppLock";

    /**
     * Creates the extraction folder as a side effect, so reading or probing any theme id leaves an
     * empty folder behind even if that theme was never extracted; the result of mkdirs is ignored,
     * so callers still check exists.
     */
    public static File getThemeDir(String themeId) {
        String dir = baseDir + "/" + themeId + "/zip_" + themeId;
        File themeDir = new File(dir);
        if (!themeDir.exists() || !themeDir.isDirectory()) {
            themeDir.mkdirs();
        }
        return themeDir;
    }

    /**
     * Returns the whole file with every line ending in "\n", so CRLF becomes LF and a trailing
     * newline is always added; returns null when the file is absent or reading fails. Decoding
     * uses the platform default charset.
     */
    public static String readThemeFile(String themeId, String name) {
        String result = null;
        try {
            File themeDir = getThemeDir(themeId);
            if (themeDir != null && themeDir.exists()) {
                File file = new File(themeDir, name);
                if (file.exists()) {
                    FileInputStream in = new FileInputStream(file);
                    if (in != null) {
                        InputStreamReader inputStreamReader = new InputStreamReader(in);
                        BufferedReader reader = new BufferedReader(inputStreamReader);
                        StringBuilder builder = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            builder.append(line).append("\n");
                        }
                        in.close();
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

    /**
     * Returns null when the image is absent, cannot be decoded, or is too large to decode;
     * OutOfMemoryError is caught along with exceptions, so a very large theme image gives null
     * instead of ending the app.
     */
    public static Drawable loadThemeDrawable(String themeId, String name) {
        Drawable drawable = null;
        File themeDir = getThemeDir(themeId);

        if (themeDir != null && themeDir.exists()) {
            File file = new File(themeDir, name);
            try {
                drawable = Drawable.createFromPath(file.getAbsolutePath());
            } catch (Exception | OutOfMemoryError e) {
            }
        }

        return drawable;
    }

    /**
     * True only when both config files exist in the extraction folder; applyTheme and unzipTheme
     * use this to skip extracting an archive that is already unpacked.
     */
    public static boolean hasThemeConfigs(String themeId) {
        boolean result = false;
        File themeDir = getThemeDir(themeId);
        if (themeDir != null && themeDir.exists()) {
            File numConfFile = new File(themeDir, "num_conf.json");
            File patternConfFile = new File(themeDir, "pattern_conf.json");

            if (numConfFile != null && numConfFile.exists() && patternConfFile != null && patternConfFile.exists()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * A plain holder that pairs a keypad drawable with a pattern drawable; its fields are public
     * and may be null.
     */
    public static class ThemeDrawables {
        public Drawable numDrawable;
        public Drawable patternDrawable;
    }

    public static ThemeDrawables createDrawables(Drawable numDrawable, Drawable patternDrawable) {
        ThemeDrawables drawables = new ThemeDrawables();
        drawables.numDrawable = numDrawable;
        drawables.patternDrawable = patternDrawable;
        return drawables;
    }

    /**
     * Installed means the folder named exactly <id> holds an entry named exactly zip_<id>.zip.
     */
    public static boolean isThemeInstalled(final String themeId) {
        boolean result = false;
        File baseD = new File(baseDir);
        if (baseD.exists()) {
            File[] files = baseD.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().equals(themeId);
                }
            });
            if (files != null && files.length != 0) {
                // Names within one folder are unique, so the exact-name filter matches at most one
                // entry.
                File themeDir = files[0];
                if (themeDir.isDirectory()) {
                    // The prefix filter also lets through the extracted zip_<id> folder, so the
                    // loop below keeps only the exact archive name.
                    File[] zipDirs = themeDir.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.getName().startsWith("zip_" + themeId);
                        }
                    });

                    if (zipDirs != null && zipDirs.length >= 1) {
                        final String zipName = "zip_" + themeId + ".zip";
                        for (File zd : zipDirs) {
                            if (zd.getName().equals(zipName)) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Lists each folder under the base folder whose name contains "N_" anywhere and that holds a
     * .zip whose name contains the folder name; folders without such an archive are skipped. If
     * the base folder is missing, it is created and an empty list is returned. The result is
     * sorted by ThemeEntity's natural order.
     */
    public static List<ThemeEntity> loadNumThemes(Context context) {
        List<ThemeEntity> results = new ArrayList<>();
        File baseD = new File(baseDir);
        if (baseD.exists()) {
            final File[] files = baseD.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory() && pathname.getName().contains("N_");
                }
            });
            if (files == null) {
                return results;
            }

            for (final File themeDir : files) {
                String name = themeDir.getName();
                File[] zipFiles = themeDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getName()
                                .contains(name)
                                && pathname.getName().endsWith(".zip");
                    }
                });

                if (zipFiles == null || zipFiles.length <= 0) {
                    continue;
                }

                // listFiles returns entries in no set order, so when a folder holds several
                // matching archives, the one picked is not fixed.
                File zip = zipFiles[0];
                ThemeEntity te = new ThemeEntity();
                te.setZipUrl(zip.getAbsolutePath());
                te.setThemeId(name);
                // A base URL cached under "base_url_key" replaces the built-in default whenever it
                // is non-empty.
                String baseUrl = PushConfigManager.getCache(context).getAsString("base_url_key");
                if (Check.isEmpty(baseUrl)) {
                    baseUrl = "https://s3.amazonaws.com/applock-green/applocktheme";
                }

                // These paths are relative to the base URL; for a folder named N_5 they are
                // /icon/num_N_5.jpg and /icon/pattern_N_5.jpg.
                String numUrl = "/icon/num_" + name + ".jpg";
                String patternUrl = "/icon/pattern_" + name + ".jpg";

                te.setBaseUrl(baseUrl);
                te.setNumUrl(numUrl);
                te.setPatternUrl(patternUrl);
                te.setLocal(true);

                results.add(te);
            }
        } else {
            baseD.mkdirs();
        }
        Collections.sort(results);
        return results;
    }

    /**
     * Runs the same scan for names that contain "P_", with two differences: a failed cache read is
     * caught and falls back to the default base URL, and a push image path is also set.
     */
    public static List<ThemeEntity> loadPatternThemes(Context context) {
        List<ThemeEntity> results = new ArrayList<>();
        File baseD = new File(baseDir);
        if (baseD.exists()) {
            final File[] files = baseD.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory() && pathname.getName().contains("P_");
                }
            });
            if (files == null) {
                return results;
            }

            for (final File themeDir : files) {
                String name = themeDir.getName();
                File[] zipFiles = themeDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getName()
                                .contains(name)
                                && pathname.getName().endsWith(".zip");
                    }
                });

                if (zipFiles == null || zipFiles.length <= 0) {
                    continue;
                }

                File zip = zipFiles[0];
                ThemeEntity te = new ThemeEntity();
                te.setZipUrl(zip.getAbsolutePath());
                te.setThemeId(name);
                String baseUrl = null;
                try {
                    baseUrl = PushConfigManager.getCache(context).getAsString("base_url_key");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (Check.isEmpty(baseUrl)) {
                    baseUrl = "https://s3.amazonaws.com/applock-green/applocktheme";
                }

                String numUrl = "/icon/num_" + name + ".jpg";
                String patternUrl = "/icon/pattern_" + name + ".jpg";
                // For example, a folder named P_2 gives /push/push_P_2.jpg.
                String pushUrl = "/push/push_" + name + ".jpg";

                te.setBaseUrl(baseUrl);
                te.setNumUrl(numUrl);
                te.setPatternUrl(patternUrl);
                te.setPushUrl(pushUrl);
                te.setLocal(true);

                results.add(te);
            }
        } else {
            baseD.mkdirs();
        }
        Collections.sort(results);
        return results;
    }

    /**
     * Runs the same scan for names that contain "T_"; unlike the other two loaders, this list is
     * left in listFiles order and not sorted.
     */
    public static List<ThemeEntity> loadTextThemes(Context context) {
        List<ThemeEntity> results = new ArrayList<>();
        File baseD = new File(baseDir);
        if (baseD.exists()) {
            final File[] files = baseD.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory() && pathname.getName().contains("T_");
                }
            });
            if (files == null) {
                return results;
            }

            for (final File themeDir : files) {
                String name = themeDir.getName();
                File[] zipFiles = themeDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getName()
                                .contains(name)
                                && pathname.getName().endsWith(".zip");
                    }
                });

                if (zipFiles == null || zipFiles.length <= 0) {
                    continue;
                }

                File zip = zipFiles[0];
                ThemeEntity te = new ThemeEntity();
                te.setZipUrl(zip.getAbsolutePath());
                te.setThemeId(name);
                String baseUrl = PushConfigManager.getCache(context).getAsString("base_url_key");
                if (Check.isEmpty(baseUrl)) {
                    baseUrl = "https://s3.amazonaws.com/applock-green/applocktheme";
                }

                String numUrl = "/icon/num_" + name + ".jpg";
                String patternUrl = "/icon/pattern_" + name + ".jpg";

                te.setBaseUrl(baseUrl);
                te.setNumUrl(numUrl);
                te.setPatternUrl(patternUrl);
                te.setLocal(true);

                results.add(te);
            }
        } else {
            baseD.mkdirs();
        }
        return results;
    }

    /**
     * Clears the pin and pattern theme JSON, then asks for the first missing password: the number
     * keypad (type 0) before gesture (type 1). Always returns true.
     */
    public static boolean checkPasswordSetup(Activity activity) {
        AppLockSettings.setPinThemeJson(activity, null);
        AppLockSettings.setPatternThemeJson(activity, null);
        final String num = AppLockSettings.getNumberPassword(activity);
        // The applied theme id is reset to "N_0" only when a password screen is opened; if both
        // passwords already exist, clearing the two JSON values is the only change.
        if (Check.isEmpty(num)) {
            Intent intent = new Intent(activity, ChangePasswordActivity.class);
            intent.putExtra("default_keypad_type", 0);
            activity.startActivity(intent);
            AppLockSettings.setApplyThemeId(activity, "N_0");
        } else {
            final String pattern = AppLockSettings.getGesturePassword(activity);
            if (Check.isEmpty(pattern)) {
                Intent intent = new Intent(activity, ChangePasswordActivity.class);
                intent.putExtra("default_keypad_type", 1);
                activity.startActivity(intent);
                AppLockSettings.setApplyThemeId(activity, "N_0");
            }
        }
        return true;
    }

    /**
     * Returns true only when both JSON configs can be read after any extraction; the theme id must
     * match the folder name on disk exactly.
     */
    public static boolean applyTheme(final Context context, final ThemeEntity entity) {
        boolean result = false;
        File zipFile = new File(baseDir + "/" + entity.getThemeId() + "/zip_"
                + entity.getThemeId() + ".zip");
        String themeId = entity.getThemeId();
        // Extraction runs only when the configs are missing and the archive exists; ZipUtil.unzip
        // empties the target folder before it writes.
        if (!hasThemeConfigs(themeId)) {
            if (zipFile.exists()) {
                try {
                    ZipUtil.unzip(zipFile.getAbsolutePath(), baseDir + "/" + themeId + "/zip_" + themeId);
                } catch (Exception e) {
                    e.printStackTrace();
                    // When extraction fails, both the partly filled folder and the archive are
                    // deleted, so the next call finds neither and returns false instead of trying
                    // the same archive again.
                    try {
                        File zipDir = new File(baseDir + "/" + themeId + "/zip_" + themeId);
                        if(zipDir.exists() && zipDir.length() > 0){
                            FileUtil.deleteFile(zipDir);
                        }

                        // delete zip
                        FileUtil.deleteFile(zipFile);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        String themeDir = baseDir + "/" + themeId + "/zip_" + themeId;

        File td = new File(themeDir);
        if (td.exists()) {
            String numConf = readThemeFile(themeId, "num_conf.json");
            String patternConf = readThemeFile(themeId, "pattern_conf.json");

            if (numConf != null && patternConf != null) {
                // The theme id and both configs are stored before any password screen is launched.
                AppLockSettings.setApplyThemeId(context, themeId);
                AppLockSettings.setPinThemeJson(context, numConf);
                AppLockSettings.setPatternThemeJson(context, patternConf);

                final String pattern = AppLockSettings.getGesturePassword(context);
                final String num = AppLockSettings.getNumberPassword(context);
                // The order here is gesture first (type 1), then number (type 0), the reverse of
                // checkPasswordSetup; at most one screen opens.
                if (Check.isEmpty(pattern)) {
                    Intent intent = new Intent(context, ChangePasswordActivity.class);
                    intent.putExtra("default_keypad_type", 1);
                    context.startActivity(intent);
                } else if (Check.isEmpty(num)) {
                    Intent intent = new Intent(context, ChangePasswordActivity.class);
                    intent.putExtra("default_keypad_type", 0);
                    context.startActivity(intent);
                }

                // update use time
                if (entity.getThemeId().startsWith("P_")) {
                    // means pattern theme
                    (AppLockerApplication.getExecutor()).execute(new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            // The Thread object is only used as a Runnable on the application
                            // executor and is never started itself, so the use time is stamped off
                            // the caller's thread.
                            entity.setUseTime(System.currentTimeMillis());
                        }
                    });
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Never extracts an archive, so a theme that has not been extracted yet returns false. "N_0"
     * is the built-in default and always succeeds by blanking both configs. Every successful
     * branch broadcasts the theme change; false means the folder or one of the config files was
     * missing.
     */
    public static boolean applyThemeOrReset(Context context, ThemeEntity entity) {
        boolean result = false;
        final String themeId = entity.getThemeId();

        if (TextUtils.equals(themeId, "N_0")) {
            AppLockSettings.setPinThemeJson(context, "");
            AppLockSettings.setPatternThemeJson(context, "");
            BroadcastSender.sendSettingThemeChanged(context);
            result = true;
        } else {
            final String themeDir = baseDir + "/" + themeId + "/zip_" + themeId;

            File td = new File(themeDir);
            if (td.exists() && td.length() > 0) {
                String numConf = readThemeFile(themeId, "num_conf.json");
                String patternConf = readThemeFile(themeId, "pattern_conf.json");

                if (numConf != null && patternConf != null) {
                    AppLockSettings.setApplyThemeId(context, entity.getThemeId());
                    AppLockSettings.setPinThemeJson(context, numConf);
                    AppLockSettings.setPatternThemeJson(context, patternConf);
                    BroadcastSender.sendSettingThemeChanged(context);

                    // update use time
                    if (entity.getThemeId().startsWith("P_")) {
                        // means pattern theme
                        (AppLockerApplication.getExecutor()).execute(new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                entity.setUseTime(System.currentTimeMillis());
                            }
                        });
                    }

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Extracts without applying, using the same skip rule as applyTheme. If extraction fails, only
     * the archive is deleted and the partly filled folder stays.
     */
    public static void unzipTheme(final ThemeEntity entity) {
        File zipFile = new File(baseDir + "/" + entity.getThemeId() + "/zip_" + entity.getThemeId() + ".zip");
        String themeId = entity.getThemeId();
        if (!hasThemeConfigs(themeId) && zipFile.exists()) {
            try {
                ZipUtil.unzip(zipFile.getAbsolutePath(), baseDir + "/" + themeId + "/zip_" + themeId);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // delete zip
                    FileUtil.deleteFile(zipFile);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public static void refreshThemeLists(Context context){
        // All three scans run before the shared lists are cleared, so the lists are empty only
        // while the results are being copied in.
        List<ThemeEntity> nums = loadNumThemes(context);
        List<ThemeEntity> patterns = loadPatternThemes(context);
        List<ThemeEntity> texts = loadTextThemes(context);

        try {
            AppLockerApplication.themeEntities.clear();
            // The default theme "N_0" always comes first, followed by the number, pattern and text
            // themes in that order. An exception while filling is logged, not thrown, and can
            // leave the list only partly filled.
            ThemeEntity defaultTheme = new ThemeEntity("N_0", null, null, null, null, null);
            defaultTheme.setLocal(true);
            AppLockerApplication.themeEntities.add(defaultTheme);
            AppLockerApplication.themeEntities.addAll(nums);
            AppLockerApplication.themeEntities.addAll(patterns);
            AppLockerApplication.themeEntities.addAll(texts);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            AppLockerApplication.otherThemeEntities.clear();
            // otherThemeEntities holds the pattern themes only.
            AppLockerApplication.otherThemeEntities.addAll(patterns);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void refreshScreenThemes(Context context){
        // Rebuilds the lock-screen theme list the same way: the default screen theme id first,
        // then the local themes in the order LockScreenUtils returns them.
        List<ScreenThemeEntity> locals = LockScreenUtils.getLocalThemes(context);
        try {
            AppLockerApplication.screenThemeEntities.clear();
            ScreenThemeEntity defaultTheme = new ScreenThemeEntity();
            defaultTheme.setThemeId(LockScreenUtils.defaultThemeId);
            defaultTheme.setLocal(true);
            AppLockerApplication.screenThemeEntities.add(defaultTheme);
            AppLockerApplication.screenThemeEntities.addAll(locals);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
