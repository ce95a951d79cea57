package com.sothree.umano.data;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.audio.PlaybackSpeed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This background task downloads files for one or more clip. Progress is reported back as the
 * currently downloading file changes or as it's downloading.
 */
class ClipDownloadTask extends AsyncTask<Void,Double,Boolean> {

	/**
	 * The downloader whose lock, download map, byte total and listener this task reads and
	 * updates.
	 */
	final ClipDownloader manager;
	
	/**
	 * The download queue containing all required downloads to synchronize the downloaded files with
	 * the original playlist. This queue is accessed by multiple threads, so we must ensure to
	 * synchronize any access to it.
	 */
	public LinkedList<Clip> downloadQueue;

	public Clip currentClip;
	
	public int totalClipCount = 0;
	
	public int totalFileCount = 0;
	
	public int downloadedClipCount = 0;
	
	public int downloadedFileCount = 0;
	
	/**
	 * Set when the clip being downloaded leaves the playlist. The speed loop and the read loop in
	 * downloadFile both stop when it is true.
	 */
	public boolean skipCurrent = false;
	
	double currentFileProgress = 0;
	
	private int lastPercent = 0;

	/**
	 * Together with playlistRevision, this records which playlist the queue was built from. See
	 * matchesPlaylist.
	 */
	int playlistId;
	int playlistRevision;
	public HashSet<String> playlistClipIds;

	/**
	 * Ids of the clips checked, within the download limit, by the last updateQueue call.
	 */
	private HashSet<String> checkedClipIds = new HashSet<String>(0);

	/**
	 * Guards downloadQueue and the clip taken from it.
	 */
	private final Object queueLock = new Object();
	
	private int lastSentPercent = 0;
	
