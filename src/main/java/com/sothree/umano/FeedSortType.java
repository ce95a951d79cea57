/*
 * The two feed orderings. UmanoApplication saves the chosen one by name and falls back to
 * RECOMMENDED.
 */
package com.sothree.umano;

public enum FeedSortType {
    RECOMMENDED,
    RECENT
}
