// Stand-in for RenderScript support (renderer, not rebuilt): Allocation, the pixels a script
// works on.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class a_2 {

    private final Type type;
    final int[] pixels;

    private a_2(Type type) {
        this.type = type;
        this.pixels = new int[type.width * type.height];
    }

    /** createFromBitmap */
    public static a_2 a(RenderScript rs, Bitmap bitmap, c mipmaps, int usage) {
        a_2 allocation = new a_2(new Type(bitmap.getWidth(), bitmap.getHeight()));
        bitmap.getPixels(allocation.pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return allocation;
    }

    /** createTyped */
    public static a_2 a(RenderScript rs, Type type) {
        return new a_2(type);
    }

    /** getType */
    public Type a() {
        return type;
    }

    /** copyTo: into a mutable bitmap of the same size; another one keeps its pixels. */
    public void a(Bitmap bitmap) {
        if (bitmap.isMutable() && bitmap.getWidth() == type.width && bitmap.getHeight() == type.height) {
            bitmap.setPixels(pixels, 0, type.width, 0, 0, type.width, type.height);
        }
    }
}
