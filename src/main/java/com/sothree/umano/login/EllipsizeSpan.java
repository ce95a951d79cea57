package com.sothree.umano.login;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.LineBackgroundSpan;
import android.text.style.ReplacementSpan;

/**
 * Draws its text on one line and cuts it off with an ellipsis when it would run past the right
 * edge of the canvas clip.
 */
public class EllipsizeSpan extends ReplacementSpan implements LineBackgroundSpan {

    int clipLeft = 0;
    int clipRight = 0;

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom, CharSequence text,
            int start, int end, int lineNumber) {
        // Records the clip bounds for getSize and draw. Until the first background pass both are
        // 0, so the span reports width 0.
        Rect rect = new Rect();
        canvas.getClipBounds(rect);
        clipLeft = rect.left;
        clipRight = rect.right;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return clipRight - clipLeft;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int textWidth = (int) Math.ceil(paint.measureText(text, start, end));
        int availWidth = clipRight;

        // Example: x=10, clipRight=100, textWidth=80 draws in full; textWidth=95 gets cut.
        if (textWidth + x < availWidth) {
            canvas.drawText(text, start, end, x, y, paint);
        } else {
            float ellipsisWidth = paint.measureText("…");
            // breakText counts the characters that fit in the room left after the ellipsis. Adding
            // start turns that count into an end index.
            int i = paint.breakText(text, start, end, true, availWidth - x - ellipsisWidth, null) + start;
            canvas.drawText(text, start, i, x, y, paint);
            canvas.drawText("…", x + paint.measureText(text, start, i), y, paint);
        }
    }
}
