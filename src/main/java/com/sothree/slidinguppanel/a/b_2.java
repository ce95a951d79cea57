/*
 * Two integer constants, above_shadow and below_shadow, each assigned once in a static
 * initializer.
 */
package com.sothree.slidinguppanel.a;

public final class b_2 {
    public static final int above_shadow;
    public static final int below_shadow;

    static {
        above_shadow = 2130837555;
        below_shadow = 2130837571;
    }
}
