/*
 * Runs as a sticky background service that watches which app is in the foreground and raises a
 * full-screen overlay lock view when a protected app comes up. On API 22 and above a Timer posts a
 * message to the main-thread handler every 200 ms; below that, alarm-delivered start intents
 * carrying "polling_action" reschedule themselves. Both paths end in checkForegroundApp, which
 * reads usage events, process state or running tasks and passes the result to onForegroundChanged.
 * That method compares it with the shared static currentPackage, consults settings and the
 * pendingRelocks table filled by the "application_passed" local broadcast, and either asks
 * LockScreenUtils to lock or hides the lock screen. Start-intent extras show or hide the lock view
 * and a home overlay, reset relock timers or stop polling, while receivers registered in onCreate
 * and removed in onDestroy handle screen, package, notification and time-tick events.
 */
package com.brivanix.applock.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.activity.AppLockActivity;
import com.brivanix.applock.activity.unlock.PackageAddDialogActivity;
import com.brivanix.applock.receiver.StartupServiceReceiver;
import com.brivanix.applock.view.LockScreenView;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.litesuits.common.assist.Check;

import app.lock.ui.ThemeManager;
import app.lock.ui.NotificationController;
import app.lock.ui.PushConfigManager;
import app.lock.ui.SystemCapabilities;
import app.lock.ui.BroadcastSender;
import app.lock.ui.FirebaseLogger;
import app.lock.ui.LockScreenUtils;
import app.lock.ui.AlarmUtils;
import app.lock.ui.AppLockSettings;
import app.lock.ui.DateUtil;
import app.lock.ui.DeviceInfo;
import app.lock.ui.HomeScreenView;
import app.lock.ui.AdLoader;
import app.lock.ui.ServiceWatchdog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class LockScreenService extends Service {
    /**
     * Package last seen in the foreground. onCreate seeds it with this app's own package and
     * resetRelock sets it to null, and a change is detected by comparing each polled package
     * against it. Being public static, every class in the process reads and writes the same value.
     */
    public static String currentPackage;
    public static String currentActivityName;
    /**
     * Read by onForegroundChanged: while true, a switch to another app's package is not acted on
     * and currentPackage is left as it was.
     */
    public static boolean skipNextCheck;
    /**
     * Holds the package named by the most recent show_lock_screen intent that actually made the
     * lock view visible; an empty name leaves the previous value in place.
     */
    public static String lockedPackageName;
    /**
     * Gates the locked-list check in onForegroundChanged; onCreate sets it back to true on every
     * service creation because the static outlives a single instance.
     */
    public static boolean lockEnabled = true;
    public static boolean pendingLock = false;
    /**
     * Packages for which the once-a-day lock suggestion dialog may be offered from
     * onForegroundChanged; only the keys are consulted in this class.
     */
    public static final Map<String, Integer> appIdMap = new HashMap<String, Integer>();
    /**
     * Message codes handled by mHandler: the poll tick sent from the Timer thread, and the request
     * to record a time for a package and open PackageAddDialogActivity.
     */
    private static final int MSG_POLL_FOREGROUND_APP = 1;
    private static final int MSG_NEW_APP_INSTALLED = 222;

    static {
        appIdMap.put("com.whatsapp", 0);
        appIdMap.put("com.facebook.katana", 1);
        appIdMap.put("com.facebook.orca", 2);
        appIdMap.put("com.android.settings", 3);
        appIdMap.put("com.android.gallery3d", 4);
        appIdMap.put("com.sec.android.gallery3d", 5);
        appIdMap.put("com.android.vending", 6);
    }

    /**
     * Overlay lock view, created lazily on the first show_lock_screen intent and kept attached to
     * the WindowManager; it is toggled between VISIBLE and GONE rather than re-added, and removed
     * in onDestroy.
     */
    private LockScreenView lockView;
    /**
     * Registered in onCreate for screen on, screen off and user-present broadcasts at system-high
     * priority, and unregistered in onDestroy.
     */
    private BroadcastReceiver startupReceiver = new StartupServiceReceiver();
    /**
     * Window type used when the lock view is attached; setLockWindowType always sets TYPE_TOAST.
     */
    private int lockWindowType;
    private PackageManager packageManager;
    // processState value a foreground process must have to count as the top app
    private int processStateValue = 2;
    private int lastPollResult = -1;
    /**
     * Maps a package to its pending RelockTask. A package present here was unlocked within the
     * relock window, so onForegroundChanged does not lock it again. Hashtable methods are
     * synchronized.
     */
    private Hashtable<String, Runnable> pendingRelocks = new Hashtable<String, Runnable>();
    /**
     * Listens on the in-process LocalBroadcastManager for the two actions registered in
     * registerAppReceiver.
     */
    private BroadcastReceiver appLockReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A screen-lock-state broadcast only copies its isLock extra into lockView.mUnlocked,
            // which onForegroundChanged later reads and clears when a home screen comes to the
            // front.
            if("com.brivanix.app.lock.applockapp_screen_lock_state".equals(intent.getAction())) {
                if(lockView != null) {
                    lockView.mUnlocked = intent.getBooleanExtra("isLock",false);
                }
            } else {
                // Any other registered action is the application_passed broadcast. It opens a
                // relock window for the named package, ignoring empty names and this app itself.
                String packageName = intent.getStringExtra("com.brivanix.app.lock.applockextra_package_name");
                if(!Check.isEmpty(packageName) && !packageName.equals(getPackageName())) {
                    int relockTime = AppLockSettings.getRelockTime(context);
                    if (relockTime > 0) {
                        // Cancel an existing timer first so that unlocking the same package again
                        // restarts its window; a leftover earlier runnable would otherwise remove
                        // the entry too soon.
                        if (pendingRelocks.containsKey(packageName)) {
                            mHandler.removeCallbacks(pendingRelocks.get(packageName));
                        }
                        Runnable relock = new RelockTask(packageName);
                        pendingRelocks.put(packageName, relock);
                        // The relock time is in minutes. A setting of 3 gives 180000 ms, and the
                        // value 1000 gives 60000000 ms, about 16.7 hours.
                        long delay = TimeUnit.MINUTES.toMillis(relockTime);
                        mHandler.postDelayed(relock, delay);
                    }
                }
            }
        }
    };


    /**
     * Window type for the home overlay, chosen once in onCreate by setOverlayWindowType.
     */
    private int overlayWindowType;
    /**
     * Created by the first show-notification broadcast; the other actions use it only when it
     * already exists.
     */
    private NotificationController notificationController;
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every handled action except hide needs the notification-bar setting on; hide is
            // acted on only when that setting is off.
            if(AppLockSettings.isShowNotificationBar(context)) {
                if ("com.brivanix.app.lock.applockshow_notification_action".equals(action)) {
                    if(notificationController == null) {
                        notificationController = new NotificationController(context);
                    }
                    // The old notification is cancelled before posting so that only one of the
                    // locked or unlocked variants remains.
                    notificationController.cancel();
                    if(AppLockSettings.isServiceEnabled(context)) {
                        notificationController.showLocked();
                    } else {
                        notificationController.showUnlocked();
                    }
                } else if("com.brivanix.app.lock.applocklock_state_change_notification_action".equals(action)) {
                    // With the service enabled, the tap locks this app itself by sending a
                    // show_lock_screen start intent that names the own package and marks
                    // NotificationController as the source. Otherwise it turns the service on,
                    // starts it and shows the locked notification.
                    if(AppLockSettings.isServiceEnabled(context)) {
                        Intent serviceIntent = new Intent(context, LockScreenService.class);
                        serviceIntent.putExtra("show_lock_screen", true)
                                .putExtra("locked activity name", context.getPackageName())
                                .putExtra("locked package name", context.getPackageName())
                                .putExtra("from_show_lock_screen", NotificationController.class.getSimpleName());
                        context.startService(serviceIntent);
                    } else {
                        AppLockSettings.setServiceEnabled(context, true);
                        context.startService(new Intent(context, LockScreenService.class));
                        if(notificationController != null) {
                            notificationController.showLocked();
                        }
                    }
                    // Collapses the notification shade after either branch.
                    NotificationController.collapseNotificationShade(context);
                } else if("com.brivanix.app.lock.applockunlock_notification_action".equals(action)) {
                    if(notificationController != null) {
                        notificationController.showUnlocked();
                    }
                    if(!AppLockSettings.isServiceEnabled(context)) {
                        Toast.makeText(context, R.string.service_unenable_tip,Toast.LENGTH_SHORT).show();
                    }
                }
            } else if("com.brivanix.app.lock.applockhide_notification_action".equals(action)){
                if(notificationController != null) {
                    notificationController.cancel();
                }
            }
        }
    };

    /**
     * Created on the main thread during field initialisation, so it binds to the main looper.
     * Timer ticks and the package receiver funnel through it, which keeps foreground checks,
     * dialogs and window changes on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_POLL_FOREGROUND_APP:
                    // A tick that arrives while the service is disabled in settings does nothing;
                    // the Timer itself keeps running.
                    if(AppLockSettings.isServiceEnabled(getApplicationContext())) {
                        checkForegroundApp();
                    }
                    break;
                case MSG_NEW_APP_INSTALLED:
                    // Stores the current time under the package name. onForegroundChanged compares
                    // against this value, so the suggestion for a package is offered at most once
                    // a day.
                    AppLockSettings.setLongValue(getApplicationContext(), (String) msg.obj, System.currentTimeMillis());
                    Intent dialogIntent = new Intent(getApplicationContext(), PackageAddDialogActivity.class);
                    // The dialog receives the package as a package: URI, for example
                    // package:com.whatsapp.
                    dialogIntent.setData(Uri.parse("package:" + msg.obj));
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(dialogIntent);
                    break;
            }
        }


    };

    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only fresh installs count: updates carry EXTRA_REPLACING as true, removals fail the
            // action test, and the lock-new-app setting must be on.
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                    && AppLockSettings.isLockNewApp(context)) {
                // getSchemeSpecificPart strips the scheme, turning package:com.example into
                // com.example, and the message is handed to the main-thread handler.
                mHandler.obtainMessage(MSG_NEW_APP_INSTALLED, intent.getData().getSchemeSpecificPart()).sendToTarget();
            }
            // Sent for every add and remove, including updates, so AppLockActivity can refresh its
            // app list.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(AppLockActivity.class.getSimpleName() + ".need_refresh"));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        lockEnabled = true;
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenStateFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(startupReceiver,screenStateFilter);
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme("package");
        registerReceiver(packageReceiver, packageFilter);
        // Window types must be set before any start intent creates the lock or home view; onCreate
        // always runs before onStartCommand.
        setLockWindowType();
        setOverlayWindowType();
        // processStateField is looked up once here for the fallback in checkForegroundApp. If the
        // field does not exist it stays null and that fallback is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        packageManager = getPackageManager();
        registerAppReceiver();
        registerNotificationReceiver();
        registerTimeTickReceiver();
        // Passes the current notification-bar setting on, so the notification side can show or
        // hide its bar.
        BroadcastSender.sendAppLockNotification(this, AppLockSettings.isShowNotificationBar(this));
        if(SystemCapabilities.isForegroundServiceEnabled(this)){
            startForegroundNotification();
        }
        // Home packages are resolved once here, so an app that becomes a launcher later is not
        // included until the service is created again.
        collectHomePackages();

        ServiceWatchdog.schedule(getApplicationContext(), LockScreenService.class, 10);
        // Seeding with the own package means the first poll that finds this app in front is not
        // treated as a change, so the app is not locked when it is already open at start.
        currentPackage = getPackageName();
    }

    private HashSet<String> homePackages = new HashSet<>();

    /**
     * Fills homePackages with every package that resolves an ACTION_MAIN intent with
     * CATEGORY_HOME; onForegroundChanged uses the set to detect a return to the launcher.
     */
    private void collectHomePackages() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> apps = getPackageManager().queryIntentActivities(intent, 0);
        if (apps != null) {
            for (ResolveInfo app : apps) {
                homePackages.add(app.activityInfo.packageName);
            }
        }
    }

    private void setLockWindowType() {
        lockWindowType = WindowManager.LayoutParams.TYPE_TOAST;
    }

    /**
     * Result: TYPE_SYSTEM_ERROR only when the overlay permission is granted; in every other case,
     * including the special-device check, TYPE_TOAST.
     */
    private void setOverlayWindowType() {
        overlayWindowType = WindowManager.LayoutParams.TYPE_TOAST;
        if(DeviceInfo.isSpecialDevice() && !SystemCapabilities.hasOverlayPermission(this)) {
            overlayWindowType = WindowManager.LayoutParams.TYPE_TOAST;
        } else if(!SystemCapabilities.hasOverlayPermission(this)) {
            overlayWindowType = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            overlayWindowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
    }

    /**
     * Promotes the service to the foreground with notification id 1. Tapping the notification
     * starts this service again through the PendingIntent, and the flags keep it ongoing and not
     * clearable.
     */
    private void startForegroundNotification() {
        Intent notificationIntent = new Intent(this, LockScreenService.class);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("Foreground Service")
                .setContentText("Foreground Service Started.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(null)
                .build();

        notification.contentIntent = pendingIntent;
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
        startForeground(1, notification);
    }

    /**
     * Unregisters the receivers and stops the Timer, issues startService for this same class, and
     * then removes both overlay views. removeView failures, such as for a view that was never
     * attached, are caught separately for each view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(startupReceiver!=null) {
            unregisterReceiver(startupReceiver);
        }
        unregisterReceiver(packageReceiver);
        stopPolling();
        unregisterAppReceiver();
        unregisterNotificationReceiver();
        startService(new Intent(this,LockScreenService.class));
        if (SystemCapabilities.isForegroundServiceEnabled(this)) {
            stopForeground(true);
        }
        unregisterTimeTickReceiver();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        for (View view : new View[]{lockView, homeView}) {
            if (view != null) {
                try {
                    wm.removeView(view);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    /**
     * Unregisters first so that calling this twice does not register the receiver twice; the
     * unregister swallows the IllegalArgumentException raised when the receiver was not
     * registered.
     */
    public void registerNotificationReceiver() {
        unregisterNotificationReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brivanix.app.lock.applockflash_light_action");
        filter.addAction("com.brivanix.app.lock.applockhide_notification_action");
        filter.addAction("com.brivanix.app.lock.applockshow_notification_action");
        filter.addAction("com.brivanix.app.lock.applocktheme_notification_action");
        filter.addAction("com.brivanix.app.lock.applockunlock_notification_action");
        filter.addAction("com.brivanix.app.lock.applocklock_state_change_notification_action");
        filter.addAction("com.brivanix.app.lock.applockapp_theme_notificaiton_action");
        filter.addAction("com.brivanix.app.lock.applockmain_notification_action");
        filter.addAction("com.brivanix.app.lock.applockshow_notification_lock_action");
        filter.addAction("com.brivanix.app.lock.applockhide_notification_lock_action");

        registerReceiver(notificationReceiver, filter);

    }

    public void unregisterNotificationReceiver() {
        if (notificationReceiver != null) {
            try {
                unregisterReceiver(notificationReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Also unregisters first. These actions arrive only through LocalBroadcastManager, so only
     * senders within this process reach the receiver.
     */
    public void registerAppReceiver() {
        unregisterAppReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brivanix.app.lock.applockapplication_passed");
        filter.addAction("com.brivanix.app.lock.applockapp_screen_lock_state");
        LocalBroadcastManager.getInstance(this).registerReceiver(appLockReceiver,
                filter);
    }

    public void unregisterAppReceiver() {
        if (appLockReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    appLockReceiver);
        }
    }

    /**
     * Paired with unregisterTimeTickReceiver in onDestroy. ACTION_TIME_TICK is delivered once a
     * minute and only to receivers registered in code.
     */
    public void registerTimeTickReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        registerReceiver(timeTickReceiver, filter);
    }

    public void unregisterTimeTickReceiver() {
        unregisterReceiver(timeTickReceiver);
    }
    /**
     * Timer thread and its task for API 22+ polling. startPolling replaces them together and
     * stopPolling clears them.
     */
    private TimerTask pollTask;
    private Timer pollTimer;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // There are three modes. With polling disabled, the intent is handled without any polling
        // and alarms are cancelled. On API 22+ the Timer is kept running. On older versions each
        // poll is an alarm-delivered start intent.
        if (!SystemCapabilities.isPollingDisabled(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                startPolling();
                handleIntentApi22(intent);
            } else {
                handleIntentBelowApi22(intent);
            }
        } else {
            stopPolling();
            handleStartIntent(intent);
            AlarmUtils.stopPollingService(this, LockScreenService.class, "polling_action");
        }
        // In every mode, the viewpager extras show or hide the home overlay. The view is created
        // and added only once and after that is only toggled.
        if (intent != null && intent.hasExtra("show_screen_viewpager") && intent.getBooleanExtra("show_screen_viewpager", false)) {
            boolean isFromAdShow = intent.getBooleanExtra("ad_show", false);
            if (homeView == null) {
                createHomeView();
                addHomeView();
            }
            if(homeView != null) {
                // Switches to page 1 of the home pager and preloads native ad slot 0 before
                // anything is shown.
                homeView.getScreenViewpager().setCurrentItem(1);
                homeView.setVisibility(View.VISIBLE);
                AdLoader.getInstance(getApplicationContext()).preloadNativeAd(0);
                // With ad_show set, logs which unlock style is configured and shows the centre
                // page's ad. If the centre view is not built yet it waits 1000 ms and tries once
                // more, and shows nothing if the view is still null.
                if(isFromAdShow) {
                    if(AppLockSettings.isFingerprintSwitch(this)) {
                        FirebaseLogger.getInstance(getApplicationContext()).logEvent("锁屏应用","使用指纹锁",getPackageName());
                    } else {
                        FirebaseLogger.getInstance(getApplicationContext()).logEvent("锁屏应用","使用滑动锁",getPackageName());
                    }
                    if(homeView.getScreenViewpager().getCenterView() == null) {
                        homeView.getScreenViewpager().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(homeView != null && homeView.getScreenViewpager() != null && homeView.getScreenViewpager() !=null
                                        && homeView.getScreenViewpager().getCenterView() != null) {
                                    homeView.getScreenViewpager().getCenterView().showAd();
                                }
                            }
                        }, 1000);
                    } else {
                        homeView.getScreenViewpager().getCenterView().showAd();
                    }

                }
            }
        } else if(intent != null && intent.hasExtra("hide_screen_viewpager") && intent.getBooleanExtra("hide_screen_viewpager", false)) {
            if (homeView != null) {
                homeView.setVisibility(View.GONE);
            }
            // Hiding also broadcasts finish_activity locally to any listening activity.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("finish_activity"));

        }
        // START_STICKY lets the system recreate the service after it is killed and call this again
        // with a null intent. Each handler treats a null intent in its own way.
        return START_STICKY;
    }

    /**
     * Idempotent through pollingRunning: a second call while polling runs does nothing. Any stale
     * task or timer is cancelled first, so two Timer threads never post ticks at the same time.
     */
    private void startPolling() {
        try {
            if (!pollingRunning) {
                if (pollTask != null) {
                    pollTask.cancel();
                    pollTask = null;
                }
                if (pollTimer != null) {
                    pollTimer.cancel();
                }
                pollTask = new TimerTask() {

                    @Override
                    public void run() {
                        // Runs on the Timer thread, so it only posts a message; the check itself
                        // runs when the handler processes it on the main thread.
                        Message msg = new Message();
                        msg.what = LockScreenService.MSG_POLL_FOREGROUND_APP;
                        mHandler.sendMessage(msg);
                    }
                };
                // Poll the foreground app every 200 ms, starting after 200 ms
                pollTimer = new Timer();
                pollTimer.schedule(pollTask, 200, 200);
                pollingRunning = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the task and the Timer thread and clears the flag, so a later startPolling builds
     * fresh ones. Each reference is null-checked, so it also works when nothing is running.
     */
    private void stopPolling() {
        try {
            if (pollTask != null) {
                pollTask.cancel();
                pollTask = null;
            }
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }
            pollingRunning = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean pollingRunning = false;

    /**
     * Used when polling is disabled. Only the first extra present is handled, in the order
     * show_lock_screen, reset_relock_timeout, stop_service.
     */
    private void handleStartIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra("show_lock_screen")) {
            boolean showLockScreen = intent.getBooleanExtra(
                    "show_lock_screen", false);
            if (showLockScreen) {
                String lockedPackage = intent
                        .getStringExtra("locked package name");
                String lockedActivity = intent
                        .getStringExtra("locked activity name");
                String from = intent.getStringExtra("from_show_lock_screen");
                // The view is created once and reused. A newly created view starts GONE, so it
                // passes the visibility check below.
                if (lockView == null) {
                    lockView = createLockView(intent);
                }
                // A lock view that is already visible is left alone, so repeated requests do not
                // log again, reload the ad or switch the locked app.
                if (lockView != null && lockView.getVisibility() != View.VISIBLE) {
                    FirebaseLogger.getInstance(getApplicationContext()).logEvent("锁屏应用", "应用锁", lockedPackage);
                    loadNativeAd();
                    if (!Check.isEmpty(lockedPackage)) {
                        lockedPackageName = lockedPackage;
                    }
                    lockView.setLockedApp(lockedPackage, lockedActivity);
                    lockView.setVisibility(View.VISIBLE);
                    lockView.setTag(R.id.show_lock_view_from, from);
                }
            } else {
                // A show_lock_screen extra of false hides the view only if it is currently shown.
                if (lockView != null && lockView.isShown()) {
                    LockScreenUtils.hideLockScreenView(lockView);
                }
            }

        } else if (intent.hasExtra("reset_relock_timeout")) {
            boolean reset = intent.getBooleanExtra(
                    "reset_relock_timeout", false);
            if (reset) {
                resetRelock();
            }
        } else if (intent.hasExtra("stop_service")) {
            resetRelock();
        }
    }

    /**
     * Alarm-driven polling for devices below API 22. A null intent from a sticky restart, or an
     * intent with no known extra, cancels polling through AlarmUtils and schedules it again with
     * 100.
     */
    private void handleIntentBelowApi22(Intent intent) {
        if(intent == null) {
            AlarmUtils.stopPollingService(this, LockScreenService.class, "polling_action");
            AlarmUtils.schedulePolling(this, 100, LockScreenService.class, "polling_action");
        } else {
            //处理Polling的Intent
            if ("polling_action".equals(intent.getAction())) {
                //设置下次的Polling
                if (!Check.isEmpty(intent.getStringExtra("intent_state"))) {
                    // While intent_state is intent_state_star, each polling_action delivery
                    // schedules the next one 200 ms ahead. KitKat and later use the windowed call
                    // with 100 as its last argument. Any other non-empty state cancels polling,
                    // and an empty state leaves the schedule unchanged.
                    if ("intent_state_star".equals(intent.getStringExtra("intent_state"))) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            AlarmUtils.scheduleServiceWindow(this, LockScreenService.class, System.currentTimeMillis() + 200, "polling_action", 100);
                        } else {
                            AlarmUtils.scheduleService(this, LockScreenService.class, System.currentTimeMillis() + 200, "polling_action");
                        }
                    } else {
                        AlarmUtils.stopPollingService(this, LockScreenService.class, "polling_action");
                    }
                }
                //检测前端进程
                if(AppLockSettings.isServiceEnabled(this)) {
                    checkForegroundApp();
                }
            } else if (intent.hasExtra("show_lock_screen")) {
                boolean showLockScreen = intent.getBooleanExtra(
                        "show_lock_screen", false);
                if (showLockScreen) {
                    String lockedPackage = intent
                            .getStringExtra("locked package name");
                    String lockedActivity = intent
                            .getStringExtra("locked activity name");
                    String from = intent.getStringExtra("from_show_lock_screen");
                    if (lockView == null) {
                        lockView = createLockView(intent);
                    }
                    if (lockView != null && lockView.getVisibility() != View.VISIBLE) {
                        FirebaseLogger.getInstance(getApplicationContext()).logEvent("锁屏应用", "应用锁", lockedPackage);
                        loadNativeAd();
                        if (!Check.isEmpty(lockedPackage)) {
                            lockedPackageName = lockedPackage;
                        }
                        lockView.setLockedApp(lockedPackage, lockedActivity);
                        lockView.setVisibility(View.VISIBLE);
                        lockView.setTag(R.id.show_lock_view_from, from);
                    }
                } else {
                    if (lockView != null && lockView.isShown()) {
                        LockScreenUtils.hideLockScreenView(lockView);
                    }
                }

            } else if (intent.hasExtra("reset_relock_timeout")) {
                boolean reset = intent.getBooleanExtra(
                        "reset_relock_timeout", false);
                if (reset) {
                    resetRelock();
                }
            } else if (intent.hasExtra("stop_service")) {
                // Here stop_service also cancels the alarm-driven polling after clearing the
                // relock timers.
                resetRelock();
                AlarmUtils.stopPollingService(this, LockScreenService.class, "polling_action");
            } else {
                AlarmUtils.stopPollingService(this, LockScreenService.class, "polling_action");
                AlarmUtils.schedulePolling(this, 100, LockScreenService.class, "polling_action");
            }
        }

    }

    /**
     * API 22+ variant. onStartCommand has already started polling, so a null intent needs nothing
     * more. stop_service halts the Timer, and any intent with no known extra calls startPolling,
     * which does nothing while polling runs.
     */
    private void handleIntentApi22(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra("show_lock_screen")) {
            boolean showLockScreen = intent.getBooleanExtra(
                    "show_lock_screen", false);
            if (showLockScreen) {
                String lockedPackage = intent
                        .getStringExtra("locked package name");
                String lockedActivity = intent
                        .getStringExtra("locked activity name");
                String from = intent.getStringExtra("from_show_lock_screen");
                if (lockView == null) {
                    lockView = createLockView(intent);
                }
                if(lockView != null && lockView.getVisibility() != View.VISIBLE) {
                    FirebaseLogger.getInstance(getApplicationContext()).logEvent("锁屏应用","应用锁",lockedPackage);
                    loadNativeAd();
                    if(!Check.isEmpty(lockedPackage)) {
                        lockedPackageName = lockedPackage;
                    }
                    lockView.setLockedApp(lockedPackage, lockedActivity);
                    lockView.setVisibility(View.VISIBLE);
                    lockView.setTag(R.id.show_lock_view_from, from);
                }
            } else {
                if (lockView != null && lockView.isShown()) {
                    LockScreenUtils.hideLockScreenView(lockView);
                }
            }

        } else if (intent.hasExtra("reset_relock_timeout")) {
            boolean reset = intent.getBooleanExtra(
                    "reset_relock_timeout", false);
            if (reset) {
                resetRelock();
            }
        } else if (intent.hasExtra("stop_service")) {
            resetRelock();
            stopPolling();
        } else {
            startPolling();
        }
    }

    /**
     * Fills the lock view's ad area when the remote config app_lock_native is "1" (default "0");
     * otherwise the ad scroll view is hidden. Assumes lockView is non-null, which every caller
     * checks first.
     */
    private void loadNativeAd() {
        if("1".equals(AdLoader.getInstance(getApplicationContext()).getConfig("app_lock_native",
                "0"))) {
            ScrollView scrollView = (ScrollView) lockView.findViewById(R.id.sv_ad);
            scrollView.setVisibility(View.VISIBLE);
            AdLoader.getInstance(getApplicationContext()).preloadNativeAd(0);
            FrameLayout frameLayout =
                    (FrameLayout) lockView.findViewById(R.id.template_container);

            FrameLayout.LayoutParams layoutparams = new FrameLayout
                    .LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutparams.gravity = Gravity.TOP;
            // Clears the previous ad so only one view sits in the container.
            frameLayout.removeAllViews();
            frameLayout.setVisibility(View.VISIBLE);
            FirebaseLogger.getInstance(getApplicationContext()).logEvent("广告","show","应用锁页面native");
            // A ready native ad from slot 0 is preferred; otherwise a recommendation view is
            // requested with 250. Either call may return null, which leaves the container empty.
            if (AdLoader.getInstance(getApplicationContext()).isNativeAdReady(0)) {
                View v = AdLoader.getInstance(getApplicationContext()).getNativeAdView(0);
                if (v != null) {
                    frameLayout.addView(v, layoutparams);
                    FirebaseLogger.getInstance(getApplicationContext()).logEvent("广告","广告准备好","应用锁页面native");
                }
            } else {
                View v = AdLoader.getInstance(getApplicationContext()).getRecommendAdView(250);
                if (v != null) {
                    frameLayout.addView(v, layoutparams);
                    FirebaseLogger.getInstance(getApplicationContext()).logEvent("广告","广告没准备好_推荐","应用锁页面native");
                }
            }
            // Animates only when something was added, and first stops a fade still running from an
            // earlier show so two animations never drive the same container. An empty container
            // hides the whole scroll view.
            if(frameLayout.getChildCount() > 0) {
                if(adFadeInAnimation != null) {
                    adFadeInAnimation.stop(true);
                }
                adFadeInAnimation = YoYo.with(Techniques.FadeInUp)
                        .duration(1000)
                        .pivot(Float.MAX_VALUE,Float.MAX_VALUE)
                        .interpolate(new AccelerateDecelerateInterpolator())
                        .playOn(frameLayout);
            } else {
                scrollView.setVisibility(View.GONE);
                FirebaseLogger.getInstance(getApplicationContext()).logEvent("广告","广告没准备好","应用锁页面native");
            }
        } else {
            ScrollView scrollView = (ScrollView) lockView.findViewById(R.id.sv_ad);
            scrollView.setVisibility(View.GONE);
        }
    }

    /**
     * Reflective handle on RunningAppProcessInfo.processState, set in onCreate on Lollipop and
     * later; null when the lookup failed.
     */
    private Field processStateField;

    /**
     * Finds the foreground package and activity by one of three methods. It calls
     * onForegroundChanged only when both names are non-null.
     */
    private void checkForegroundApp() {
        String packageName = null;
        String activityName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) this
                    .getSystemService(Context.USAGE_STATS_SERVICE);

            // Only events from the last 30 seconds are examined.
            long time = System.currentTimeMillis();
            UsageEvents usageEvents = usageStatsManager.queryEvents(time
                    - 30 * 1000, time);

            UsageEvents.Event lastEvent = null;
            // A TreeMap keyed by timestamp orders the MOVE_TO_FOREGROUND events, so lastKey gives
            // the most recent one. Two events with the same timestamp keep the one read later. If
            // there are events but none is a move to the foreground, nothing is reported.
            SortedMap<Long, UsageEvents.Event> usageEventsMap = new TreeMap<Long, UsageEvents.Event>();
            if (usageEvents != null && usageEvents.hasNextEvent()) {
                while (usageEvents.hasNextEvent()) {
                    UsageEvents.Event event = new UsageEvents.Event();
                    usageEvents.getNextEvent(event);
                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        usageEventsMap.put(event.getTimeStamp(), event);
                    }
                }
                if (!usageEventsMap.isEmpty()) {
                    lastEvent = usageEventsMap.get(usageEventsMap.lastKey());
                    if(lastEvent != null) {
                        packageName = lastEvent.getPackageName();
                        activityName = lastEvent.getClassName();
                    }
                }
            } else {
                // No usage events: fall back to the process state of the running processes
                try {
                    // The fallback runs only when the query returned no events at all. It takes
                    // the first IMPORTANCE_FOREGROUND process whose processState equals
                    // processStateValue and reports its process name with an empty activity name.
                    // Any reflection error is caught, and both names then stay null.
                    if (processStateField != null) {
                        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
                        if (processList != null) {
                            for (final ActivityManager.RunningAppProcessInfo info : processList) {
                                if (info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                    continue;
                                }
                                int state = processStateField.getInt(info);
                                if (state != processStateValue) {
                                    continue;
                                }
                                packageName = info.processName;
                                activityName = "";
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {
            // Before Lollipop, the top activity of the first running task is used.
            List<ActivityManager.RunningTaskInfo> taskInfo = ((ActivityManager) getBaseContext()
                .getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
            if (taskInfo != null && taskInfo.size()>0) {
                packageName = taskInfo.get(0).topActivity.getPackageName();
                activityName = taskInfo.get(0).topActivity.getClassName();
            }
        }
        // An empty activity name from the process fallback still passes, since only null is
        // rejected.
        if (activityName != null && packageName != null) {
            onForegroundChanged(packageName, activityName);
        }
    }


    /**
     * Decides whether to lock after each poll, holding the service's monitor. This app's own
     * package is handled first and returns. For other apps nothing happens unless the package
     * differs from currentPackage and skipNextCheck is false.
     */
    private void onForegroundChanged(String packageName, String activityName) {
        synchronized (this) {
            String[] lockedApplications = AppLockSettings
                    .getApplicationArray(this);
            // For this app itself, lock when it is entered from another package and the
            // application's shouldLock flag is set. Empty activity names, its own unlock
            // activities and the listed ad activities are skipped. The current package and
            // activity are updated either way.
            if (packageName.equals(getPackageName())) {
                System.out.println("activityName------>"+activityName);
                if (!TextUtils.equals(packageName, currentPackage)) {
                    if(((AppLockerApplication)getApplication()).shouldLock) {
                        if(!Check.isEmpty(activityName) && !activityName.contains("com.brivanix.applock.activity.unlock")
                                && !activityName.contains("com.google.android.gms.ads") && !activityName.contains("com.bestgo.adsplugin.ads")
                                && !activityName.contains("com.facebook.ads.AudienceNetworkActivity")) {
                            LockScreenUtils.showLockScreenForPackage(this, packageName, activityName);
                        }
                    }
                }
                currentActivityName = activityName;
                currentPackage = packageName;
                return;
            }
            if (!TextUtils.equals(packageName, currentPackage) && !skipNextCheck) {
                // Returning to a launcher after an unlock consumes the unlocked flag and may show
                // a full-screen ad when the remote config quick_full_ad (default "1") is "1".
                if(homePackages.contains(packageName) && lockView != null && lockView.mUnlocked) {
                    lockView.mUnlocked = false;
                    if("1".equals(AdLoader.getInstance(this).getConfig("quick_full_ad",
                            "1"))) {
                        // count and lastTime persist how many ads were shown and when the last one
                        // was. The two config values are parsed as integers and stay -1 when
                        // absent or not numeric.
                        int count = AppLockSettings.getQuickFullAdCount(this);
                        long lastTime = AppLockSettings.getQuickFullAdTime(this);
                        int quickFullCount = -1;
                        try {
                            quickFullCount = Integer.parseInt(AdLoader.getInstance(this).getConfig("quick_full_count", "-1"));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        int quickFullTime = -1;
                        try {
                            quickFullTime = Integer.parseInt(AdLoader.getInstance(this).getConfig("quick_full_time", "-1"));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        System.out.println("needShowLockScreen quickFullCount = " + quickFullCount);
                        System.out.println("needShowLockScreen quickFullTime = " + quickFullTime);
                        System.out.println("needShowLockScreen count = " + count);
                        System.out.println("needShowLockScreen System.currentTimeMillis() - lastTime = " + (System.currentTimeMillis() - lastTime));

                        // A count below zero, or a positive count with a negative time, shows an
                        // ad with count 0. A count of exactly 0 shows nothing. Otherwise an ad is
                        // shown with count plus one when more than quickFullTime ms have passed
                        // and fewer than quickFullCount were shown: with limit 3, time 60000,
                        // stored count 1 and the last ad 90 s ago, it shows with 2. Failing that,
                        // a gap of more than a day shows one with 0, which restarts the count.
                        if (quickFullCount >= 0 && (quickFullCount <= 0 || quickFullTime >= 0)) {
                            if (quickFullCount > 0) {
                                if (System.currentTimeMillis() - lastTime > quickFullTime && count < quickFullCount) {
                                    showFullScreenAd(++count);
                                } else if (System.currentTimeMillis() - lastTime > DateUtils.DAY_IN_MILLIS) {
                                    showFullScreenAd(0);
                                }
                            }
                        } else {
                            showFullScreenAd(0);
                        }
                    }


                }
                // The change is recorded before any decision is made, so the same package is not
                // handled again on the next poll.
                skipNextCheck = false;
                currentPackage = packageName;
                currentActivityName = activityName;
                // An uninstall screen is locked first when uninstall lock is on, even if the
                // installer package itself is not in the locked list.
                if (AppLockSettings.isUninstallLock(this)
                        && activityName
                        .equals("com.android.packageinstaller.UninstallerActivity")) {
                    showLockForApp(packageName, activityName);
                } else if (AppLockSettings.getRelockTime(this) > 0
                        && pendingRelocks.containsKey(packageName)) {
                    // Reaching here means the package is still in pendingRelocks, so it opens
                    // without a lock. With display hints on, a toast posted to the main looper
                    // reports the relock state.
                    if (AppLockSettings.isDisplayHint(this)) {
                        final int relockTime = AppLockSettings.getRelockTime(this);
                        // A relock time of 1000 shows the "no lock" hint
                        if (relockTime == 1000) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(),
                                            getApplicationContext().getString(R.string.no_lock),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else if (relockTime > 0) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(),
                                            String.format(getApplicationContext().getString(R.string.new_lock_time),
                                                    relockTime),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                } else if (lockEnabled) {
                    // A match in the locked list shows the lock and returns, which skips both the
                    // suggestion check and hideLockScreen.
                    for (int i = 0; i < lockedApplications.length; i++) {
                        if (lockedApplications[i].equals(packageName)) {
                            showLockForApp(packageName, activityName);
                            return;
                        }
                    }
                    // Suggestion path: if more than two days have passed since first install,
                    // suggestions are on, the package is in appIdMap, and more than a day has
                    // passed since the time stored for it, MSG_NEW_APP_INSTALLED stores a new time
                    // and opens the add dialog.
                    if(System.currentTimeMillis() - AppLockSettings.getFirstInstallTime(this) > 2 * DateUtils.DAY_IN_MILLIS  &&
                            AppLockSettings.isSuggestLockNotification(this) && !Check.isEmpty(packageName)) {
                        if((System.currentTimeMillis() - AppLockSettings.getLongValue(this, packageName))
                                > DateUtils.DAY_IN_MILLIS && appIdMap.containsKey(packageName)) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = MSG_NEW_APP_INSTALLED;
                            msg.obj = packageName;
                            mHandler.sendMessage(msg);
                        }
                    }
                    // When an app that is neither locked nor listed is in front, any lock screen
                    // still showing is hidden.
                    LockScreenUtils.hideLockScreen(this);
                }
            }
        }
    }

    /**
     * Waits 500 ms on lockView's queue, then prepares and tries interstitial slot 0. Only a
     * successful show stores the passed count and the current time. A failed attempt leaves the
     * limit and timer unchanged and starts a load for the next time.
     */
    private void showFullScreenAd(final int count) {
        lockView.postDelayed(new Runnable() {
            @Override
            public void run() {
                FirebaseLogger.getInstance(getApplicationContext()).logEvent("广告", "show", "退出全屏");
                AdLoader.getInstance(LockScreenService.this).prepareInterstitialAd(0);
                if (AdLoader.getInstance(getApplicationContext()).showInterstitialAd(0)) {
                    FirebaseLogger.getInstance(getApplicationContext()).logEvent("广告", "广告准备好", "退出全屏");
                    AppLockSettings.setQuickFullAdCount(LockScreenService.this, count);
                    AppLockSettings.setQuickFullAdTime(LockScreenService.this, System.currentTimeMillis());
                } else {
                    AdLoader.getInstance(getApplicationContext()).loadInterstitialAd(0);
                    FirebaseLogger.getInstance(getApplicationContext()).logEvent("广告", "广告没准备好", "退出全屏");
                }
            }
        }, 500);
    }

    private void showLockForApp(String packageName, String activityName) {
        LockScreenUtils.showLockScreenForPackage(this, packageName, activityName);
    }

    /**
     * Builds the lock view GONE, portrait and full-screen, and attaches it with lockWindowType. If
     * addView throws, the error is printed and the unattached view is still returned, so lockView
     * is set anyway.
     */
    private LockScreenView createLockView(Intent intent) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, lockWindowType,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                , PixelFormat.TRANSPARENT);
        layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        layoutParams.gravity = Gravity.CENTER;
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LockScreenView view = new LockScreenView(this);

        // Starting GONE keeps the overlay invisible until a caller sets the locked app and makes
        // it VISIBLE.
        view.setVisibility(View.GONE);
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        try{
            wm.addView(view, layoutParams);
        }catch (Exception e){
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Home overlay shown by the show_screen_viewpager extra. It is created and added once, then
     * only toggled, and removed in onDestroy.
     */
    private HomeScreenView homeView;

    private void createHomeView() {
        if(homeView == null) {
            homeView = new HomeScreenView(this);
            homeView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

    }

    /**
     * Attaches the home view with overlayWindowType. FLAG_DIM_BEHIND dims whatever lies under it
     * and FLAG_DISMISS_KEYGUARD lets it appear over a non-secure keyguard. An error from addView
     * is printed and leaves the view unattached.
     */
    private void addHomeView() {
        if(homeView != null) {
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, overlayWindowType,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_DIM_BEHIND
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSPARENT);
            layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            layoutParams.gravity = Gravity.CENTER;
            final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            try{
                wm.addView(homeView, layoutParams);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Posted to mHandler by appLockReceiver. When the relock time has elapsed it only removes its
     * package from pendingRelocks, so the next switch to that app goes through the locked-list
     * check again.
     */
    class RelockTask implements Runnable {
        private String mPackageName;

        public RelockTask(String packageName) {
            mPackageName = packageName;
        }

        @Override
        public void run() {
            pendingRelocks.remove(mPackageName);
        }
    }

    /**
     * Cancels every pending relock runnable before clearing the table, so none fires later.
     */
    private void resetRelock() {
        for (Runnable relock : pendingRelocks.values()) {
            mHandler.removeCallbacks(relock);
        }
        pendingRelocks.clear();
        // Forget the current package so the next foreground check runs again.
        currentPackage = null;
    }

    /**
     * Handle to the running fade-in on the ad container, kept so loadNativeAd can stop it before
     * starting another.
     */
    private YoYo.YoYoString adFadeInAnimation;
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each branch fires only on the tick whose whole-minute count, the current millis
            // divided by 60000, equals the matching DateUtil value after its division. The first
            // two values are divided by 60 and the last by 60000. Because the tick arrives once a
            // minute, each action runs at most once per matching minute.
            if(System.currentTimeMillis()/60000== DateUtil.getNinePmSeconds()/60) {
                ThemeManager.getInstance().loadAppLockThemes(getApplicationContext());
                ThemeManager.getInstance().loadScreenThemes(getApplicationContext());
            } else if(System.currentTimeMillis()/60000== DateUtil.getNinePmThirtySeconds()/60) {
                ThemeManager.getInstance().downloadThemeZips(getApplicationContext(), true, 3);
            } else if(System.currentTimeMillis()/60000== DateUtil.getTodayStartMillis()/60000) {
                //推送锁屏theme
                PushConfigManager.getInstance(context).triggerPush("push_lock_screen_theme_key");
            }
        }
    };

    /**
     * Issues startService for this class before the default unbind handling.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        startService(new Intent(this, LockScreenService.class));
        return super.onUnbind(intent);
    }
}
