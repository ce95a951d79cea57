/*
 * Keeps one shared downloader that fetches playlist clips for offline use and answers which audio
 * and art files are on disk. Known files are kept per clip ID in downloads, and a single
 * ClipDownloadTask at a time does the fetching; startDownload decides whether to keep, update or
 * replace it. Progress readers use that task's counters only while it is unfinished. Start,
 * progress and cancel states reach the user as intents to DownloadNotificationService.
 */
package com.sothree.umano.data;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.audio.DownloadNotificationService;
import com.sothree.umano.audio.PlaybackSpeed;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

public class ClipDownloader {
	/**
	 * Created on the first getInstance call; later calls ignore their argument.
	 */
	private static ClipDownloader instance;

    private ClipDownloadTask task;
    String downloadDir;
    long bytesDownloaded;

	final UmanoApplication application;
    int completedCount;
    boolean downloadsEnabled;

    DownloadListener listener;

    // keyed by clip ID; each value maps a speed or art key to a downloaded file path
    HashMap<String, ClipFiles> downloads;
    
    final Object lock = new Object();
	
	private ClipDownloader(UmanoApplication application) {
        this.downloadsEnabled = true;

        this.application = application;
		this.downloads = new HashMap<String, ClipFiles>();
		new CacheScanTask(this).execute();
        this.completedCount = 0;
	}
	
	public static ClipDownloader getInstance(UmanoApplication app) {
		if (instance == null) {
			instance = new ClipDownloader(app);
		}
		
		return instance;
	}

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    String getFilePath(Clip clip, String suffix) {
        return (downloadDir == null
                            || clip == null) ? null : (downloadDir + File.separator + clip.getId() + suffix);
    }

    /**
     * All must hold: online, the UmanoDownloadPlaylist flag on, and, if
     * UmanoDownloadPlaylistWifiOnly is set, isNetworkAvailable(true) returning true.
     */
    public boolean isDownloadEnabled() {
        return application.isOnline()
                && application.getFlag("UmanoDownloadPlaylist")
                && (!application.getFlag("UmanoDownloadPlaylistWifiOnly") || application.isNetworkAvailable(true));
    }

    /**
     * Both counters come from the current task and read 0 once it has finished or when none
     * exists.
     */
    public int getTaskIndex() {
        return ((task != null) && (task.getStatus() != AsyncTask.Status.FINISHED)) ? task.totalClipCount : 0;
    }

    public int getTaskQueueSize() {
        return ((task != null) && (task.getStatus() != AsyncTask.Status.FINISHED)) ? task.downloadedClipCount : 0;
    }

    public float getDownloadedMegabytes() {
        // Example: 3,145,728 bytes / 1024 / 1024 gives 3.0.
        return bytesDownloaded * 1.0f / 1024 / 1024;
    }

    public int getCompletedCount() {
        return completedCount;
    }

	@SuppressLint("NewApi")
	public boolean syncPlaylist(Playlist playlist) {
        boolean output = false;

		// A null playlist, a negative ID or disabled downloads return false without touching the
		// current task.
		if (playlist != null && playlist.getId() >= 0 && isDownloadEnabled()) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.i("ClipDownloader", "Syncing playlist, dv=" + playlist.getId()
                        + ", actions=" + playlist.getItemCount());
            }

