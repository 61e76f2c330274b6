/*
 * Connects CombineActivity's fields and click handling to its layout views. The constructor looks
 * up each view by id, assigns the fields and sends clicks on both buttons to onViewClicked, which
 * tells them apart by view id. unbind clears the fields and listeners and can run only once.
 */
package com.bradavan.recordingpen.activitys;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bradavan.recordingpen.R;

public class CombineActivity_ViewBinding implements Unbinder {
  private CombineActivity target;

  /**
   * Kept so unbind can remove the click listener from the combine view; the next field does the
   * same for the cancel view.
   */
  private View view2131689712;

  private View view2131689677;

  @UiThread
  public CombineActivity_ViewBinding(CombineActivity target) {
    // Binds against the window's decor view, so the layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CombineActivity_ViewBinding(final CombineActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.tv_combine, "field 'mTvCombine' and method 'onViewClicked'");
    target.mTvCombine = Utils.castView(view, R.id.tv_combine, "field 'mTvCombine'", TextView.class);
    view2131689712 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_cancle, "field 'mTvCancle' and method 'onViewClicked'");
    target.mTvCancle = Utils.castView(view, R.id.tv_cancle, "field 'mTvCancle'", TextView.class);
    view2131689677 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewClicked(clickedView);
      }
    });
    target.mRvSong = Utils.findRequiredViewAsType(source, R.id.rv_song, "field 'mRvSong'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CombineActivity target = this.target;
    // A second call finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvCombine = null;
    target.mTvCancle = null;
    target.mRvSong = null;

    view2131689712.setOnClickListener(null);
    view2131689712 = null;
    view2131689677.setOnClickListener(null);
    view2131689677 = null;
  }
}
