/*
 * Drives the now-playing controls of the home screen against Robolectric's shadowed MediaPlayer
 * and checks where playback ends up. Each test opens the home screen with a feed for a signed-in
 * account and starts a feed clip through Player. It then acts through clicks, dispatched touches,
 * the seek bar listener or the media session. It polls with waitFor or until instead of asserting
 * at once, since the effects arrive after the main looper runs. After every test,
 * Player.endServices is called.
 */
package com.sothree.umano.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.PlaylistType;
import com.sothree.umano.fragments.MediaPlayerFragment;
import com.sothree.umano.network.ApiClient;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiRequest;

import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerControlsTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own Host.Backend rule
     * object.
     */
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @After
    public void endServices() {
        Player.endServices();
    }

    @Test
    public void playPauseAndJumpsOf15SecondsMoveTheClipThatPlays() throws Exception {
        HomeActivity home = Player.homeWithFeed("ann@example.com").get();
        Player player = Player.playFromFeed(home, 0);
        MediaPlayer mp = player.mediaPlayer();
        ShadowMediaPlayer media = shadowOf(mp);
        // The play/pause button belongs to the MediaPlayerFragment held in player_container, so it
        // is found through that fragment's view.
        MediaPlayerFragment panel = (MediaPlayerFragment) home.getSupportFragmentManager().findFragmentById(R.id.player_container);
        View playPause = panel.getView().findViewById(R.id.now_playing_play_pause);

        // The first click is expected to pause and the second to resume. isReallyPlaying reads the
        // shadow MediaPlayer's own state, which checks the media layer as well as the app's
        // PlayerState.
        playPause.performClick();
        player.waitFor(PlayerState.PAUSED);
        assertFalse(media.isReallyPlaying());
        playPause.performClick();
        player.waitFor(PlayerState.PLAYING);
        assertTrue(media.isReallyPlaying());

        // a double tap on next jumps 15 s ahead, one on previous 15 s back
        Player.play(Duration.ofSeconds(20));
        // The seek buttons and seek bar sit on the current page's view, not the play/pause panel.
        View page = Player.currentPage(home).getView();
        int at = mp.getCurrentPosition();
        tap(page.findViewById(R.id.next), 2);
        // Worked numbers: at about 20000 ms the double tap must reach at least 35000. The jump
        // back must then drop below ahead − 14000, about 21000, which leaves 1 s for playback that
        // runs on during the taps.
        player.until(() -> mp.getCurrentPosition() >= at + 15000);
        int ahead = mp.getCurrentPosition();
        tap(page.findViewById(R.id.previous), 2);
        player.until(() -> mp.getCurrentPosition() < ahead - 14000);

        // the seek bar moved by the user seeks there
        SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
        // The listener is read from the shadow and called by hand around setProgress, bracketing
        // the change as a drag does, so the app treats it as a user seek.
        SeekBar.OnSeekBarChangeListener seeking = shadowOf(seekBar).getOnSeekBarChangeListener();
        seeking.onStartTrackingTouch(seekBar);
        seekBar.setProgress(50000);
        seeking.onStopTrackingTouch(seekBar);
        player.until(() -> mp.getCurrentPosition() >= 50000);
        // Progress 50000 must land the position in the second after 50000 ms, so the seek went to
        // that point and not past it.
        assertTrue(mp.getCurrentPosition() < 51000);
    }

    @Test
    public void nextSkipsTheClipAndPreviousGoesBack() throws Exception {
        HomeActivity home = Player.homeWithFeed("ann@example.com").get();
        UmanoApplication app = (UmanoApplication) home.getApplication();
        DataManager data = DataManager.getInstance(app);
        // The first two RECOMMENDED clips are read before playback, fixing which clip each step
        // expects.
        Clip first = data.getClipAt(PlaylistType.RECOMMENDED.toString(), 0);
        Clip second = data.getClipAt(PlaylistType.RECOMMENDED.toString(), 1);
        Player player = Player.playFromFeed(home, 0);
        ShadowMediaPlayer media = shadowOf(player.mediaPlayer());

        // next, early in the clip: the next clip plays and the server hears of the skip
        tap(Player.currentPage(home).getView().findViewById(R.id.next), 1);
        player.afterJingle(second);
        // The skip is checked at the backend: Host.waitFor repeats the USER_RECOMMENDED request
        // until its clip ids no longer hold the first clip.
        Host.waitFor(() -> !ApiClient.getInstance(app).execute(new ApiRequest(ApiEndpoint.USER_RECOMMENDED))
                .getClipIds().contains(first.getId()));

        // previous, late in the clip: back to its start
        Player.play(Duration.ofSeconds(6));
        // Six seconds in counts as late, so previous is expected to restart the clip. The data
        // source check then shows the second clip is still loaded.
        player.waitForProgress(6000);
        tap(Player.currentPage(home).getView().findViewById(R.id.previous), 1);
        player.until(() -> player.mediaPlayer().getCurrentPosition() < 1000);
        assertEquals(DataSource.toDataSource(second.getDownloadUrl(PlaybackSpeed.NORMAL)), media.getDataSource());

        // previous, early in the clip: the clip before it plays
        tap(Player.currentPage(home).getView().findViewById(R.id.previous), 1);
        // Now under a second into the clip, previous is expected to move to the clip before it,
        // the first.
        player.afterJingle(first);
    }

    /** Taps a control once or twice in a row, as a finger does, and lets the tap be confirmed. */
    @Test
    public void aPauseFromTheLockScreenWhileTheClipIsPreparedKeepsItPaused() throws Exception {
        HomeActivity home = Player.homeWithFeed("ann@example.com").get();
        Player player = Player.playFromFeed(home, 0);
        Clip second = DataManager.getInstance((UmanoApplication) home.getApplication())
                .getClipAt(PlaylistType.RECOMMENDED.toString(), 1);
        // Tapping the second clip's title opens a dialog whose play button starts it. The test
        // then waits for STATE_BUFFERING so the pause arrives while the clip is still being
        // prepared.
        Player.tappable(home, second.getTitle()).performClick();
        Host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_play).performClick();
        Host.idle();
        player.until(() -> player.service().state == MediaPlayerState.STATE_BUFFERING);

        // systemPresses invokes the session callback by name, as a lock-screen button would.
        Player.systemPresses(player.service().mediaSession, "onPause");
        // Three seconds of play give preparation time to finish, and the state must still be
        // PAUSED afterward.
        Player.play(Duration.ofSeconds(3));
        player.waitFor(PlayerState.PAUSED);
        assertFalse(shadowOf(player.mediaPlayer()).isReallyPlaying());
        // onPlay must resume the same second clip, as the data source check confirms.
        Player.systemPresses(player.service().mediaSession, "onPlay");
        player.until(() -> shadowOf(player.mediaPlayer()).isReallyPlaying());
        assertEquals(DataSource.toDataSource(second.getDownloadUrl(PlaybackSpeed.NORMAL)),
                shadowOf(player.mediaPlayer()).getDataSource());
    }

    /**
     * Each tap is an ACTION_DOWN and ACTION_UP at the same uptime at point (1, 1), and the looper
     * is idled after each so handlers run between taps. The closing 400 ms of play lets any
     * pending single or double tap take effect.
     */
    private static void tap(View view, int times) {
        for (int i = 0; i < times; i++) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
            Host.idle();
        }
        Player.play(Duration.ofMillis(400));
    }
}
