/*
 * Follows the clip pager of a MediaPlayerFragment, whose pages are ClipFragments, and moves their
 * offsets and the playback queue with it. lastPosition records the page the current scroll is
 * measured from; handleScroll uses it to pick the two pages that get horizontal offsets. When
 * scrolling settles, onPageScrollStateChanged reads the pager's current item, moves playback or
 * the loaded clip there if the queue position differs, and resetPage returns that page to offset
 * 1. applyOffset passes a vertical offset to the page at lastPosition.
 */
package com.sothree.umano.fragments;

import android.annotation.SuppressLint;
import android.support.v4.view.ViewPager;

import com.sothree.umano.UmanoApplication;
import com.sothree.umano.audio.CastPlaybackService;
import com.sothree.umano.audio.PlayerState;
import com.sothree.umano.audio.StreamingPlaybackService;

class PagerChangeListener implements ViewPager.OnPageChangeListener {
    final MediaPlayerFragment fragment;
    /**
     * Starts at -1 and is set by the constructor's handleScroll call, by resetPage and by each
     * idle settle.
     */
    private int lastPosition;

    /**
     * Starting from -1, handleScroll(pos, 0) raises lastPosition to pos when pos is 0 or more, and
     * gives page pos offset 1 and page pos + 1 offset 0.
     */
    public PagerChangeListener(MediaPlayerFragment mediaPlayerFragment, int pos) {
        fragment = mediaPlayerFragment;
        lastPosition = -1;
        handleScroll(pos, 0f);
    }

    @Override
    public void onPageSelected(int position) {
        if (fragment.getActivity() == null) {}
    }

    /**
     * While lastPosition is still -1, a scroll event settles state through the idle handler
     * instead of offsetting pages.
     */
    @Override
    @SuppressLint("NewApi")
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        if (lastPosition == -1) {
            onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        }
        else {
            handleScroll(position, offset);
        }
    }

    // Keeps the horizontal offsets of the pages around the scroll position in step with the pager
    public void handleScroll(int position, float offset) {
        // The two clamps keep lastPosition at position or position + 1. Forward from page 3,
        // position stays 3 while offset grows, so page 3 gets 1 + offset and page 4 gets offset;
        // backward from 3, position is 2 with offset falling from 1, and pages 2 and 3 get the
        // same formulas. A jump from 5 to position 2 resets lastPosition to 3.
        if (position > lastPosition) {
            lastPosition = position;
        }

        if (position < lastPosition - 1) {
            lastPosition = position + 1;
        }

        // Since lastPosition is position or position + 1, both branches offset pages position and
        // position + 1.
        if (lastPosition == position) {
            ClipFragment fromPage = fragment.pagerAdapter.getFragment(position);
            ClipFragment toPage = fragment.pagerAdapter.getFragment(position + 1);
            if (fromPage != null) {
                fromPage.setHorizontalOffset(1f + offset);
            }
            if (toPage != null) {
                toPage.setHorizontalOffset(offset);
            }
        } else if (lastPosition > position) {
            ClipFragment fromPage = fragment.pagerAdapter.getFragment(position);
            ClipFragment toPage = fragment.pagerAdapter.getFragment(lastPosition);
            if (fromPage != null) {
                fromPage.setHorizontalOffset(1f + offset);
            }
            if (toPage != null) {
                toPage.setHorizontalOffset(offset);
            }
        }
    }

    /**
     * Records pos as the start page and gives it offset 1, the value handleScroll assigns to a
     * page at offset 0.
     */
    public void resetPage(int pos) {
        lastPosition = pos;
        ClipFragment fromPage = fragment.pagerAdapter.getFragment(pos);
        if (fromPage != null) {
            fromPage.setHorizontalOffset(1f);
        }
    }

    /**
     * The vertical offset goes only to the page at lastPosition.
     */
    public void applyOffset(float offset) {
        ClipFragment fromPage = fragment.pagerAdapter.getFragment(lastPosition);
        if (fromPage != null) {
            fromPage.setVerticalOffset(offset);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Acts only on the idle state, and only with an attached activity and an existing pager.
        if (state == ViewPager.SCROLL_STATE_IDLE && fragment.getActivity() != null && fragment.clipPager != null) {
            lastPosition = fragment.clipPager.getCurrentItem();
            // When the settled page differs from the queue position: if audio is playing or
            // buffering it skips there; otherwise it loads the clip and, if a playback service is
            // running, stops the clip that service holds, so the next play starts this page.
            if (((UmanoApplication) fragment.getActivity().getApplication()).getCurrentQueuePosition() != fragment.clipPager.getCurrentItem()) {
                if (fragment.playbackController != null && (fragment.playbackController.getPlaybackState() == PlayerState.PLAYING || fragment.playbackController.getPlaybackState() == PlayerState.BUFFERING)) {
                    fragment.playbackController.playQueuePosition(fragment.clipPager.getCurrentItem());
                } else {
                    fragment.loadClipAt(fragment.clipPager.getCurrentItem());
                    if (fragment.playbackController != null && (StreamingPlaybackService.running || CastPlaybackService.running)) {
                        fragment.playbackController.stop(false);
                    }
                }
            }
            resetPage(lastPosition);
        }
    }
}
