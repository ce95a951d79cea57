// Stand-in for the DragSortListView fork (no served build has the members the app calls): the listener of a long
// press on a row.
package com.mobeta.android.dslv;

public interface c {

    /** A row was long-pressed; the position counts no header. */
    void a(int position);
}
