// Stand-in for the DragSortListView fork (no served build has the members the app calls): DropListener.
package com.mobeta.android.dslv;

public interface p {

    /** drop: the row at from was dropped at to (positions count no header) */
    void a_(int from, int to);
}