			output = startDownload(playlist);
		}
        return output;
	}

    public void cancelSync() {
        // Cancels with interruption and drops the reference; the KILL intent is sent even when
        // nothing was running.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
            task = null;
        }
        notifyCancel();
    }

	public void reset() {
		cancelSync();
		// Builds a fresh task with no playlist; it runs only if that task has files or some
		// downloads are already known.
		startDownload(null);
	}
	
	public boolean isDownloaded(Clip clip, PlaybackSpeed speed) {
        if (clip == null) {
            return false;
        }

        ClipFiles status = downloads.get(clip.getId());
        if (status == null) {
            return false;
        }

        // Without a speed, the clip counts only when its ClipFiles is complete under the
        // all-speeds flag; with a speed, only that file is checked.
        if (speed == null) {
            return status.isClipComplete(clip, application.getFlag("UmanoDownloadPlaylistAllSpeeds"));
        } else {
            return status.hasSpeed(speed);
        }
	}
	
	public String getDownloadPath(Clip clip, PlaybackSpeed speed) {
        String output = null;

        if (clip != null && downloads != null) {
            ClipFiles status = downloads.get(clip.getId());
            if (status != null && status.hasSpeed(speed)) {
                output = status.get(speed.toString());
            }
        }

		return output;
	}

    public String getArtPath(Clip clip, boolean thumbnail) {
        String output = null;

        if (clip != null && downloads != null) {
            ClipFiles status = downloads.get(clip.getId());
            // Art is stored under these keys in the clip's ClipFiles and is returned only when
            // complete.
            String key = thumbnail ? "_thumbnail" : "_image";
            if (status != null && status.hasCompleteFile(key)) {
                output = status.get(key);
            }
        }

        return output;
    }

    public int getProgress(Clip clip) {
        if (clip == null) {
            return 0;
        }

        double output = 0;
        ClipFiles status = downloads.get(clip.getId());

        Set<PlaybackSpeed> speeds = clip.getAvailableSpeeds(application.getFlag("UmanoDownloadPlaylistAllSpeeds"));
        double total = 0 + speeds.size();

        for (PlaybackSpeed s : speeds) {
            if (status != null && status.hasSpeed(s)) {
                output = output + 1;
            }
        }

        // If in the middle of downloading, check progress of current download
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            Clip currentClip = task.currentClip;
            if (currentClip != null && currentClip.equals(clip)) {
                output = output + task.currentFileProgress;
            }
        }

        // Example: 3 speeds, 1 downloaded and a currentFileProgress of 0.5 give (1 + 0.5) / 3 *
        // 100 = 50. With no speeds and no current progress, 0/0 is NaN and the cast yields 0.
        return (int)((output / total) * 100);
    }

    int countPending(Clip clip) {
        int output = 0;
        ClipFiles status = downloads.get(clip.getId());

        Set<PlaybackSpeed> speeds = clip.getAvailableSpeeds(application.getFlag("UmanoDownloadPlaylistAllSpeeds"));
        // No record means every available speed is pending; a clip that ClipFiles reports complete
        // has none pending, even if some speeds are missing.
        if (status == null) {
            output = speeds.size();
        } else if (!status.isClipComplete(clip, application.getFlag("UmanoDownloadPlaylistAllSpeeds"))) {
            for (PlaybackSpeed s : speeds) {
                if (!status.hasSpeed(s)) {
                    output++;
                }
            }
        }
        return output;
    }

    @SuppressLint("NewApi")
    private boolean startDownload(Playlist playlist) {
        boolean output = true;
        // An unfinished task is kept when it already serves this playlist. For another playlist it
        // is updated in place while files remain, and cancelled and replaced only once all its
        // files are done.
        if ((task != null) && (task.getStatus() != AsyncTask.Status.FINISHED)) {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.i("ClipDownloader", "Current Download task, dv=" + task.playlistId
                        + ", actions=" + task.playlistRevision);
            }

            if (!task.matchesPlaylist(playlist)) {
                if (task.totalFileCount > task.downloadedFileCount) {
                    // more to go, just update
                    task.updateQueue(playlist);
                    return output;
                } else {
                    cancelSync();
                }
            } else {
                return output;
            }
        }

        task = new ClipDownloadTask(this, playlist);

        // A task with no files starts only if some downloads are already known; otherwise nothing
        // runs and false is returned.
        if (task.totalFileCount <= 0 && downloads.size() <= 0) {
            output = false;
        } else {
            completedCount = 0;
            // The thread-pool executor lets the download run beside other AsyncTasks instead of
            // waiting in the default serial queue.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return output;
    }

    final void notifyStart() {
        Intent intent = new Intent(application.getApplicationContext(), DownloadNotificationService.class);
        intent.setAction("com.sothree.umano.download.START");
        application.getApplicationContext().startService(intent);
    }

    /**
     * Each update is a new startService intent carrying the index, queue size and progress as
     * extras.
     */
    final void notifyProgress(int current, int total, int progress) {
        Intent intent = new Intent(application.getApplicationContext(), DownloadNotificationService.class);
        intent.setAction("com.sothree.umano.download.PROGRESS");
        intent.putExtra("com.sothree.umano.download.CURRENT_INDEX", current);
        intent.putExtra("com.sothree.umano.download.QUEUE_SIZE", total);
        intent.putExtra("com.sothree.umano.download.PROGRESS", progress);
        application.getApplicationContext().startService(intent);
    }

    final void notifyCancel() {
        Intent intent = new Intent(application.getApplicationContext(), DownloadNotificationService.class);
        intent.setAction("com.sothree.umano.download.KILL");
        application.getApplicationContext().startService(intent);
    }

}
