// Stand-in for the Samsung rich-notification SDK (device feature, not rebuilt): SrnRichNotification, its
// id, templates and buttons.
package com.c.a.a.a;

import android.content.Context;

public class p {

    public p(Context context) {
    }

    /** the app's id of the notification */
    public void a(int id) {
    }

    /** setPrimaryTemplate */
    public void a(com.c.a.a.a.b.d template) {
    }

    /** setSecondaryTemplate */
    public void a(com.c.a.a.a.b.c template) {
    }

    /** addAction */
    public void a(com.c.a.a.a.a.a_2 action) {
    }
}
