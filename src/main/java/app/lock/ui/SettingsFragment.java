/*
 * Builds the lock settings screen. onCreateView inflates the layout, and onActivityCreated then
 * looks up every row and switch, copies the stored AppLockSettings values into the switches and
 * registers this fragment as each row's click listener. onClick dispatches on the tapped row's id.
 * Most toggles write the inverted switch state to AppLockSettings, announce it by broadcast or
 * service intent, and then flip the switch. Other rows open dialogs or activities for the
 * password, relock timeout, security question, rating, version and feedback. The notification row
 * can hand its outcome to a confirm dialog whose buttons set the final state.
 */
package app.lock.ui;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.ChangePasswordActivity;
import com.brivanix.applock.activity.unlock.QuestionActivity;
import com.brivanix.applock.service.LockScreenService;
import com.brivanix.applock.view.switchButton.SwitchButton;
import com.facebook.FacebookSdk;

/**
 * Settings screen for the lock. Each row is a RelativeLayout whose click is routed through onClick
 * by view id, and each switch mirrors one AppLockSettings value.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    private RelativeLayout switchLayout;
    private RelativeLayout swipeLayout;
    private SwitchButton lockSwitch;
    /**
     * Host activity, cached in onActivityCreated. Row listeners are only registered after that, so
     * click handlers can rely on it being set.
     */
    private Activity mActivity;
    private TextView switchMessageView;
    private RelativeLayout changePasswordLayout;
    private RelativeLayout patternLayout;
    private SwitchButton patternSwitch;
    private RelativeLayout randomLayout;
    private SwitchButton randomSwitch;
    private RelativeLayout relockLayout;
    private RelativeLayout lockNewAppLayout;
    private SwitchButton lockNewAppSwitch;
    private RelativeLayout mailLayout;
    private RelativeLayout fiveStarLayout;
    private RelativeLayout versionLayout;
    private RelativeLayout feedbackLayout;
    private SwitchButton swipeSwitch;
    /**
     * Root view kept from onCreateView. findViews looks everything up inside it, so lookups only
     * work after inflation.
     */
    private View mView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_setting_applock,container,false);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        // findViews must run first because refreshSwitchStates reads every looked-up field and
        // would throw NullPointerException on any that are still null.
        findViews();
        refreshSwitchStates();
    }

    /**
     * Syncs each switch and the summary text from AppLockSettings, then wires every row to
     * onClick.
     */
    private void refreshSwitchStates() {
        lockSwitch.setChecked(AppLockSettings.isShowNotificationBar(mActivity));
        swipeSwitch.setChecked(AppLockSettings.isLockScreenSwitch(mActivity));
        // The stored notification state is re-sent every time the screen is built, not only when
        // the user toggles it.
        if (AppLockSettings.isShowNotificationBar(mActivity)) {
            BroadcastSender.sendAppLockNotification(mActivity, true);
            switchMessageView.setText(R.string.switch_enabled_summary_on);
        } else {
            BroadcastSender.sendAppLockNotification(mActivity, false);
            switchMessageView.setText(R.string.switch_enabled_summary_off);
        }
        patternSwitch.setChecked(AppLockSettings.isPatternVisible(getContext()));
        randomSwitch.setChecked(AppLockSettings.isRandomKeyboard(getContext()));
        lockNewAppSwitch.setChecked(AppLockSettings.isLockNewApp(getContext()));
        // Listeners go on the row layouts. The SwitchButtons get none here, so a tap reaches
        // onClick through the row.
        switchLayout.setOnClickListener(this);
        swipeLayout.setOnClickListener(this);
        changePasswordLayout.setOnClickListener(this);
        patternLayout.setOnClickListener(this);
        randomLayout.setOnClickListener(this);
        relockLayout.setOnClickListener(this);
        lockNewAppLayout.setOnClickListener(this);
        mailLayout.setOnClickListener(this);
        fiveStarLayout.setOnClickListener(this);
        versionLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
    }

    private void findViews() {
        switchLayout = (RelativeLayout) mView.findViewById(R.id.rl_switch);
        swipeLayout = (RelativeLayout) mView.findViewById(R.id.rl_swipe);
        lockSwitch = (SwitchButton) mView.findViewById(R.id.sb_switch);
        swipeSwitch = (SwitchButton) mView.findViewById(R.id.sb_swipe);
        switchMessageView = (TextView) mView.findViewById(R.id.tv_switch_message);
        changePasswordLayout = (RelativeLayout) mView.findViewById(R.id.rl_change_password);
        patternLayout = (RelativeLayout) mView.findViewById(R.id.rl_pattern);
        patternSwitch = (SwitchButton) mView.findViewById(R.id.sb_pattern);
        randomLayout = (RelativeLayout) mView.findViewById(R.id.rl_random);
        randomSwitch = (SwitchButton) mView.findViewById(R.id.sb_random);
        relockLayout = (RelativeLayout) mView.findViewById(R.id.rl_relock);
        lockNewAppLayout = (RelativeLayout) mView.findViewById(R.id.rl_lock_new_app);
        lockNewAppSwitch = (SwitchButton) mView.findViewById(R.id.sb_lock_new_app);
        mailLayout = (RelativeLayout) mView.findViewById(R.id.rl_mail);
        fiveStarLayout = (RelativeLayout) mView.findViewById(R.id.rl_five_start);
        versionLayout = (RelativeLayout) mView.findViewById(R.id.rl_version);
        feedbackLayout = (RelativeLayout) mView.findViewById(R.id.rl_feedback);
    }

    @Override
    public void onClick(View v) {
        // Each case matches one row id registered in refreshSwitchStates. An id with no case does
        // nothing.
        switch (v.getId()) {
            case R.id.rl_switch:
                toggleAppLock();
                break;
            case R.id.rl_change_password:
                showChangePasswordDialog();
                break;
            case R.id.rl_pattern:
                togglePatternVisible();
                break;
            case R.id.rl_swipe:
                // Stores the inverted state before flipping the switch, so the setting and the
                // switch agree afterwards. The log call then reads the already flipped state.
                AppLockSettings.setLockScreenSwitch(mActivity, !swipeSwitch.isChecked());
                swipeSwitch.setChecked(swipeSwitch.isChecked() ? false : true);
                FirebaseLogger.getInstance(FacebookSdk.getApplicationContext()).logStringParam("屏幕锁", swipeSwitch.isChecked() ? "开" : "关");
                break;
            case R.id.rl_random:
                toggleRandomKeyboard();
                break;
            case R.id.rl_relock:
                showRelockTimeoutDialog();
                break;
            case R.id.rl_lock_new_app:
                toggleLockNewApp();
                break;
            case R.id.rl_mail:
                openQuestionActivity();
                break;
            case R.id.rl_five_start:
                rateApp();
                break;
            case R.id.rl_version:
                showVersionInfo();
                break;
            case R.id.rl_feedback:
                openFeedbackEmail();
                break;
        }
    }

    private void toggleLockNewApp() {
        // isChecked is read twice before the switch changes, so the stored value and updateChecked
        // both receive the same inverted state.
        AppLockSettings.setLockNewApp(getContext(), !lockNewAppSwitch.isChecked());
        lockNewAppSwitch.updateChecked(!lockNewAppSwitch.isChecked());
    }

    private void openFeedbackEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a mailto URI targets mail apps only. The subject and body start
        // empty.
        emailIntent.setData(Uri.parse("mailto:support@mail.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        // With no app to handle the intent, the exception is only logged and nothing is shown, but
        // the analytics event below is still sent.
        try {
            startActivity(emailIntent);
        } catch(ActivityNotFoundException e) {
            e.printStackTrace();
        }
        Analytics.getInstance(getActivity()).logEvent("用户偏好", "反馈");
    }

    /**
     * Reads the version name and the app label from the package manager. For example, label "Lock"
     * and version "2.1" show as "Lock (2.1)".
     */
    private void showVersionInfo() {
        PackageManager manager = mActivity.getPackageManager();
        String pkgName = mActivity.getPackageName();
        try {
            PackageInfo info = manager.getPackageInfo(pkgName, 0);
            String version = info.versionName;
            String label = info.applicationInfo.loadLabel(manager).toString();
            new AlertDialog.Builder(mActivity).setTitle(R.string.about)
                    .setMessage(label + " (" + version + ")").show();
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, no dialog appears, but the event below is still logged.
            e.printStackTrace();
        }
        Analytics.getInstance(getActivity()).logEvent("用户偏好", "版本");
    }

    /**
     * Tries the store app's details URI for this package first and falls back to the store's web
     * page when no app handles it.
     */
    private void rateApp() {
        String marketUrl = "market://details?id=";
        Uri uri = Uri.parse(marketUrl + mActivity.getPackageName());
        Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
        // These flags start the store in a new document task and keep it off the history stack
        // once the user leaves it.
        goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + mActivity.getPackageName())));
        }

        Analytics.getInstance(getActivity()).logEvent("用户偏好", "打分");
    }

    private void openQuestionActivity() {
        Intent intent = new Intent(mActivity, QuestionActivity.class);
        intent.putExtra("from_setting_activity", true);
        // Started for a result, so the outcome returns to this fragment under request code 111.
        // The extra marks the launch as coming from settings.
        startActivityForResult(intent, 111);
    }

    private void showRelockTimeoutDialog() {
        // values runs parallel to relock_timeout_entries: the entry shown at position i stands for
        // values[i] read as an integer.
        String[] values = mActivity.getResources().getStringArray(R.array.relock_timeout_values);
        int relockTime = AppLockSettings.getRelockTime(getContext());

        // Position 0 stays selected when the stored time matches no value. For example, values
        // {"0","5000"} with a stored 5000 select position 1.
        int checkedPosition = 0;
        if (relockTime + "" != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i].equals(String.valueOf(relockTime))) {
                    checkedPosition = i;
                    break;
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.relock_timeout_title);
        builder.setSingleChoiceItems(R.array.relock_timeout_entries, checkedPosition,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // values[which] must parse as an int, or parseInt throws
                        // NumberFormatException before anything is stored.
                        AppLockSettings.setRelockTime(SettingsFragment.this.getContext(),
                                Integer.parseInt(values[which]));
                        // Once the new value is stored, the lock service is sent an intent with
                        // reset_relock_timeout set to true.
                        Intent serviceIntent = new Intent(getActivity(), LockScreenService.class);
                        serviceIntent.putExtra("reset_relock_timeout", true);
                        getActivity().startService(serviceIntent);
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Uses the same invert-then-flip order as the other toggles. The local broadcast carries the
     * new value, keyed by the same string as its action.
     */
    private void toggleRandomKeyboard() {
        AppLockSettings.setRandomKeyboard(getActivity(), !randomSwitch.isChecked());
        Intent intent = new Intent();
        intent.setAction("random_keyboard");
        intent.putExtra("random_keyboard", !randomSwitch.isChecked());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        // updateChecked runs last. Moving it earlier would make the stored value and the broadcast
        // carry the old state.
        randomSwitch.updateChecked(!randomSwitch.isChecked());
    }

    /**
     * Mirrors toggleRandomKeyboard for the pattern setting and follows the same order.
     */
    private void togglePatternVisible() {
        AppLockSettings.setPatternVisible(getContext(), !patternSwitch.isChecked());
        Intent intent = new Intent();
        intent.setAction("pattern_visible");
        intent.putExtra("pattern_visible", !patternSwitch.isChecked());
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        patternSwitch.updateChecked(!patternSwitch.isChecked());
    }

    private void showChangePasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.change_password_entries, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
                // The chosen item's position is passed as default_keypad_type, so the order of
                // change_password_entries decides the value the activity receives.
                intent.putExtra("default_keypad_type", which);
                startActivity(intent);
            }
        });
        builder.show();
    }

    /**
     * Turning the notification on always goes straight through. Turning it off goes straight
     * through only when AppLockSettings.isServiceEnabled is true. Otherwise the confirm dialog
     * decides the final state.
     */
    public void toggleAppLock() {
        // Branches on the state before the toggle: unchecked means the user is turning the
        // notification on.
        if (!lockSwitch.isChecked()) {
            AppLockSettings.setShowNotificationBar(mActivity, true);
            BroadcastSender.sendAppLockNotification(mActivity, true);
            updateSwitchText();
        } else {
            if (AppLockSettings.isServiceEnabled(mActivity)) {
                AppLockSettings.setShowNotificationBar(mActivity, false);
                BroadcastSender.sendAppLockNotification(mActivity, false);
                updateSwitchText();
            } else {
                // The switch and the setting stay as they are until a dialog button is pressed.
                createConfirmDialog(lockSwitch).show();
            }
        }
    }

    public void updateSwitchText() {
        // Chooses the summary from the state before the flip. For example, a checked switch gets
        // the "off" summary and then becomes unchecked.
        if (lockSwitch.isChecked()) {
            switchMessageView.setText(R.string.switch_enabled_summary_off);
        } else {
            switchMessageView.setText(R.string.switch_enabled_summary_on);
        }
        // The flip happens here, so callers must store the setting before calling this.
        lockSwitch.updateChecked(!lockSwitch.isChecked());
    }

    /**
     * setCancelable(false) means only the two buttons can close this dialog. Done turns the
     * notification off, and Cancel keeps it on and writes the "on" setting again.
     */
    private Dialog createConfirmDialog(final SwitchButton switchButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.notice);
        builder.setMessage(R.string.service_notification_notice_content);
        builder.setPositiveButton(R.string.done,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Uses setChecked to set an explicit state, where the toggle paths use
                        // updateChecked.
                        switchButton.setChecked(false);
                        switchMessageView.setText(R.string.switch_enabled_summary_off);
                        AppLockSettings.setShowNotificationBar(mActivity, false);
                        BroadcastSender.sendAppLockNotification(mActivity, false);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Re-sends the "on" broadcast, although the state was already on before
                        // the dialog opened.
                        switchButton.setChecked(true);
                        AppLockSettings.setShowNotificationBar(mActivity, true);
                        BroadcastSender.sendAppLockNotification(mActivity, true);
                        dialog.dismiss();
                    }
                });
        builder.setCancelable(false);
        return builder.create();
    }

}
