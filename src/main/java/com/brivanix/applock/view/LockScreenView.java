/*
 * A full-screen lock overlay that asks for a PIN or a pattern before a locked app can be used. The
 * constructor inflates the layout and builds a keypad from stored settings, setLockedApp fills in
 * the app's icon, name and blurred background, and each finished entry comes back through
 * onResult. A correct entry fades the view out and broadcasts the unlock; wrong entries are
 * counted, opening the front camera on the first and taking an intruder photo on the third.
 * Visibility changes drive the rest: showing schedules button shakes and ad listeners, while
 * hiding releases the camera, resets counters and asks the service and activity to close. While
 * attached, a local settings receiver reconfigures or rebuilds the keypad, and an ad panel opens
 * and closes with a circular reveal centred on the ad button.
 */
package com.brivanix.applock.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.activity.ChangePasswordActivity;
import com.brivanix.applock.activity.unlock.FindIntrudersActivity;
import com.brivanix.applock.circularreveal.widget.RevealFrameLayout;
import com.brivanix.applock.entity.IntruderEntity;
import com.brivanix.applock.entity.theme.NumberEntity;
import com.brivanix.applock.entity.theme.PatternEntity;
import com.brivanix.applock.entity.theme.ThemeEntity;
import com.brivanix.applock.service.LockScreenService;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.litesuits.common.assist.Check;

import app.lock.ui.AdEvent;
import app.lock.ui.AdEventListener;
import app.lock.ui.AdLoader;
import app.lock.ui.BitmapBlur;
import app.lock.ui.BitmapUtils;
import app.lock.ui.BroadcastSender;
import app.lock.ui.DateUtil;
import app.lock.ui.DeviceInfo;
import app.lock.ui.DiskCache;
import app.lock.ui.FirebaseLogger;
import com.bumptech.glide.Glide;
import app.lock.ui.IntruderDao;
import app.lock.ui.LockScreenUtils;
import app.lock.ui.NotificationController;
import app.lock.ui.PasswordKeypad;
import app.lock.ui.PasswordView;
import app.lock.ui.PatternView;
import app.lock.ui.ResultCallback;
import android.view.ViewAnimationUtils;
import app.lock.ui.AppLockSettings;
import app.lock.ui.SystemCapabilities;
import app.lock.ui.ThemeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements three interfaces: SurfaceHolder.Callback for the camera preview surface,
 * OnClickListener for the theme, ad-open and ad-close buttons, and ResultCallback so the keypad
 * reports each finished entry to onResult.
 */
public class LockScreenView extends FrameLayout implements SurfaceHolder.Callback, View.OnClickListener, ResultCallback {
    /**
     * Intent extra key that checkAnswer puts on the ChangePasswordActivity intent, always with the
     * value "lockscreen".
     */
    public static String EXTRA_FROM = "from_lock_screen";

    private String mPackageName;
    private String mPassedLabel;
    private IntruderEntity intruderEntity;

    private LinearLayout mIntruderLayout;
    private ImageView mIvLockApp;
    private TextView mTvLockApp;
    private TextView mTvTime;
    private SurfaceView mSurfaceView;
    private ImageView mIvIntruder;
    private Camera mCamera;
    private SurfaceHolder mSurfaceHolder;
    private Thread mIntruderThread;
    private Bitmap mBlurBackground;

    private Bitmap mIntruderBitmap = null;
    private Bitmap mScreenshot = null;
    private String mAppName = null;
    private Bitmap mAppIcon;

    private LinearLayout mContainer;

    /**
     * The keypad currently in mContainer: a PatternView subtype for keypad type 1 or a
     * PasswordKeypad subtype for type 0; the settings receiver, the switch label and checkAnswer
     * choose their behaviour by its runtime class.
     */
    private View mKeypadView;

    private LinearLayout mMenuLayout;
    /**
     * Wrong-entry counter that drives the camera steps in onResult; it is reset to 0 on attach, on
     * detach and when the view becomes GONE, so each showing starts counting from zero.
     */
    private int mWrongCount = 0;
    /**
     * Two worker threads, used to open the camera off the UI thread and to write intruder PNG
     * files.
     */
    private ExecutorService mExecutor = Executors.newFixedThreadPool(2);

    /**
     * Set true in onUnlocked; no code in this class sets it back to false.
     */
    public boolean mUnlocked = false;
    private ImageView mIvBackground;
    private int mScreenWidth;
    private int mScreenHeight;

    private RevealFrameLayout mAdRevealLayout;
    private FrameLayout mWarnLayout;
    private ImageView mIvWarn;
    private RelativeLayout mAdDisplayLayout;
    private LinearLayout mSmallLogoLayout;
    private ImageView mIvSmallLogo;
    private TextView mTvSmallLabel;
    private LinearLayout mBigLogoLayout;
    private ImageView mIvBigLogo;
    private TextView mTvBigLabel;
    public static boolean sLockVisible = false;
    private YoYo.YoYoString warnAnimator;
    private ObjectAnimator alphaAnimator;
    private ProgressBar mAdProgress;
    private boolean mAdPanelClosing;
    private ImageView mIvCloseAd;
    private ImageView mIvChange;
    /**
     * Window coordinates of the ad button's centre, filled one second after attach and used as the
     * centre of both reveal animations; it stays {0, 0} until then.
     */
    private int[] mAdLocation = new int[2];
    /**
     * True only after applyPatternTheme or applyKeypadTheme succeeds, and cleared by the plain
     * create methods; updateAppViews skips the blurred app background while it is true, so a theme
     * background is kept.
     */
    private boolean mThemeApplied = false;
    private String mSwitchEventLabel = "解锁页面切换按钮";
    /**
     * Counts theme-button shakes that actually ran; once it reaches 1, message 100 stops
     * re-posting itself and writes the cache key instead.
     */
    private int mShakeCount = 0;
    private SettingsReceiver mSettingReceiver;
    private long mLastShownTime = 0;
    private ImageView mIvAdDisplay;
    private RelativeLayout mAdParentLayout;


