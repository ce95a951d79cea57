/*
 * Places children left to right and starts a new row when the next child would pass the right
 * edge. onMeasure measures each visible child, counts row breaks and stores the tallest child
 * height plus its vertical margin as one shared row height. onLayout repeats the same breaking
 * rule and steps each new row down by that stored height, so measure must run before layout.
 * Children's layout params are forced to FlowLayoutParams.
 */
package com.sothree.umano.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A Layout where the views are positioned in a flow-like mode: one after the
 * other, matching available width. When there is no enough room for a view in
 * the current line, the flow continues in the next line.
 */
public class FlowLayout extends ViewGroup {
    /**
     * Line height computed during measure and used during layout.
     */
    private int lineHeight;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int childCount = getChildCount();
        int lineHeight = 0;
        
        // Expects a bounded width, since every wrap test compares against widthSize.
        assert widthMode != MeasureSpec.UNSPECIFIED;
        
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int wraps = 0;
        // Children get an AT_MOST height limit only when this layout is AT_MOST; for EXACTLY and
        // UNSPECIFIED they are measured with no height limit.
        if (heightMode == MeasureSpec.AT_MOST) {
        	heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
        }else {
        	heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        for (int i = 0; i < childCount; i++) {
        	View view = this.getChildAt(i);
            if (view.getVisibility() != GONE) {
            	FlowLayoutParams lp = (FlowLayoutParams)view.getLayoutParams();
            	view.measure(View.MeasureSpec.makeMeasureSpec(widthSize, View.MeasureSpec.AT_MOST), heightMeasureSpec);
            	int childw = view.getMeasuredWidth();
                lineHeight = Math.max(lineHeight, view.getMeasuredHeight() + lp.verticalMargin);
                // Example: widthSize 300, no padding, three children 100 wide with
                // horizontalMargin 10: offsets 0 and 110 fit, the third gives 220 + 100 = 320 >
                // 300, so it wraps and wraps becomes 1.
                if (paddingLeft + childw > widthSize) {
                	paddingLeft = getPaddingLeft();
                	wraps++;
                }
                paddingLeft += childw + lp.horizontalMargin;
            }
        }
        // Every row gets the same height, so in the example above the content height is top
        // padding + 2 * lineHeight.
        paddingTop += wraps * lineHeight;
        this.lineHeight = lineHeight;
        // UNSPECIFIED reports the content height, AT_MOST reports the content height capped at
        // heightSize, and EXACTLY reports heightSize.
        setMeasuredDimension(widthSize, 
        		heightMode == MeasureSpec.UNSPECIFIED ? paddingTop + lineHeight :
						heightMode == MeasureSpec.AT_MOST && paddingTop + lineHeight < heightSize ? paddingTop + lineHeight :
							heightSize);
    }

    /* (non-Javadoc)
     * @see android.view.ViewGroup#generateDefaultLayoutParams()
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
    	return new FlowLayoutParams(1, 1);
    }
    
    /* (non-Javadoc)
     * @see android.view.ViewGroup#generateLayoutParams(android.view.ViewGroup.LayoutParams)
     */
    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
    	return new FlowLayoutParams(p);
    }
    
    /* (non-Javadoc)
     * @see android.view.ViewGroup#checkLayoutParams(android.view.ViewGroup.LayoutParams)
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
    	// Returning false makes the ViewGroup convert a child's params through
    	// generateLayoutParams(LayoutParams), so the casts in onMeasure and onLayout hold.
    	return p instanceof FlowLayoutParams && super.checkLayoutParams(p);
    }

    /* (non-Javadoc)
     * @see android.view.ViewGroup#generateLayoutParams(android.util.AttributeSet)
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attributeSet) {
    	// XML attributes are ignored; inflated children get the same defaults as
    	// generateDefaultLayoutParams.
    	return new FlowLayoutParams(1, 1);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int maxWidth = r - l;
        int xPos = getPaddingLeft();
        int yPos = getPaddingTop();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            FlowLayoutParams lp = (FlowLayoutParams)child.getLayoutParams();
            // Same wrap test as onMeasure, but against r - l; yPos advances by the row height
            // stored during measure rather than by this child's own height.
            if (xPos + w > maxWidth) {
                xPos = getPaddingLeft();
                yPos += this.lineHeight;
            }
            child.layout(xPos, yPos, xPos + w, yPos + h);
            xPos += w + lp.horizontalMargin;
        }
    }
    
}
