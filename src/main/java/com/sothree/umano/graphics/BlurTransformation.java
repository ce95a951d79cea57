/*
 * Picasso transformation that, while its context is still alive, passes the source bitmap and the
 * configured radius through RenderScript calls and returns the resulting bitmap. If the context
 * has been collected, the source is returned untouched.
 */
package com.sothree.umano.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.a_2;
import android.support.v8.renderscript.ab;
import android.support.v8.renderscript.c;
import android.support.v8.renderscript.g;

import com.squareup.picasso.Transformation;

import java.lang.ref.WeakReference;

public class BlurTransformation implements Transformation {

    /**
     * A weak reference, so a cached transformation does not keep the context alive; once the
     * context is gone, transform returns its input.
     */
    private WeakReference<Context> contextRef;
	private final int radius;
	
	public BlurTransformation(Context context, int radius) {
        this.contextRef = new WeakReference<Context>(context);
		this.radius = radius;
	}

    @Override
    public Bitmap transform(Bitmap source) {
        Context context = contextRef.get();
        if (context != null) {
            Bitmap blurred = Bitmap.createBitmap(source);
            RenderScript rs = RenderScript.a(context);
            a_2 input = a_2.a(rs, source, c.MIPMAP_FULL, 128);
            a_2 output = a_2.a(rs, input.a());
            ab blur = ab.a(rs, g.g(rs));
            blur.a(input);
            blur.a(radius);
            blur.b(output);
            output.a(blurred);

            // createBitmap may return the source object itself, so the source is recycled only
            // when a separate bitmap was produced; Picasso expects a transformation that returns a
            // new bitmap to recycle its input.
            if (blurred != source) {
                source.recycle();
            }

            rs.e();

            return blurred;
        } else {
            return source;
        }
    }

    @Override
    public String key() {
        // The radius is part of the key, so Picasso caches results for different radii separately.
        return "blur" + radius;
    }
}
