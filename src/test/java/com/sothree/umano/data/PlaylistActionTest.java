/*
 * Checks that a change to My Playlist survives a database round trip. applyChange records an ADD,
 * PutDataOnDiskTask writes the playlist, and loadPlaylistActions must read back one action with
 * that type, clip id and a timestamp not before the test began.
 */
package com.sothree.umano.data;

import com.sothree.umano.Host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

@RunWith(Host.Runner.class)
public class PlaylistActionTest {

    @Test
    public void queuedChangeToMyPlaylistIsStoredAndReadBack() {
        Application app = RuntimeEnvironment.getApplication();
        Playlist myPlaylist = new Playlist(new Playlist.PlaylistConfig(PlaylistType.MY_PLAYLIST, app.getResources()));
        long before = System.currentTimeMillis();
        myPlaylist.applyChange(ListChangeType.ADD, "clip-1");

        // Runs the task on the calling thread, so the write has ended when execute returns; it
        // must come before execute.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new PutDataOnDiskTask(ClipDatabaseHelper.getInstance(app)).execute(myPlaylist);
        List<PlaylistAction> stored =
                DataManager.loadPlaylistActions(ClipDatabaseHelper.getInstance(app).getReadableDatabase());

        assertEquals(1, stored.size());
        assertEquals(ListChangeType.ADD, stored.get(0).type);
        assertEquals("clip-1", stored.get(0).clipId);
        // the sync deletes the actions up to the last one it pushed, by this time
        assertTrue(stored.get(0).timestamp >= before);
    }
}
