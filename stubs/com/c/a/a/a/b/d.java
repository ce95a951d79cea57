// Stand-in for the Samsung rich-notification SDK (device feature, not rebuilt): the standard primary
// template: title, colour and image.
package com.c.a.a.a.b;

import com.c.a.a.a.m;

public class d {

    public d(e headerSize) {
    }

    /** setTitle */
    public void a(String title) {
    }

    /** setBackgroundColor */
    public void a(int color) {
    }

    /** setBackgroundImage */
    public void a(m image) {
    }
}
