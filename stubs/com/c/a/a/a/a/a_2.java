// Stand-in for the Samsung rich-notification SDK (device feature, not rebuilt): SrnHostAction, a button
// that starts something on the phone.
package com.c.a.a.a.a;

import com.c.a.a.a.j;
import com.c.a.a.a.m;

public class a_2 {

    public a_2(String label) {
    }

    /** setIcon */
    public void a(m icon) {
    }

    /** setToast */
    public void a(String toast) {
    }

    /** setCallbackIntent */
    public void a(j callbackIntent) {
    }
}
