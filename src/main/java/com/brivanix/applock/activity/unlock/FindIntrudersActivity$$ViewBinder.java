/*
 * Copies each view of the intruder screen's layout into the matching field of
 * FindIntrudersActivity, and clears those fields again. bind runs once the content view is set and
 * looks up eight views by id; unbind undoes this by writing null to the same eight fields.
 */
package com.brivanix.applock.activity.unlock;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivanix.applock.R;

public class FindIntrudersActivity$$ViewBinder<T extends FindIntrudersActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup goes through findRequiredView, so if the layout lacks any of these ids, binding
   * fails with the quoted field name in the message. castView then casts the found view to the
   * field's type: ImageView, TextView or LinearLayout.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.mIvBack = finder.castView((View) finder.findRequiredView(source, R.id.iv_back, "field 'mIvBack'"), R.id.iv_back, "field 'mIvBack'");
    target.mTvTitle = finder.castView((View) finder.findRequiredView(source, R.id.tv_title, "field 'mTvTitle'"), R.id.tv_title, "field 'mTvTitle'");
    target.mTvLockApp = finder.castView((View) finder.findRequiredView(source, R.id.tv_lock_app, "field 'mTvLockApp'"), R.id.tv_lock_app, "field 'mTvLockApp'");
    target.mTvTime = finder.castView((View) finder.findRequiredView(source, R.id.tv_time, "field 'mTvTime'"), R.id.tv_time, "field 'mTvTime'");
    target.mIvIntruder = finder.castView((View) finder.findRequiredView(source, R.id.iv_intruder, "field 'mIvIntruder'"), R.id.iv_intruder, "field 'mIvIntruder'");
    target.mIvLockApp = finder.castView((View) finder.findRequiredView(source, R.id.iv_lock_app, "field 'mIvLockApp'"), R.id.iv_lock_app, "field 'mIvLockApp'");
    target.mLlIntruder = finder.castView((View) finder.findRequiredView(source, R.id.ll_intruder, "field 'mLlIntruder'"), R.id.ll_intruder, "field 'mLlIntruder'");
    target.mIvDelete = finder.castView((View) finder.findRequiredView(source, R.id.iv_delete, "field 'mIvDelete'"), R.id.iv_delete, "field 'mIvDelete'");
  }

  @Override public void unbind(T target) {
    target.mIvBack = null;
    target.mTvTitle = null;
    target.mTvLockApp = null;
    target.mTvTime = null;
    target.mIvIntruder = null;
    target.mIvLockApp = null;
    target.mLlIntruder = null;
    target.mIvDelete = null;
  }
}
