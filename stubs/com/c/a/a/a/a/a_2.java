// Stand-in for the Samsung rich-notification SDK (device feature, not rebuilt): SrnHostAction, a button
// that starts something on the phone.
package com.c.a.a.a.a;

import com.c.a.a.a.j;
import com.c.a.a.a.m;

public class a_2 {

    final String label;
    m icon;
    String toast;
    j callbackIntent;

    public a_2(String label) {
        this.label = label;
    }

    /** setIcon */
    public void a(m icon) {
        this.icon = icon;
    }

    /** setToast */
    public void a(String toast) {
        this.toast = toast;
    }

    /** setCallbackIntent */
    public void a(j callbackIntent) {
        this.callbackIntent = callbackIntent;
    }
}
