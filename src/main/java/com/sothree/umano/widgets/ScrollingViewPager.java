/*
 * A ViewPager whose private scroller is replaced by reflection with a DurationScroller, and which
 * keeps parent views from taking a gesture it has claimed.
 */
package com.sothree.umano.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class ScrollingViewPager extends ViewPager {

    int scrollDuration = -1;

    public ScrollingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        replaceScroller();
    }

    private void replaceScroller() {
        try {
            // If either private field is missing or inaccessible, the exception is printed and the
            // default scroller stays in place.
            Field defaultScroller = ViewPager.class.getDeclaredField("mScroller");
            defaultScroller.setAccessible(true);

            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);

            Scroller scroller = new DurationScroller(this, getContext(), (Interpolator)interpolator.get(null));
            defaultScroller.set(this, scroller);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = super.onInterceptTouchEvent(ev);

        if (result) {
            // Stops an enclosing scroll view from taking over the rest of a swipe the pager has
            // intercepted.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        return result;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Records 1000 for smooth scrolls and -1 otherwise, before paging starts.
        scrollDuration = smoothScroll ? 1000 : -1;
        super.setCurrentItem(item, smoothScroll);
    }
}
