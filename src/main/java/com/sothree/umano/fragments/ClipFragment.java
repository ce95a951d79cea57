/*
 * Shows one clip of a playlist as a full-screen player page: blurred cover art behind the title,
 * source, narrator, transport buttons, seek bar and a toolbar menu. The clip is found by playlist
 * id and index from the fragment arguments. onCreate resolves it, onCreateView binds the views,
 * and onResume registers with the playback controller, the cast manager and the clip itself;
 * onPause undoes those registrations. Playback callbacks feed refreshPlaybackControls and
 * updateProgress, which show live state only while this clip is the repository's current clip. A
 * stale clip is fetched again through loader 0 and stored back into the repository.
 */
package com.sothree.umano.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.activities.ClipWebViewActivity;
import com.sothree.umano.audio.CastPlaybackManager;
import com.sothree.umano.audio.CastStateListener;
import com.sothree.umano.audio.PlaybackController;
import com.sothree.umano.audio.PlaybackListener;
import com.sothree.umano.audio.PlaybackSpeed;
import com.sothree.umano.audio.PlayerState;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.ClipActionQueue;
import com.sothree.umano.data.ClipDownloader;
import com.sothree.umano.data.ClipListener;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.Playlist;
import com.sothree.umano.dialog.AlertDialog;
import com.sothree.umano.dialog.SleepTimerDialog;
import com.sothree.umano.login.BrowseView;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiLoader;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.NullApiTask;
import com.sothree.umano.network.ResponseType;
import com.sothree.umano.graphics.BlurTransformation;
import com.sothree.umano.graphics.CircleTransform;
import com.sothree.umano.util.EmailFeedback;
import com.sothree.umano.util.FormatUtils;
import com.sothree.umano.util.MixpanelTracker;
import com.sothree.umano.util.StorageUtils;
import com.sothree.umano.widgets.Toaster;

