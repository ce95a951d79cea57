package com.sothree.umano.widgets;

import android.view.ViewGroup;

/**
 * Layout params of a FlowLayout child: the space kept after it on its line and below its row.
 * The child's own size comes from its measure, so width and height are not used.
 */
public class FlowLayoutParams extends ViewGroup.LayoutParams {
    public final int horizontalMargin;
    public final int verticalMargin;

    public FlowLayoutParams(int horizontalMargin, int verticalMargin) {
        super(0, 0);
        this.horizontalMargin = horizontalMargin;
        this.verticalMargin = verticalMargin;
    }

    public FlowLayoutParams(ViewGroup.LayoutParams source) {
        super(source);
        // Params of another kind carry no spacing: they get the default of one pixel each way.
        boolean flow = source instanceof FlowLayoutParams;
        this.horizontalMargin = flow ? ((FlowLayoutParams) source).horizontalMargin : 1;
        this.verticalMargin = flow ? ((FlowLayoutParams) source).verticalMargin : 1;
    }
}
