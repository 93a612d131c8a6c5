/*
 * Fetches remote theme lists as JSON, drops themes already present on the device, caches the
 * remaining entries in ObjectStore and announces the outcome by broadcast. downloadThemeZips later
 * reads those cached lists and downloads each theme's zip into ThemeHelper.baseDir. All requests
 * go through HttpClient with xUtils callbacks. The single instance's downloadingUrls map is the
 * shared state that stops a URL being requested again while a request for it is in flight. The app
 * lock and screen list loaders check that map before requesting, and the push loader does not.
 */
package app.lock.ui;

import android.content.Context;
import android.content.Intent;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.entity.theme.ScreenThemeEntity;
import com.brivanix.applock.entity.theme.ThemeEntity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.litesuits.common.assist.Check;
import com.litesuits.common.assist.Network;
import com.litesuits.common.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;

public class ThemeManager {

    private static volatile ThemeManager instance;

    private ThemeManager(){
    }

    /**
     * Double-checked locking: the volatile field lets the second null check, made under the lock,
     * see a fully built instance, so only one instance is created.
     */
    public static ThemeManager getInstance(){
        if(instance == null){
            synchronized (String.class){
                if(instance == null){
                    instance = new ThemeManager();
                }
            }
        }
        return instance;
    }

    /**
     * Keys are URLs of requests in flight. Values are always null; only whether a key is present
     * matters. The map is synchronized, since it is touched from HTTP callbacks and worker
     * threads.
     */
    private Map<String,String> downloadingUrls = Collections.synchronizedMap(new HashMap<String,String>());

