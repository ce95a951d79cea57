// Stand-in for the Samsung rich-notification SDK (device feature, not rebuilt): the standard primary
// template: title, colour and image.
package com.c.a.a.a.b;

import com.c.a.a.a.m;

public class d {

    final e headerSize;
    String title;
    int backgroundColor;
    m image;

    public d(e headerSize) {
        this.headerSize = headerSize;
    }

    /** setTitle */
    public void a(String title) {
        this.title = title;
    }

    /** setBackgroundColor */
    public void a(int color) {
        this.backgroundColor = color;
    }

    /** setBackgroundImage */
    public void a(m image) {
        this.image = image;
    }
}
