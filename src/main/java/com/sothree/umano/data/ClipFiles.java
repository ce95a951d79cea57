/*
 * Maps a file type key, either a playback speed's string or "_image"/"_thumbnail", to the path of
 * one cached file of a clip. A path ending in "_partial" counts as not yet downloaded.
 */
package com.sothree.umano.data;

import com.sothree.umano.audio.PlaybackSpeed;

import java.util.HashMap;

public class ClipFiles extends HashMap<String, String> {
	
	final ClipDownloader owner;
	
	
	
	public ClipFiles(ClipDownloader owner) {
		super();
		this.owner = owner;
	}
	
	public boolean isClipComplete(Clip clip, boolean allSpeeds) {
		boolean finished = true;

		// Completion needs every speed the clip offers under this setting.
		for (PlaybackSpeed speed : clip.getAvailableSpeeds(allSpeeds)) {
			if (!hasSpeed(speed)) {
				finished = false;
				break;
			}
		}

		return finished;
	}
	
	public boolean hasSpeed(PlaybackSpeed speed) {
		return hasCompleteFile(speed.toString());
	}
	
	public boolean hasCompleteFile(String type)	 {
		if (containsKey(type)) {
			String file = get(type);
			return (file != null && !file.endsWith("_partial"));
		} else {
			return false;
		}
	}
}
