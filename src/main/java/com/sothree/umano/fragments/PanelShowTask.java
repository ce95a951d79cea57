/*
 * Runnable posted by PanelHiddenListener that shows the home fragment's sliding panel again.
 */
package com.sothree.umano.fragments;

class PanelShowTask implements Runnable {
	final PanelHiddenListener listener;
	
	PanelShowTask(PanelHiddenListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		listener.fragment.slidingLayout.showPanel();
	}
}
