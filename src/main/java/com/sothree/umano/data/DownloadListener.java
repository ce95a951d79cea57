/*
 * Receives per-clip download progress and the final result from ClipDownloadTask.
 */
package com.sothree.umano.data;

public interface DownloadListener {
	
	void onClipProgress(Clip clip, int percentTotal);
	
	void onDownloadComplete(boolean success);
	
}
