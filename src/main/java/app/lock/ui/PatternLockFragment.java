/*
 * Shows a LockPatternView for drawing an unlock pattern and links it to its host. The "from"
 * argument applies the primary color to both the normal and highlight states. A host activity that
 * implements ResultCallback receives validation results. The Refreshable set with setListener is
 * told whenever a new pattern is started. showErrorAnimation marks the pattern wrong, shakes the
 * view with drawing disabled, then clears it.
 */
package app.lock.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brivanix.applock.R;
import com.brivanix.applock.view.LockPatternView;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PatternLockFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PatternLockFragment extends Fragment {
    private LockPatternView patternView;
    private boolean fromArg = false;
    private Refreshable listener;
    private int normalColorResId, highlightColorResId;

    /**
     * Use this factory instead of the constructor. It stores the styling choice in the arguments,
     * where it survives the fragment being recreated.
     */
    public static PatternLockFragment newInstance(boolean usePrimaryColor) {
        PatternLockFragment fragment = new PatternLockFragment();
        Bundle args = new Bundle();
        args.putBoolean("from", usePrimaryColor);
        fragment.setArguments(args);
        return fragment;
    }

    public PatternLockFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fromArg = getArguments().getBoolean("from");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        patternView = new LockPatternView(getActivity());
        if (fromArg) {
            patternView.setNormalColorResourceId(R.color.colorPrimary);
            patternView.setHighlightColorResourceId(R.color.colorPrimary);
        }
        // A nonzero resource ID here wins over the primary-color styling above, because it is
        // applied afterwards. Zero means no override.
        if(normalColorResId != 0) {
            patternView.setNormalColorResourceId(normalColorResId);
        }
        if(highlightColorResId != 0) {
            patternView.setHighlightColorResourceId(highlightColorResId);
        }

        FragmentActivity activity = getActivity();
        // Validation callbacks are wired only when the host implements ResultCallback.
        if(activity instanceof ResultCallback) {
            patternView.setOnValidatePasswordListener((ResultCallback)activity);
        }

        // Only the start of a drawing is forwarded. Detecting, adding cells and clearing cause
        // nothing here.
        patternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {
                // This is null-checked because drawing can start before setListener has been
                // called.
                if(listener != null) {
                    listener.refresh();
                }
            }

            @Override
            public void onPatternDetected(List<LockPatternView.Cell> pattern) {

            }

            @Override
            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

            }

            @Override
            public void onPatternCleared() {

            }
        });

        //计算绘制面板的宽高
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // 280 dp is converted to pixels with the screen density and truncated. For example, at
        // density 2.625 this gives 735, so the view is a 735 by 735 pixel square.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, dm);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, dm);
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(width, height);
        patternView.setLayoutParams(param);

        return patternView;
    }

    public void setListener(Refreshable listener) {
        this.listener = listener;
    }

    /**
     * The view is disabled while the shake plays so no new pattern can start. When it ends, the
     * view is re-enabled and cleared. The Wrong display mode is set right after the animation
     * starts, so the failed pattern shows in its error state during the shake.
     */
    public void showErrorAnimation() {
        Animation shakeAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        shakeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                patternView.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                patternView.setEnabled(true);
                patternView.clearPattern();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        patternView.startAnimation(shakeAnim);
        patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
    }

    /**
     * Clears the drawn pattern without the shake or the Wrong display mode, for resets that are
     * not errors.
     */
    public void clearPattern() {
        patternView.clearPattern();
    }


}
