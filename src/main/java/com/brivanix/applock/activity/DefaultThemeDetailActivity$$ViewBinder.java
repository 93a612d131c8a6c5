/*
 * Binds the four views of DefaultThemeDetailActivity into its fields by resource id, and clears
 * them again on unbind. The text passed with each lookup names the field in the error raised when
 * a required view is missing or has the wrong type.
 */
package com.brivanix.applock.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivanix.applock.R;
import com.brivanix.applock.view.MyViewPager;

public class DefaultThemeDetailActivity$$ViewBinder<T extends DefaultThemeDetailActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.vp, "field 'mVp'");
    target.mVp = finder.castView(view, R.id.vp, "field 'mVp'");
    view = finder.findRequiredView(source, R.id.progress, "field 'mProgress'");
    target.mProgress = finder.castView(view, R.id.progress, "field 'mProgress'");
    view = finder.findRequiredView(source, R.id.apply, "field 'mApply'");
    target.mApply = finder.castView(view, R.id.apply, "field 'mApply'");
    view = finder.findRequiredView(source, R.id.download, "field 'mDownload'");
    target.mDownload = finder.castView(view, R.id.download, "field 'mDownload'");
  }

  /**
   * Sets every bound field to null, so the activity no longer holds its views after unbinding.
   */
  @Override public void unbind(T target) {
    target.mVp = null;
    target.mProgress = null;
    target.mApply = null;
    target.mDownload = null;
  }
}
