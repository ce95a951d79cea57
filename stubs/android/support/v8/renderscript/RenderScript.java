// Stand-in for RenderScript support (renderer, not rebuilt): the context of the scripts. The stand-in
// renders nothing: its blur hands the picture back as it got it.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    /** create */
    public static RenderScript a(Context context) {
        return new RenderScript();
    }

    /** destroy */
    public void e() {
    }
}
