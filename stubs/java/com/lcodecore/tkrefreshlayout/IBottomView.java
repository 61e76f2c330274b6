// Stand-in for IBottomView of com.lcodecore:twinklingrefreshlayout (not served by any registry): the footer a TwinklingRefreshLayout shows.
package com.lcodecore.tkrefreshlayout;

import android.view.View;

public interface IBottomView {

    /** The view shown at the bottom of the layout. */
    View getView();

    /** The list is being pulled up; fraction is 1 where a release starts loading. */
    void onPullingUp(float fraction);

    /** Loading has started. */
    void startAnim();

    /** Loading is over; the view is hidden next. */
    void onFinish();
}
