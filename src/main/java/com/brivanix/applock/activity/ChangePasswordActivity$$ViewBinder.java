/*
 * Binds ChangePasswordActivity's three @Bind fields to the views touch_keypad, password_prompt and
 * tv_next through findRequiredView, which fails if a view is absent.
 */
package com.brivanix.applock.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.brivanix.applock.R;

public class ChangePasswordActivity$$ViewBinder<T extends ChangePasswordActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.touch_keypad, "field 'mTouchKeypad'");
    target.mTouchKeypad = finder.castView(view, R.id.touch_keypad, "field 'mTouchKeypad'");
    view = finder.findRequiredView(source, R.id.password_prompt, "field 'mPasswordPrompt'");
    target.mPasswordPrompt = finder.castView(view, R.id.password_prompt, "field 'mPasswordPrompt'");
    view = finder.findRequiredView(source, R.id.tv_next, "field 'mTvNext'");
    target.mTvNext = finder.castView(view, R.id.tv_next, "field 'mTvNext'");
  }

  /**
   * Clears the same three fields so the activity no longer holds those views.
   */
  @Override public void unbind(T target) {
    target.mTouchKeypad = null;
    target.mPasswordPrompt = null;
    target.mTvNext = null;
  }
}
