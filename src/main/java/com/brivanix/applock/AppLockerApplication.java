/*
 * Application object that starts the app's libraries and service, holds lists shared across
 * screens, and decides when the in-app lock screen appears. Lifecycle callbacks count started
 * activities. The public shouldLock flag is set when the process starts and again when the last
 * started activity stops. It is cleared once the lock screen has been shown. Activities may also
 * clear it just before their own super.onStart() to skip the lock for that start. Activities
 * register through addActivity and removeActivity so that exit() can finish them before ending the
 * process. Background theme loading runs on a shared five-thread pool.
 */
package com.brivanix.applock;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.brivanix.applock.activity.EmptyActivity;
import com.brivanix.applock.activity.base.UnlockActivity;
import com.brivanix.applock.activity.unlock.PackageAddDialogActivity;
import com.brivanix.applock.activity.unlock.SplashActivity;
import com.brivanix.applock.entity.theme.ScreenThemeEntity;
import com.brivanix.applock.entity.theme.ThemeEntity;
import com.brivanix.applock.service.LockScreenService;
import com.bestgo.adsplugin.ads.activity.AdActivity;
import com.bumptech.glide.Glide;
import com.bestgo.adsplugin.ads.activity.RecommendAdActivity;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.litesuits.common.assist.Check;

import app.lock.ui.AdLoader;
import app.lock.ui.AutoStartSettings;
import app.lock.ui.CrashReporter;
import app.lock.ui.FacebookLogger;
import app.lock.ui.FirebaseLogger;
import app.lock.ui.HttpClient;
import app.lock.ui.LockScreenUtils;
import app.lock.ui.ThemeManager;
import app.lock.ui.ThemeHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppLockerApplication extends MultiDexApplication {

    /**
     * Set in onCreate, so getInstance() returns null until the application has been created.
     */
    private static AppLockerApplication instance;
    /**
     * Filled by activities that call addActivity (AppLockActivity does so in onCreate) and trimmed
     * by removeActivity in their onDestroy; only these are finished by exit().
     */
    private List<Activity> activities = new LinkedList<>();

    public static AppLockerApplication getInstance() {
        return instance;
    }

    /**
     * Copy-on-write lists: a thread iterating them sees a snapshot that writes on other threads do
     * not disturb.
     */
    public static CopyOnWriteArrayList<ThemeEntity> themeEntities = new CopyOnWriteArrayList<>();
    public static CopyOnWriteArrayList<ThemeEntity> otherThemeEntities = new CopyOnWriteArrayList<>();
    public static CopyOnWriteArrayList<ScreenThemeEntity> screenThemeEntities = new CopyOnWriteArrayList<>();

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Finishes each registered activity that is not already finishing, then kills this process;
     * activities that never registered end with the process.
     */
    public void exit() {
        for (Activity activity : activities) {
            if (!activity.isFinishing())
                activity.finish();
        }

        int pid = android.os.Process.myPid();
        if (pid != 0) {
            android.os.Process.killProcess(pid);
        }
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    private static ExecutorService executor;

    /**
     * Creates the pool lazily on first call and returns that same pool on later calls; the second
     * null check inside the lock stops two racing callers from each building one.
     */
    public static ExecutorService getExecutor() {
        if (executor == null) {
            synchronized (String.class) {
                if (executor == null) {
                    executor = Executors.newFixedThreadPool(5);
                }
            }
        }
        return executor;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        CrashReporter.init(this, new Crashlytics());
        HttpClient.client.init(this);
        HttpClient.client.setDebug(false);
        // getInstance() starts returning this object only from here, after the SDK and HTTP setup
        // above.
        instance = this;
        // A fresh process starts locked: the first non-excluded activity to start shows the lock
        // screen.
        shouldLock = true;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Number of activities started and not yet stopped, across the whole app.
            int startedCount = 0;
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
                // The lock is shown at most once per visit: shouldLock stays false after that
                // until startedCount falls back to 0 in onActivityStopped.
                if (shouldLock) {
                    if (AutoStartSettings.getInstance(activity).isLockEnabled()) {
                        // Splash, package-add dialog, empty, unlock and ad activities start
                        // without a lock and leave shouldLock set, so the next non-excluded
                        // activity still locks.
                        if (!(activity instanceof SplashActivity || activity instanceof PackageAddDialogActivity || activity instanceof EmptyActivity || activity instanceof RecommendAdActivity || activity instanceof AdActivity || activity instanceof com.google.android.gms.ads.AdActivity || activity instanceof AudienceNetworkActivity || activity instanceof UnlockActivity || activity.getClass().getName().contains("com.bestgo.adsplugin.ads"))) {
                            log("AppLocker", "activiey " + activity.getClass().getSimpleName());
                            // The lock screen is keyed to this app's own package and the class
                            // name of the activity being started.
                            LockScreenUtils.showLockScreenForPackage(activity, getPackageName(), activity.getClass().getName());
                            shouldLock = false;
                        }

                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;
                // When the last started activity stops, the next start locks again. For example, A
                // starts (1), B starts (2), A stops (1): no relock. B stops (0): relock. An activity
                // stopped to be recreated for a configuration change (a rotation) is no leaving.
                if (startedCount == 0 && !activity.isChangingConfigurations()) {
                    shouldLock = true;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
        // Theme lists are loaded off the main thread on the shared pool, so onCreate does not wait
        // for them.
        getExecutor().execute(new Thread() {
            @Override
            public void run() {
                super.run();
                ThemeHelper.refreshThemeLists(AppLockerApplication.this);
                ThemeHelper.refreshScreenThemes(AppLockerApplication.this);
                ThemeManager.getInstance().loadAppLockThemes(getApplicationContext());
            }
        });
        // The lock service is started every time the process is created.
        startService(new Intent(this, LockScreenService.class));

        // The Facebook logger is assigned before AdLoader.init() runs.
        AdLoader.facebookLogger = FacebookLogger.getInstance(getApplicationContext());
        AdLoader.getInstance(getApplicationContext()).init();
        // Finds this process's name by matching its pid among the running processes. It stays ""
        // if the list is empty or has no match, and then the Firebase setup below is skipped.
        String processName = "";
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (!Check.isEmpty(activityManager.getRunningAppProcesses())) {
            for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
                if (process.pid == pid) {
                    processName = process.processName;
                    break;
                }
            }
        }
        // Firebase is set up only in the main process
        if (processName.equals(getPackageName())) {
            AdLoader.firebaseLogger = FirebaseLogger.getInstance(this);
            // A Firebase setup failure is only printed, so application start still completes.
            try {
                FirebaseApp.initializeApp(this);
                FirebaseMessaging.getInstance().subscribeToTopic("professionalapplock");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Public so activities can clear it before super.onStart() to skip the lock for one start, as
     * ChangePasswordActivity does.
     */
    public boolean shouldLock;

    public void log(String tag, String message) {
    }

    @Override
    public void onTrimMemory(int level) {
        // Memory signals go to Glide's cache first and then to the framework.
        Glide.get(this).trimMemory(level);
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        Glide.get(this).clearMemory();
        super.onLowMemory();
    }
}