	/**
	 * Constructor. Builds the clip queue from the playlist, taking into account all clip files
	 * that are already in the cache.
	 * @param manager
	 * @param playlist
	 */
	public ClipDownloadTask(ClipDownloader manager, Playlist playlist) {
		
		this.downloadQueue = new LinkedList<Clip>();
		this.playlistClipIds = new HashSet<String>(0);
			
		this.manager = manager;
		updateQueue(playlist);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return downloadClips(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onDownloadFinished(result);
	}

	@Override
	protected void onProgressUpdate(Double... progress) {
		updateProgress(progress);
	}
	
	public boolean matchesPlaylist(Playlist playlist) {
		if (playlist == null) {
			return false;
		}
		
		// The revision is the item count. A playlist with the same id and the same size therefore
		// counts as a match, even if its items differ.
		return playlist.getId() == playlistId && playlist.getItemCount() == playlistRevision;
	}
	
	public void updateQueue(Playlist playlist) {
		if (playlist != null) {
			//update playlist metadata
			playlistId = playlist.getId();
			playlistRevision = playlist.getItemCount();
		} else {
			// A null playlist leaves the queue and all counts unchanged.
			return;
		}
		
		synchronized (queueLock) {
			int clipCount = 0;
			int fileCount = 0;
			LinkedList<Clip> newQueue = new LinkedList<Clip>();
			HashSet<String> checkedIds = new HashSet<String>();
			
			//intialize clip store
			DataManager clipStore = DataManager.getInstance(manager.application);
			int count = 0;
			int max = manager.application.getNumClipsDownload();
			
			//check how many files we have to download
			//by default, skip already cached clips but if they are already in the download queue,
			//DO download files that aren't cached
 			if (AppEnvironment.isDevModeEnabled()) {
 				Log.d("ClipDownloader","Total items in the playlist: " + playlist.size());
 			}
 			
			// The cast through Iterable<?> reads each playlist item as a clip id string.
			for (String clipId : playlist) {
				//if unlimited download size has been set, ignore the limit
				if (max != -1 && ++count > max) {
					break;
				}
				
				Clip clip = clipStore.getClip(clipId);
				
				if (clip != null) {
					checkedIds.add(clipId);

 					if (AppEnvironment.isDevModeEnabled()) {
 						Log.d("ClipDownloader","Checking clip: " + clipId);
 					}

					// A clip checked by the previous update counts as already downloaded if it is
					// neither queued nor in progress. On the first call the id set is empty, so
					// nothing is skipped.
					if (checkedClipIds.contains(clipId) && !downloadQueue.contains(clip) && !clip.equals(currentClip)) {
						//already downloaded
	 					if (AppEnvironment.isDevModeEnabled()) {
	 						Log.d("ClipDownloader","--Already downloaded.");
	 					}

						continue;
					}
					
					int clipFiles = manager.countPending(clip);

 					if (AppEnvironment.isDevModeEnabled()) {
 						Log.d("ClipDownloader","--Files left to download " + clipFiles);
 					}
					
					// Clips with nothing pending stay out of the queue.
					if (clipFiles > 0) {
						newQueue.add(clip);
						//maintain the current file queue
						fileCount += clipFiles;
						++clipCount;
					}
				}
			}
			
			// Totals include work already done by this task, so progress keeps rising. For
			// example, 2 clips done plus 3 newly queued gives a total of 5.
			this.totalClipCount = downloadedClipCount + clipCount;
			this.totalFileCount = downloadedFileCount + fileCount;

			//assign new download queue
			this.downloadQueue = newQueue;
			this.checkedClipIds = checkedIds;
 			
 			if (AppEnvironment.isDevModeEnabled()) {
 				Log.d("ClipDownloader","Download queue size: " + downloadQueue.size());
 			}
			
			//update clip list with playlist items
			playlistClipIds = (playlist != null ? new HashSet<String>(playlist) : null);
			
			//if the current clip is no longer in the playlist, remove it from the counts
			if (this.currentClip != null && !playlistClipIds.contains(this.currentClip.getId())) {
				//since currently downloading clip will eventually be completed, 
				//we need to adjust the total clip count to reflect the new target
				--this.downloadedClipCount;
				--this.totalClipCount;
				// The clip stays in progress until its loops notice the flag, so it is dropped
				// from both counts here.
				this.skipCurrent = true;
			}
		}
	}
	
	/**
	 * Holds manager.lock for the whole run. wait() releases the lock until CacheScanTask clears
	 * downloadsEnabled and calls notifyAll.
	 */
	protected Boolean downloadClips(Void... params) {
		
		if (AppEnvironment.isDevModeEnabled()) {
			Log.d("ClipDownloader","Started downloader task...");
		}
				
		synchronized (manager.lock) {
			while (manager.downloadsEnabled) {
				try {
					manager.lock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
			
			//stop if there is no download map
			if (manager.downloads == null) {
				return false;
			}
			
			int failedAttempts = 0;

			while (true) {
				
				// A nonzero failedAttempts means the same currentClip is retried instead of taking
				// the next one from the queue.
				if (failedAttempts == 0) {
					//find next task
					//run it
					synchronized (queueLock) {
						//find the next clip that has files missing
						currentClip = (downloadQueue.size() > 0 ? downloadQueue.remove(0) : null);
						skipCurrent = false;
						failedAttempts = 0; //reset failed attempts because we are now downloading a new clip
					}
				} else {
					if (AppEnvironment.isDevModeEnabled()) {
						Log.d("ClipDownloader", "Retrying download of the same clip.");
					}
				}

				// The loop ends when the queue is empty, or when the task is cancelled, downloads
				// are disabled, or the clip is skipped.
				if (!isCancelled() && manager.isDownloadEnabled() && currentClip != null  && !skipCurrent) {
					manager.notifyStart();
					
					if (AppEnvironment.isDevModeEnabled()) {
						Log.d("ClipDownloader", "Downloading clip: " + currentClip.getId());
					}
					
					ClipFiles files = manager.downloads.get(currentClip.getId());

					if (files == null) {
						files = new ClipFiles(manager);
					}

					try {
						//download image and thumbnail
						//this is a blocking call, so we can guarantee the order of operation
						String url = currentClip.getImageUrl(manager.application, true);;
						if (!TextUtils.isEmpty(url) && !files.hasCompleteFile("_image")) {
							// Images are fetched without progress reporting and are not counted in
							// downloadedFileCount.
							File file = downloadFile(url, manager.getFilePath(currentClip, "_image.jpg"), false);
							
							if (file != null) {
								files.put("_image", file.getAbsolutePath());
								// The map is updated after each file, so files already stored are
								// skipped on a retry.
								manager.downloads.put(currentClip.getId(), files);
							}
						}
						
						url = currentClip.getThumbnailUrl(manager.application, true);
						if (!TextUtils.isEmpty(url) && !files.hasCompleteFile("_thumbnail")) {
							File file = downloadFile(url, manager.getFilePath(currentClip, "_thumbnail.jpg"), false);
							
							if (file != null) {
								files.put("_thumbnail", file.getAbsolutePath());
								manager.downloads.put(currentClip.getId(), files);
							}
						}
					} catch (IOException e) {
						//image failures don't stop the audio download
					}

					boolean downloadedFiles = false;

					try {
						// The preference decides whether every speed is fetched or only the
						// default set.
						for (PlaybackSpeed speed : currentClip.getAvailableSpeeds(manager.application.getFlag("UmanoDownloadPlaylistAllSpeeds"))) {
							if (!files.hasSpeed(speed)) {
								String toFile = manager.getFilePath(currentClip, speed.getSuffix() + ".mp3");

								if (AppEnvironment.isDevModeEnabled()) {
									Log.d("ClipDownloader", "--Downloading file for speed " + speed.toString());
								}

								File file = downloadFile(currentClip.getDownloadUrl(speed), toFile, true);
								if (file != null) {
									manager.bytesDownloaded += file.length();
									files.put(speed.toString(), file.getAbsolutePath());
									manager.downloads.put(currentClip.getId(), files);
									++downloadedFileCount;
									downloadedFiles = true;
								}
							}

							//if we are cancelled or skipping the current clip, quit the loop
							if (isCancelled() || skipCurrent) {
								break;
							}
						}

						// A clip is counted once, and only if at least one audio file was fetched
						// in this pass.
						if (downloadedFiles) {
							++downloadedClipCount;
						}

						if (AppEnvironment.isDevModeEnabled()) {
							Log.d("ClipDownloader", "Finished downloading clip: " + currentClip.getId());
						}

						//success, go back to normal
						failedAttempts = 0;
						
					} catch (IOException e) {
						if (AppEnvironment.isDevModeEnabled()) {
							Log.e("ClipDownloader", "Failed to download clip", e);
						}
						
						//avoid infinite retry loop by giving up after 3 retries
						if (failedAttempts < 3) {
							++failedAttempts;
							
							if (AppEnvironment.isDevModeEnabled()) {
								Log.d("ClipDownloader", "Download failed, retrying (# " + failedAttempts + ")");
							}
							
							continue;
						} else {
							if (AppEnvironment.isDevModeEnabled()) {
								Log.d("ClipDownloader", "Download failed 3 times. Exiting.");
							}
							
							
							//give up
							manager.completedCount = -1;
							currentClip = null;
							return false;
						}
					}
				} else {
					//task is canceled or downloads are off, finished now
					break;
				}	
			}
			
			// Cached clips that are not in the current playlist are deleted only when the run
			// ended without cancellation.
			if (!isCancelled()) {
				//cleanup unused files
				Iterator<Map.Entry<String, ClipFiles>> it = manager.downloads.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, ClipFiles> pairs = it.next();
					if (isCancelled()) {
						break;
					}
					
					String clipId = pairs.getKey();
					if (!playlistClipIds.contains(clipId)) {
						if (AppEnvironment.isDevModeEnabled()) {
							Log.d("ClipDownloader", "Removing clip from cache: " + clipId);	
						}
						
						deleteClipFiles(pairs.getValue());
						//remove from the loop so it won't try to process it on next iteration
						it.remove();
					}
				}
			}
			
			//notify other synchronization threads that we are done
			manager.lock.notifyAll();
		}
		
		// True only if the run was neither cancelled nor had downloads switched off.
		return !isCancelled() && manager.isDownloadEnabled();
	}
	
	protected void deleteClipFiles(ClipFiles files) {
		
		if (files != null) {
			//remove all files that belong to the old clip, including unfinished ones
			for (String key : files.keySet()) {
				if (files.containsKey(key)) {
					File file = new File(files.get(key));
					// Subtract before deleting. A missing file has length 0, so the total is
					// unchanged.
					manager.bytesDownloaded -= file.length();
					
					if (!file.delete()) {
						if (AppEnvironment.isDevModeEnabled()) {
							Log.e("ClipDownloader","Failed to remove file: " + file.getAbsolutePath());
						}
					}
				}
			}
		}
	}

	/**
	 * Downloads a file from server.
	 *
	 * If there is a partially downloaded file, the download is resumed from the end of the
	 * partial data.
	 *
	 * @param sourceUrl Download source URL
	 * @param targetPath Path to store the downloaded file
	 * @param logProgress Whether the download progress is published
	 *
	 * @return The downloaded file, or null if the download didn't finish.
	 */
	@SuppressLint("NewApi")
	protected File downloadFile(String sourceUrl, String targetPath, boolean logProgress) throws IOException {
		
		// Progress is per file and restarts at zero for each download.
		currentFileProgress = 0;
		lastPercent = 0;
		
		URL url = new URL(sourceUrl);
		// Data goes to a "_partial" file until it is complete. ClipFiles and CacheScanTask treat
		// that suffix as an unfinished file.
		File partialFile = new File(targetPath + "_partial");

		//initialize from wherever the user left off
		long startByte = 0;
		
		if (partialFile.exists()) {
			startByte = partialFile.length();
			if (AppEnvironment.isDevModeEnabled()) {
				Log.d("ClipDownloader", "Partially downloaded file is found. Size: " + startByte + " byte(s).");
			}
		} else {
			partialFile.createNewFile();
		}

		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		 
		if (conn == null) {
			throw new IOException("Failed to open connection.");
		}
		
		// 10 seconds without data throws an IOException, which the caller counts as a failed
		// attempt.
		conn.setReadTimeout(10000);
		
		if (startByte > 0) {
			// For example, with 1000 bytes on disk the request is "bytes=1000-".
			conn.setRequestProperty("Range", "bytes=" + startByte + "-");
		}
		
		conn.connect();
		
		if(conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL){
			String contentRange = conn.getHeaderField("Content-Range");
																		
			if (contentRange == null) {
				//let's assume the range request is not respected
				if (AppEnvironment.isDevModeEnabled()) {
					Log.d("ClipDownloader", "Response code 206 is received, but there no Content-Range header.");
				}
				// Without a usable range the body is taken as the whole file and written from byte
				// 0.
				startByte = 0;
			} else {
				Pattern p = Pattern.compile("bytes (\\d+)-\\d+/\\d+");
				Matcher m = p.matcher(contentRange);

				if (!m.matches()) {
					//The content range doesn't match the Content-Range pattern. The range request is not respected.
					if (AppEnvironment.isDevModeEnabled()) {
						Log.d("ClipDownloader", "Response code 206 is received, but Content-Range header is invalid :" + contentRange);
					}
					startByte = 0;
				} else {
					//Content-Range: bytes (start)- (end)/ (total)
					int contentRangeStart = Integer.parseInt(m.group(1));
					if (contentRangeStart != startByte) {
						//The content-range start byte doesn't match the requested start byte.
						if (AppEnvironment.isDevModeEnabled()) {
							Log.d("ClipDownloader", "Response code 206 is received, but Content-Range header doesn't match the requested range: " + contentRange);
						}

						// The server's start offset is used so the write position matches the data
						// received.
						startByte = Integer.parseInt(m.group(1));
					}
				}
			}
		} else if (startByte > 0) {
			//the range request was ignored and the whole file is sent again
			startByte = 0;
		}
		
		// For a 206 response this is the remaining length. For example, 1000 bytes on disk and
		// 4000 remaining give 5000 in the progress formula below.
		long targetSize = conn.getContentLength();
		
		if (AppEnvironment.isDevModeEnabled()) {
			Log.d("ClipDownloader", "Downloading " + targetSize + " byte(s)...");
		}
			
		long nTotalRead = 0;
		int nRead = 0;
		InputStream input = null;
		RandomAccessFile output = null;
		try {
		//initialize the input stream to read in data
		input = new BufferedInputStream(conn.getInputStream());

		output = new RandomAccessFile(partialFile, "rw");
		// Resumed data is written after the existing bytes. After a reset to 0 it overwrites them.
		output.seek(startByte);

		byte data[] = new byte[1024];
		
		while ((nRead = input.read(data)) != -1) {
			if (logProgress && targetSize >= 0) {
				currentFileProgress = ((startByte + nTotalRead * 1.0) / (startByte + targetSize));
			}
			
			// Checked before writing, so a cancel drops the chunk just read and leaves the partial
			// file for a later resume.
			if (isCancelled() || skipCurrent) {
				break;
			}

			if (logProgress) {
				// Overall fraction. For example, 2 of 5 files done and the current file half done
				// gives 2.5 / 5 = 0.5.
				publishProgress((downloadedFileCount + currentFileProgress) / totalFileCount);
			}
			
			output.write(data, 0, nRead); 
			
			nTotalRead += nRead;
		}
		
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} finally {
				try {
					if (input != null) {
						input.close();
					}
				} finally {
					conn.disconnect();
				}
			}
		}
		
		File destFile;
		
		// The file is complete only if the bytes read in this response equal the reported length,
		// or, when no length is reported, if the response was read to its end.
		if (targetSize >= 0 ? nTotalRead != targetSize : nRead != -1) {
			if (AppEnvironment.isDevModeEnabled()) {
				Log.d("ClipDownloader", "Download didn't finish. Partial file left on disk ..."); 
			}
			
			destFile = null; 
		} else {
			destFile = new File(targetPath);
			
			//start with a new file
			destFile.delete();
			
	        if (!partialFile.renameTo(destFile)) {
	            throw new IOException("Failed to rename the partial file.");
	        }

	        // setReadable(boolean, boolean) requires API level 9.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
		        //now destFile must have read permission so other media scanners can see it
	        	destFile.setReadable(true, false); 
        	}
		}
		return destFile;
	}
	
