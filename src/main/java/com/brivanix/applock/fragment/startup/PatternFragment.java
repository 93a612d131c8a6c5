/*
 * Runs a two-step pattern setup. LockPatternView reports each finished drawing to onResult, which
 * keeps the first valid drawing in firstPattern and compares the second against it. On a match it
 * stores the pattern and notifies the host activity, which reads it back through getLabel. Until
 * then getLabel returns null.
 */
package com.brivanix.applock.fragment.startup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.view.LockPatternView;

import app.lock.ui.LabelProvider;
import app.lock.ui.OnTagSelectedListener;
import app.lock.ui.ResultCallback;

/**
 * First-run page: the user draws a pattern of at least 4 cells and draws it again to confirm.
 * The confirmed pattern (as LockPatternView reports it, one character per cell) is then handed
 * to the activity through OnTagSelectedListener and is this page's label.
 */
public class PatternFragment extends Fragment implements LabelProvider, ResultCallback {

    private LockPatternView patternView;
    private TextView promptView;
    private String firstPattern;
    private String pattern;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_startup_pattern, container, false);
        promptView = (TextView) view.findViewById(R.id.tv_pattern_prompt);
        patternView = (LockPatternView) view.findViewById(R.id.startup_pattern_view);
        // The fragment itself is the listener, so every finished drawing reaches onResult.
        patternView.setOnValidatePasswordListener(this);
        promptView.setText(R.string.set_pattern);
        return view;
    }

    @Override
    public void onResult(String result) {
        // This is checked first, so a short drawing never replaces or clears firstPattern: a
        // 3-cell attempt at the confirm step keeps the stored first drawing and asks again.
        if (TextUtils.isEmpty(result) || result.length() < 4) {
            patternView.showWrongPasswordAnimation();
            promptView.setText(R.string.error_at_least_4);
        } else if (firstPattern == null) {
            firstPattern = result;
            // Clears the grid so the confirming drawing starts empty.
            patternView.clearPattern();
            promptView.setText(R.string.confirm_pattern);
        } else if (!result.equals(firstPattern)) {
            // A mismatch starts over from the first drawing.
            firstPattern = null;
            patternView.showWrongPasswordAnimation();
            promptView.setText(R.string.pattern_try_again);
        } else {
            pattern = result;
            // Only a host implementing OnTagSelectedListener is told; any other host gets no call,
            // though getLabel already returns the pattern.
            if (getActivity() instanceof OnTagSelectedListener) {
                ((OnTagSelectedListener) getActivity()).onTagSelected(this);
            }
        }
    }

    @Override
    public String getLabel() {
        return pattern;
    }
}
