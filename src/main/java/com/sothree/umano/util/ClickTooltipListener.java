/*
 * Click handler that shows the clicked view's content description as a tooltip toast.
 */
package com.sothree.umano.util;

import android.view.View;

final class ClickTooltipListener implements View.OnClickListener {
	
	@Override
	public void onClick(View v) {
		TooltipUtils.showTooltip(v, v.getContentDescription());
	}
}
