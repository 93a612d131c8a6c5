/*
 * Binds IntruderSelfieActivity's back icon, title, settings icon, empty-state panel and list view
 * to its fields by id using ButterKnife's Finder, and nulls them on unbind.
 */
package com.brivanix.applock.activity.intruder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivanix.applock.R;

public class IntruderSelfieActivity$$ViewBinder<T extends IntruderSelfieActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.iv_back, "field 'mIvBack'");
    target.mIvBack = finder.castView(view, R.id.iv_back, "field 'mIvBack'");
    view = finder.findRequiredView(source, R.id.tv_title, "field 'mTvTitle'");
    target.mTvTitle = finder.castView(view, R.id.tv_title, "field 'mTvTitle'");
    view = finder.findRequiredView(source, R.id.iv_setting, "field 'mIvSetting'");
    target.mIvSetting = finder.castView(view, R.id.iv_setting, "field 'mIvSetting'");
    view = finder.findRequiredView(source, R.id.ll_no_intruder, "field 'mLlNoIntruder'");
    target.mLlNoIntruder = finder.castView(view, R.id.ll_no_intruder, "field 'mLlNoIntruder'");
    view = finder.findRequiredView(source, R.id.lv, "field 'mLv'");
    target.mLv = finder.castView(view, R.id.lv, "field 'mLv'");
  }

  @Override
  public void unbind(T target) {
    target.mIvBack = null;
    target.mTvTitle = null;
    target.mIvSetting = null;
    target.mLlNoIntruder = null;
    target.mLv = null;
  }
}
