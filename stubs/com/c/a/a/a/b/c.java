// Stand-in for the Samsung rich-notification SDK (device feature, not rebuilt): the standard secondary
// template: title, body, colour and small icon.
package com.c.a.a.a.b;

import com.c.a.a.a.m;

public class c {

    String title;
    String body;
    int backgroundColor;
    m smallIcon;
    String smallIconText;

    public c() {
    }

    /** setTitle */
    public void a(String title) {
        this.title = title;
    }

    /** setBody */
    public void b(String body) {
        this.body = body;
    }

    /** setBackgroundColor */
    public void a(int color) {
        this.backgroundColor = color;
    }

    /** setSmallIcon */
    public void a(m icon, String text) {
        this.smallIcon = icon;
        this.smallIconText = text;
    }
}
