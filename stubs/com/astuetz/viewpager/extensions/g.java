// Stand-in for the PagerSlidingTabStrip fork (no served build has the members the app calls): an adapter told of taps
// on its tabs.
package com.astuetz.viewpager.extensions;

public interface g {

    /** The tab of another page was tapped. */
    void b(int position);

    /** The tab of the current page was tapped again. */
    void c(int position);
}
