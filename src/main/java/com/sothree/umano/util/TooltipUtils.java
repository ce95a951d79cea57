package com.sothree.umano.util;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Class for view tooltips. Provides click and long click listeners.
 */
public class TooltipUtils {
	
	/**
	 * Replaces any existing click listener. The tooltip text is the view's content description.
	 */
	public static void attachClickTooltip(View anchorView) {
		anchorView.setOnClickListener(new ClickTooltipListener());
	}
	
	/**
	 * Replaces any existing long-click listener.
	 */
	public static void attachLongClickTooltip(View anchorView, int tooltipTextStringResId) {
		anchorView.setOnLongClickListener(new LongClickTooltipListener(tooltipTextStringResId));
	}
	
	/*
	 * Shows a tooltip on either the top or bottom of the view
	 */
	static boolean showTooltip(View anchorView, CharSequence text) {
		// Stays false for empty text, so no toast is shown and a long click is not consumed.
		boolean result = false;
		
		if (!TextUtils.isEmpty(text)) {
			int[] screenPos = new int[2]; // origin is device display
			Rect displayRect = new Rect(); // includes decorations (e.g. status bar)
			final int searchViewWidth = anchorView.getWidth();
			final int searchViewHeight = anchorView.getHeight();
			anchorView.getLocationOnScreen(screenPos);
			anchorView.getWindowVisibleDisplayFrame(displayRect);

			final Context context = anchorView.getContext();
			// Horizontal centre of the anchor. Gravity centres the toast, so the offset is
			// measured from the screen centre.
			final int x = screenPos[0] + searchViewWidth / 2;
			final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
			// 48 dp in pixels, for example 96 px at density 2. Views whose top is within that band
			// get the tooltip below them.
			final int statusbarHeight = (int) (48 * context.getResources().getDisplayMetrics().density);
			Toast tooltip = Toast.makeText(context, text, Toast.LENGTH_SHORT);
			
			boolean show_below = screenPos[1] < statusbarHeight;
			if (show_below) {
				// Show below
				// Offsets x relative to the center of the screen. 
				// Offsets y relative to the status bar.
				tooltip.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
						x - screenWidth / 2, screenPos[1] - displayRect.top + searchViewHeight);
			} else {
				// Show above
				// Offsets x relative to the center of the screen.
				// Offsets y relative to the bottom of the display frame.
				tooltip.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
						x - screenWidth / 2, displayRect.bottom - screenPos[1]);
			}
			tooltip.show();
			
			result = true;
		}
		
		return result;
	}

}
