/*
 * Shared Robolectric helpers for the lock-screen tests. freshApp clears static singletons by
 * reflection so each test starts with empty settings. showLockScreen then installs a Chat package,
 * sets PIN 1234, asks LockScreenUtils to lock it, and feeds every recorded service start into one
 * LockScreenService controller held in a static field. It returns the LockScreenView found among
 * the windows the shadow window manager holds. type and findView walk that view tree to press
 * keys. Call freshApp before showLockScreen, and stopService after each test.
 */
package com.brivanix.applock.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.brivanix.applock.service.LockScreenService;
import com.brivanix.applock.view.LockNumberView;
import com.brivanix.applock.view.LockScreenView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;

import app.lock.ui.AppLockSettings;
import app.lock.ui.LockScreenUtils;

/** What ChangePasswordTest, SecurityQuestionTest and IntruderTest share: fresh settings, the service's lock screen, views. */
final class LockScreens {
    /**
     * Used both as the installed package name and as the lock target; the locked activity name is
     * this plus ".MainActivity".
     */
    static final String CHAT = "com.example.chat";
    /**
     * Built lazily by showLockScreen and reused, so a second call in the same test delivers its
     * intents to the same service; freshApp and stopService set it back to null.
     */
    private static ServiceController<LockScreenService> service;

    private LockScreens() {
    }

    /** The app keeps its SharedPreferences and the intruder database helper in statics that outlive a test's application. */
    static Application freshApp() throws Exception {
        // A renamed field makes getDeclaredField throw NoSuchFieldException, which fails the test
        // before it starts.
        for (String name : new String[]{"instance", "sharedPreferences"}) {
            setStatic("app.lock.ui.SettingsPreferences", name);
        }
        setStatic("app.lock.ui.IntruderDao", "helper");
        // Dropping the controller means the next showLockScreen builds a new service for the
        // current application.
        service = null;
        return RuntimeEnvironment.getApplication();
    }

    /**
     * setAccessible reaches private fields; set with a null target works only because these fields
     * are static.
     */
    private static void setStatic(String className, String name) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The app "Chat" with PIN 1234 as the lock, shown as the service shows it when Chat comes up (again). */
    static LockScreenView showLockScreen(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = CHAT;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = CHAT;
        info.applicationInfo.nonLocalizedLabel = "Chat";
        // Gives the shadow package manager a label and a 48×48 icon to return for Chat before the
        // lock is requested.
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon(CHAT,
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        AppLockSettings.setNumberPassword(app, "1234");
        AppLockSettings.setDefaultKeypadType(app, 0);

        // Any services this starts are only recorded by Robolectric; the loop below delivers them.
        LockScreenUtils.showLockScreenForPackage(app, CHAT, CHAT + ".MainActivity");
        if (service == null) {
            service = Robolectric.buildService(LockScreenService.class).create();
        }
        Intent intent;
        // Drains the recorded starts in order into the one controller, each with flags 0 and start
        // id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 1);
        }
        // Runs the main looper so work the service posted is done before the windows are searched.
        idle();
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Returns the first LockScreenView among the added windows; other windows are skipped.
        for (View view : wm.getViews()) {
            if (view instanceof LockScreenView) {
                return (LockScreenView) view;
            }
        }
        throw new AssertionError("the service added no lock screen");
    }

    /** Ends the service, and with it its polling timer, once a test is done. */
    static void stopService() {
        // Does nothing when no service was built, so it can run after tests that never showed the
        // lock screen.
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    static void idle() {
        // Advances the main looper's clock by two seconds, running every task due in that span,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Taps the digits on the PIN pad under root. */
    static void type(View root, String digits) {
        // With no LockNumberView under root, or no key for a digit, a null reaches performClick
        // and the test fails with NullPointerException.
        LockNumberView pad = findView(root, LockNumberView.class);
        for (char c : digits.toCharArray()) {
            findKey(pad, String.valueOf(c)).performClick();
        }
    }

    /**
     * Depth-first, children in index order; returns the first TextView whose text equals the
     * string exactly, so "1" matches a key labelled 1 but not one labelled 10; null when none.
     */
    private static View findKey(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findKey(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The same depth-first search by type; root itself counts, and subclasses of type match.
     */
    static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if no
        // view under root has it.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
