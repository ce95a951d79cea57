/*
 * Drives the startup screen's background cross-fade and page indicator from pager scroll events.
 * lastPage holds the page a drag started from. It is reloaded from the pager whenever scrolling
 * settles, and -1 means it has not settled yet. During a drag, the revealed page's image takes the
 * scroll offset as its alpha.
 */
package com.sothree.umano.activities;

import android.annotation.SuppressLint;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.sothree.umano.util.MixpanelTracker;

class StartupPageChangeListener implements ViewPager.OnPageChangeListener {
    final StartupActivity activity;
    private int lastPage;

    public StartupPageChangeListener(StartupActivity startupActivity) {
        this.activity = startupActivity;
        this.lastPage = -1;
    }

    @Override
    public void onPageSelected(int i) {
    }

    // Cross-fades the background images while the pager scrolls.
    @Override
    @SuppressLint("NewApi")
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The first scroll callback before any idle state runs the settle logic to seed lastPage
        // and the image alphas.
        if (this.lastPage == -1) {
            onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        } else {
            // Keeps lastPage at position or position + 1 during fast swipes: lastPage 1 with
            // position 2 becomes 2, and lastPage 3 with position 1 becomes 2.
            if (position > this.lastPage) {
                this.lastPage = position;
            }
            if (position < this.lastPage - 1) {
                this.lastPage = position + 1;
            }
            // Swiping forward: on page 1 with offset 0.3, child 2 of imagesLayout gets alpha 0.3,
            // and leaving page 2 toward page 3 hides the indicator.
            if (this.lastPage == position) {
                ImageView image = (ImageView) this.activity.imagesLayout.getChildAt(position + 1);
                if (image != null) {
                    image.setAlpha(positionOffset);
                }
                if (position == 2 && positionOffset > 0.0f && this.activity.pageIndicator.getVisibility() == View.VISIBLE) {
                    this.activity.pageIndicator.setVisibility(View.INVISIBLE);
                }
            } else if (this.lastPage > position) {
                ImageView image = (ImageView) this.activity.imagesLayout.getChildAt(this.lastPage);
                if (image != null) {
                    image.setAlpha(positionOffset);
                }
                ImageView previousImage = (ImageView) this.activity.imagesLayout.getChildAt(position);
                if (previousImage != null) {
                    previousImage.setAlpha(1.0f);
                }
                if (position == 2 && this.activity.pageIndicator.getVisibility() == View.INVISIBLE) {
                    this.activity.pageIndicator.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // Only the current page's image stays opaque. Page 3 hides the indicator, and pages 1
            // to 3 each record a view event, with none for page 0.
            this.lastPage = this.activity.viewPager.getCurrentItem();
            for (int idx = 0; idx < this.activity.pagerAdapter.getCount(); idx++) {
                ImageView image = (ImageView) this.activity.imagesLayout.getChildAt(idx);
                if (image != null) {
                    image.setAlpha(idx == this.lastPage ? 1.0f : 0.0f);
                }
            }
            if (this.lastPage == 3) {
                this.activity.pageIndicator.setVisibility(View.INVISIBLE);
            } else {
                this.activity.pageIndicator.setVisibility(View.VISIBLE);
            }
            switch (this.lastPage) {
                case 1:
                    MixpanelTracker.getInstance(this.activity).track("login.page_1");
                    return;
                case 2:
                    MixpanelTracker.getInstance(this.activity).track("login.page_2");
                    return;
                case 3:
                    MixpanelTracker.getInstance(this.activity).track("login.page_3");
                    return;
                default:
                    return;
            }
        }
    }
}
