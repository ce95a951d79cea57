package com.sothree.umano.audio;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Intent;
import android.content.SyncResult;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.session.MediaSession;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.PlaylistType;
import com.sothree.umano.data.SyncServiceClips;
import com.sothree.umano.data.User;
import com.sothree.umano.data.authenticator.GenericAccountsService;
import com.sothree.umano.fragments.ClipFragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the host's part for the playback tests: runs the clip sync the app requests through its
 * own sync service, hands the intents the app starts to its playback services, tells the media
 * player the duration of a clip's audio, the sound pool that the jingle loaded, and the app's media
 * session what the system's media controls press.
 */
final class Player {
    private static final List<ServiceController<?>> running = new ArrayList<>();
    private final Set<ServiceController<?>> bound = new HashSet<>();
    private ServiceController<StreamingPlaybackService> service;
    private ServiceController<CastPlaybackService> castService;
    private int startId;
    private boolean jingleReady;

    /** A signed-in user's home screen with the recommended feed synced and shown. */
    static ActivityController<HomeActivity> homeWithFeed(String email) throws Exception {
        // Frames come as the clock moves, as on a device: a marquee title runs no clock on.
        ShadowChoreographer.setPaused(true);
        User user = Host.signedIn(email);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        Host.idle();
        runClipsSync(user);
        DataManager data = DataManager.getInstance((UmanoApplication) home.getApplication());
        String feed = PlaylistType.RECOMMENDED.toString();
        Host.waitFor(() -> data.getPlaylist(feed) != null && !data.getPlaylist(feed).isEmpty());
        Host.idle();
        for (int i = 0; i < data.getPlaylist(feed).size(); i++) {
            knowAudio(data.getClipAt(feed, i));
        }
        return controller;
    }

    /**
     * The clip at this position of the home feed played as the user plays it (its row, then the
     * card's play button) and as the host runs it, until its audio plays after the jingle.
     */
    static Player playFromFeed(HomeActivity home, int position) throws Exception {
        return new Player().tapToPlay(home, position);
    }

