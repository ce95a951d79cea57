/*
 * Callback that ObservableList calls after changes to its items.
 */
package com.sothree.umano.data;

public interface ChangeListener {
	
	public void onChanged();
	
}
