// Stand-in for RenderScript support (renderer, not rebuilt): Element, the kind of a pixel.
package android.support.v8.renderscript;

public class g {

    private g() {
    }

    /** U8_4, four 8-bit channels */
    public static g g(RenderScript rs) {
        return new g();
    }
}
