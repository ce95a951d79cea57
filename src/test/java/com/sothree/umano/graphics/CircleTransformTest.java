package com.sothree.umano.graphics;

import com.sothree.umano.Host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleTransformTest {

    @Test
    public void cropsTheCentreOfAWideImageToACircle() {
        // red left and right margins around a blue centre square of 40 x 40
        Bitmap source = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        for (int x = 20; x < 60; x++) {
            for (int y = 0; y < 40; y++) {
                source.setPixel(x, y, Color.BLUE);
            }
        }

        Bitmap circle = new CircleTransform().transform(source);

        assertEquals(40, circle.getWidth());
        assertEquals(40, circle.getHeight());
        assertEquals(Color.BLUE, circle.getPixel(20, 20));
        assertEquals(Color.BLUE, circle.getPixel(20, 1));
        assertEquals(Color.BLUE, circle.getPixel(1, 20));
        for (int[] corner : new int[][] {{0, 0}, {39, 0}, {0, 39}, {39, 39}, {4, 4}}) {
            assertEquals(0, Color.alpha(circle.getPixel(corner[0], corner[1])));
        }
        // Picasso requires a transformation to recycle the source it replaces
        assertTrue(source.isRecycled());
        // Picasso caches the result under the key: it must name the circle crop alone
        assertEquals("circle", new CircleTransform().key());
    }
}