	/**
	 * Runs on the UI thread and reads currentFileProgress written by the worker thread.
	 */
	protected void updateProgress(Double... progress) {
		super.onProgressUpdate(progress);
				
		for (double value : progress) {
			int clipPercent = (int)Math.ceil(currentFileProgress * 100);
			int totalPercent = (int)Math.ceil(value * 100);
			//only send back progress updates if we have new total % amount
			//this way the UI can be less cluttered
			
			if (clipPercent > lastPercent) {
				lastPercent = clipPercent;
				manager.completedCount = totalPercent;

				if (manager.listener != null) {
					manager.listener.onClipProgress(currentClip, totalPercent);
				}
			}

			if (totalPercent > lastSentPercent) {
				lastSentPercent = totalPercent;
				// lastSentPercent never resets, so notifications only ever move up.
				// downloadedClipCount + 1 is the 1-based number of the clip in progress.
				manager.notifyProgress(downloadedClipCount + 1, totalClipCount, totalPercent);
			}
		}
	}
	
	protected void onDownloadFinished(Boolean result) {
		if (AppEnvironment.isDevModeEnabled()) {
			Log.d("ClipDownloader", "Task finished: " + (result ? "compeleted" : "cancelled"));
		}
		
		super.onPostExecute(result);
		
		manager.notifyCancel();
		
		// Counts reset here. completedCount is set to 100 only when the run succeeded.
		totalClipCount = 0;
		downloadedClipCount = 0;
		
		if (result) {
			manager.completedCount = 100;
		}
		
		if (manager.listener != null) {
			manager.listener.onDownloadComplete(result);
		}
	}
}
