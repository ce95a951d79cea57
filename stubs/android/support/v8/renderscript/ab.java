// Stand-in for RenderScript support (renderer, not rebuilt): ScriptIntrinsicBlur. The stand-in
// renders no blur: forEach copies the input's pixels to the output.
package android.support.v8.renderscript;

public class ab {

    private a_2 input;

    private ab() {
    }

    /** create */
    public static ab a(RenderScript rs, g element) {
        return new ab();
    }

    /** setInput */
    public void a(a_2 input) {
        this.input = input;
    }

    /** setRadius: no blur is rendered, so the radius changes nothing. */
    public void a(float radius) {
    }

    /** forEach */
    public void b(a_2 output) {
        System.arraycopy(input.pixels, 0, output.pixels, 0, Math.min(input.pixels.length, output.pixels.length));
    }
}
