// Stand-in for the DragSortListView fork (no served build has the members the app calls): DragListener, told when a
// drag starts or ends and when the dragged row moves over another place.
package com.mobeta.android.dslv;

public interface j {

    /** The drag state: 0 none, 1 dragging. */
    void a(int state);

    /** drag: the dragged row is now over position to (positions count no header) */
    void a(int from, int to);
}
