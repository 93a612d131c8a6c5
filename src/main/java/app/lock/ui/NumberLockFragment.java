/*
 * Shows a LockNumberView for entering a numeric passcode and links it to its host. The "from"
 * argument switches the view to primary-color styling. A host activity that implements
 * ResultCallback receives validation results, and every change to the entry is passed on to the
 * Refreshable set with setListener. showErrorAnimation shakes the view, blocks input while it
 * plays, then clears the entry.
 */
package app.lock.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brivanix.applock.R;
import com.brivanix.applock.view.LockNumberView;

public class NumberLockFragment extends Fragment implements LockNumberView.OnPasswordChangedListener {
    private LockNumberView numberView;
    private boolean fromArg = false;
    private Refreshable listener;

    /**
     * Use this factory instead of the constructor. It stores the styling choice in the arguments,
     * where it survives the fragment being recreated.
     */
    public static NumberLockFragment newInstance(boolean usePrimaryColor) {
        NumberLockFragment fragment = new NumberLockFragment();
        Bundle args = new Bundle();
        args.putBoolean("from", usePrimaryColor);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, fromArg stays false and the view keeps its default colors.
            fromArg = getArguments().getBoolean("from");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code rather than inflated, so this styling is the only
        // customization it gets.
        numberView = new LockNumberView(getActivity());
        if (fromArg) {
            numberView.setPasswordNumberTextColor(getResources().getColor(R.color.colorPrimary));
            numberView.setDeleteTintColor(getResources().getColor(R.color.colorPrimary));
            numberView.setPasswordNumberBackgroundResource(R.drawable.number_password_number);
            numberView.setPasswordIndicatorBackgroundResource(R.drawable.number_password_indicator_blue);
        }
        FragmentActivity activity = getActivity();
        // Validation callbacks are wired only when the host implements ResultCallback. Otherwise
        // no result is reported.
        if(activity instanceof ResultCallback) {
            numberView.setOnValidatePasswordListener((ResultCallback)activity);
        }
        numberView.setOnPasswordChangedListener(this);
        return numberView;
    }

    public LockNumberView getNumberView() {
        return numberView;
    }

    public void setListener(Refreshable listener) {
        this.listener = listener;
    }

    @Override
    public void onPasswordChanged() {
        // setListener must have been called before the entry can change.
        listener.refresh();
    }

    public void showErrorAnimation() {
        Animation shakeAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        shakeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Input is switched off while the shake plays, so no digits can be entered
                // mid-animation. When it ends, input comes back and the entry is cleared, so the
                // next attempt starts empty.
                numberView.setInputEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                numberView.setInputEnabled(true);
                clearPassword();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        numberView.startAnimation(shakeAnim);
    }

    public void clearPassword() {
        numberView.clear();
    }
}
