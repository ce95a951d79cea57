// Stand-in for the PagerSlidingTabStrip fork (no served build has the members the app calls): a row
// of tabs, one for each page of its pager or adapter, with the page title and the icon or count set
// on it. The current tab is underlined in the indicator colour, the others are dimmed. Tapping a
// tab tells an adapter that implements g, then selects the page.
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private final SparseIntArray icons = new SparseIntArray();
    private final SparseIntArray counts = new SparseIntArray();
    private ViewPager pager;
    private PagerAdapter adapter;
    private ViewPager.OnPageChangeListener delegatePageListener;
    private int currentPosition;
    private int textSize;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // This only forwards the scroll offset. The public PagerSlidingTabStrip slides its
            // indicator between tabs as the pager scrolls. Here the underline stays put until
            // onPageSelected calls select, and then it jumps.
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            select(position);
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    };

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics());
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics());
        indicatorPaint.setColor(0xff666666);
    }

    /** Binds the strip to a pager (and its adapter), or to an adapter alone. */
    public void a(ViewPager pager, PagerAdapter adapter) {
        if (this.pager != null) {
            this.pager.removeOnPageChangeListener(pageListener);
        }
        this.pager = pager;
        this.adapter = pager != null ? pager.getAdapter() : adapter;
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
            currentPosition = pager.getCurrentItem();
        }
        a();
    }

    /** notifyDataSetChanged: builds a tab for each page again. */
    public void a() {
        tabsContainer.removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int position = 0; position < count; position++) {
            final int tabPosition = position;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tapped(tabPosition);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            updateTab(position);
        }
        select(currentPosition);
    }

    /** Sets the icon (a drawable resource) or the count (0 shows none) of a tab; a negative value clears its icon. */
    public void a(int position, int value) {
        if (value >= 0x01000000) {
            icons.put(position, value);
        } else if (value < 0) {
            icons.delete(position);
        } else {
            counts.put(position, value);
        }
        updateTab(position);
    }

    public void setCurrentItem(int position) {
        if (pager != null) {
            pager.setCurrentItem(position);
        }
        select(position);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    /** In pixels. */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        for (int position = 0; position < tabsContainer.getChildCount(); position++) {
            updateTab(position);
        }
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setIndicatorColorResource(int resId) {
        setIndicatorColor(getResources().getColor(resId));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab != null) {
            // Only the indicator under the current tab is drawn. The public PagerSlidingTabStrip
            // also draws a thin underline across the whole strip and dividers between its tabs.
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
        }
    }

    private void tapped(int position) {
        if (adapter instanceof g) {
            if (position == currentPosition) {
                ((g) adapter).c(position);
            } else {
                ((g) adapter).b(position);
            }
        }
        setCurrentItem(position);
    }

    private void select(int position) {
        currentPosition = position;
        for (int n = 0; n < tabsContainer.getChildCount(); n++) {
            View tab = tabsContainer.getChildAt(n);
            tab.setSelected(n == position);
            tab.setAlpha(n == position ? 1f : 0.6f);
        }
        View tab = tabsContainer.getChildAt(position);
        if (tab != null && tab.getWidth() > 0) {
            smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
        }
        invalidate();
    }

    private void updateTab(int position) {
        if (!(tabsContainer.getChildAt(position) instanceof TextView) || adapter == null) {
            return;
        }
        TextView tab = (TextView) tabsContainer.getChildAt(position);
        CharSequence title = adapter.getPageTitle(position);
        StringBuilder text = new StringBuilder(title == null ? "" : title);
        if (counts.get(position) > 0) {
            text.append(text.length() > 0 ? "  " : "").append(counts.get(position));
        }
        tab.setText(text);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        int icon = icons.get(position, adapter instanceof d ? ((d) adapter).a(position) : 0);
        tab.setCompoundDrawablesWithIntrinsicBounds(icon > 0 ? icon : 0, 0, 0, 0);
    }
}