    /**
     * A missing network only sends a broadcast. The request is still made, and its failure arrives
     * through onError.
     */
    public void loadAppLockThemes(final Context context){
        try {
            if (!Network.isAvailable(context)) {
                BroadcastSender.sendNoNetWorkBroadcast(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Marks the list URL as in flight before sending, so a second call before this request
        // ends returns without a request or a broadcast.
        if(!downloadingUrls.containsKey("https://themes.example/applocktheme/theme_list_v2.json")) {
            downloadingUrls.put("https://themes.example/applocktheme/theme_list_v2.json", null);
            HttpRequest request = new HttpRequest("https://themes.example/applocktheme/theme_list_v2.json");
            request.setConnectTimeout(30000);
            request.setMethod(HttpMethod.GET);
            HttpClient.getInstance().send(request, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(final String result) {
                    Gson gson = new Gson();
                    // TypeToken keeps the generic element type, so Gson builds ThemeEntity objects
                    // instead of maps.
                    Type type = new TypeToken<ArrayList<ThemeEntity>>(){}.getType();
                    try {
                        ArrayList<ThemeEntity> themes = gson.fromJson(result,type);
                        // A non-empty list is filtered on a new thread. An empty result still
                        // counts as success here, unlike loadScreenThemes, which reports failure.
                        if(!Check.isEmpty(themes)){
                            new Thread(){
                                @Override
                                public void run() {
                                    super.run();
                                    // Iterator.remove is used because removing from the list
                                    // inside a for-each loop would throw
                                    // ConcurrentModificationException.
                                    for(final Iterator<ThemeEntity> iterator = themes.iterator(); iterator.hasNext();){
                                        ThemeEntity entity = iterator.next();
                                        if(ThemeHelper.isThemeInstalled(entity.getThemeId())){
                                            iterator.remove();
                                        }
                                    }
                                    // The cached list holds only themes not yet installed.
                                    // downloadThemeZips reads it back under this key.
                                    ObjectStore.getInstance(context).put("uninstall_app_lock_theme_entity", themes);
                                    // Two signals follow a successful filter: the helper's success
                                    // broadcast and a plain broadcast with a fixed action.
                                    BroadcastSender.sendThemeSuccessAppLockBroadcast(context);
                                    downloadingUrls.remove("https://themes.example/applocktheme/theme_list_v2.json");
                                    Intent myIntent = new Intent();
                                    myIntent.setAction("com.btod.professionalapplock.normal.theme");
                                    context.sendBroadcast(myIntent);
                                }
                            }.start();

                        }else{
                            BroadcastSender.sendThemeSuccessAppLockBroadcast(context);
                            downloadingUrls.remove("https://themes.example/applocktheme/theme_list_v2.json");
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        // Malformed JSON reports failure and clears the in-flight mark.
                        BroadcastSender.sendThemeFailAppLockBroadcast(context);
                        downloadingUrls.remove("https://themes.example/applocktheme/theme_list_v2.json");
                    }
                }
                @Override
                public void onError(Throwable throwable, boolean isOnCallback) {
                    BroadcastSender.sendThemeFailAppLockBroadcast(context);
                    downloadingUrls.remove("https://themes.example/applocktheme/theme_list_v2.json");
                }
                @Override
                public void onCancelled(Callback.CancelledException e) {
                    BroadcastSender.sendThemeFailAppLockBroadcast(context);
                    downloadingUrls.remove("https://themes.example/applocktheme/theme_list_v2.json");
                }
                @Override
                public void onFinished() {
                    // onFinished also clears the mark, so the key goes away after a request ends,
                    // whichever callback ran. Removing a key that is absent has no effect.
                    downloadingUrls.remove("https://themes.example/applocktheme/theme_list_v2.json");
                }
            });
            FirebaseLogger.getInstance(context).logStringPair("主题配置文件","普通主题","下载");
        }
    }

    /**
     * Follows loadAppLockThemes with ScreenThemeEntity, filters entries by whether their zip
     * exists, and uses a different cache key and different broadcasts.
     */
    public void loadScreenThemes(final Context context){
        try {
            if (!Network.isAvailable(context)) {
                BroadcastSender.sendNoNetWorkBroadcast(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(!downloadingUrls.containsKey("https://themes.example/screentheme/theme_list.json")) {
            downloadingUrls.put("https://themes.example/screentheme/theme_list.json", null);
            HttpRequest request = new HttpRequest("https://themes.example/screentheme/theme_list.json");
            request.setConnectTimeout(30000);
            request.setMethod(HttpMethod.GET);
            HttpClient.getInstance().send(request, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(final String result) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<ScreenThemeEntity>>(){}.getType();
                    try {
                        ArrayList<ScreenThemeEntity> themes = gson.fromJson(result,type);
                        if(!Check.isEmpty(themes)){
                            new Thread(){
                                @Override
                                public void run() {
                                    super.run();
                                    for(final Iterator<ScreenThemeEntity> iterator = themes.iterator(); iterator.hasNext();){
                                        ScreenThemeEntity entity = iterator.next();
                                        // Themes whose zip is already present are removed from the
                                        // cached list.
                                        if(LockScreenUtils.hasThemeZip(entity.getThemeId())){
                                            iterator.remove();
                                        }
                                        // setLocal(false) runs on every entry, including one
                                        // removed just above.
                                        entity.setLocal(false);
                                    }
                                    ObjectStore.getInstance(context).put("uninstall_screen_lock_theme_entity", themes);
                                    BroadcastSender.sendThemeSuccessScreenBroadcast(context);
                                    downloadingUrls.remove("https://themes.example/screentheme/theme_list.json");
                                    Intent myIntent = new Intent();
                                    myIntent.setAction("com.btod.professionalapplock.screen.theme");
                                    context.sendBroadcast(myIntent);
                                }
                            }.start();

                        }else{
                            // An empty screen list is reported as a failure.
                            BroadcastSender.sendThemeFailScreenBroadcast(context);
                            downloadingUrls.remove("https://themes.example/screentheme/theme_list.json");
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                        BroadcastSender.sendThemeFailScreenBroadcast(context);
                        downloadingUrls.remove("https://themes.example/screentheme/theme_list.json");
                    }
                }
                @Override
                public void onError(Throwable throwable, boolean isOnCallback) {
                    BroadcastSender.sendThemeFailScreenBroadcast(context);
                    downloadingUrls.remove("https://themes.example/screentheme/theme_list.json");
                }
                @Override
                public void onCancelled(Callback.CancelledException e) {
                    BroadcastSender.sendThemeFailScreenBroadcast(context);
                    downloadingUrls.remove("https://themes.example/screentheme/theme_list.json");
                }
                @Override
                public void onFinished() {
                    downloadingUrls.remove("https://themes.example/screentheme/theme_list.json");
                }
            });
            FirebaseLogger.getInstance(context).logStringPair("主题配置文件","普通主题","下载");
        }
    }

    /**
     * Sends without checking downloadingUrls, so each call issues a request. An empty list or a
     * parse error sends no broadcast.
     */
    public void loadPushThemes(final Context context){
        HttpRequest request = new HttpRequest("https://themes.example/IN/theme_list.json");
        request.setConnectTimeout(30000);
        request.setMethod(HttpMethod.GET);
        HttpClient.getInstance().send(request, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(final String result) {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<ThemeEntity>>(){}.getType();
                try {
                    ArrayList<ThemeEntity> themes = gson.fromJson(result,type);
                    if(!Check.isEmpty(themes)){

                        // Filtering runs on the application executor instead of on a new thread.
                        AppLockerApplication.getExecutor().execute(new Thread(){
                            @Override
                            public void run() {
                                super.run();
                                for(final Iterator<ThemeEntity> iterator = themes.iterator(); iterator.hasNext();){
                                    ThemeEntity entity = iterator.next();
                                    if(ThemeHelper.isThemeInstalled(entity.getThemeId())){
                                        iterator.remove();
                                    }
                                }
                                // Stored under the push key, which downloadThemeZips reads when
                                // isPush is true.
                                ObjectStore.getInstance(context).put("uninstall_push_theme_key", themes);
                                Intent myIntent = new Intent();
                                myIntent.setAction("com.btod.professionalapplock.push.theme");
                                context.sendBroadcast(myIntent);
                            }
                        });
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                downloadingUrls.remove("https://themes.example/IN/theme_list.json");
            }
            @Override
            public void onCancelled(Callback.CancelledException e) {
                downloadingUrls.remove("https://themes.example/IN/theme_list.json");
            }
            @Override
            public void onFinished() {
                downloadingUrls.remove("https://themes.example/IN/theme_list.json");
            }
        });
        FirebaseLogger.getInstance(context).logStringPair("主题配置文件","推送主题","下载");
    }

    /**
     * Compares canonical paths, so "." and ".." segments and symbolic links are resolved before
     * the prefix test.
     */
    private static boolean isInsideBaseDir(String path) {
        try {
            String base = new File(ThemeHelper.baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator suffix stops sibling names from matching: with base /data/themes,
            // /data/themes2/x fails and /data/themes/x passes.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the base directory.
            return false;
        }
    }

    /**
     * Runs on the application executor and downloads up to maxDownloads zips from a cached theme list. A
     * missing or empty list sends the download-fail broadcast.
     */
    public void downloadThemeZips(final Context context, final boolean isPush, final int maxDownloads){
        AppLockerApplication.getExecutor().execute(new Thread(){
            @Override
            public void run() {
                super.run();
                // Reads the app lock list first and replaces it with the push list when isPush is
                // true. Both are lists the loaders stored.
                List<ThemeEntity> list = (List<ThemeEntity>) ObjectStore.getInstance(context).get("uninstall_app_lock_theme_entity");
                if(isPush){
                    list = (List<ThemeEntity>) ObjectStore.getInstance(context).get("uninstall_push_theme_key");
                }
                if(Check.isEmpty(list)){
                    BroadcastSender.sendDownloadThemeFailBroadcast(context);
                }else {
                    int queued = 0;
                    // Example with maxDownloads 2 and themes A (installed), B, C (already in
                    // flight) and D: A is skipped, B raises queued to 1 and is sent, C raises
                    // queued to 2 but is skipped as in flight, and D is skipped because the limit
                    // is reached. A maxDownloads of 0 skips every theme and sends no broadcast.
                    for (ThemeEntity theme : list) {
                        // queued counts themes accepted for download, and once it reaches maxDownloads the rest
                        // are skipped. Installed themes do not count.
                        if (ThemeHelper.isThemeInstalled(theme.getThemeId()) || queued >= maxDownloads) {
                            continue;
                        }
                        // Each zip goes to baseDir/<id>/zip_<id>.zip. An id that leads outside
                        // baseDir is rejected by isInsideBaseDir.
                        String zipFile = ThemeHelper.baseDir + "/" + theme.getThemeId() + "/zip_" + theme.getThemeId() + ".zip";
                        if (!isInsideBaseDir(zipFile)) {
                            continue;
                        }
                        // queued grows before the in-flight check, so a theme that is already
                        // downloading still uses one of the maxDownloads slots.
                        queued = queued + 1;
                        // The download URL joins the base and zip parts with no separator added.
                        final String url = theme.getBaseUrl()+theme.getZipUrl();
                        if(downloadingUrls.containsKey(url)){
                            continue;
                        }
                        // Marked in flight before sending. onSuccess, onError and onCancelled each
                        // remove the mark.
                        downloadingUrls.put(url, null);
                        HttpRequest request = new HttpRequest(url);
                        request.setConnectTimeout(30000);
                        request.setMethod(HttpMethod.GET);
                        // The response is written straight to the path checked above.
                        request.setSaveFilePath(zipFile);
                        request.setAutoResume(true);
                        request.setAutoRename(true);
                        HttpClient.getInstance().send(request, new Callback.ProgressCallback<File>() {
                            @Override
                            public void onWaiting() {
                            }

                            @Override
                            public void onStarted() {
                            }

                            @Override
                            public void onLoading(long total, long current, boolean isDownloading) {
                            }

                            @Override
                            public void onSuccess(File result) {
                                handleDownloaded(result);
                            }

                            // Clears the in-flight mark, unzips the theme and points the entity's
                            // zip URL at the local file. Any exception from the use-time or
                            // list-refresh step is only logged.
                            public void handleDownloaded(final File result) {
                                downloadingUrls.remove(url);
                                ThemeHelper.unzipTheme(theme);
                                // From here on, getZipUrl on this entity returns the local zip
                                // path instead of the remote part.
                                theme.setZipUrl(zipFile);
                                try {
                                    // Push themes also get the current time as their use time.
                                    if(isPush){
                                        theme.setUseTime(System.currentTimeMillis());
                                    }

                                    ThemeHelper.refreshThemeLists(context);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(Throwable throwable, boolean isOnCallback) {
                                downloadingUrls.remove(url);
                                // A failed download deletes the file at zipFile. A failure to
                                // delete it is only logged.
                                File file = new File(zipFile);
                                try {
                                    FileUtil.deleteFile(file);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onCancelled(Callback.CancelledException e) {
                                downloadingUrls.remove(url);
                            }

                            @Override
                            public void onFinished() {

                            }
                        });
                    }
                }
            }
        });
    }
}
