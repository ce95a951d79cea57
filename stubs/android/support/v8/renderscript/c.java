// Stand-in for RenderScript support (renderer, not rebuilt): Allocation.MipmapControl.
package android.support.v8.renderscript;

public enum c {
    MIPMAP_FULL
}
