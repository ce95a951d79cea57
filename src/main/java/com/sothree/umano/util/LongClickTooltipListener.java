/*
 * Long-click handler that shows a string resource as a tooltip and reports the click as handled
 * only when the text is non-empty.
 */
package com.sothree.umano.util;

import android.view.View;

final class LongClickTooltipListener implements View.OnLongClickListener {
	
	final int resId;
	
	LongClickTooltipListener(int aResId) {
		resId = aResId;
	}
	
	@Override
	public boolean onLongClick(View v) {
		return TooltipUtils.showTooltip(v, v.getContext().getString(resId));
	}
}
