// Stand-in for the PagerSlidingTabStrip fork (no served build has the members the app calls): IconTabProvider, an
// adapter whose tabs carry an icon.
package com.astuetz.viewpager.extensions;

public interface d {

    /** getPageIconResId: the icon of the page's tab, -1 for none */
    int a(int position);
}
