/*
 * Collects clip events such as listens, likes and shares in send order and tells listeners each
 * time one is logged. Pending listens and likes are also mirrored in listenedIds and likes, so
 * isLiked and isListened reflect them before they are sent. flush hands the list to a single
 * ClipActionFlushTask at a time. When that task succeeds it calls trim, which drops the sent
 * events and rebuilds the mirror from the ones still pending.
 */
package com.sothree.umano.data;

import android.os.AsyncTask;
import android.util.Log;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.network.ApiClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ClipActionQueue {
    /**
     * Guarded by locking on the list itself, which the flush task also does while it reads it.
     */
    final LinkedList<ClipEvent> actions = new LinkedList<ClipEvent>();
    private final HashSet<String> listenedIds = new HashSet<String>();
    /**
     * A later LIKE or UNLIKE for the same clip overwrites the earlier state.
     */
    private final HashMap<String, Boolean> likes = new HashMap<String, Boolean>();
    private final UmanoApplication application;

    protected final List<ClipActionQueueListener> listeners = new ArrayList<ClipActionQueueListener>();
    private ClipActionFlushTask flushTask;

    public ClipActionQueue(UmanoApplication application) {
        this.application = application;
    }

    private void notifyListeners() {
        synchronized (listeners) {
            for (ClipActionQueueListener l : listeners) {
                l.onQueueChanged();
            }
        }
    }

    public void addListener(ClipActionQueueListener listener) {
        synchronized (listeners) {
            if (listener != null) {
                listeners.add(listener);
            }
        }
    }

    public void addAction(ClipEvent ev) {
        recordAction(ev, false);
    }

    /**
     * With secondary true only the local mirror changes; trim uses this to replay unsent actions
     * without queueing them twice.
     */
    private void recordAction(ClipEvent ev, boolean secondary) {
        switch (ev.getType()) {
            case LISTEN:
                listenedIds.add(ev.getClipId());
                break;

            case LIKE:
                likes.put(ev.getClipId(), true);
                break;

            case UNLIKE:
                likes.put(ev.getClipId(), false);
                break;

            default:
                // other action types are not tracked locally
                break;
        }

        // when set, only the local state is updated and the action
        // is not queued again
        if (!secondary) {
            synchronized (actions) {
                actions.add(ev);
            }
        }
    }

    public void logListen(String clipId, long milliseconds) {
        // Zero or negative lengths are dropped without queueing or notifying.
        if (milliseconds > 0) {
            List<NameValuePair> pairs = new LinkedList<NameValuePair>();
            pairs.add(new BasicNameValuePair("listen_length", milliseconds + ""));
            addAction(new ClipEvent(ClipActionType.LISTEN, clipId, new Date(), pairs));
            notifyListeners();
        }
    }

    public void logLike(String clipId) {
        addAction(new ClipEvent(ClipActionType.LIKE, clipId, new Date(), null));
        notifyListeners();
    }

    public void logUnlike(String clipId) {
        addAction(new ClipEvent(ClipActionType.UNLIKE, clipId, new Date(), null));
        notifyListeners();
    }

    public void logShare(String clipId, String serviceName) {
        addAction(new ClipEvent(ClipActionType.SHARE, clipId, serviceName, new Date(), null));
        notifyListeners();
    }

    public void logSkip(String clipId) {
        addAction(new ClipEvent(ClipActionType.SKIP, clipId, new Date(), null));
        notifyListeners();
    }

    public void logPlaylist(String clipId) {
        addAction(new ClipEvent(ClipActionType.PLAYLIST, clipId, new Date(), null));
        notifyListeners();
    }

    /**
     * Empties only the pending list; listenedIds and likes keep their entries until the next trim.
     */
    public void clear() {
        synchronized (actions) {
            actions.clear();
        }
    }

    public boolean isLiked(Clip clip) {
        if (clip == null) {
            return false;
        }

        // A pending LIKE or UNLIKE overrides the clip's own flag until it is sent and trimmed.
        if (likes.containsKey(clip.getId())) {
            return likes.get(clip.getId());
        }

        return clip.isLiked();
    }

    public boolean isListened(Clip clip) {
        if (clip == null) {
            return false;
        }

        // A pending listen counts only once lastProgress exceeds the listened time offset times
        // 1000; otherwise the clip's own flag decides.
        if (listenedIds.contains(clip.getId()) && clip.getLastProgress() > (application.getDefaults().getListenedTimeOffset() * 1000)) {
            return true;
        }

        return clip.isListened();
    }

    public int size() {
        synchronized (actions) {
            return actions.size();
        }
    }

    public List<ClipEvent> getActions() {
        synchronized (actions) {
            // The clone lets callers iterate without holding the lock while new actions arrive.
            return (List<ClipEvent>) actions.clone();
        }
    }

    /**
     * Drops the first count actions and rebuilds the mirror from the rest. Example: [LIKE a,
     * LISTEN b, UNLIKE a] with count 2 leaves [UNLIKE a], so likes becomes {a: false} and
     * listenedIds is empty. A count at or above the size removes everything.
     */
    public synchronized void trim(int count) {
        listenedIds.clear();
        likes.clear();

        synchronized (actions) {
            Iterator<ClipEvent> it = actions.iterator();
            while (it.hasNext()) {
                ClipEvent act = it.next();
                if (count > 0) {
                    count--;
                    it.remove();
                } else {
                    recordAction(act, true);
                }
            }
            // Listeners run on the calling thread while the actions lock is still held.
            notifyListeners();
        }
    }

    @Override
    public String toString() {
        synchronized (actions) {
            StringBuffer output = new StringBuffer();

            for (ClipEvent act : actions) {
                output.append("\n");
                output.append(act.toJson());
            }

            return output.toString();
        }
    }

    public void flush() {
        if (size() == 0 || application == null || application.getCurrentUser() == null) {
            return;
        }

        if (AppEnvironment.isDevModeEnabled()) {
            Log.i("ClipActionQueue", "Queue so far");
            Log.i("ClipActionQueue", toString());
        }

        // At most one flush runs at a time; a call while one is pending or running does nothing
        // and the actions wait for a later flush.
        if (flushTask == null || flushTask.getStatus() == AsyncTask.Status.FINISHED) {
            flushTask = new ClipActionFlushTask(this, application.getCurrentUser().getMongoId());
            flushTask.execute(ApiClient.getInstance(application));
        }

    }
}
