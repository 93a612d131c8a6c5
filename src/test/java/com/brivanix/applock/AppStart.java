/*
 * Walks the app's screens as a launch shows them. It asks the package manager for the launcher
 * intent, builds and resumes that activity, and drains the main looper. It then prints and
 * captures the screen and follows whichever intent was started next. The walk ends after SCREENS
 * screens or as soon as nothing further was started; the console texts and the PNG files are its
 * only output.
 */
package com.brivanix.applock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start on Robolectric as its host: the application is created from the manifest, the launcher activity
 * found in the manifest is started as Android would, and each screen the app then opens is started in turn.
 * For every screen it prints the activity and the texts on it, and saves a screenshot under target/screens/.
 * Run it with the README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * The system properties screens and waitMs override these defaults of two screens and five
     * seconds.
     */
    private static final int SCREENS = Integer.getInteger("screens", 2);
    private static final long WAIT_MS = Long.getLong("waitMs", 5000);

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // next is null when the manifest has no launcher activity or the last screen started
        // nothing, which ends the walk early.
        for (int i = 0; i < SCREENS && next != null; i++) {
            ComponentName component = next.getComponent();
            // asSubclass throws ClassCastException when the component named by the intent is not
            // an Activity.
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            // Five rounds of a 100 ms sleep plus an idle give background work about half a second,
            // with its posted results run after each sleep.
            for (int wait = 0; wait < 5; wait++) {
                Thread.sleep(100); // lets image loads on background threads post their results
                shadowOf(Looper.getMainLooper()).idle();
            }
            show(activity, i);
            // Advances the paused main looper clock by WAIT_MS, so delayed posts such as a timed
            // move to another screen run before the next intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WAIT_MS));
            // A start made through the application context is recorded on the application's
            // shadow, while a start made from the activity is recorded on the activity's shadow,
            // so both are checked.
            next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    private static void show(Activity activity, int index) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== screen " + index + ": " + activity.getClass().getName());
        printTexts(root, "  ");
        // A view that was never laid out has zero size, and Bitmap.createBitmap rejects a zero
        // width or height, so each side is at least 1 pixel.
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the index prefix keeps the files in
        // the order the screens opened.
        File file = new File("target/screens/" + index + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + file.getPath());
    }

    private static void printTexts(View view, String indent) {
        // An invisible or gone view hides its whole subtree, so its texts and its children are
        // skipped together.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Every visible TextView with text is printed at the same indent whatever its depth,
        // including buttons and edit fields because they extend TextView.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
