/*
 * Fills the six view fields of PackageAddDialogActivity from its layout. bind requires every id to
 * be present, failing with a message that names the missing field, and casts each view to its
 * field type, so the ad container must be a FrameLayout and the scroll area a ScrollView.
 */
package com.brivanix.applock.activity.unlock;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivanix.applock.R;

public class PackageAddDialogActivity$$ViewBinder<T extends PackageAddDialogActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.mTvTitle = finder.castView((View) finder.findRequiredView(source, R.id.tv_title, "field 'mTvTitle'"), R.id.tv_title, "field 'mTvTitle'");
    target.mTvMessage = finder.castView((View) finder.findRequiredView(source, R.id.tv_message, "field 'mTvMessage'"), R.id.tv_message, "field 'mTvMessage'");
    target.mTvCancel = finder.castView((View) finder.findRequiredView(source, R.id.tv_cancel, "field 'mTvCancel'"), R.id.tv_cancel, "field 'mTvCancel'");
    target.mTvOk = finder.castView((View) finder.findRequiredView(source, R.id.tv_ok, "field 'mTvOk'"), R.id.tv_ok, "field 'mTvOk'");
    target.mAdView = finder.castView((View) finder.findRequiredView(source, R.id.ad_view, "field 'mAdView'"), R.id.ad_view, "field 'mAdView'");
    target.mSvAd = finder.castView((View) finder.findRequiredView(source, R.id.sv_ad, "field 'mSvAd'"), R.id.sv_ad, "field 'mSvAd'");
  }

  /**
   * Sets the same six fields back to null; the delayed ad runnable in the activity checks mAdView
   * for null before using it.
   */
  @Override public void unbind(T target) {
    target.mTvTitle = null;
    target.mTvMessage = null;
    target.mTvCancel = null;
    target.mTvOk = null;
    target.mAdView = null;
    target.mSvAd = null;
  }
}
