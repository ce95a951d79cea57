/*
 * Nine attribute indexes for the SlidingUpPanelLayout array. Each named constant, from 0 to 8, is
 * used exactly once, so every one of the nine array entries has a name. A value read at index
 * SlidingUpPanelLayout_anchorPoint (7) belongs to the array's eighth entry.
 */
package com.sothree.slidinguppanel.a;

public final class c {
    public static final int SlidingUpPanelLayout_anchorPoint = 7;
    public static final int SlidingUpPanelLayout_dragView = 5;
    public static final int SlidingUpPanelLayout_fadeColor = 3;
    public static final int SlidingUpPanelLayout_flingVelocity = 4;
    public static final int SlidingUpPanelLayout_initialState = 8;
    public static final int SlidingUpPanelLayout_overlay = 6;
    public static final int SlidingUpPanelLayout_panelHeight = 0;
    public static final int SlidingUpPanelLayout_paralaxOffset = 2;
    public static final int SlidingUpPanelLayout_shadowHeight = 1;
    /**
     * Entry order must stay in step with the index constants above; reordering it gives each name
     * another entry's value.
     */
    public static final int[] SlidingUpPanelLayout = {
            2130772094, 2130772095, 2130772096, 2130772097, 2130772098,
            2130772099, 2130772100, 2130772101, 2130772102};
}