    /**
     * Registered on the local broadcast manager while attached. It applies each setting change to
     * the live keypad in place, except a theme change, which rebuilds the keypad.
     */
    class SettingsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a pattern keypad has a stealth mode, and the stored setting means "visible", so
            // it is inverted here.
            if (action.equals("pattern_visible")) {
                if (mKeypadView instanceof PatternView) {
                    ((PatternView) mKeypadView).setInStealthMode(!AppLockSettings
                            .isPatternVisible(context));
                }
            } else if (action.equals("vibration_feedback")) {
                if (mKeypadView instanceof PatternView) {
                    ((PatternView) mKeypadView).setTactileFeedbackEnabled(AppLockSettings
                            .isVibrationFeedback(context));
                } else if (mKeypadView instanceof PasswordKeypad) {
                    ((PasswordKeypad) mKeypadView).setTactileFeedbackEnabled(AppLockSettings
                            .isVibrationFeedback(context));
                }
            } else if (action.equals("random_keyboard")) {
                // The random key layout exists only on the PIN keypad, so a pattern keypad ignores
                // this action.
                if (mKeypadView instanceof PasswordKeypad) {
                    ((PasswordKeypad) mKeypadView).setRandomKeyboard(AppLockSettings
                            .isRandomKeyboard(context));

                }
            } else if (action.equals("setting_theme")) {
                String pinTheme = AppLockSettings.getPinThemeJson(context);
                String patternTheme = AppLockSettings.getPatternThemeJson(context);
                int keypadType = AppLockSettings.getDefaultKeypadType(context);
                // Worked case: stored type 1 with an empty pattern theme falls through to the last
                // branch and builds a plain pattern view; type 0 with an empty PIN theme likewise
                // gets a plain PIN keypad.
                if (!Check.isEmpty(patternTheme) && keypadType == 1) {
                    setupKeypad(context, mContainer, patternTheme, keypadType);
                } else if (!Check.isEmpty(pinTheme) && keypadType == 0) {
                    setupKeypad(context, mContainer, pinTheme, keypadType);
                } else {
                    setupKeypad(context, mContainer, null, keypadType);
                }
                // The rebuild may change the keypad kind, so the switch label and the visibility
                // of the more button are worked out again.
                updateSwitchButton();
                refreshMoreButton();
            } else if (action.equals("answer")) {
                // The security question changed, so its text is reloaded and the more button
                // re-checked, since its visibility depends on whether a question exists.
                refreshQuestion();
                refreshMoreButton();
            } else if (action.equals("change_password")) {
                refreshMoreButton();
            }
        }

    }

    /**
     * Sends finish_activity a second time, one second after the view is hidden; showing the view
     * again within that second removes it, so a quick reshow does not receive the late broadcast.
     */
    private Runnable mFinishRunnable = new Runnable() {
        @Override
        public void run() {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("finish_activity"));
        }
    };

    /**
     * Message 100 drives the one-time shake of the theme button, 200 stops it after that button is
     * tapped, and 300 repeats the ad-button shake every two seconds until the messages are
     * removed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each 100 first drops pending copies, so only one loop runs. While no shake has run,
            // the cache key is empty and themes exist, it posts a shake and checks again in 2000
            // ms. The shake runnable counts only when the button is shown, so after the first real
            // shake the next message falls through and stores the key.
            if (msg.what == 100) {
                removeMessages(100);
                removeCallbacks(mShakeThemeButtonRunnable);
                if (mShakeCount < 1 && Check.isEmpty(DiskCache.get(getContext()).getAsString("shake_theme"))) {
                    if (AppLockerApplication.themeEntities.size() > 0) {
                        post(mShakeThemeButtonRunnable);
                        sendEmptyMessageDelayed(100, 2000);
                        return;
                    }
                }
                // The key lives (0..4 + 10) * 3600, that is 36000 to 50400 in DiskCache's time
                // unit; while it exists, onVisibilityChanged does not start theme shakes.
                DiskCache.get(getContext()).put("shake_theme", "Y", (new Random().nextInt(5) + 10) * 3600);
            } else if (msg.what == 200) {
                // Sent when the theme button is tapped; removing pending messages and runnables
                // stops the tapped button from shaking again.
                SystemCapabilities.resetState();
                removeMessages(100);
                removeCallbacks(mShakeThemeButtonRunnable);
            } else if (msg.what == 300) {
                // There is no end condition here; the shake repeats until the ad-button click or
                // the GONE branch of onVisibilityChanged removes both message and runnable.
                removeMessages(300);
                removeCallbacks(mShakeAdButtonRunnable);
                post(mShakeAdButtonRunnable);
                sendEmptyMessageDelayed(300, 2000);
            }
        }
    };

    private Runnable mShakeThemeButtonRunnable = new Runnable() {
        @Override
        public void run() {
            // Hidden buttons are skipped, so mShakeCount counts only shakes the user could see.
            if (mIvChange != null && mIvChange.isShown()) {
                SystemCapabilities.shakeView(getContext().getApplicationContext(), mIvChange);
                mShakeCount++;
            }
        }
    };
    private Runnable mShakeAdButtonRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIvAdDisplay != null && mIvAdDisplay.isShown()) {
                SystemCapabilities.shakeView(getContext().getApplicationContext(), mIvAdDisplay);
            }
        }
    };

    /**
     * init builds the layout, listeners and keypad first, then initIntruderViews binds the camera
     * surface; the locked app is supplied afterwards through setLockedApp.
     */
    public LockScreenView(Context context) {
        super(context);
        init();
        initIntruderViews();
    }

    /**
     * Builds a keypad only when the container is empty, so showing the view again keeps the
     * current keypad and any mode switch. The stored default type picks which theme JSON to use,
     * and an empty one yields a plain keypad.
     */
    public void populateContainer(Context context) {
        if (mContainer.getChildCount() == 0) {
            int keypadType = AppLockSettings.getDefaultKeypadType(context);
            String theme = null;
            if (keypadType == 0) {
                theme = AppLockSettings.getPinThemeJson(context);
            } else {
                theme = AppLockSettings.getPatternThemeJson(context);
            }
            setupKeypad(context, mContainer, theme, keypadType);
        }
    }

    /**
     * Finds the views, measures the screen, wires the ad-panel, menu and security-question
     * listeners and builds the first keypad. It runs before setLockedApp, so the keypad is created
     * while mBlurBackground is still null and gets the default background; updateAppViews later
     * swaps in the blur.
     */
    private void init() {
        final Context context = getContext();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lock_screen_layout, this);

        mContainer = (LinearLayout) findViewById(R.id.container);
        mSmallLogoLayout = (LinearLayout) findViewById(R.id.ll_small_logo);
        mIvSmallLogo = (ImageView) findViewById(R.id.iv_small_logo);
        mTvSmallLabel = (TextView) findViewById(R.id.tv_small_label);
        mIvChange = (ImageView) findViewById(R.id.iv_change);
        mIvAdDisplay = (ImageView) findViewById(R.id.iv_ad_display);
        mBigLogoLayout = (LinearLayout) findViewById(R.id.ll_big_logo);
        mIvBigLogo = (ImageView) findViewById(R.id.iv_big_logo);
        mTvBigLabel = (TextView) findViewById(R.id.tv_big_label);
        mWarnLayout = (FrameLayout) findViewById(R.id.fl_wran);
        mIvWarn = (ImageView) findViewById(R.id.iv_warn);
        mAdDisplayLayout = (RelativeLayout) findViewById(R.id.fl_ad_display);
        mAdParentLayout = (RelativeLayout) findViewById(R.id.rl_ad_parent);
        mAdRevealLayout = (RevealFrameLayout) findViewById(R.id.rfl_ad);
        mAdProgress = (ProgressBar) findViewById(R.id.pb_ad);
        mIvCloseAd = (ImageView) findViewById(R.id.iv_close_ad_display);

        mIvBackground = (ImageView) findViewById(R.id.background);
        // Screen size in pixels from the default display; the background is sized to it, or to 1.8
        // times it for the blurred icon.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

        // The three ad-panel layouts consume every touch, so taps on the ad panel never reach the
        // keypad or menu underneath it.
        mAdRevealLayout.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mAdDisplayLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mAdParentLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The ad panel starts hidden; showAdDisplay opens it and hideAdDisplay closes it.
        mAdRevealLayout.setVisibility(GONE);
        mIvAdDisplay.setOnClickListener(this);
        mIvChange.setOnClickListener(this);

        mIvCloseAd.setOnClickListener(this);

        populateContainer(context);

        // The menu starts INVISIBLE; the more button toggles it with a scale animation.
        mMenuLayout = (LinearLayout) findViewById(R.id.menu);
        mMenuLayout.setVisibility(View.INVISIBLE);


        final String answer = AppLockSettings.getAnswer(context);
        final int questionPosition = AppLockSettings.getQuestion(context);
        final String patternPassword = AppLockSettings.getGesturePassword(context);
        final String numberPassword = AppLockSettings.getNumberPassword(context);
        // && binds tighter than ||, so "more" shows when a question with an answer exists, or when
        // both PIN and pattern passwords exist. Example: question set and only a PIN stored gives
        // visible; no question and only a PIN gives hidden. refreshMoreButton uses the same test.
        if (!Check.isEmpty(answer) && questionPosition != -1
                || !Check.isEmpty(numberPassword) && !Check.isEmpty(patternPassword)) {
            findViewById(R.id.more).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.more).setVisibility(View.GONE);
        }

        findViewById(R.id.more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings are read again on each click, because they may have changed since init
                // ran.
                final String answer = AppLockSettings.getAnswer(context);
                final int questionPosition = AppLockSettings.getQuestion(context);
                final String patternPassword = AppLockSettings.getGesturePassword(context);
                final String numberPassword = AppLockSettings.getNumberPassword(context);
                // An open menu shrinks to zero scale over 200 ms and becomes INVISIBLE when the
                // animation ends; a closed one becomes VISIBLE when it starts and grows from zero.
                if (mMenuLayout.isShown()) {
                    PropertyValuesHolder animatorY = PropertyValuesHolder.ofFloat("scaleY", 1.f, 0.f);
                    PropertyValuesHolder animatorX = PropertyValuesHolder.ofFloat("scaleX", 1.f, 0.f);
                    ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                            mMenuLayout, animatorY, animatorX);
                    objectAnimator.setDuration(200);
                    objectAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mMenuLayout.setVisibility(View.INVISIBLE);
                        }
                    });
                    objectAnimator.start();
                } else {
                    PropertyValuesHolder animatorY = PropertyValuesHolder.ofFloat("scaleY", 0.f, 1.f);
                    PropertyValuesHolder animatorX = PropertyValuesHolder.ofFloat("scaleX", 0.f, 1.f);
                    ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                            mMenuLayout, animatorY, animatorX);
                    objectAnimator.setDuration(200);
                    objectAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            mMenuLayout.setVisibility(View.VISIBLE);
                        }
                    });

                    objectAnimator.start();

                }
                // The forgot-password item needs a stored question and answer; the switch item
                // needs both a PIN and a pattern password, since switching shows the other kind of
                // keypad.
                if (!Check.isEmpty(answer) && questionPosition != -1) {
                    findViewById(R.id.forget_password).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.forget_password).setVisibility(View.GONE);
                }

                if (Check.isEmpty(numberPassword) || Check.isEmpty(patternPassword)) {
                    findViewById(R.id.change_keypad).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.change_keypad).setVisibility(View.VISIBLE);
                }

                // The label follows the keypad actually shown, not the stored default type.
                View keypad = mContainer.getChildAt(0);
                if (keypad instanceof PatternView) {
                    ((TextView) findViewById(R.id.change_keypad)).setText(R.string.switch_to_pin_lock);
                } else if (keypad instanceof PasswordKeypad) {
                    ((TextView) findViewById(R.id.change_keypad)).setText(R.string.switch_to_pattern_lock);
                }
            }
        });

        findViewById(R.id.forget_password).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the security-question panel and hides the menu at once, without the scale
                // animation.
                showSecuritySetting();
                findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                FirebaseLogger.getInstance(getContext()).logStringPair("解锁页面切换模式按钮", "点击", "忘记密码");
            }
        });
        findViewById(R.id.change_keypad).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chooses the other kind from the stored default type; setupKeypad then saves the
                // new type, so the choice carries over to the next showing.
                if (AppLockSettings.getDefaultKeypadType(context) == 0) {
                    String theme = AppLockSettings.getPatternThemeJson(context);
                    setupKeypad(context, mContainer, theme, 1);
                } else {
                    String theme = AppLockSettings.getPinThemeJson(context);
                    setupKeypad(context, mContainer, theme, 0);
                }
                FirebaseLogger.getInstance(getContext()).logStringPair("解锁页面切换模式按钮", "点击", "切换锁定模式");
                findViewById(R.id.menu).setVisibility(View.INVISIBLE);
            }
        });

        findViewById(R.id.tv_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSecuritySetting();
            }
        });

        findViewById(R.id.tv_submit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText answerText = (EditText) findViewById(R.id.et_answer);
                // The typed answer is trimmed before the compare, so leading or trailing spaces do
                // not cause a mismatch; the stored answer is compared as it is.
                String answer = answerText.getText().toString().trim();
                checkAnswer(answer);
            }
        });

        // Tapping the lock view itself closes an open menu; unlike the more button, this path ends
        // with GONE rather than INVISIBLE.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenuLayout.isShown()) {
                    PropertyValuesHolder animatorY = PropertyValuesHolder.ofFloat("scaleY", 1.f, 0.f);
                    PropertyValuesHolder animatorX = PropertyValuesHolder.ofFloat("scaleX", 1.f, 0.f);
                    ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                            mMenuLayout, animatorY, animatorX);
                    objectAnimator.setDuration(200);
                    objectAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mMenuLayout.setVisibility(View.GONE);
                        }
                    });

                    objectAnimator.start();
                }
            }
        });

        // Starts with the question panel hidden and its question text loaded.
        hideSecuritySetting();
        refreshQuestion();
    }

    /**
     * Replaces the container's keypad. Type 1 builds a pattern view; any other value builds a PIN
     * keypad. With a theme, a themed view is built first and, if the theme cannot be applied,
     * replaced by a plain view, so the failed view is never added. The chosen type is saved as the
     * default, settings and the result listener are applied, and the switch label is updated.
     */
    private void setupKeypad(Context context, LinearLayout container, String theme, int keypadType) {
        container.removeAllViews();
        if (keypadType == 1) {
            if (!Check.isEmpty(theme)) {
                mKeypadView = createThemePattern(container, context);
                // applyPatternTheme returns false for a null theme, JSON that Gson rejects or any
                // drawable that fails to load; the cast holds because createThemePattern always
                // returns a ThemeLockPatternView.
                if (!applyPatternTheme((ThemeLockPatternView) mKeypadView, theme)) {
                    mKeypadView = createPatternView(container, context);
                }
            } else {
                mKeypadView = createPatternView(container, context);
            }
            AppLockSettings.setDefaultKeypadType(context, 1);
            // The cast works for both branches because the themed view and the plain view are both
            // PatternView subtypes.
            configurePatternView(context, (PatternView) mKeypadView);
        } else {
            if (!Check.isEmpty(theme)) {
                mKeypadView = createThemeKeypad(container, context);
                if (!applyKeypadTheme((ThemePasswordKeypadView) mKeypadView, theme)) {
                    mKeypadView = createKeypadView(container, context);
                }
            } else {
                mKeypadView = createKeypadView(container, context);
            }
            AppLockSettings.setDefaultKeypadType(context, 0);
            configureKeypadView(context, (PasswordKeypad) mKeypadView);
        }

        container.addView(mKeypadView);

        // The switch label is updated on every rebuild, including rebuilds triggered by the
        // settings receiver.
        updateSwitchButton();
    }

    private TextView updateSwitchButton() {
        TextView switchBtn = ((TextView) findViewById(R.id.change_keypad));
        // Any keypad that is not a pattern view is labelled as PIN, so the button offers the
        // pattern lock.
        if (mKeypadView instanceof PatternView) {
            switchBtn.setText(R.string.switch_to_pin_lock);
        } else {
            switchBtn.setText(R.string.switch_to_pattern_lock);
        }
        return switchBtn;
    }

    private View createThemeKeypad(LinearLayout container, Context context) {
        ThemePasswordKeypadView v = new ThemePasswordKeypadView(context);
        // PIN keypads use the full container width, so padding left from an earlier pattern keypad
        // is cleared.
        container.setPadding(0, 0, 0, 0);
        return v;
    }

    private PasswordView configureKeypadView(Context context, PasswordKeypad passwordView) {
        // This view becomes the result listener, so every finished entry reaches onResult.
        passwordView.setOnValidatePasswordListener(this);
        passwordView.setTactileFeedbackEnabled(AppLockSettings.isVibrationFeedback(context));
        passwordView.setRandomKeyboard(AppLockSettings.isRandomKeyboard(context));
        return passwordView;
    }

    private View createPatternView(LinearLayout container, Context context) {
        // Background rule: the blurred icon at 1.8 times the screen size, otherwise the default
        // drawable at screen size, both centre-cropped. Example: a 1080 x 1920 screen gives 1944 x
        // 3456 layout params for the blur.
        if (mBlurBackground != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mIvBackground.getLayoutParams();
            layoutParams.width = (int) (mScreenWidth * 1.8);
            layoutParams.height = (int) (mScreenHeight * 1.8);
            mIvBackground.setLayoutParams(layoutParams);
            mIvBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mIvBackground.setImageBitmap(mBlurBackground);
        } else {
            mIvBackground.setImageResource(R.drawable.background);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mIvBackground.getLayoutParams();
            layoutParams.width = mScreenWidth;
            layoutParams.height = mScreenHeight;
            mIvBackground.setLayoutParams(layoutParams);
            mIvBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        LockPatternView v = new LockPatternView(context);
        v.setNormalColorResourceId(R.color.textWhite);
        v.setHighlightColorResourceId(R.color.textWhite);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: 300 dp at density 3.0 is 900 px, so a 1080 px wide screen gets padding (1080 -
        // 900) / 2 = 90 px on each side, which centres the 900 px pattern.
        int patternWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                300, dm);

        int paddingH = (dm.widthPixels - patternWidthPx) / 2;
        container.setPadding(paddingH, 0, paddingH, 0);
        // A plain view has no theme, so a later updateAppViews may put the blurred icon background
        // back.
        mThemeApplied = false;
        return v;
    }

    private PatternView configurePatternView(Context context, PatternView patternView) {
        patternView.setOnValidatePasswordListener(this);
        // Stealth mode is the inverse of the stored visibility setting, as in the settings
        // receiver.
        patternView.setInStealthMode(!AppLockSettings.isPatternVisible(context));
        patternView.setTactileFeedbackEnabled(AppLockSettings.isVibrationFeedback(context));
        return patternView;
    }


    /**
     * Uses the same background rule as createPatternView but no side padding.
     */
    private View createKeypadView(LinearLayout container, Context context) {
        if (mBlurBackground != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mIvBackground.getLayoutParams();
            layoutParams.width = (int) (mScreenWidth * 1.8);
            layoutParams.height = (int) (mScreenHeight * 1.8);
            mIvBackground.setLayoutParams(layoutParams);
            mIvBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mIvBackground.setImageBitmap(mBlurBackground);
        } else {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mIvBackground.getLayoutParams();
            layoutParams.width = mScreenWidth;
            layoutParams.height = mScreenHeight;
            mIvBackground.setLayoutParams(layoutParams);
            mIvBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mIvBackground.setImageResource(R.drawable.background);
        }
        LockNumberView v = new LockNumberView(context);
        v.setPasswordIndicatorBackgroundResource(R.drawable.number_password_indicator);
        container.setPadding(0, 0, 0, 0);
        mThemeApplied = false;
        return v;
    }

    /**
     * Only the release of Back is handled here; Back down and every other key go to the default
     * dispatch. The result is true only when the view sends the user home; closing the question
     * panel or the ad panel returns false.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isHandled = false;
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // mAdPanelClosing is true while the ad panel's closing animation runs, so a press during
            // that animation counts as a normal back.
            if (mAdPanelClosing || mAdRevealLayout.getVisibility() != VISIBLE) {
                // Back closes an open question panel first; only without one does it leave for the
                // home screen.
                if (findViewById(R.id.rl_security_setting).getVisibility() == View.VISIBLE) {
                    hideSecuritySetting();
                } else {
                    // go back to home
                    try {
                        Context context = getContext();
                        Intent homeIntent = new Intent();
                        // NEW_TASK lets the home launch start from a context that may not be an
                        // Activity; hiding the view afterwards runs the GONE path of
                        // onVisibilityChanged.
                        homeIntent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(homeIntent);
                        setVisibility(GONE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    invalidate();
                    isHandled = true;
                }
            } else {
                hideAdDisplay();
            }
        } else {
            isHandled = super.dispatchKeyEvent(event);
        }
        return isHandled;
    }

    /**
     * Receiver for system-dialog close broadcasts; it is non-null exactly while registered.
     */
    private HomeWatcherReceiver mHomeWatcher = null;

    private void registerHomeWatcher(Context context) {
        // The null check keeps a repeated attach from registering a second receiver.
        if (mHomeWatcher == null) {
            mHomeWatcher = new HomeWatcherReceiver(this);
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.registerReceiver(mHomeWatcher, filter);
        }
    }

    private void unregisterHomeWatcher(Context context) {
        if (mHomeWatcher != null) {
            try {
                context.unregisterReceiver(mHomeWatcher);
            } catch (IllegalArgumentException e) {
                // receiver was not registered
            }
            // Nulled even when unregistering threw, so the next attach registers a fresh receiver.
            mHomeWatcher = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerHomeWatcher(getContext());
        registerSettingsReceiver();
        mWrongCount = 0;
        // The delay gives layout time to place the ad button before its centre is read. Example: a
        // button at left 980, top 1700 with size 80 x 80 gives mAdLocation (1020, 1740).
        mLastShownTime = System.currentTimeMillis();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mIvAdDisplay.getLocationInWindow(mAdLocation);
                mAdLocation[0] = mAdLocation[0] + mIvAdDisplay.getWidth() / 2;
                mAdLocation[1] = mAdLocation[1] + mIvAdDisplay.getHeight() / 2;
            }
        }, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Receivers go first, then the camera is released and intruder bitmaps recycled; a camera
        // error is only logged, so recycling and the service call still run.
        unregisterHomeWatcher(getContext());
        unregisterSettingsReceiver();
        super.onDetachedFromWindow();
        mWrongCount = 0;
        try {
            stopCapture();
        } catch (Exception e) {
            e.printStackTrace();
        }
        recycleBitmaps();
        Intent intent = new Intent(getContext(), LockScreenService.class);
        intent.putExtra("hide_small", true);
        getContext().startService(intent);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The orientation is overwritten before the config is passed on, so the views always
        // handle the change as portrait.
        newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs for changes of this view or of its ancestors, without checking changedView. VISIBLE
     * reloads the unread intruder record, cancels any fade, schedules shakes, resets panels and
     * installs an ad listener; GONE stops the camera, resets counters and warnings, removes the
     * listener and closes the activity. INVISIBLE matches neither branch.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (visibility == View.VISIBLE) {
            // Read at each showing so that onUnlocked knows whether an unread intruder photo
            // should open after the unlock.
            intruderEntity = IntruderDao.findIntruder(mPackageName, "unread");
            mLastShownTime = System.currentTimeMillis();
            // A fade from an earlier unlock may still be running; cancelling it and restoring
            // alpha keeps the view from fading out right after it is shown again.
            cancelFadeAnimation();
            setAlpha(1.f);
            this.setVisibility(View.VISIBLE);
            // Case table: theme shake not yet done and themes exist gives message 100; otherwise
            // message 300 starts only if the stored ad-animation day number is before today's, so
            // after the ad button is tapped the ad shake stays off for the rest of that day.
            if (mShakeCount < 1 && Check.isEmpty(DiskCache.get(getContext()).getAsString("shake_theme"))) {
                if (AppLockerApplication.themeEntities.size() > 0) {
                    mHandler.sendEmptyMessageDelayed(100, 200);
                } else if (AppLockSettings.getAdDisplayAnimatorTime(getContext()) < DateUtil.getTodayDateNumber()) {
                    mHandler.sendEmptyMessageDelayed(300, 200);
                }
            } else if (AppLockSettings.getAdDisplayAnimatorTime(getContext()) < DateUtil.getTodayDateNumber()) {
                mHandler.sendEmptyMessageDelayed(300, 200);
            }
            hideSecuritySetting();
            // Drawing cache is enabled so takeScreenshot can capture the intruder layout;
            // clearIntruderImages turns it off again on GONE.
            mIntruderLayout.setDrawingCacheEnabled(true);
            System.out.println("自定义真活跃_应用锁显示");
            FirebaseLogger.getInstance(getContext()).logStringParam("自定义真活跃", "应用锁显示");
            // mAdPanelClosing is set true here although the ad panel is just GONE, not closing;
            // dispatchKeyEvent treats back as a normal back in both cases.
            mAdPanelClosing = true;
            mAdRevealLayout.setVisibility(GONE);
            // The theme button appears only when at least two themes exist, so there is another
            // theme to switch to.
            if (AppLockerApplication.themeEntities.size() <= 1) {
                mIvChange.setVisibility(GONE);
            } else {
                mIvChange.setVisibility(VISIBLE);
            }
        } else if (visibility == View.GONE) {
            mHandler.removeMessages(300);
            mHandler.removeCallbacks(mShakeAdButtonRunnable);
            stopCapture();
            cancelFadeAnimation();
            mWrongCount = 0;
            mShakeCount = 0;
            // The photo and icon are removed from the intruder layout, so a later capture starts
            // from an empty layout.
            clearIntruderImages();
            mWarnLayout.setVisibility(View.INVISIBLE);
            // Reverses playWarnAnimation: the warning is hidden and the big logo shown again.
            mBigLogoLayout.setVisibility(View.VISIBLE);
            Intent intent = new Intent(getContext(), LockScreenService.class);
            intent.putExtra("hide_small", true);
            getContext().startService(intent);
        }
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            AdLoader.getInstance(getContext()).onResume();
            // Rebuilds the keypad only if the container was emptied while hidden.
            populateContainer(getContext());
            removeCallbacks(mFinishRunnable);
            // Static flag on the service, raised while the lock view is shown and cleared in the
            // GONE branch.
            LockScreenService.skipNextCheck = true;
            // Logs whether a given package is installed on each showing; the result has no effect
            // on locking.
            if (SystemCapabilities.isAppInstalled(getContext(), "com.instagram.android")) {
                FirebaseLogger.getInstance(getContext()).logStringPair("instagram", "view", "安装");
            } else {
                FirebaseLogger.getInstance(getContext()).logStringPair("instagram", "view", "未安装");
            }
            // While shown, a click on an ad with style 0, or any click on a type-12 ad, sets hide;
            // the lock view is hidden only for type-12 ads and only if the package checked by
            // isAppInstalled is present. Example: style 0 on a type-10 ad sets hide but does
            // nothing.
            AdLoader.getInstance(FacebookSdk.getApplicationContext()).setAdEventListener(new AdEventListener() {
                @Override
                public void onAdClicked(AdEvent ad, int style) {
                    super.onAdClicked(ad, style);
                    boolean hide = style == 0;
                    if (!hide && ad.getType() == 12) {
                        hide = true;
                    }
                    if (hide && ad.getType() == 12 && SystemCapabilities.isAppInstalled(getContext(), "com.android.vending")) {
                        LockScreenUtils.hideLockScreen(getContext());
                    }
                }
            });

        } else if (visibility == GONE) {
            // On hide, the listener is removed, ads pause and finish_activity is sent now and
            // again after 1000 ms through mFinishRunnable.
            AdLoader.getInstance(FacebookSdk.getApplicationContext()).setAdEventListener(null);
            LockScreenService.skipNextCheck = false;
            AdLoader.getInstance(getContext()).onPause();
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("finish_activity"));
            postDelayed(mFinishRunnable, 1000);
        }
    }

    /**
     * Two paths, chosen by isDeviceEmui: a direct show, or a circular reveal from the ad button's
     * centre. Both show a progress bar, start a load when no ad is ready and drop the bar if the
     * panel already holds an ad view. The closing block then sets the panel visible and installs
     * an ad listener at once for both paths; on the reveal path an equivalent listener replaces it
     * when the animation ends.
     */
    public void showAdDisplay() {
        if (AppLockSettings.isDeviceEmui(getContext())) {
            // Clearing the closing flag marks the panel as open, so Back now goes to
            // hideAdDisplay.
            mAdPanelClosing = false;
            mAdRevealLayout.setVisibility(GONE);
            mAdRevealLayout.setVisibility(VISIBLE);
            mAdProgress.setVisibility(VISIBLE);
            if (!AdLoader.getInstance(FacebookSdk.getApplicationContext()).isAdReady()) {
                AdLoader.getInstance(FacebookSdk.getApplicationContext()).loadAd();
            }
            // A child already in the panel is an ad view attached by an earlier load, so the
            // progress bar is not needed.
            if (mAdDisplayLayout.getChildCount() != 0) {
                mAdProgress.setVisibility(GONE);
            }
        } else {
            // The radius reaches the farthest corner of the parent from the centre, so the full
            // circle covers it. Example: centre (1020, 1740) in a 1080 x 1920 parent gives
            // max(1020, 60) = 1020 and max(1740, 180) = 1740, and hypot gives about 2016.9.
            int deltaWidth = Math.max(mAdLocation[0], mAdParentLayout.getWidth() - mAdLocation[0]);
            int deltaHeight = Math.max(mAdLocation[1], mAdParentLayout.getHeight() - mAdLocation[1]);
            float finalRadius = (float) Math.hypot(deltaWidth, deltaHeight);

            Animator anim = ViewAnimationUtils.createCircularReveal(
                    mAdParentLayout, mAdLocation[0], mAdLocation[1], 0, finalRadius);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(500);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Set at the start of the reveal, so Back during the opening animation already
                    // closes the panel.
                    mAdPanelClosing = false;
                    mAdRevealLayout.setVisibility(VISIBLE);
                    mAdProgress.setVisibility(VISIBLE);
                    if (!AdLoader.getInstance(FacebookSdk.getApplicationContext()).isAdReady()) {
                        AdLoader.getInstance(FacebookSdk.getApplicationContext()).loadAd();
                    }
                    if (mAdDisplayLayout.getChildCount() != 0) {
                        mAdProgress.setVisibility(GONE);
                    }
                    FirebaseLogger.getInstance(FacebookSdk.getApplicationContext()).logStringPair("广告", "show", "广告展示器");
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mAdRevealLayout.setVisibility(VISIBLE);
                    AdLoader.getInstance(FacebookSdk.getApplicationContext()).setAdEventListener(new AdEventListener() {
                        @Override
                        public void onAdLoaded(AdEvent ad, int style) {
                            // Only type-10 events concern this panel. When the ad is ready, its
                            // view replaces any earlier child at full size and the progress bar
                            // goes away.
                            if (ad.getType() == 10) {
                                if (AdLoader.getInstance(FacebookSdk.getApplicationContext()).isAdReady()) {
                                    FirebaseLogger.getInstance(FacebookSdk.getApplicationContext()).logStringPair("广告", "广告准备好", "广告展示器");
                                    RelativeLayout.LayoutParams layoutParams =
                                            new RelativeLayout.LayoutParams(
                                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                    mAdDisplayLayout.removeAllViews();
                                    mAdDisplayLayout.addView(AdLoader.getInstance(FacebookSdk.getApplicationContext()).getAdView(), layoutParams);
                                    mAdProgress.setVisibility(GONE);
                                } else {
                                    FirebaseLogger.getInstance(FacebookSdk.getApplicationContext()).logStringPair("广告", "广告没准备好", "广告展示器");
                                }
                            }
                        }

                        @Override
                        public void onAdFailed(AdEvent ad, int style, String error) {
                            super.onAdFailed(ad, style, error);
                            // On failure the tip shows for one second; if no ad view has ever been
                            // attached, the panel also closes after 2000 ms.
                            if (ad.getType() == 10) {
                                FirebaseLogger.getInstance(FacebookSdk.getApplicationContext()).logStringPair("广告", "广告没准备好", "广告展示器");
                                if (mAdDisplayLayout.getChildCount() == 0) {
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideAdDisplay();
                                        }
                                    }, 2000);
                                }
                                showTipMessage();
                            }
                        }

                        @Override
                        public void onAdClicked(AdEvent ad, int style) {
                            super.onAdClicked(ad, style);
                            // Clicking a type-10 ad hides the lock screen through LockScreenUtils.
                            if (ad.getType() == 10) {
                                LockScreenUtils.hideLockScreen(getContext());
                            }
                        }
                    });
                }
            });
            anim.start();
        }
        FirebaseLogger.getInstance(FacebookSdk.getApplicationContext()).logStringPair("广告", "show", "广告展示器");
        mAdRevealLayout.setVisibility(VISIBLE);
        // Installed immediately, so load events that arrive during the reveal animation are
        // handled too.
        AdLoader.getInstance(FacebookSdk.getApplicationContext()).setAdEventListener(new AdEventListener() {
            @Override
            public void onAdLoaded(AdEvent ad, int style) {
                if (ad.getType() == 10) {
                    if (AdLoader.getInstance(FacebookSdk.getApplicationContext()).isAdReady()) {
                        FirebaseLogger.getInstance(FacebookSdk.getApplicationContext()).logStringPair("广告", "广告准备好", "广告展示器");
                        RelativeLayout.LayoutParams layoutParams =
                                new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        mAdDisplayLayout.removeAllViews();
                        mAdDisplayLayout.addView(AdLoader.getInstance(FacebookSdk.getApplicationContext()).getAdView(), layoutParams);
                        mAdProgress.setVisibility(GONE);
                    } else {
                        FirebaseLogger.getInstance(FacebookSdk.getApplicationContext()).logStringPair("广告", "广告没准备好", "广告展示器");
                    }
                }
            }

            @Override
            public void onAdFailed(AdEvent ad, int style, String error) {
                super.onAdFailed(ad, style, error);
                if (ad.getType() == 10) {
                    FirebaseLogger.getInstance(FacebookSdk.getApplicationContext()).logStringPair("广告", "广告没准备好", "广告展示器");
                    // The panel is closed only when it is still empty; an earlier ad view stays on
                    // show after a failed reload.
                    if (mAdDisplayLayout.getChildCount() == 0) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideAdDisplay();
                            }
                        }, 2000);
                    }
                    showTipMessage();
                }
            }

            @Override
            public void onAdClicked(AdEvent ad, int style) {
                super.onAdClicked(ad, style);
                if (ad.getType() == 10) {
                    LockScreenUtils.hideLockScreen(getContext());
                }
            }
        });
    }

    /**
     * Does nothing if the panel is already GONE. During the shrinking reveal mAdPanelClosing is true,
     * so back presses are not routed to this method again. It ends GONE with mAdPanelClosing false.
     */
    public void hideAdDisplay() {
        if (mAdRevealLayout.getVisibility() == GONE) {
            return;
        }
        if (AppLockSettings.isDeviceEmui(getContext())) {
            mAdPanelClosing = false;
            mAdRevealLayout.setVisibility(GONE);
        } else {
            // Same radius as in showAdDisplay, animated from that radius down to 0, so the circle
            // shrinks onto the ad button.
            int deltaWidth = Math.max(mAdLocation[0], mAdParentLayout.getWidth() - mAdLocation[0]);
            int deltaHeight = Math.max(mAdLocation[1], mAdParentLayout.getHeight() - mAdLocation[1]);
            float finalRadius = (float) Math.hypot(deltaWidth, deltaHeight);

            Animator anim = ViewAnimationUtils.createCircularReveal(
                    mAdParentLayout, mAdLocation[0], mAdLocation[1], finalRadius, 0);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(500);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    mAdPanelClosing = true;
                    mAdRevealLayout.setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mAdPanelClosing = false;
                    mAdRevealLayout.setVisibility(GONE);
                }
            });
            anim.start();
        }
        // Logged when the close starts, even though the reveal animation may still be running.
        FirebaseLogger.getInstance(getContext()).logStringParam("广告展示器", "关闭");
    }

    /**
     * Compares the entry with the stored password for the kind of keypad shown. A match unlocks,
     * saves the type and clears the input. A mismatch is counted: the first opens the camera on
     * the executor and may play the warning, and the third starts a thread that takes the photo;
     * later misses only show the wrong-entry animation.
     */
    @Override
    public void onResult(String result) {
        View keypad = mContainer.getChildAt(0);

        PasswordView passwordView = null;
        if (keypad instanceof PasswordView) {
            passwordView = (PasswordView) keypad;
        }
        if (keypad instanceof PatternView) {
            if (result.equals(AppLockSettings.getGesturePassword(getContext()))) {
                onUnlocked();
                AppLockSettings.setDefaultKeypadType(getContext(), 1);
                passwordView.clear();
            } else {
                mWrongCount++;
                // Opening the camera at the first miss lets its preview run before the picture is
                // taken at the third.
                if (mWrongCount == 1) {
                    mExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            prepareCamera();
                        }
                    });
                }
                if (mWrongCount == 1) {
                    // The warning plays only when both the intruder-selfie and the warning
                    // settings are on, and only on the first miss.
                    if (AppLockSettings.isIntruderSelfie(getContext())) {
                        if (AppLockSettings.isWarnSteal(getContext())) {
                            playWarnAnimation();
                        }
                    }
                }
                // The test is == 3, so one photo is taken per showing; the counter is reset only
                // on hide, attach or detach.
                if (mWrongCount == 3) {
                    mIntruderThread = new Thread() {

                        @Override
                        public void run() {
                            super.run();
                            takeIntruderPicture();
                        }
                    };
                    mIntruderThread.start();
                }
                passwordView.showWrongPasswordAnimation();
            }
        } else if (keypad instanceof PasswordView) {
            String numberPassword = AppLockSettings.getNumberPassword(getContext());
            // Example with stored PIN "1234": "1234" unlocks, "1235" counts as a miss, and "123"
            // or "12345" are ignored.
            if (numberPassword.equals(result)) {
                onUnlocked();
                AppLockSettings.setDefaultKeypadType(getContext(), 0);
                passwordView.clear();
            } else {
                // PIN entries count as wrong only when their length equals the stored PIN's
                // length. Shorter or longer input neither advances the intruder count nor calls
                // showWrongPasswordAnimation.
                if (result != null && numberPassword.length() == result.length()) {
                    mWrongCount++;
                    if (mWrongCount == 1) {
                        mExecutor.execute(new Runnable() {

                            @Override
                            public void run() {
                                prepareCamera();
                            }
                        });
                    }
                    if (mWrongCount == 1) {
                        if (AppLockSettings.isIntruderSelfie(getContext())) {
                            if (AppLockSettings.isWarnSteal(getContext())) {
                                playWarnAnimation();
                            }
                        }
                    }
                    if (mWrongCount == 3) {
                        mIntruderThread = new Thread() {

                            @Override
                            public void run() {
                                super.run();
                                takeIntruderPicture();
                            }
                        };
                        mIntruderThread.start();
                    }
                    passwordView.showWrongPasswordAnimation();
                }
            }
        }
    }

    /**
     * The fade-out animator is built once and reused. After 200 ms the view is hidden and alpha
     * restored to 1, and then the intruder screen opens if an unread record exists. The "passed"
     * broadcast carries the package name. When the view was shown from NotificationController, that tag
     * is cleared and the service is started with its enabled setting turned off.
     */
    private void onUnlocked() {
        mUnlocked = true;
        if (alphaAnimator == null) {
            alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 1.f, 0.f);
            alphaAnimator.setDuration(200);
            alphaAnimator.setInterpolator(new AccelerateInterpolator());
            alphaAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // If the view was already hidden during the fade, for example by the home key,
                    // it is not hidden again, but the intruder check below still runs.
                    if (isShown()) {
                        LockScreenView.this.setVisibility(GONE);
                        LockScreenView.this.setAlpha(1.f);
                    }
                    // intruderEntity is set either by onVisibilityChanged at showing or by the
                    // save task after a photo, so a photo from this showing also opens the
                    // intruder screen.
                    if (intruderEntity != null && "unread".equals(intruderEntity.getReadFlag())) {
                        openIntruderActivity();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    System.out.println("LockScreenView.onAnimationCancel");
                }
            });
        }
        alphaAnimator.start();
        Intent intent = new Intent()
                .setAction("com.brivanix.app.lock.applockapplication_passed")
                .putExtra("com.brivanix.app.lock.applockextra_package_name", mPackageName);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        // The tag records who showed the view; only the NotificationController path takes the
        // extra steps below.
        String from = (String) getTag(R.id.show_lock_view_from);
        if (from != null && from.equals(NotificationController.class.getSimpleName())) {
            AppLockSettings.setServiceEnabled(getContext(), false);
            getContext().startService(new Intent(getContext(), LockScreenService.class));
            setTag(R.id.show_lock_view_from, null);
            BroadcastSender.sendAppLockUnlockBroadcast(getContext());
        }
    }


    private void cancelFadeAnimation() {
        // Stops a fade still in progress, so its end listener does not hide a view that has just
        // been shown again.
        if (alphaAnimator != null) {
            alphaAnimator.cancel();
        }
    }

    public void setLockedApp(final String packageName, String passedLabel) {
        // An empty package name is ignored and the current app stays. The icon, name and blur are
        // looked up once here and reused by updateAppViews, updateIntruderInfo and the saved
        // intruder record.
        if (!Check.isEmpty(packageName)) {
            mPackageName = packageName;
            mPassedLabel = passedLabel;
            mAppIcon = SystemCapabilities.getAppIcon(getContext(), mPackageName);
            if (mAppIcon != null) {
                // The blur uses radius 50 on the app icon; the result is what the plain keypads
                // and updateAppViews put in the background.
                mBlurBackground = BitmapBlur.blur(getContext(), mAppIcon, 50);
            }
            mAppName = SystemCapabilities.getAppLabel(getContext(), mPackageName);
            updateAppViews();
        }
    }

    private void refreshMoreButton() {
        final String answer = AppLockSettings.getAnswer(getContext());
        final int questionPosition = AppLockSettings.getQuestion(getContext());
        final String patternPassword = AppLockSettings.getGesturePassword(getContext());
        final String numberPassword = AppLockSettings.getNumberPassword(getContext());
        // Same visibility rule as in init: question with answer, or both passwords.
        if (!Check.isEmpty(answer) && questionPosition != -1
                || !Check.isEmpty(numberPassword) && !Check.isEmpty(patternPassword)) {
            findViewById(R.id.more).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.more).setVisibility(View.GONE);
        }
    }

    private ThemeLockPatternView createThemePattern(LinearLayout container, Context context) {
        // Only the view and container padding are set here; background and mThemeApplied are left
        // to applyPatternTheme.
        ThemeLockPatternView v = new ThemeLockPatternView(context);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int patternWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                300, dm);

        int paddingH = (dm.widthPixels - patternWidthPx) / 2;
        container.setPadding(paddingH, 0, paddingH, 0);
        return v;
    }

    /**
     * Returns true only when the JSON parses and all three drawables load. On a load failure, the
     * callbacks of the drawables that did load are detached and mThemeApplied is left unchanged;
     * Gson syntax errors and IllegalStateException also give false.
     */
    private boolean applyPatternTheme(ThemeLockPatternView patternView, String theme) {
        try {
            if (theme != null) {
                Gson gson = new Gson();
                PatternEntity entity = gson.fromJson(theme, new TypeToken<PatternEntity>() {
                }.getType());
                Drawable backgroundDrawable = ThemeHelper.loadThemeDrawable(entity.getThemeId(), entity.getBgImagePath());
                Drawable normalDrawable = ThemeHelper.loadThemeDrawable(entity.getThemeId(), entity.getNumberInfo().getDefaultbgfilePath());
                Drawable selectedDrawable = ThemeHelper.loadThemeDrawable(entity.getThemeId(), entity.getNumberInfo().getSelectedbgfilePath());
                if (backgroundDrawable != null && normalDrawable != null && selectedDrawable != null) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mIvBackground.getLayoutParams();
                    layoutParams.width = mScreenWidth;
                    layoutParams.height = mScreenHeight;
                    mIvBackground.setLayoutParams(layoutParams);
                    mIvBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The theme background is sized exactly to the screen, unlike the 1.8-times
                    // blurred background.
                    mIvBackground.setImageDrawable(backgroundDrawable);
                    patternView.setNormalDrawable(normalDrawable);
                    patternView.setSelectedDrawable(selectedDrawable);
                    int red = entity.getDrawlineColor().getR();
                    int blue = entity.getDrawlineColor().getB();
                    int green = entity.getDrawlineColor().getG();
                    // Colour assembled from the theme's separate channels; for example alpha 255,
                    // R 255, G 0, B 0 gives opaque red.
                    patternView.setPathColor(Color.argb(entity.getDrawlineColor().getAlpha(), red, green, blue));
                    patternView.setPathSize(entity.getDrawLineSize());
                } else {
                    if (backgroundDrawable != null) {
                        backgroundDrawable.setCallback(null);
                    }
                    if (normalDrawable != null) {
                        normalDrawable.setCallback(null);
                    }
                    if (selectedDrawable != null) {
                        selectedDrawable.setCallback(null);
                    }
                    return false;
                }
                mThemeApplied = true;
                return true;
            }
            return false;
        } catch (IllegalStateException | JsonSyntaxException e) {
            return false;
        }
    }

    /**
     * Works like applyPatternTheme, adding indicator and digit image lists. Any indicator or digit
     * pair that fails to load returns false midway, after the background and delete image have
     * already been set; setupKeypad then builds a plain keypad whose create method resets the
     * background.
     */
    private boolean applyKeypadTheme(ThemePasswordKeypadView keypadView, String theme) {
        try {
            if (theme != null) {
                Gson gson = new Gson();
                NumberEntity entity = gson.fromJson(theme, new TypeToken<NumberEntity>() {
                }.getType());

                Drawable backgroundDrawable = ThemeHelper.loadThemeDrawable(entity.getThemeId(), entity.getBgImagePath());
                Drawable cancelNormalDrawable = ThemeHelper.loadThemeDrawable(entity.getThemeId(), entity.getNumberInfo().getCancelNormalfilePath());
                Drawable cancelPressDrawable = ThemeHelper.loadThemeDrawable(entity.getThemeId(), entity.getNumberInfo().getCancelPressfilePath());
                if (backgroundDrawable != null && cancelNormalDrawable != null && cancelPressDrawable != null) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mIvBackground.getLayoutParams();
                    layoutParams.width = mScreenWidth;
                    layoutParams.height = mScreenHeight;
                    mIvBackground.setLayoutParams(layoutParams);
                    mIvBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    mIvBackground.setImageDrawable(backgroundDrawable);
                    keypadView.setDeleteImage(ThemeHelper.createDrawables(cancelNormalDrawable, cancelPressDrawable));
                    List<ThemeHelper.ThemeDrawables> passwordImages = new ArrayList<>();
                    // One normal/selected pair per indicator entry, kept in JSON order.
                    for (NumberEntity.NumberInfoBean.IndicatorInfosBean infosBean : entity.getNumberInfo().getIndicatorInfos()) {
                        Drawable passwordNormalDrawable = ThemeHelper.loadThemeDrawable(entity.getThemeId(), infosBean.getDefaultbgfilePath());
                        Drawable passwordSelectedDrawable = ThemeHelper.loadThemeDrawable(entity.getThemeId(), infosBean.getSelectedbgfilePath());
                        if (passwordNormalDrawable != null && passwordSelectedDrawable != null) {
                            passwordImages.add(ThemeHelper.createDrawables(passwordNormalDrawable, passwordSelectedDrawable));
                        } else {
                            if (passwordNormalDrawable != null) {
                                passwordNormalDrawable.setCallback(null);
                            }
                            if (passwordSelectedDrawable != null) {
                                passwordSelectedDrawable.setCallback(null);
                            }
                            return false;
                        }
                    }
                    keypadView.setPasswordImages(passwordImages);
                    List<ThemeHelper.ThemeDrawables> numberImages = new ArrayList<>();
                    // One pair per digit entry, in JSON order; the keypad receives the list only
                    // after every pair has loaded.
                    for (NumberEntity.NumberInfoBean.NumberInfosBean numberInfo : entity.getNumberInfo().getNumberInfos()) {
                        Drawable normalDrawable = ThemeHelper.loadThemeDrawable(entity.getThemeId(), numberInfo.getDefaultbgfilePath());
                        Drawable selectedDrawable = ThemeHelper.loadThemeDrawable(entity.getThemeId(), numberInfo.getSelectedbgfilePath());
                        if (normalDrawable != null && selectedDrawable != null) {
                            numberImages.add(ThemeHelper.createDrawables(normalDrawable, selectedDrawable));
                        } else {
                            if (normalDrawable != null) {
                                normalDrawable.setCallback(null);
                            }
                            if (selectedDrawable != null) {
                                selectedDrawable.setCallback(null);
                            }
                            return false;
                        }
                    }
                    keypadView.setNumberImages(numberImages);
                } else {
                    if (backgroundDrawable != null) {
                        backgroundDrawable.setCallback(null);
                    }
                    if (cancelNormalDrawable != null) {
                        cancelNormalDrawable.setCallback(null);
                    }
                    if (cancelPressDrawable != null) {
                        cancelPressDrawable.setCallback(null);
                    }
                    return false;
                }
                mThemeApplied = true;
                return true;
            }
            return false;
        } catch (IllegalStateException | JsonSyntaxException e) {
            return false;
        }
    }

    private void registerSettingsReceiver() {
        // The null check prevents a second registration on repeated attaches; the actions match
        // the branches of SettingsReceiver.
        if (mSettingReceiver == null) {
            mSettingReceiver = new SettingsReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("pattern_visible");
            intentFilter.addAction("vibration_feedback");
            intentFilter.addAction("random_keyboard");
            intentFilter.addAction("setting_theme");
            intentFilter.addAction("change_password");
            intentFilter.addAction("answer");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mSettingReceiver, intentFilter);
        }
    }

    private void unregisterSettingsReceiver() {
        if (mSettingReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSettingReceiver);
            // Nulled so the next attach registers a new receiver.
            mSettingReceiver = null;
        }
    }

    private void refreshQuestion() {
        TextView question = (TextView) findViewById(R.id.tv_question);
        // -1 means no question is set, and the text then keeps whatever it held; any other value
        // indexes R.array.question directly.
        if (AppLockSettings.getQuestion(getContext()) != -1) {
            question.setText(getResources().getStringArray(R.array.question)[AppLockSettings.getQuestion(getContext())]);
        }
        TextView answerTip = (TextView) findViewById(R.id.tv_answer_tip);
        answerTip.setText("");
    }

    private void checkAnswer(String answer) {
        // An empty answer shows the no-answer tip and stops. A match opens ChangePasswordActivity,
        // reporting the keypad shown (0 for PIN, 1 for pattern); a mismatch shows the error tip.
        // The lock view stays as it is in every case.
        if (Check.isEmpty(answer)) {
            try {
                TextView answerTip = (TextView) findViewById(R.id.tv_answer_tip);
                if (answerTip != null) {
                    answerTip.setText(R.string.no_answer);
                    answerTip.setVisibility(VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }
        if (answer.equals(AppLockSettings.getAnswer(getContext()))) {
            Intent intent = new Intent(getContext(), ChangePasswordActivity.class);
            // NEW_TASK lets the activity start from a context that may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            boolean isPin = mKeypadView instanceof PasswordKeypad;
            intent.putExtra("default_keypad_type", (isPin ? 0 : 1));
            intent.putExtra(EXTRA_FROM, "lockscreen");
            getContext().startActivity(intent);
        } else {
            try {
                TextView answerTip = (TextView) findViewById(R.id.tv_answer_tip);
                if (answerTip != null) {
                    answerTip.setText(R.string.answer_error);
                    answerTip.setVisibility(VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showSecuritySetting() {
        View securityLayout = findViewById(R.id.rl_security_setting);
        // While shown, the panel consumes every touch, so the keypad below cannot be used; the
        // answer field is cleared on each opening.
        securityLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        securityLayout.setVisibility(VISIBLE);
        EditText etAnswer = (EditText) findViewById(R.id.et_answer);
        etAnswer.setText("");
    }

    private void hideSecuritySetting() {
        View securityLayout = findViewById(R.id.rl_security_setting);
        // Returning false lets touches pass through once the panel is hidden; the tip is cleared
        // so an old error does not show at the next opening.
        securityLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        securityLayout.setVisibility(GONE);
        TextView answerTip = (TextView) findViewById(R.id.tv_answer_tip);
        if (answerTip != null) {
            answerTip.setText("");
        }
    }

    private void initIntruderViews() {
        // Binds the intruder layout and the preview surface; this view receives the surface
        // callbacks that start and stop the preview.
        mIntruderLayout = (LinearLayout) findViewById(R.id.ll_intruder);
        mIvLockApp = (ImageView) findViewById(R.id.iv_lock_app);
        mTvLockApp = (TextView) findViewById(R.id.tv_lock_app);
        mTvTime = (TextView) findViewById(R.id.tv_time);
        mSurfaceView = (SurfaceView) findViewById(R.id.sv);
        mIvIntruder = (ImageView) findViewById(R.id.iv_intruder);
        mSurfaceHolder = mSurfaceView.getHolder();

        // The push-buffers type is what camera preview needs on older Android versions; newer
        // versions set it automatically.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceHolder.addCallback(this);
    }


    private void clearIntruderImages() {
        mIvIntruder.setImageDrawable(null);
        mIvLockApp.setImageDrawable(null);
        // Turning the drawing cache off frees the cached snapshot; the next showing turns it back
        // on.
        mIntruderLayout.setDrawingCacheEnabled(false);
    }

    private void openIntruderActivity() {
        Intent intent = new Intent(getContext(), FindIntrudersActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The task is cleared unless the locked package is this app itself; the intruder record
        // travels as the "entity" extra.
        if (!TextUtils.equals(mPackageName, getContext().getPackageName())) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        intent.putExtra("entity", intruderEntity);
        getContext().startActivity(intent);
    }


    /**
     * Runs on the executor, not the UI thread. The camera opens only when intruder selfies are
     * enabled and this package has no unread intruder record yet, so at most one unread capture
     * builds up per package. If the surface exists, the preview is attached at once; otherwise
     * surfaceCreated attaches it later. It shares the view's lock with releaseCamera, and a lock
     * screen hidden meanwhile opens no camera, since its hide found none to release.
     */
    private synchronized void prepareCamera() {
        intruderEntity = IntruderDao.findIntruder(mPackageName, "unread");
        if (AppLockSettings.isIntruderSelfie(getContext()) && intruderEntity == null) {
            if (mCamera == null && getVisibility() == VISIBLE) {
                try {
                    mCamera = getCamera();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mSurfaceHolder != null) {
                    startPreview(mCamera, mSurfaceHolder);
                }
            }
        }
    }

    private void stopCapture() {
        // Single entry point for ending capture, used on detach, GONE, surface loss and after a
        // picture.
        releaseCamera();
    }

    private void takeIntruderPicture() {
        // Runs on mIntruderThread and does nothing if no camera was opened, for example with no
        // front camera, selfies off or an unread record already present. The stored picture size
        // is tried first.
        if (mCamera != null) {
            Camera.Parameters parameters = null;
            try {
                parameters = mCamera.getParameters();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (parameters == null) {
                return;
            }
            int pictureHeight = AppLockSettings.getCameraHeight(getContext());
            int pictureWidth = AppLockSettings.getCameraWidth(getContext());
            try {
                parameters.setPictureSize(pictureWidth, pictureHeight);
                parameters.setPictureFormat(ImageFormat.JPEG);
                mCamera.setParameters(parameters);
            } catch (Exception e) {
                // Fallback size. Example: eight supported sizes sort their heights, quarter = 8 /
                // 4 = 2 selects the third-smallest height with its mapped width, and that size is
                // saved for later attempts. With fewer than four sizes quarter is 0 and only the
                // format is set. Sizes sharing a height keep the width put last.
                if (!Check.isEmpty(parameters.getSupportedPictureSizes())) {
                    int[] heights = new int[parameters.getSupportedPictureSizes().size()];
                    HashMap widthByHeight = new HashMap();
                    for (int i = 0; i < parameters.getSupportedPictureSizes().size(); i++) {
                        Camera.Size size = parameters.getSupportedPictureSizes().get(i);
                        heights[i] = size.height;
                        widthByHeight.put(size.height, size.width);
                    }
                    Arrays.sort(heights);
                    int quarter = heights.length / 4;
                    if (quarter > 0) {
                        parameters.setPictureSize((int) widthByHeight.get(heights[quarter]), heights[quarter]);
                        AppLockSettings.setCameraHeight(getContext(), heights[quarter]);
                        AppLockSettings.setCameraWidth(getContext(), (int) widthByHeight.get(heights[quarter]));
                    }
                }
                parameters.setPictureFormat(ImageFormat.JPEG);
                try {
                    mCamera.setParameters(parameters);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            try {
                // Only the JPEG callback is given; shutter and raw callbacks are null.
                mCamera.takePicture(null, null, mPictureCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the JPEG bytes. It replaces any earlier intruder bitmap, rotates the decoded image
     * by -90 degrees, releases the camera and shows the photo in the intruder layout. It then
     * snapshots that whole layout (photo, app icon, message and time) on the UI thread and saves it
     * as a PNG on the executor.
     */
    private Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (mIntruderBitmap != null) {
                mIntruderBitmap.recycle();
            }
            System.out.println("LockScreenView.onPictureTaken----------->获取数据");
            // The decoded frame is turned by -90 degrees before display and saving.
            mIntruderBitmap = BitmapUtils.rotateBitmap(BitmapUtils.decodeByteArray(data), -90);
            System.out.println("LockScreenView.onPictureTaken----------->获取图片");
            stopCapture();
            if (mIntruderBitmap != null) {
                mIvIntruder.setImageBitmap(mIntruderBitmap);
                if (mScreenshot != null) {
                    mScreenshot.recycle();
                    mScreenshot = null;
                }
                updateIntruderInfo();
                // The snapshot is the intruder layout's drawing cache, taken after the photo,
                // icon, message and time are in place.
                mScreenshot = takeScreenshot();
                mExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        String path = getContext().getFilesDir() + "/intruder";
                        File cacheDir = new File(path);
                        if (!cacheDir.exists()) {
                            cacheDir.mkdirs();
                        }

                        // Files are named "<package>_<millis>.png" under the app's files directory
                        // in "intruder", created on first use.
                        String name = mPackageName + "_" + System.currentTimeMillis() + ".png";
                        File file = new File(cacheDir, name);
                        if (BitmapUtils.saveBitmap(mScreenshot, file)) {
                            IntruderEntity intruder = new IntruderEntity();
                            intruder.setIntruderId(file.getAbsolutePath());
                            intruder.setIntruderPackageName(mPackageName);
                            intruder.setTitle(mAppName);
                            intruder.setFilePath(file.getAbsolutePath());
                            intruder.setFileSize(file.length());
                            intruder.setAlbumName("intruder");
                            intruder.setDateModify(System.currentTimeMillis());
                            intruder.setDateTaken(System.currentTimeMillis());
                            intruder.setReadFlag("unread");
                            IntruderDao.insert(intruder);
                            // Setting the field here lets onUnlocked's fade end see an unread
                            // record and open the intruder screen.
                            intruderEntity = intruder;
                        }
                    }
                });
            }
        }
    };

    public void startPreview(Camera camera, SurfaceHolder holder) {
        // With a null camera or holder nothing happens; the display orientation of 90 turns the
        // preview for portrait, and any error is only logged.
        if (camera == null || holder == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(90);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Camera getCamera() {
        Camera camera = null;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        // Returns the first front-facing camera that opens; with no front camera, or none that
        // opens, it returns null.
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    camera = Camera.open(i);
                    return camera;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return camera;
    }

    /**
     * Shares the view's lock with prepareCamera. The camera is nulled after release, so a later
     * prepareCamera may open it again.
     */
    private synchronized void releaseCamera() {
        try {
            if (mCamera != null) {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void recycleBitmaps() {
        // Called on detach; both bitmaps are nulled so later code finds nothing to reuse.
        if (mScreenshot != null) {
            mScreenshot.recycle();
            mScreenshot = null;
        }

        if (mIntruderBitmap != null) {
            mIntruderBitmap.recycle();
            mIntruderBitmap = null;
        }

    }

    private Bitmap takeScreenshot() {
        // Returns the layout's drawing cache itself; it depends on the drawing cache enabled when
        // the view became VISIBLE.
        mIntruderLayout.buildDrawingCache();
        Bitmap bitmap = mIntruderLayout.getDrawingCache();
        mIntruderLayout.postInvalidate();
        return bitmap;
    }

    private void updateIntruderInfo() {
        // Fills the icon (the default one when the app has none), an HTML message formatted with
        // the app name and the current time, so the snapshot shows which app and when.
        if (mAppIcon != null) {
            mIvLockApp.setImageBitmap(mAppIcon);
        } else {
            mIvLockApp.setImageResource(R.drawable.ic_android);
        }
        mTvLockApp.setText(Html.fromHtml(String.format(getResources().getString(
                R.string.intruder_app_message),
                mAppName)));
        mTvTime.setText(SystemCapabilities.formatTime(System.currentTimeMillis()));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // When the camera opened before the surface existed, the preview starts here; with no
        // camera startPreview returns at once.
        startPreview(mCamera, holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview is stopped and restarted on the stored holder whenever the surface changes
        // size or format.
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
            startPreview(mCamera, mSurfaceHolder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Losing the surface releases the camera entirely; a new surface finds no camera until
        // prepareCamera runs again.
        stopCapture();
    }

    public void updateAppViews() {
        // Sets both logos and labels; the blurred background is applied only when no theme has
        // been applied.
        if (mAppIcon != null) {
            mIvBigLogo.setImageBitmap(mAppIcon);
            mIvSmallLogo.setImageBitmap(mAppIcon);
        } else {
            mIvBigLogo.setImageResource(R.drawable.ic_android);
            mIvSmallLogo.setImageResource(R.drawable.ic_android);
        }
        if (mBlurBackground != null && !mThemeApplied) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mIvBackground.getLayoutParams();
            layoutParams.width = (int) (mScreenWidth * 1.8);
            layoutParams.height = (int) (mScreenHeight * 1.8);
            mIvBackground.setLayoutParams(layoutParams);
            mIvBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mIvBackground.setImageBitmap(mBlurBackground);
        }
        mTvBigLabel.setText(mAppName);
        mTvSmallLabel.setText(mAppName);
    }

    @Override
    public void onClick(View v) {
        // Handles the theme, ad-open and ad-close buttons wired in init.
        switch (v.getId()) {
            case R.id.iv_change:
                // Stops the theme-button shake, since it has now been tapped.
                mHandler.sendEmptyMessage(200);
                List<ThemeEntity> themeEntities = new ArrayList<>();
                // Works on a copy, so the size and the chosen element come from the same list.
                themeEntities.addAll(AppLockerApplication.themeEntities);


                int themeCount = themeEntities.size();
                if (themeCount > 0) {
                    Random random = new Random();
                    // nextInt(themeCount) returns 0 to themeCount - 1; for example 5 themes give
                    // an index from 0 to 4.
                    int index = random.nextInt(themeCount);
                    if (index >= themeCount) {
                        index = themeCount / 2;
                    }
                    ThemeEntity themeEntity = themeEntities.get(index);
                    ThemeHelper.applyThemeOrReset(getContext(), themeEntity);
                    FirebaseLogger.getInstance(getContext()).logStringParam(mSwitchEventLabel, "点击");
                }
                break;
            case R.id.iv_ad_display:
                FirebaseLogger.getInstance(getContext()).logStringParam("广告展示器", "打开");
                showAdDisplay();
                mHandler.removeMessages(300);
                mHandler.removeCallbacks(mShakeAdButtonRunnable);
                // Stores today's day number, so onVisibilityChanged does not start the ad shake
                // again until a later day.
                AppLockSettings.setAdDisplayAnimatorTime(getContext(), DateUtil.getTodayDateNumber());
                break;
            case R.id.iv_close_ad_display:
                hideAdDisplay();
                break;
        }
    }

    public void playWarnAnimation() {
        // Any running warning animation is stopped before a new one starts.
        if (warnAnimator != null) {
            warnAnimator.stop(true);
        }
        mWarnLayout.setVisibility(INVISIBLE);
        // The bounce runs for 1200 ms with its pivot at Float.MAX_VALUE on both axes; the big logo
        // is hidden while the warning shows and restored on GONE.
        warnAnimator = YoYo.with(Techniques.BounceIn)
                .duration(1200)
                .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(new AccelerateDecelerateInterpolator())
                .playOn(mWarnLayout);
        mWarnLayout.setVisibility(View.VISIBLE);
        mBigLogoLayout.setVisibility(View.GONE);
        Glide.with(getContext()).load(R.drawable.intruder_warn_background).into(mIvWarn);
    }

    public void showTipMessage() {
        // The tip shows for one second; every call posts its own hide.
        findViewById(R.id.tv_tip).setVisibility(VISIBLE);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.tv_tip).setVisibility(GONE);
            }
        }, 1000);
    }

    // Hides the lock view when the system dialogs are closed by the home, recent apps or voice keys
    public class HomeWatcherReceiver extends BroadcastReceiver {
        /**
         * The view this receiver hides, which is the lock view itself.
         */
        private View mTargetView;
        private boolean mIgnoreRecentApps;

        HomeWatcherReceiver(View view) {
            mTargetView = view;
            // Read once when the receiver is created, at its registration.
            mIgnoreRecentApps = DeviceInfo.isRecentAppsIgnored();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                // Each recognised reason hides the view after 200 ms through the outer view's
                // postDelayed; any other reason is ignored, and recent apps are ignored too on
                // devices that DeviceInfo flags.
                if ("homekey".equals(reason)) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mTargetView.setVisibility(GONE);
                        }
                    }, 200);
                } else if ("recentapps".equals(reason)) {
                    if (!mIgnoreRecentApps) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mTargetView.setVisibility(GONE);
                            }
                        }, 200);
                    }
                } else if ("voiceinteraction".equals(reason)) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mTargetView.setVisibility(GONE);
                        }
                    }, 200);
                }
            }
        }
    }

}