    Player tapToPlay(HomeActivity home, int position) throws Exception {
        Clip clip = DataManager.getInstance((UmanoApplication) home.getApplication())
                .getClipAt(PlaylistType.RECOMMENDED.toString(), position);
        tappable(home, clip.getTitle()).performClick();
        Host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_play).performClick();
        Host.idle();
        deliver();
        afterJingle(clip);
        return this;
    }

    /**
     * The service prepared this clip's audio at the speed the app is set to; the jingle the
     * service starts it with sounds (loaded by the host's sound pool the first time); then the
     * clip's audio plays.
     */
    void afterJingle(Clip clip) throws Exception {
        UmanoApplication app = (UmanoApplication) RuntimeEnvironment.getApplication();
        DataSource audio = DataSource.toDataSource(clip.getDownloadUrl(app.getPlaybackSpeed()));
        until(() -> service != null && audio.equals(shadowOf(mediaPlayer()).getDataSource())
                && service().state == MediaPlayerState.STATE_PLAYING);
        if (!jingleReady) {
            jingleLoaded();
            jingleReady = true;
        }
        play(Duration.ofMillis(2100));
        until(() -> shadowOf(mediaPlayer()).isReallyPlaying());
    }

    /**
     * Runs the looper, handing on what the app starts for its services, until the condition holds.
     */
    void until(Callable<Boolean> condition) throws Exception {
        Host.waitFor(() -> {
            deliver();
            return condition.call();
        });
    }

    /** Runs the looper until the app shows this playback state. */
    void waitFor(PlayerState state) throws Exception {
        PlaybackController controller = PlaybackController.getInstance((UmanoApplication) RuntimeEnvironment.getApplication());
        until(() -> controller.getPlaybackState() == state);
    }

    /** Runs the looper until the app has heard that the clip played this far. */
    void waitForProgress(long millis) throws Exception {
        PlaybackController controller = PlaybackController.getInstance((UmanoApplication) RuntimeEnvironment.getApplication());
        until(() -> controller.getProgress() >= millis);
    }

    /** The page of the player's pager that shows the clip now playing. */
    static ClipFragment currentPage(HomeActivity home) {
        Clip clip = DataManager.getInstance((UmanoApplication) home.getApplication()).getCurrentClip();
        Fragment panel = home.getSupportFragmentManager().findFragmentById(R.id.player_container);
        for (Fragment page : panel.getChildFragmentManager().getFragments()) {
            TextView title = page.getView() == null ? null : (TextView) page.getView().findViewById(R.id.lbl_title);
            if (title != null && title.getText().toString().equals(clip.getTitle())) {
                return (ClipFragment) page;
            }
        }
        throw new AssertionError("no page shows " + clip.getTitle());
    }

    /** The item of the menu of the page that shows the clip now playing, chosen by the user. */
    static void chooseFromMenu(HomeActivity home, int itemId) {
        ClipFragment page = currentPage(home);
        Toolbar toolbar = (Toolbar) page.getView().findViewById(R.id.clip_toolbar);
        page.onMenuItemClick(toolbar.getMenu().findItem(itemId));
        Host.idle();
    }

    /** The last clips sync the app requested for the user, run through the app's sync service. */
    static void runClipsSync(User user) throws Exception {
        Account account = GenericAccountsService.getAccount(user.getEmailOrAnonymous());
        Host.waitFor(() -> ShadowContentResolver.getStatus(account, "com.sothree.umano.data.clips") != null);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, "com.sothree.umano.data.clips");
        Robolectric.buildService(SyncServiceClips.class).create();
        Field adapter = SyncServiceClips.class.getDeclaredField("syncAdapter");
        adapter.setAccessible(true);
        ((AbstractThreadedSyncAdapter) adapter.get(null)).onPerformSync(account, status.syncExtras,
                "com.sothree.umano.data.clips", null, new SyncResult());
    }

    /**
     * The clip's audio at each speed lasts as long as the speed's tempo makes it, as the media
     * player finds once it prepared it.
     */
    static void knowAudio(Clip clip) {
        UmanoApplication app = (UmanoApplication) RuntimeEnvironment.getApplication();
        for (PlaybackSpeed speed : PlaybackSpeed.values()) {
            if (clip.getDownloadUrl(speed) != null) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getDownloadUrl(speed)), new ShadowMediaPlayer.MediaInfo(
                        (int) (clip.getDurationMillis() / app.getSpeedMultiplier(speed)), 100));
            }
        }
    }

    /**
     * The tappable view (a list row, a button) that shows this text, scrolled to as the user
     * scrolls the lists to find it.
     */
    static View tappable(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        View root = activity.getWindow().getDecorView();
        for (int screens = 0; screens < 10; screens++) {
            root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) {
                while (view != null && !view.hasOnClickListeners()) {
                    view = view.getParent() instanceof View ? (View) view.getParent() : null;
                }
                if (view != null && view.isShown()) {
                    return view;
                }
            }
            found.clear();
            for (AbsListView list : shownLists(root, new ArrayList<>())) {
                list.setSelection(list.getLastVisiblePosition());
            }
            Host.idle();
        }
        throw new AssertionError("nothing shows " + text);
    }

    private static List<AbsListView> shownLists(View view, List<AbsListView> lists) {
        if (view instanceof AbsListView && view.isShown()) {
            lists.add((AbsListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shownLists(((ViewGroup) view).getChildAt(i), lists);
            }
        }
        return lists;
    }

    /**
     * Hands each intent the app started for its playback services to the service, as the host
     * would: created for the first one and again after it stopped itself, bound when a screen
     * first binds to it. Returns how many commands it handed on.
     */
    int deliver() {
        UmanoApplication app = (UmanoApplication) RuntimeEnvironment.getApplication();
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends BasePlaybackService> target;
            if (StreamingPlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
                if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                    service = restart(service, StreamingPlaybackService.class, intent);
                    jingleReady = false;
                }
                target = service;
            } else if (CastPlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
                if (castService == null || shadowOf(castService.get()).isStoppedBySelf()) {
                    castService = restart(castService, CastPlaybackService.class, intent);
                }
                target = castService;
            } else {
                continue;
            }
            if (intent.getAction() == null) {
                // the host asks the service for its binder once; later screens share it
                if (bound.add(target)) {
                    target.bind();
                }
            } else {
                target.withIntent(intent).startCommand(0, ++startId);
                count++;
            }
        }
        return count;
    }

    private static <T extends BasePlaybackService> ServiceController<T> restart(ServiceController<T> stopped,
            Class<T> type, Intent intent) {
        if (stopped != null) {
            stopped.destroy();
            running.remove(stopped);
        }
        ServiceController<T> started = Robolectric.buildService(type, intent).create();
        running.add(started);
        return started;
    }

    /**
     * The host ends the app's process: its services end with their threads, and its controller
     * hears no more of their broadcasts.
     */
    static void endServices() {
        for (ServiceController<?> service : running) {
            service.destroy();
        }
        running.clear();
        PlaybackController.release();
    }

    /** The host's part when no screen of the app stays bound to the service. */
    void unbound() {
        bound.remove(service);
        service.unbind();
    }

    StreamingPlaybackService service() {
        return service.get();
    }

    /** The service's media player, the host's player of the clip's audio. */
    MediaPlayer mediaPlayer() throws Exception {
        Field player = StreamingPlaybackService.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(service.get());
    }

    /** The host's sound pool that sounds the service's jingles. */
    ShadowSoundPool jinglePool() throws Exception {
        Field pool = StreamingPlaybackService.class.getDeclaredField("identSoundPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(service.get()));
    }

    /** The host's sound pool finished loading the jingle the service asked for. */
    private void jingleLoaded() throws Exception {
        UmanoApplication app = (UmanoApplication) RuntimeEnvironment.getApplication();
        jinglePool().notifyResourceLoaded(app.getJingleResId(), true);
    }

    /**
     * The system's media controls (lock screen, car, watch) press a button of the app's media
     * session: they call the session's binder, which hands the press to the session's callback.
     */
    static void systemPresses(MediaSessionCompat session, String button) throws Exception {
        systemPresses((MediaSession) session.getMediaSession(), button);
    }

    static void systemPresses(MediaSession session, String button, Object... arguments) throws Exception {
        Field binder = MediaSession.class.getDeclaredField("mCbStub");
        binder.setAccessible(true);
        Object stub = binder.get(session);
        for (Method method : stub.getClass().getMethods()) {
            if (method.getName().equals(button) && method.getParameterCount() == 3 + arguments.length) {
                Object[] all = new Object[method.getParameterCount()];
                all[0] = "com.android.systemui";
                all[1] = 0;
                all[2] = 0;
                System.arraycopy(arguments, 0, all, 3, arguments.length);
                method.invoke(stub, all);
                return;
            }
        }
        throw new AssertionError("no button " + button);
    }

    /**
     * The device's id (ANDROID_ID), as the app reads it at its start; Robolectric's settings hold
     * none.
     */
    static void deviceId(String id) throws Exception {
        UmanoApplication app = (UmanoApplication) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
        Field read = UmanoApplication.class.getDeclaredField("androidId");
        read.setAccessible(true);
        read.set(null, Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /** Moves the clock on by this much, running what the main looper holds. */
    static void play(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
