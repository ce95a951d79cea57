/*
 * Runs once in the background to prepare the clip cache for its owner. It resolves the 'clips'
 * storage folder, moves files into it from the internal and external 'clips' folders, and rebuilds
 * owner.downloads and owner.bytesDownloaded from what is on disk. All of this happens while
 * holding owner.lock. It ends by clearing downloadsEnabled and calling notifyAll, which wakes
 * download tasks that wait on that lock until the flag drops.
 */
package com.sothree.umano.data;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.audio.PlaybackSpeed;
import com.sothree.umano.util.StorageUtils;

import java.io.File;

class CacheScanTask extends AsyncTask<Void, Void, Void> {

	final ClipDownloader owner;

	CacheScanTask(ClipDownloader owner) {
		this.owner = owner;
	}

	@SuppressLint("NewApi")
	@Override
	protected Void doInBackground(Void... params) {
		synchronized (owner.lock) {

			File dir = StorageUtils.getFileInStorage(owner.application.getApplicationContext(), "clips");
			
			// Without a storage folder the cache cannot be used, so downloading is turned off
			// before leaving.
			if (dir == null) {
				owner.downloadsEnabled = false;
				return null;
			}
			owner.downloadDir = dir.getAbsolutePath();
			
			if (!dir.exists()) {
				//create download directory
				dir.mkdirs();
			}

			//move files from old dirs
			//internal 'clips' folder
			File internalSrc = StorageUtils.getInternalFile(owner.application.getApplicationContext(), "clips");
			StorageUtils.moveFiles(internalSrc,dir);
			
			//external 'clips' folder
			File externalSrc = StorageUtils.getExternalFile(owner.application.getApplicationContext(), "clips");
			StorageUtils.moveFiles(externalSrc,dir);

			//build the initial list of clip files that we have
			File[] dirFiles = dir.listFiles();
			
			if (AppEnvironment.isDevModeEnabled()) {
				Log.d("ClipDownloader","Reading the download directory: " + dir.getPath());
			}
			
			if (dirFiles != null) {
				for (File file : dirFiles) {
					if (!file.isDirectory()) {
						//sum up cache size of all files, not directories
						owner.bytesDownloaded += file.length();
						String fileName = file.getName();
						// Only the last dot counts, and a leading dot is kept. For example,
						// "a_2x.mp3_partial" becomes "a_2x", but its stored path still ends in
						// _partial, so ClipFiles treats it as incomplete.
						int extIndex = fileName.lastIndexOf('.');

						//get the original file name without the extension
						if (extIndex > 0) {
							fileName = fileName.substring(0, extIndex);
						}

						//check for finished speed suffixes
						int suffixIndex = fileName.lastIndexOf("_image");
						int thumbIndex = fileName.lastIndexOf("_thumbnail");
						int slowIndex = fileName.lastIndexOf("_05x");
						int fastIndex = fileName.lastIndexOf("_2x");

						String speedString = PlaybackSpeed.NORMAL.toString();

						// The order of these checks decides which suffix wins when a name has
						// several. For example, "a_2x" becomes key "a" under PlaybackSpeed.FAST,
						// and a name with no suffix goes under NORMAL.
						if (suffixIndex >= 0) {
							fileName = fileName.substring(0, suffixIndex);
							speedString = "_image";
						} else if (thumbIndex >= 0) {
							fileName = fileName.substring(0, thumbIndex);
							speedString = "_thumbnail";
						} else if (fastIndex >= 0) {
							fileName = fileName.substring(0, fastIndex);
							speedString = PlaybackSpeed.FAST.toString();
						} else if (slowIndex >= 0) {
							fileName = fileName.substring(0, slowIndex);
							speedString = PlaybackSpeed.SLOW.toString();
						}

						//add the file to the map
						ClipFiles files = owner.downloads.get(fileName);
						// All files of one clip share a single ClipFiles entry, keyed by the
						// stripped name.
						if (files == null) {
							files = new ClipFiles(owner);
						}
						files.put(speedString, file.getAbsolutePath());
						owner.downloads.put(fileName, files);

						if (AppEnvironment.isDevModeEnabled()) {
							Log.d("ClipDownloader", "--Found cached clip file '" + fileName + "' with path " + file.getAbsolutePath() );
						}
					}
				}
			}

			owner.downloadsEnabled = false;
			owner.lock.notifyAll();
		}
		
		return null;
	}
}
