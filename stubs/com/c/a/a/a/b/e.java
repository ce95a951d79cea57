// Stand-in for the Samsung rich-notification SDK (device feature, not rebuilt): the header size of a
// template.
package com.c.a.a.a.b;

public enum e {
    MEDIUM
}
