// Stand-in for the Samsung rich-notification SDK (device feature, not rebuilt): SsdkUnsupportedException,
// thrown where the device lacks the feature.
package com.c.a.a;

public class a_2 extends Exception {

    public a_2(String message) {
        super(message);
    }
}
