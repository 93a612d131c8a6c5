/*
 * Binds each annotated view field of a QuestionActivity to the view with its id through
 * ButterKnife's Finder, then sets the same seven fields back to null on unbind.
 */
package com.brivanix.applock.activity.unlock;

import android.view.View;

import butterknife.ButterKnife;

import com.brivanix.applock.R;

public class QuestionActivity$$ViewBinder<T extends com.brivanix.applock.activity.unlock.QuestionActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted field name in its message when the layout has no view
    // with that id, so each of these ids must exist in the bound layout; castView then casts the
    // view to the field's declared type.
    view = finder.findRequiredView(source, R.id.iv_back, "field 'mIvBack'");
    target.mIvBack = finder.castView(view, R.id.iv_back, "field 'mIvBack'");
    view = finder.findRequiredView(source, R.id.tv_question, "field 'mTvQuestion'");
    target.mTvQuestion = finder.castView(view, R.id.tv_question, "field 'mTvQuestion'");
    view = finder.findRequiredView(source, R.id.et_answer, "field 'mEtAnswer'");
    target.mEtAnswer = finder.castView(view, R.id.et_answer, "field 'mEtAnswer'");
    view = finder.findRequiredView(source, R.id.tv_ignore, "field 'mTvIgnore'");
    target.mTvIgnore = finder.castView(view, R.id.tv_ignore, "field 'mTvIgnore'");
    view = finder.findRequiredView(source, R.id.tv_done, "field 'mTvDone'");
    target.mTvDone = finder.castView(view, R.id.tv_done, "field 'mTvDone'");
    view = finder.findRequiredView(source, R.id.tv_title, "field 'mTvTitle'");
    target.mTvTitle = finder.castView(view, R.id.tv_title, "field 'mTvTitle'");
    view = finder.findRequiredView(source, R.id.ll_layout, "field 'mLlLayout'");
    target.mLlLayout = finder.castView(view, R.id.ll_layout, "field 'mLlLayout'");
  }

  @Override
  public void unbind(T target) {
    // Nulling the fields drops the activity's references to its views once unbinding is done.
    target.mIvBack = null;
    target.mTvQuestion = null;
    target.mEtAnswer = null;
    target.mTvIgnore = null;
    target.mTvDone = null;
    target.mTvTitle = null;
    target.mLlLayout = null;
  }
}
