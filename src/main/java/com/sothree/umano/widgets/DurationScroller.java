package com.sothree.umano.widgets;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * The pager's scroller. A scroll takes the pager's scrollDuration when that is set (not -1), and
 * the duration the pager asks for otherwise.
 */
class DurationScroller extends Scroller {

    final ScrollingViewPager pager;

    DurationScroller(ScrollingViewPager pager, Context context, Interpolator interpolator) {
        super(context, interpolator);
        this.pager = pager;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, pager.scrollDuration != -1 ? pager.scrollDuration : duration);
    }
}
