// Stand-in for the DragSortListView fork (no served build has the members the app calls): RemoveListener.
package com.mobeta.android.dslv;

public interface u {

    /** remove: the row at which was swiped away (positions count no header) */
    void a_(int which);
}
