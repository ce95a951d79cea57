// Stand-in for the Samsung rich-notification SDK (device feature, not rebuilt): the standard secondary
// template: title, body, colour and small icon.
package com.c.a.a.a.b;

import com.c.a.a.a.m;

public class c {

    public c() {
    }

    /** setTitle */
    public void a(String title) {
    }

    /** setBody */
    public void b(String body) {
    }

    /** setBackgroundColor */
    public void a(int color) {
    }

    /** setSmallIcon */
    public void a(m icon, String text) {
    }
}
