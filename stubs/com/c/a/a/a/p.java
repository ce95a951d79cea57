// Stand-in for the Samsung rich-notification SDK (device feature, not rebuilt): SrnRichNotification, its
// id, templates and buttons.
package com.c.a.a.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class p {

    int notificationId;
    com.c.a.a.a.b.d primaryTemplate;
    com.c.a.a.a.b.c secondaryTemplate;
    final List<com.c.a.a.a.a.a_2> actions = new ArrayList<com.c.a.a.a.a.a_2>();

    public p(Context context) {
    }

    /** the app's id of the notification */
    public void a(int id) {
        notificationId = id;
    }

    /** setPrimaryTemplate */
    public void a(com.c.a.a.a.b.d template) {
        primaryTemplate = template;
    }

    /** setSecondaryTemplate */
    public void a(com.c.a.a.a.b.c template) {
        secondaryTemplate = template;
    }

    /** addAction */
    public void a(com.c.a.a.a.a.a_2 action) {
        actions.add(action);
    }
}
