/*
 * Lists the kinds of change an observable list can report.
 */
package com.sothree.umano.data;

public enum ListChangeType {
    ADD,
    REMOVE,
    MOVE,
    CLEAR,
    CLEAR_LISTENED,
    REVERSE_ORDER
}
