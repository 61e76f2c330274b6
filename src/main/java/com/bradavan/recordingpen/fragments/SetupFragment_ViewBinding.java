/*
 * Connects a SetupFragment to the views in its layout. The constructor finds each required view by
 * id, checks its type, and stores it in the matching field. It also gives tv_add a debouncing
 * click listener that calls onViewClicked. unbind clears those fields and the click listener, and
 * a second call throws IllegalStateException.
 */
package com.bradavan.recordingpen.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bradavan.recordingpen.R;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

public class SetupFragment_ViewBinding implements Unbinder {
  private SetupFragment target;

  private View tvAddView;

  @UiThread
  public SetupFragment_ViewBinding(final SetupFragment target, View source) {
    this.target = target;

    View view;
    // The message names both the field and the click method, so a missing view reports both uses.
    view = Utils.findRequiredView(source, R.id.tv_add, "field 'mTvAdd' and method 'onViewClicked'");
    target.mTvAdd = Utils.castView(view, R.id.tv_add, "field 'mTvAdd'", TextView.class);
    // The view is kept so unbind can remove the listener even after the field has been cleared.
    tvAddView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    target.mIvSetupAd = Utils.findRequiredViewAsType(source, R.id.iv_setupad, "field 'mIvSetupAd'", ImageView.class);
    target.mRvSetup = Utils.findRequiredViewAsType(source, R.id.rv_setup, "field 'mRvSetup'", SwipeMenuRecyclerView.class);
    target.mRlNoStup = Utils.findRequiredViewAsType(source, R.id.rl_nostup, "field 'mRlNoStup'", RelativeLayout.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeLayout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SetupFragment target = this.target;
    // Clearing target first makes any later unbind fail here instead of acting twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvAdd = null;
    target.mIvSetupAd = null;
    target.mRvSetup = null;
    target.mRlNoStup = null;
    target.mSwipeRefreshLayout = null;

    // Removing the listener drops the last reference from the view back to the fragment.
    tvAddView.setOnClickListener(null);
    tvAddView = null;
  }
}