public class ClipFragment extends Fragment implements LoaderManager.LoaderCallbacks<ApiResponse>, Toolbar.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener, PlaybackListener,
        CastStateListener, ClipListener {

    public static final String TAG = "ClipFragment";

    public static final String EXTRA_PLAYLIST_CONFIG = "extra_pconfig";

    public static final String EXTRA_CLIP_INDEX = "extra_index";

    /**
     * Read from the arguments in onCreate; updateClip needs it, together with clipIndex, to look
     * the clip up again.
     */
    protected Playlist.PlaylistConfig playlistConfig;

    protected int clipIndex;

    /**
     * Negative half of the clip_pager_parallax dimension; for example, 40 px gives -20. The offset
     * setters multiply a page offset by its negation, so an offset of 0.5 moves the image 10 px.
     */
    protected float parallax;

    /**
     * Null until the lookup by playlist id and index succeeds; almost every refresh method checks
     * it first. ClipSourceClickListener also reads it.
     */
    protected Clip clip;

    PlaybackController playbackController;

    private CastPlaybackManager castManager;

    private DataManager playlistRepository;

    ClipDownloader dataManager;

    private ImageView clipImage;

    private TextView titleView;

    private TextView sourceView;

    private View narratorLayout;

    private TextView narratorView;

    private ImageView narratorImage;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ProgressBar loadingIndicator;

    private ImageButton previousButton;

    private ImageButton nextButton;

    private ImageButton likeButton;

    private TextView commentCountView;

    private TextView currentTimeView;

    private TextView remainingTimeView;

    private SeekBar seekBar;

    private Toolbar toolbar;

    private MediaRouteButton mediaRouteButton;

    private MenuItem speedItem;

    private MenuItem playlistItem;

    private MenuItem sleepTimerItem;

    /**
     * True while the user drags the seek bar. updateProgress skips all work during a drag so
     * playback ticks do not move the thumb out from under the finger.
     */
    private boolean seeking;

    GestureDetector previousGestures;

    GestureDetector nextGestures;

    public ClipFragment() {
        // Required empty public constructor
    }

    /**
     * Returns null instead of a fragment when the config is null or the index is negative; for
     * example, index -1 gives null, so callers must check the result.
     */
    public static ClipFragment newInstance(Playlist.PlaylistConfig playlistConfig, int clipIndex) {
        ClipFragment fragment = null;
        if (playlistConfig != null && clipIndex >= 0) {
            fragment = new ClipFragment();

            Bundle args = new Bundle();
            args.putParcelable(EXTRA_PLAYLIST_CONFIG, playlistConfig);
            args.putInt(EXTRA_CLIP_INDEX, clipIndex);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Runs before onCreateView, so it only resolves the singletons and the clip; it binds no
     * views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UmanoApplication app = (UmanoApplication) getActivity().getApplication();
        playbackController = PlaybackController.getInstance(app);
        dataManager = ClipDownloader.getInstance(app);
        castManager = CastPlaybackManager.getInstance(app);
        playlistRepository = DataManager.getInstance(app);

        DataManager storageManager = DataManager.getInstance(app);

        Bundle args = getArguments();
        // Both keys must be present. A fragment built without newInstance keeps clip null and logs
        // a warning.
        if (args != null && args.containsKey(EXTRA_PLAYLIST_CONFIG) && args.containsKey(EXTRA_CLIP_INDEX)) {
            playlistConfig = args.getParcelable(EXTRA_PLAYLIST_CONFIG);
            clipIndex = args.getInt(EXTRA_CLIP_INDEX);

            if (playlistConfig != null) {
                clip = storageManager.getClipAt(playlistConfig.id, clipIndex);
            }
        }

        if (clip == null) {
            Log.w(TAG, "Failed to retrieve clip from playlist: " + (playlistConfig != null ? playlistConfig.id : "NULL") + " at index: " + clipIndex);
        }

        if (titleView == null || titleView != null && TextUtils.isEmpty(titleView.getText())) {
            Log.w(TAG, "mClipTitleView (TextView) is empty or null: " + titleView + ". And mClip: " + clip);
        }

        // Negated here so that a positive page offset shifts the image in the direction the
        // setters expect.
        parallax = -getResources().getDimension(R.dimen.clip_pager_parallax) / 2;
    }

    /**
     * Registers listeners for as long as the page is visible. The clip listener is added only when
     * a clip exists; without one, updateClip tries to find it again, possibly asynchronously.
     */
    @Override
    public void onResume() {
        super.onResume();

        castManager.addConnectionListener(this);
        playbackController.addListener(this);

        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(this);
        }

        // Called before the clip checks so the controls reflect playback state that changed while
        // the page was paused.
        refreshPlaybackControls();

        if (clip != null) {
            clip.addListener(this);
            // A stale clip is refetched through loader 0; onLoadFinished then stores the result in
            // the repository.
            if (clip.isStale()) {
                getLoaderManager().restartLoader(0, null, this);
            }
        }
        else {
            updateClip();
        }
    }

    /**
     * Mirrors onResume step for step, so no controller, cast or clip callback reaches a paused
     * fragment.
     */
    @Override
    public void onPause() {
        super.onPause();

        castManager.removeConnectionListener(this);
        playbackController.removeListener(this);

        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(null);
        }

        if (clip != null) {
            clip.removeListener(this);
        }
    }

    /**
     * Inflates and binds every view and caches the toolbar menu items. It then fills the views
     * once, because the resume-time refresh only covers controls and state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_clip, container, false);

        UmanoApplication app = (UmanoApplication) getActivity().getApplication();

        clipImage = (ImageView) root.findViewById(R.id.clip_image);

        float dens = getResources().getDisplayMetrics().density;

        titleView = (TextView) root.findViewById(R.id.lbl_title);
        titleView.setTypeface(app.getTypeface("Regular"));
        // The shadow radius scales with screen density; at density 3 it is 6 px.
        titleView.setShadowLayer(dens * 2, 0, 0, Color.BLACK);
        titleView.setSelected(true);
        titleView.requestFocus();

        sourceView = (TextView) root.findViewById(R.id.lbl_source);
        sourceView.setShadowLayer(dens * 2, 0, 0, Color.BLACK);
        sourceView.setTypeface(app.getTypeface("Light"));
        sourceView.setOnClickListener(new ClipSourceClickListener(this));

        narratorLayout = root.findViewById(R.id.narrator_layout);
        narratorLayout.setOnClickListener(new ClipReaderClickListener(this));

        narratorView = (TextView) root.findViewById(R.id.lbl_narrator);
        narratorView.setShadowLayer(dens * 2, 0, 0, Color.BLACK);
        narratorView.setTypeface(app.getTypeface("Light"));

        narratorImage = (ImageView) root.findViewById(R.id.image_narrator);

        playButton = (ImageButton) root.findViewById(R.id.play);
        playButton.setOnClickListener(new PlaybackControlClickListener(this));
        playButton.setVisibility(View.VISIBLE);

        pauseButton = (ImageButton) root.findViewById(R.id.pause);
        pauseButton.setOnClickListener(new PlaybackToggleClickListener(this));

        previousButton = (ImageButton) root.findViewById(R.id.previous);
        previousGestures = new GestureDetector(getActivity(), new RewindGestureListener(this));
        // previousGestures and nextGestures are created here, before the touch listeners are
        // attached to the buttons.
        previousButton.setOnTouchListener(new ControlsTouchListener(this));

        nextButton = (ImageButton) root.findViewById(R.id.next);
        nextGestures = new GestureDetector(getActivity(), new ForwardGestureListener(this));
        nextButton.setOnTouchListener(new ProgressTouchListener(this));

        TextView likeText = (TextView) root.findViewById(R.id.btn_like_text);
        if (likeText != null) {
            likeText.setTypeface(app.getTypeface("Light"));
        }

        likeButton = (ImageButton) root.findViewById(R.id.btn_like);

        View likeLayout = root.findViewById(R.id.btn_like_layout);
        View.OnClickListener likeListener = new ClipLikeClickListener(this);
        // When the layout has no wrapping like container, the click goes on the bare button
        // instead. Share below works the same way, but comment has no such fallback.
        if (likeLayout != null) {
            likeLayout.setOnClickListener(likeListener);
        }
        else {
            likeButton.setOnClickListener(likeListener);
        }

        TextView commentText = (TextView) root.findViewById(R.id.btn_comment_text);
        if (commentText != null) {
            commentText.setTypeface(app.getTypeface("Light"));
        }

        commentCountView = (TextView) root.findViewById(R.id.btn_comment_count);
        commentCountView.setTypeface(app.getTypeface("Regular"));

        View commentLayout = root.findViewById(R.id.btn_comment_layout);
        View.OnClickListener commentListener = new ClipCommentClickListener(this);
        if (commentLayout != null) {
            commentLayout.setOnClickListener(commentListener);
        }

        TextView shareText = (TextView) root.findViewById(R.id.btn_share_text);
        if (shareText != null) {
            shareText.setTypeface(app.getTypeface("Light"));
        }

        ImageButton shareButton = (ImageButton) root.findViewById(R.id.btn_share);

        View shareLayout = root.findViewById(R.id.btn_share_layout);
        View.OnClickListener shareListener = new ClipShareClickListener(this);
        if (shareLayout != null) {
            shareLayout.setOnClickListener(shareListener);
        }
        else {
            shareButton.setOnClickListener(shareListener);
        }

        loadingIndicator = (ProgressBar) root.findViewById(R.id.loading_indicator);
        loadingIndicator.setOnClickListener(new ClipToggleClickListener(this));

        currentTimeView = (TextView) root.findViewById(R.id.lbl_current_time);
        currentTimeView.setTypeface(app.getTypeface("Light"));
        currentTimeView.setText(FormatUtils.formatDuration(0L, true));

        remainingTimeView = (TextView) root.findViewById(R.id.lbl_remaining_time);
        remainingTimeView.setTypeface(app.getTypeface("Light"));

        seekBar = (SeekBar) root.findViewById(R.id.seekbar);

        toolbar = (Toolbar) root.findViewById(R.id.clip_toolbar);
        toolbar.inflateMenu(R.menu.fragment_clip);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationOnClickListener(new ClipActivityClickListener(this));

        // Finds the toolbar's overflow icon: the last child of the toolbar's ActionMenuView, when
        // that child is an AppCompatImageView. It then swaps in the white overflow drawable; if
        // the structure differs, nothing is changed.
        if (toolbar.getChildCount() > 0) {
            View lastChild = toolbar.getChildAt(toolbar.getChildCount() - 1);
            if (lastChild != null && lastChild instanceof ActionMenuView) {
                ActionMenuView amv = (ActionMenuView) lastChild;
                if (amv.getChildCount() > 0 && amv.getChildAt(amv.getChildCount() - 1) instanceof AppCompatImageView) {
                    ((AppCompatImageView) amv.getChildAt(amv.getChildCount() - 1)).setImageResource(R.drawable.ic_action_overflow_white);
                }
            }
        }
        // Kept so refreshPlaybackControls can retitle these items for playlist membership,
        // playback speed and sleep timer state.
        playlistItem = toolbar.getMenu().findItem(R.id.menu_add_remove_playlist);
        sleepTimerItem = toolbar.getMenu().findItem(R.id.menu_sleep_timer);
        speedItem = toolbar.getMenu().findItem(R.id.menu_change_speed);

        mediaRouteButton = (MediaRouteButton) root.findViewById(R.id.btn_media_route);
        castManager.setupMediaRouteButton(mediaRouteButton);

        updateClipViews();
        refreshPlaybackControls();
        refreshProgress();

        return root;
    }

    /**
     * Looks the clip up again by playlist id and index. If the repository does not have it yet, it
     * asks for the playlist asynchronously with ClipQueueLoadListener. It does nothing while
     * detached or without a config.
     */
    final void updateClip() {
        if (AppEnvironment.isDevModeEnabled()) {
            Log.d(TAG, "updateClip()");
        }

        if (getActivity() != null && playlistConfig != null) {
            UmanoApplication app = (UmanoApplication) getActivity().getApplication();

            DataManager storageManager = DataManager.getInstance(app);

            String id = playlistConfig.id;

            clip = storageManager.getClipAt(id, clipIndex);

            if (clip == null) {
                Log.w(TAG, "mClip is NULL! Calling getPlaylistAsync() for: " + id + ".");
                storageManager.getPlaylistAsync(playlistConfig, new ClipQueueLoadListener(this, storageManager, id));
            }
            else {
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d(TAG, "mClip found: " + clip);
                }

                // Removing before adding keeps this fragment from being registered twice when
                // onResume has already added it.
                clip.removeListener(this);
                clip.addListener(this);
                updateClipViews();

                if (clip != null && clip.isStale()) {
                    getLoaderManager().restartLoader(0, null, this);
                }
            }

        }
        else {
            if (AppEnvironment.isDevModeEnabled()) {
                Log.d(TAG, "updateClip() - Don't update as view is not available yet.");
            }
        }
    }

    /**
     * Fills the static clip views; if there is no clip, every view is left unchanged.
     */
    private void updateClipViews() {

        if (clip != null) {
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Point size = StorageUtils.getScreenSize(wm);

            // Use portrait dimensions regardless of orientation
            int width = size.x;
            int height = size.y;
            // On a 1920x1080 landscape screen the sizes swap to 1080x1920, so the background is
            // always sized for portrait.
            if (width > height) {
                width = size.y;
                height = size.x;
            }

            UmanoApplication app = (UmanoApplication) getActivity().getApplication();

            // The blurred image is loaded asynchronously into the view
            com.squareup.picasso.Picasso.with(getActivity())
                    .load(clip.getImageUrl(app))
                    .placeholder(R.color.umano_gray)
                    .resize(width, height)
                    .centerInside()
                    .transform(new BlurTransformation(getActivity(), 25))
                    .into(clipImage);

            titleView.setText(clip.getTitle());
            titleView.setOnClickListener(new ClipReadClickListener(this));

            sourceView.setText(clip.getSourceChannelName() + (TextUtils.isEmpty(clip.getAuthor()) ? "" : " • " + clip.getAuthor()));

            if (clip.getRecordedBy() != null) {
                // Spaces in the narrator's name become non-breaking spaces so the name does not
                // break across lines. The string resource depends on whether the narrator is also
                // the author.
                narratorView.setText(Html.fromHtml(getString(clip.getRecordedBy().isAuthor() ? R.string.lbl_written_and_narrated_by : R.string.lbl_narrated_by, clip.getRecordedBy().getName().replace(" ",
                        "\u00a0"))));
                com.squareup.picasso.Picasso
                        .with(getActivity())
                        .load(clip.getRecordedBy().getImageUrl())
                        .transform(new CircleTransform())
                        .into(narratorImage);
                narratorImage.setVisibility(View.VISIBLE);
                narratorView.setVisibility(View.VISIBLE);
            }
            else {
                narratorImage.setVisibility(View.GONE);
                narratorView.setVisibility(View.GONE);
            }

            int durationMillis = (int) clip.getDurationMillis();

            // The duration is shown at the playback rate, in seconds. For example, 300000 ms at
            // rate 1.5 gives 200000 ms, and so 200 s becomes the remaining time and the seek bar
            // maximum.
            long durationSeconds = (long) (durationMillis / ((UmanoApplication) getActivity().getApplication()).getPlaybackRate()) / 1000;
            remainingTimeView.setText(FormatUtils.formatDuration(durationSeconds, true));

            seekBar.setProgress(0);
            seekBar.setMax((int) durationSeconds);
        }

    }

    /**
     * Syncs the like icon, comment count, play/pause/buffering views and menu titles with the
     * repository and playback controller. Playback-dependent parts change only when this clip is
     * the current clip. It logs and does nothing when detached or without a clip.
     */
    public synchronized void refreshPlaybackControls() {
        if (getActivity() != null && clip != null) {

            if (likeButton != null) {
                ClipActionQueue actionQueue = playlistRepository.getSyncManager();
                likeButton.setImageResource(actionQueue.isLiked(clip) ? R.drawable.ic_media_like_on_carmode : R.drawable.ic_media_like_carmode);
            }

            if (commentCountView != null) {
                commentCountView
                        .setText(clip.getComments() > 9 ? getString(R.string.media_comment_count_max) : clip.getComments() == 0 ? "" : "" + clip.getComments());
            }

            Clip mCurrentClip = playlistRepository.getCurrentClip();
            if (clip.equals(mCurrentClip)) {

                PlayerState state = playbackController.getPlaybackState();

                // Seeking is turned off when the player has nothing loaded or has failed.
                if (state == PlayerState.ERROR || state == PlayerState.IDLE) {
                    seekBar.setEnabled(false);
                }
                else {
                    seekBar.setEnabled(clip.equals(playlistRepository.getCurrentClip()));
                }

                if (playButton != null && pauseButton != null) {
                    // Do not update these views if the loading indicator is showing
                    if (loadingIndicator != null && loadingIndicator.getVisibility() == View.INVISIBLE) {
                        playButton.setVisibility(state == PlayerState.PLAYING ? View.GONE : View.VISIBLE);
                        pauseButton.setVisibility(state == PlayerState.PLAYING ? View.VISIBLE : View.GONE);
                    }
                }

                if (state == PlayerState.BUFFERING) {
                    if (loadingIndicator != null && loadingIndicator.getVisibility() == View.INVISIBLE) {
                        loadingIndicator.setVisibility(View.VISIBLE);
                    }

                    if (playButton != null && pauseButton != null) {
                        playButton.setVisibility(View.GONE);
                        pauseButton.setVisibility(View.GONE);
                    }

                }
                else {
                    if (loadingIndicator != null && loadingIndicator.getVisibility() == View.VISIBLE) {
                        loadingIndicator.setVisibility(View.INVISIBLE);
                    }

                    if (playButton != null && pauseButton != null) {
                        playButton.setVisibility(state == PlayerState.PLAYING ? View.GONE : View.VISIBLE);
                        pauseButton.setVisibility(state == PlayerState.PLAYING ? View.VISIBLE : View.GONE);
                    }
                }

                UmanoApplication app = (UmanoApplication) getActivity().getApplication();

                // Update playback rate
                if (speedItem != null) {
                    speedItem.setTitle(getString(R.string.lbl_change_speed, getString(app.getPlaybackSpeed().getLabelResId())));
                }

                if (playlistItem != null && clip != null) {
                    playlistItem.setTitle(playlistRepository.isClipInMyPlaylist(clip) ? R.string.lbl_remove_from_playlist : R.string.lbl_add_to_playlist);
                }

                if (sleepTimerItem != null) {
                    // The timer counts as on only while the stored sleep time is still in the
                    // future.
                    if (app.getLastSleepTime() > System.currentTimeMillis()) {
                        sleepTimerItem.setTitle(R.string.lbl_sleep_timer_on);
                    }
                    else {
                        sleepTimerItem.setTitle(R.string.lbl_sleep_timer_header);
                    }
                }

            }

        }
        else {
            Log.w(TAG, "Failed to refreshPlaybackControls. getActivity(): " + getActivity() + ", mClip: " + clip);
        }

    }

    /**
     * Every menu click is tracked as "clip.more" before the item's own event. The method returns
     * true only for handled items.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        MixpanelTracker.getInstance(getActivity()).track("clip.more");
        boolean consumed = false;
        switch (item.getItemId()) {
        case R.id.menu_view_article:
            MixpanelTracker.getInstance(getActivity()).track("clip.read");
            if (playlistConfig != null) {
                consumed = true;
                Intent intent = new Intent(getActivity(), ClipWebViewActivity.class);
                intent.putExtra("extra_id", playlistConfig.id);
                intent.putExtra("extra_index", clipIndex);
                // The web view activity gets the same playlist id and clip index so it opens this
                // same clip.
                startActivityForResult(intent, 0);
                getActivity().overridePendingTransition(R.anim.activity_open_pullup, R.anim.activity_close_scale);
            }
            break;
        case R.id.menu_add_remove_playlist:
            MixpanelTracker.getInstance(getActivity()).track("clip.playlist");
            if (getActivity() instanceof BrowseView) {
                BrowseView activity = (BrowseView) getActivity();
                // Continues only when requireSignUp returns false; otherwise the item is left
                // unconsumed.
                if (!activity.requireSignUp(R.string.lbl_login_dialog_text_add_to_playlist, "playlist")) {
                    if (clip != null) {
                        consumed = true;
                        if (activity != null) {
                            if (!playlistRepository.isClipInMyPlaylist(clip)) {
                                if (activity.addToMyPlaylist(clip.getId(), null, "media_player")) {
                                    Toaster.makeText(getActivity(), R.string.tooltip_added_to_playlist, Toast.LENGTH_SHORT).show();
                                }
                            }
                            else {
                                if (activity.removeFromMyPlaylist(clip.getId(), null)) {
                                    Toaster.makeText(getActivity(), R.string.tooltip_removed_from_playlist, Toast.LENGTH_SHORT).show();
                                }
                            }
                            refreshPlaybackControls();
                        }
                    }
                }
            }
            break;
        case R.id.menu_change_speed:
            MixpanelTracker.getInstance(getActivity()).track("clip.speed");
            if (playbackController != null && clip != null) {
                consumed = true;
                // Only speeds with a download URL get a button label. The listeners below map
                // NORMAL to the middle button, SLOW to cancel and FAST to ok.
                AlertDialog dialog = new AlertDialog(
                        getActivity(),
                        getResources().getString(R.string.lbl_change_speed_dialog_title),
                        null,
                        clip.getDownloadUrl(PlaybackSpeed.NORMAL) != null ? getString(PlaybackSpeed.NORMAL.getLabelResId() ): null,
                        clip.getDownloadUrl(PlaybackSpeed.FAST) != null ? getString(PlaybackSpeed.FAST.getLabelResId()) : null,
                        clip.getDownloadUrl(PlaybackSpeed.SLOW) != null ? getString(PlaybackSpeed.SLOW.getLabelResId()): null);

                if (clip.getDownloadUrl(PlaybackSpeed.NORMAL) != null) {
                    dialog.setMidListener(new ClipPlaybackDialogListener(this, dialog));
                }

                if (clip.getDownloadUrl(PlaybackSpeed.SLOW) != null) {
                    dialog.setCancelListener(new SlowSpeedClickListener(this, dialog));
                }

                if (clip.getDownloadUrl(PlaybackSpeed.FAST) != null) {
                    dialog.setOkListener(new FastSpeedClickListener(this, dialog));
                }

                dialog.show();
            }
            break;
        case R.id.menu_sleep_timer:
            MixpanelTracker.getInstance(getActivity()).track("clip.sleeptimer");
            SleepTimerDialog dialog = new SleepTimerDialog(getActivity(), new ReloadOnStateListener(this));
            dialog.show();

            consumed = true;
            break;
        case R.id.menu_report_problem:
            // Marked as handled even without a clip. pinfo stays null if there is no activity or
            // the package lookup fails, and the email is sent anyway.
            consumed = true;
            if (clip != null) {
                MixpanelTracker.getInstance(getActivity()).track("clip.share.report");
                PackageInfo pinfo = null;
                try {
                    Activity context = getActivity();
                    if (context != null) {
                        pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Ignore
                }
                EmailFeedback.sendArticleProblemEmail(getActivity(), clip, pinfo);
            }
            break;
        default:
            consumed = false;
        }

        return consumed;
    }

    /**
     * Restores the saved position from the clip itself, which is useful before any playback
     * callback has arrived.
     */
    private void refreshProgress() {
        if (clip != null) {
            updateProgress(clip.getLastProgress(), clip.getDurationMillis());
        }
    }

    /**
     * Draws playback position only for the current clip. Any other clip shows a zeroed, disabled
     * bar with play visible. Negative positions count as 0.
     */
    private void updateProgress(long position, long duration) {
        if (!seeking) {
            if (position < 0) {
                position = 0;
            }

            Clip mCurrentClip = playlistRepository.getCurrentClip();

            if (clip != null && clip.equals(mCurrentClip)) {
                // Times are shown in whole seconds. For example, position 65000 and duration
                // 300000 show 65 elapsed and 300 - 65 = 235 remaining.
                currentTimeView.setText(FormatUtils.formatDuration(position / 1000, true));
                remainingTimeView.setText(FormatUtils.formatDuration(duration / 1000 - position / 1000, true));

                if (seekBar.getMax() != duration) {
                    seekBar.setMax((int) duration);
                }
                seekBar.setProgress((int) position);
                // Dragging is allowed only while the clip is actually playing.
                seekBar.setEnabled(playbackController.getPlaybackState() == PlayerState.PLAYING);
            }
            else {
                UmanoApplication app = (UmanoApplication) getActivity().getApplication();

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Uses the same rate-scaled seconds as updateClipViews, so a clip that is not
                // current shows its full adjusted length.
                long durationSeconds = clip == null ? 0 : (long) (((int) clip.getDurationMillis()) / app.getPlaybackRate()) / 1000;
                seekBar.setMax((int) durationSeconds);
                currentTimeView.setText(FormatUtils.formatDuration(0L, true));
                remainingTimeView.setText(FormatUtils.formatDuration(durationSeconds, true));
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.INVISIBLE);
            }

        }
    }

    @Override
    public void onStateChanged(PlayerState state) {
        refreshPlaybackControls();
    }

    @Override
    public void onProgress(long progress, long duration) {
        updateProgress(progress, duration);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Cleared first so progress updates resume. The seek is sent only when this page shows the
        // clip that is playing.
        seeking = false;
        if (seekBar != null && clip != null && clip.equals(playlistRepository.getCurrentClip())) {
            playbackController.seekTo(seekBar.getProgress());
        }
    }

    @Override
    public void onCompleted() {
        // Keeps the current maximum and moves the position back to zero.
        updateProgress(0, seekBar.getMax());
    }

    @Override
    public void onPlay() {
    }

    @Override
    public void onPause3() {
    }

    @Override
    public void onActiveChanged(boolean active) {
        if (mediaRouteButton != null) {
            mediaRouteButton.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The refresh runs through RefreshRunnable on the UI thread, since it touches views. It is
     * skipped once the fragment is detached.
     */
    @Override
    public void onClipChanged() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new RefreshRunnable(this));
        }
    }

    /**
     * Also pins Y to 0, so a horizontal swipe undoes any earlier vertical shift.
     */
    public void setHorizontalOffset(float yOffsetPixels) {
        if (clipImage != null) {
            clipImage.setX(-parallax * yOffsetPixels);
            clipImage.setY(0);
        }
    }

    public void setVerticalOffset(float yOffsetPixels) {
        if (clipImage != null) {
            clipImage.setY(-parallax * yOffsetPixels);
        }
    }

    /**
     * Loader 0 fetches a fresh copy of the clip by id. Without a clip it returns NullApiTask, so
     * the loader manager still gets a loader.
     */
    @Override
    public Loader<ApiResponse> onCreateLoader(int i, Bundle bundle) {

        if (clip == null) {
            return new NullApiTask(getActivity());
        }
        else {
            return new ApiLoader(getActivity(), new ApiRequest(ApiEndpoint.CLIP_LOAD, clip.getId(), null));
        }
    }

    @Override
    public void onLoadFinished(Loader<ApiResponse> apiResponseLoader, ApiResponse apiResponse) {
        handleContentResult(apiResponseLoader, apiResponse);
    }

    /**
     * Only CLIP responses are stored; any other response type is ignored.
     */
    public void handleContentResult(Loader<ApiResponse> apiResponseLoader, ApiResponse apiResponse) {
        if (apiResponse.getType() == ResponseType.CLIP) {
            playlistRepository.putClip(apiResponse.getClip());
        }
    }

    @Override
    public void onLoaderReset(Loader<ApiResponse> apiResponseLoader) {

    }

}
