/*
 * Helps the user grant usage-stats access: it checks for that access, shows a last-step dialog
 * that opens the system Usage Access settings, and draws a full-screen hint view over those
 * settings. Control runs from the dialog's OK button to the settings screen and, when overlays are
 * allowed, 500 ms later to showEnableUsageOverlay, whose view can only be dismissed after a
 * further 500 ms. animateLockIcon is a separate effect that spins an icon and then swaps it.
 */
package app.lock.ui;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.brivanix.applock.R;
import com.crashlytics.android.Crashlytics;

import java.util.List;

public class UsageAccessDialogs {
    /**
     * True when at least one activity handles the action with the default category, so starting an
     * intent with that action would resolve.
     */
    public static boolean isActivityAvailable(Context context, String action) {
        Intent intent = new Intent(action);
        List list = context.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static boolean canUseUsageStats(Context context) {
        // Before Lollipop there is no usage-access grant to check, so access is treated as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }

        return hasUsageStatsPermission(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing; only MODE_ALLOWED counts, so
        // MODE_DEFAULT and MODE_IGNORED both give false.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static void animateLockIcon(final View view, final boolean lock) {
        // Makes one full turn around the view's center in 200 ms; the pivot uses the current size
        // in whole pixels, so a view that has not been measured yet, with size 0, turns about its
        // top-left corner.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.ABSOLUTE,
                view.getWidth() / 2, RotateAnimation.ABSOLUTE, view.getHeight() / 2);
        rotateAnimation.setDuration(200);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The icon is swapped only when the spin ends, so the old icon is the one that
                // spins. Below Lollipop a color filter tints it accent when locked and gray when
                // unlocked; from Lollipop on, no filter is set here.
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageResource(lock ? R.drawable.ic_lock
                            : R.drawable.ic_lock_open);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        if (lock) {
                            ((ImageView) view).setColorFilter(view.getContext().getResources()
                                    .getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                        } else {
                            ((ImageView) view).setColorFilter(view.getContext().getResources()
                                    .getColor(R.color.startupWizardUnselectGray), PorterDuff.Mode.SRC_ATOP);
                        }
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(rotateAnimation);
    }

    public static Dialog createLastStepDialog(final Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled, so Back and taps outside it do nothing; only the two
        // buttons close it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_last_step);
        dialog.findViewById(R.id.dlg_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dlg_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Below M no runtime overlay check is made and the hint is always attempted; from
                // M on the hint is shown only if canDrawOverlays allows it, and otherwise only the
                // settings screen opens.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    openUsageAccessAndOverlay(v);
                } else {
                    if (Settings.canDrawOverlays(v.getContext())) {
                        openUsageAccessAndOverlay(v);
                    } else {
                        openUsageAccessSettings(context);
                    }
                }

                dialog.dismiss();
            }
        });
        return dialog;
    }

    private static void openUsageAccessAndOverlay(final View view) {
        openUsageAccessSettings(view.getContext());
        // The 500 ms delay lets the settings activity start first, so the hint is added on top of
        // it.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                showEnableUsageOverlay(view.getContext());
            }
        }, 500);
    }

    private static void openUsageAccessSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // Only SecurityException is caught, and it is reported to Crashlytics.
        try {
            context.startActivity(intent);
        } catch (SecurityException e) {
            Crashlytics.logException(e);
        }
    }

    private static void showEnableUsageOverlay(Context context) {
        // TYPE_SYSTEM_ALERT needs overlay permission, which the dialog checks from M on; the
        // window fills the screen, is translucent and is locked to portrait.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                PixelFormat.TRANSLUCENT);
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        params.gravity = Gravity.CENTER;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.dialog_enable_usage_access, null);
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context
                .WINDOW_SERVICE);
        windowManager.addView(view, params);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(final View v) {
                // The listeners are set only 500 ms after the view attaches, so touches in the
                // first half second do not dismiss the hint; after that, a tap or a cancelled
                // gesture removes the window.
                v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                windowManager.removeView(view);
                            }
                        });
                        view.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                    windowManager.removeView(view);
                                    return true;
                                }
                                // Returning false for every other event lets the click listener
                                // still receive the tap.
                                return false;
                            }
                        });
                    }
                }, 500);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {

            }
        });
    }
}
