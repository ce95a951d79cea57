/*
 * Cross-fades two views with 100 ms framework fade animations, each ending in the given show or
 * hide listener.
 */
package com.sothree.umano.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class ViewFadeUtils {
    
    public static void crossFade(Context c, View fadeOut, View fadeIn) {
        // A view already VISIBLE gets no fade-in.
        if (fadeIn.getVisibility() != View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(c, android.R.anim.fade_in);
            // Overrides the duration set in the framework fade resource.
            anim.setDuration(100);
            anim.setAnimationListener(new ShowViewListener(fadeIn));
            fadeIn.startAnimation(anim);
        }
        // A view already GONE gets no fade-out, but an INVISIBLE view still fades out.
        if (fadeOut.getVisibility() != View.GONE) {
            Animation anim = AnimationUtils.loadAnimation(c, android.R.anim.fade_out);
            anim.setDuration(100);
            anim.setAnimationListener(new HideViewListener(fadeOut));
            fadeOut.startAnimation(anim);
        }
    }
}
