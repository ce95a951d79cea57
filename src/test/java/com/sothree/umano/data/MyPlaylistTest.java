package com.sothree.umano.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sothree.umano.Host;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.activities.HomeActivity;
import com.sothree.umano.dialog.PremiumEnrollDialog;
import com.sothree.umano.fragments.ChannelFragment;
import com.sothree.umano.fragments.ClipListFragment;
import com.sothree.umano.fragments.PlaylistFragment;
import com.sothree.umano.network.ApiClient;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ResponseType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// the clip's card blurs its picture, which takes the pixels of real bitmaps
@RunWith(Host.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyPlaylistTest {
    /** The first clip of the stand-in's catalogue, and its id. */
    public static final String TITLE = "City council approves new bike lanes", CLIP = "a001";

    @Rule
    public final Host.Backend backend = new Host.Backend();

    /**
     * A signed-in user's home screen. The sync of My Playlist that signing in requested runs
     * first, and the screen starts once the clips that the sync fetched are stored (the sync
     * returns before they are, and a load of My Playlist leaves out the clips not stored yet);
     * then the host runs the sync of clips that its start requested.
     */
    public static HomeActivity home(User user) throws Exception {
        UmanoApplication app = (UmanoApplication) RuntimeEnvironment.getApplication();
        SyncHost.run(user, SyncHost.MY_PLAYLIST);
        List<String> server = Screens.serverPlaylist(user);
        Host.waitFor(() -> DataManager.loadClipIds(ClipDatabaseHelper.getInstance(app).getReadableDatabase()).containsAll(server));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        SyncHost.run(user, SyncHost.CLIPS);
        DataManager data = DataManager.getInstance(app);
        Host.waitFor(() -> server.equals(data.getPlaylist(PlaylistType.MY_PLAYLIST.toString())) && Screens.row(home, TITLE) != null);
        return home;
    }

    @Test
    public void clipAddedFromItsCardAndRemovedFromMyPlaylistReachesTheServer() throws Exception {
        User user = Host.signedIn("ann@example.com");
        HomeActivity home = home(user);

        Screens.row(home, TITLE).performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        card.findViewById(R.id.btn_add_remove_playlist).performClick();
        assertEquals(home.getString(R.string.tooltip_added_to_playlist), ShadowToast.getTextOfLatestToast());

        // My Playlist opens from home, and its sync sends the added clip
        home.findViewById(R.id.btn_myplaylist).performClick();
        Host.idle();
        SyncHost.run(user, SyncHost.MY_PLAYLIST);
        assertEquals(Collections.singletonList(CLIP), Screens.serverPlaylist(user));

        // a long press on the row opens the card; meanwhile another device put a clip on top, and
        // a pull brings it in; the card's Play plays its own clip where it now stands
        ListView list = Screens.listShowing(home, TITLE);
        Screens.longPress(list, 0);
        card = ShadowDialog.getLatestDialog();
        playlistFromAnotherDevice(user, "a002", CLIP);
        home.onRefresh();
        SyncHost.run(user, SyncHost.MY_PLAYLIST);
        Host.waitFor(() -> shown(list).size() == 2);
        card.findViewById(R.id.btn_play).performClick();
        Host.idle();
        assertEquals(CLIP, DataManager.getInstance((UmanoApplication) home.getApplication()).getCurrentClipId());

        // a long press on the row opens the card, which removes the clip; a pull on the list syncs
        Screens.longPress(list, 1);
        card = ShadowDialog.getLatestDialog();
        Button remove = (Button) card.findViewById(R.id.btn_add_remove_playlist);
        assertEquals(home.getString(R.string.lbl_remove_from_playlist), remove.getText().toString());
        remove.performClick();
        assertEquals(home.getString(R.string.tooltip_removed_from_playlist), ShadowToast.getTextOfLatestToast());
        home.onRefresh();
        SyncHost.run(user, SyncHost.MY_PLAYLIST);
        assertEquals(Collections.singletonList("a002"), Screens.serverPlaylist(user));
    }

    @Test
    public void clipAddedWhileAnotherDeviceChangedMyPlaylistIsKept() throws Exception {
        User user = Host.signedIn("ann@example.com");
        HomeActivity home = home(user);
        Screens.row(home, TITLE).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_remove_playlist).performClick();
        playlistFromAnotherDevice(user, "a002", "a003");

        // the sync takes the newer playlist of the server and puts the local add back on top
        ListView list = openMyPlaylist(home);
        SyncHost.run(user, SyncHost.MY_PLAYLIST);
        Host.waitFor(() -> shown(list).size() == 3);
        assertEquals(Arrays.asList(CLIP, "a002", "a003"), shown(list));
        home.onRefresh();
        SyncHost.run(user, SyncHost.MY_PLAYLIST);
        assertEquals(Arrays.asList(CLIP, "a002", "a003"), Screens.serverPlaylist(user));
    }

    @Test
    public void myPlaylistClearedWhileAnotherDeviceChangedItStaysCleared() throws Exception {
        User user = Host.signedIn("ann@example.com");
        playlistFromAnotherDevice(user, "a001");
        HomeActivity home = home(user);
        ListView list = openMyPlaylist(home);
        shadowOf(home).clickMenuItem(R.id.menu_item_clear_playlist);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        aMomentLater();
        assertEquals(Collections.emptyList(), shown(list));

        // the sync takes the newer playlist of the server and clears it again
        playlistFromAnotherDevice(user, "a001", "a002");
        home.onRefresh();
        SyncHost.run(user, SyncHost.MY_PLAYLIST);
        aMomentLater();
        assertEquals(Collections.emptyList(), shown(list));
        home.onRefresh();
        SyncHost.run(user, SyncHost.MY_PLAYLIST);
        assertEquals(Collections.emptyList(), Screens.serverPlaylist(user));
    }

    /** The actions of the services the app started. */
    static List<String> startedServices(HomeActivity home) {
        List<String> actions = new ArrayList<>();
        for (Intent intent = shadowOf(home).getNextStartedService(); intent != null; intent = shadowOf(home).getNextStartedService()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** My Playlist, opened from the home screen: its list. */
    public static ListView openMyPlaylist(HomeActivity home) throws Exception {
        home.findViewById(R.id.btn_myplaylist).performClick();
        Host.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof PlaylistFragment);
        return ((PlaylistFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_container)).getListView();
    }

    /** The clip ids that the rows of My Playlist show, top to bottom. */
    static List<String> shown(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            ids.add((String) list.getItemAtPosition(i));
        }
        return ids;
    }

    /** The user's other device sends this playlist to the server. */
    public static void playlistFromAnotherDevice(User user, String... clipIds) {
        ApiRequest post = new ApiRequest(ApiEndpoint.USER_PLAYLIST_POST, user.getMongoId(), null, true);
        post.setBody(new JSONArray(Arrays.asList(clipIds)).toString());
        assertEquals(ResponseType.EMPTY, ApiClient.getInstance(RuntimeEnvironment.getApplication()).execute(post).getType());
    }

    /** The user's other device reports a listen of 100 seconds to the clip, so long ago. */
    public static void listenOnAnotherDevice(String clipId, long agoMillis) {
        ApiRequest listen = new ApiRequest(ApiEndpoint.USER_ACTIONS, null, null);
        listen.setBody("[{\"type\":\"listen\",\"clip_id\":\"" + clipId + "\",\"timestamp\":"
                + (System.currentTimeMillis() - agoMillis) + ",\"listen_length\":\"100\"}]");
        assertEquals(ResponseType.EMPTY, ApiClient.getInstance(RuntimeEnvironment.getApplication()).execute(listen).getType());
    }

    @Test
    public void myPlaylistIsReorderedTrimmedReversedClearedAndPlayed() throws Exception {
        User user = Host.signedIn("ann@example.com");
        playlistFromAnotherDevice(user, "a001", "a002", "a003");
        listenOnAnotherDevice("a002", 0);
        HomeActivity home = home(user);
        ListView list = openMyPlaylist(home);
        assertEquals(Arrays.asList("a001", "a002", "a003"), shown(list));

        // a row is dragged down, then another up
        Screens.drag(list, 0, 1);
        assertEquals(Arrays.asList("a002", "a001", "a003"), shown(list));
        Screens.drag(list, 2, 1);
        assertEquals(Arrays.asList("a002", "a003", "a001"), shown(list));

        // a swipe removes a clip, and the popup's undo puts it back in its place
        Screens.swipe(list, 1);
        assertEquals(Arrays.asList("a002", "a001"), shown(list));
        PopupWindow undo = shadowOf(home.getApplication()).getLatestPopupWindow();
        assertTrue(undo.isShowing());
        undo.getContentView().findViewById(R.id.btn_popup).performClick();
        assertEquals(Arrays.asList("a002", "a003", "a001"), shown(list));

        // right after a sync, the order is reversed; it stays so on screen and at the server
        home.onRefresh();
        SyncHost.run(user, SyncHost.MY_PLAYLIST);
        shadowOf(home).clickMenuItem(R.id.menu_item_reverse_playlist);
        aMomentLater();
        assertEquals(Arrays.asList("a001", "a003", "a002"), shown(list));
        home.onRefresh();
        SyncHost.run(user, SyncHost.MY_PLAYLIST);
        assertEquals(Arrays.asList("a001", "a003", "a002"), Screens.serverPlaylist(user));

        // clearing the listened clips, right after that sync, leaves the others
        shadowOf(home).clickMenuItem(R.id.menu_item_clear_playlist);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_mid).performClick();
        aMomentLater();
        assertEquals(Arrays.asList("a001", "a003"), shown(list));

        // a tap on a row plays My Playlist from that clip
        list.performItemClick(list.getChildAt(2), 2, 2);
        Host.idle();
        DataManager data = DataManager.getInstance((UmanoApplication) home.getApplication());
        assertEquals(Arrays.asList("a001", "a003"), new ArrayList<>(data.getQueue()));
        assertEquals("a003", data.getCurrentClipId());
        assertTrue(startedServices(home).contains("com.sothree.umano.playbackservice.START_PLAY"));

        shadowOf(home).clickMenuItem(R.id.menu_item_clear_playlist);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(Collections.<String>emptyList(), shown(list));
        assertTrue(home.findViewById(R.id.layout_empty_playlist).isShown());
        home.onRefresh();
        SyncHost.run(user, SyncHost.MY_PLAYLIST);
        assertEquals(Collections.<String>emptyList(), Screens.serverPlaylist(user));
    }

    @Test
    public void generatedPlaylistOfTenMinutesIsShown() throws Exception {
        User user = Host.signedIn("ann@example.com");
        HomeActivity home = home(user);
        ListView list = openMyPlaylist(home);
        Host.waitFor(() -> home.findViewById(R.id.layout_empty_playlist).isShown());

        // the dialog starts at the length chosen last time, up to its two hours
        ((UmanoApplication) home.getApplication()).setGenerateLength(120);
        home.findViewById(R.id.generate_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("2:00", ((TextView) dialog.findViewById(R.id.lbl_generate_time)).getText().toString());
        ((SeekBar) dialog.findViewById(R.id.progress_generate_time)).setProgress(0);
        assertEquals("0:10", ((TextView) dialog.findViewById(R.id.lbl_generate_time)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        Host.waitFor(() -> SyncHost.requested(user, SyncHost.MY_PLAYLIST));
        SyncHost.run(user, SyncHost.MY_PLAYLIST);
        Host.waitFor(() -> !shown(list).isEmpty());

        assertEquals(Screens.serverPlaylist(user), shown(list));
        // ten minutes of clips: all but the last one fit in them
        DataManager data = DataManager.getInstance((UmanoApplication) home.getApplication());
        long seconds = 0, last = 0;
        for (String id : shown(list)) {
            last = data.getClip(id).getDurationMillis() / 1000;
            seconds += last;
        }
        assertTrue(seconds >= 600 && seconds - last < 600);
    }

    @Test
    public void freeUserWithAFullPlaylistIsOfferedPremiumBeforeMyPlaylistIsOpened() throws Exception {
        User user = Host.signedIn("ann@example.com");
        // the server's defaults let a free user keep two clips, and the other device sent two
        UmanoApplication app = (UmanoApplication) RuntimeEnvironment.getApplication();
        app.setDefaults(AppConfig.fromJson(new JSONObject(app.getDefaults().toString()).put("max_playlist_size", 2)));
        playlistFromAnotherDevice(user, "a002", "a003");
        HomeActivity home = home(user);
        Host.waitFor(() -> Screens.text(home, home.getString(R.string.btn_myplaylist_with_size, 2)) != null);

        Screens.row(home, TITLE).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_remove_playlist).performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof PremiumEnrollDialog);
        assertEquals(home.getString(R.string.lbl_premium_unlimited_playlist_header),
                ((TextView) offer.findViewById(R.id.lbl_dialog_header)).getText().toString());
        assertEquals(Arrays.asList("a002", "a003"), shown(openMyPlaylist(home)));
    }

    /** The person looks again a moment later, when the app's background work has ended. */
    public static void aMomentLater() throws InterruptedException {
        Thread.sleep(300);
        Host.idle();
    }

    @Test
    public void listeningHistoryShowsTheLatestListenFirst() throws Exception {
        User user = Host.signedIn("ann@example.com");
        listenOnAnotherDevice("a002", 60000);
        listenOnAnotherDevice("a005", 0);
        HomeActivity home = home(user);

        // the account header opens the user's own channel, whose menu has the history
        ((View) Host.visible(home, R.id.txt_user_name).getParent()).performClick();
        Host.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ChannelFragment);
        shadowOf(home).clickMenuItem(R.id.menu_item_listening_history);
        Host.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ClipListFragment);
        Host.waitFor(() -> SyncHost.requested(user, SyncHost.CLIPS, "MY_LISTENS"));
        SyncHost.run(user, SyncHost.CLIPS);
        Host.waitFor(() -> Screens.text(home, "Rail strike ends after two days") != null);

        List<String> texts = Host.shownTexts(home);
        assertTrue(texts.indexOf("A look inside a quiet data centre") < texts.indexOf("Rail strike ends after two days"));
        assertFalse(texts.contains(TITLE));
    }
}
