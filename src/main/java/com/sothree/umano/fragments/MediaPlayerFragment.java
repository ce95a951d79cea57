/*
 * Now-playing panel that mirrors the shared data manager's queue and the playback controller's
 * state. onCreate fetches the singletons and, if no queue exists yet, starts a load whose callback
 * later builds the pager under the shared lock. If the queue already exists, onCreateView wires
 * the buttons and builds the pager directly. onResume registers the fragment with the controller,
 * the data manager, the cast manager, the queue and the current clip, and onPause removes each of
 * them again. Queue and clip callbacks post their work through runOnUiThread as Runnables that
 * call back into refreshClip, updateTitles or the playlist copy.
 */
package com.sothree.umano.fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.MediaRouteButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.adapter.PlaylistPagerAdapter;
import com.sothree.umano.audio.CastPlaybackManager;
import com.sothree.umano.audio.CastStateListener;
import com.sothree.umano.audio.PlaybackController;
import com.sothree.umano.audio.PlaybackListener;
import com.sothree.umano.audio.PlayerState;
import com.sothree.umano.data.ChangeListener;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.ClipActionQueue;
import com.sothree.umano.data.ClipListener;
import com.sothree.umano.data.ClipNavigation;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.OnItemUpdatedListener;
import com.sothree.umano.data.Playlist;
import com.sothree.umano.login.BrowseView;
import com.sothree.umano.login.ColorFilterTouchListener;
import com.sothree.umano.widgets.ScrollingViewPager;

import java.lang.ref.WeakReference;

public class MediaPlayerFragment extends Fragment implements PlaybackListener, CastStateListener
		, OnItemUpdatedListener, ClipListener, ChangeListener {

    /**
     * Set in onAttach only when the host is a BrowseView, otherwise null; because it is weak,
     * every user checks both the reference and get() before calling the activity.
     */
    WeakReference<BrowseView> activityRef;
	/** Playback controller - Singleton */
	PlaybackController playbackController;
	/** Clip manager - Singleton */
	DataManager playlistManager;
	/** Cast manager - Singleton */
	private CastPlaybackManager mediaRouteManager;

	/** Header Image */
	private ImageView headerImage;

	/** Title/Artist Name */
	private TextView titleText;
	/** Source Display Name */
	private TextView sourceNameText;
	/** Media Player Progress Bar */
	private ProgressBar progressBar;


	/** Media Controls frame */
	private FrameLayout mediaBar;
	/** Empty Queue Media Controls frame */
	private View emptyQueueBar;
	/** Media Controls frame */
	private View queueBar;

	/** Thumbs Up / Like */
	private ImageButton likeButton;

	/** Leave Comment */
	private ImageButton commentButton;

	/** Play/Pause */
	private ImageButton playPauseButton;

	/** Play new content from empty queue */
	private ImageButton emptyQueuePlayButton;

	/** Spinner Wait Loading Clip */
	private ProgressBar loadingProgress;

	/** Media route button */
	private MediaRouteButton mediaRouteButton;

	/** Empty Queue Media route button */
	private MediaRouteButton emptyQueueMediaRouteButton;

	private TextView selectArticleText;

	/** Adapter for the clip pager */
	PlaylistPagerAdapter pagerAdapter;

	/** Move between clips */
	ScrollingViewPager clipPager;

	/** Display offset changes */
	private PagerChangeListener pageChangeListener;

	/** Holds the current position */
	int queuePos = -1;
	/** The current clip from queue */
	private Clip currentClip;

	/** Whether the media player is expanded */
	boolean expanded = false;

	/** Data source */
	Playlist playlist;

	/** Guards view initialization */
	Object lock;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        UmanoApplication app = (UmanoApplication) getActivity().getApplication();
        playbackController = PlaybackController.getInstance(app);
		playlistManager = DataManager.getInstance(app);
		mediaRouteManager = CastPlaybackManager.getInstance(app);

		// Restores the flag that onSaveInstanceState stored under the same key; onCreateView
		// applies it later through setExpanded, once the views exist.
		if (savedInstanceState != null) {
			expanded = savedInstanceState.getBoolean("extra_expanded", false);
		}

		// Must exist before loadQueue below, because QueueLoadCallback synchronizes on it when the
		// load finishes.
		this.lock = new Object();

        // With no queue yet, QueueLoadCallback builds the pager once the load finishes.
        // Otherwise onCreateView builds it directly.
        if (playlistManager.getQueue() == null) {
            playlistManager.loadQueue(new QueueLoadCallback(this, app));
        }
	}


	@Override
	public void onResume() {
		super.onResume();

		// Each registration here is undone in onPause.
		playbackController.addListener(this);
		playlistManager.addQueueListener(this);
		mediaRouteManager.addConnectionListener(this);

		Playlist q = playlistManager.getQueue();
		if (q != null) {

			// Removing before adding keeps one registration even if PlaylistRefreshTask already
			// added this fragment.
			q.removeListener(this);
			q.addListener(this);
			// Re-copies only when there is no copy or the sizes differ, e.g. a local copy of 5
			// clips against a queue of 6.
			if (playlist == null || q.size() != playlist.size()) {
				this.playlist = q.copy();
				if (pagerAdapter != null) {
					pagerAdapter.setPlaylist(playlist);
				}
			}

			Clip clip = playlistManager.getCurrentClip();
			if (clip != null) {
				clip.removeListener(this);
				clip.addListener(this);
			}
		}
		// Re-attaches what onPause cleared; pageChangeListener is still null if initializeView has
		// not run.
		if (clipPager != null) {
			clipPager.setOnPageChangeListener(pageChangeListener);
		}

		// Redraws at the position saved in the application without animation; if queuePos already
		// equals it, only the buttons and pager position are refreshed.
		refreshClip(((UmanoApplication) getActivity().getApplication()).getCurrentQueuePosition(), false);
		updateSystemUi();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Undoes each registration made in onResume.
		playbackController.removeListener(this);
		playlistManager.removeQueueListener(this);
		mediaRouteManager.removeConnectionListener(this);

		Playlist q = playlistManager.getQueue();
		if (q != null) {
            q.removeListener(this);

			Clip clip = playlistManager.getCurrentClip();
			if (clip != null) {
				clip.removeListener(this);
			}
		}

		if (clipPager != null) {
			clipPager.setOnPageChangeListener(null);
		}

	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Other hosts leave activityRef null, which turns the click listeners into no-ops and
        // skips the controls post in initializeView.
        if (activity instanceof BrowseView) {
            activityRef = new WeakReference<BrowseView>((BrowseView) activity);
        }
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putBoolean("extra_expanded", expanded);
	}

	/**
	 * Expand media player to fill screen
	 *
	 * @param expanded True if media player should expand to fill screen
	 */
	public void setExpanded(boolean expanded) {
		// Before onCreateView has found the bars, updateControlsVisibility does nothing, so
		// onCreateView calls this again afterwards.
		this.expanded = expanded;
		updateControlsVisibility();
		updateSystemUi();
	}

	private void updateSystemUi() {
		if (getActivity() != null && getActivity().getWindow() != null
				&& getActivity().getWindow().getDecorView() != null) {

			if (getActivity() != null && getActivity().getWindow() != null
					&& getActivity().getWindow().getDecorView() != null) {

				// Dim system bars if expanded
				if (expanded) {
					// Low-profile dims the system bars only on KitKat and newer, while the
					// keep-screen-on window flag below is applied on every version.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
					}
					// Keep screen on if expanded
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						// Drops low-profile but keeps LAYOUT_STABLE, as in the expanded case.
						getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
					}
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_media_player, container, false);

        UmanoApplication app = (UmanoApplication) getActivity().getApplication();

		ColorFilterTouchListener highlightFilter = new ColorFilterTouchListener();
		headerImage = (ImageView) view.findViewById(R.id.now_playing_header_image);

		selectArticleText = (TextView) view.findViewById(R.id.txt_select_article);
		selectArticleText.setTypeface(app.getTypeface("Light"));

		progressBar = (ProgressBar) view.findViewById(R.id.now_playing_progress_bar);

		titleText = (TextView) view.findViewById(R.id.lbl_title);
		titleText.setTypeface(app.getTypeface("Medium"));
		sourceNameText = (TextView) view.findViewById(R.id.lbl_source_name);
		sourceNameText.setTypeface(app.getTypeface("Light"));

		mediaBar = (FrameLayout) view.findViewById(R.id.now_playing_media_bar);

		emptyQueueBar = view.findViewById(R.id.empty_queue_media_bar);

		queueBar = view.findViewById(R.id.queue_media_bar);
		// Each listener holds this fragment and reads its package-private fields, such as
		// activityRef and playlistManager, when clicked.
		queueBar.setOnClickListener(new QueueBarClickListener(this));

		likeButton = (ImageButton) view.findViewById(R.id.now_playing_like);
		likeButton.setOnClickListener(new LikeClickListener(this));

		loadingProgress = (ProgressBar) view.findViewById(R.id.now_playing_loading);

		emptyQueuePlayButton = (ImageButton) view.findViewById(R.id.btn_empty_queue_play);
		emptyQueuePlayButton.setOnClickListener(new EmptyQueuePlayClickListener(this));

		commentButton = (ImageButton) view.findViewById(R.id.now_playing_comment);
		commentButton.setOnClickListener(new CommentClickListener(this));

		playPauseButton = (ImageButton) view.findViewById(R.id.now_playing_play_pause);
		playPauseButton.setOnClickListener(new TogglePlayListener(this));

		mediaRouteButton = (MediaRouteButton) view.findViewById(R.id.btn_media_route);
		// Both route buttons are set up here; onActiveChanged decides which of them is visible.
		mediaRouteManager.setupMediaRouteButton(mediaRouteButton);

		emptyQueueMediaRouteButton = (MediaRouteButton) view.findViewById(R.id.btn_media_route_empty_queue);
		mediaRouteManager.setupMediaRouteButton(emptyQueueMediaRouteButton);

		clipPager = (ScrollingViewPager) view.findViewById(R.id.clip_pager);

		// Runs after every view is found, so the visibility and system UI updates see non-null
		// views.
		setExpanded(expanded);

		// Same lock that QueueLoadCallback holds while posting its rebuild.
		synchronized (lock) {
			if (AppEnvironment.isDevModeEnabled()) {
				Log.i("MediaPlayerFragment", "onCreateView(): initializeView()");
			}
			// Does nothing while the queue is still null; in that case PlaylistRefreshTask calls
			// initializeView after the load.
			initializeView(app.getCurrentQueuePosition());
		}

		return view;
	}

	/**
	 * Builds the pager from a fresh copy of the queue in this order: adapter, page listener seeded
	 * with qpos, playlist, then loadClipAt(qpos), which scrolls to qpos with animation. Called
	 * from onCreateView and from PlaylistRefreshTask, and skipped while the fragment is detached
	 * from its activity or the queue is null.
	 */
	void initializeView(final int qpos) {

        Playlist q = playlistManager.getQueue();
		if (getActivity() != null && q != null) {
			if (AppEnvironment.isDevModeEnabled()) {
				Log.d("MediaPlayerFragment", "MediaPlayerFragment - initializeView");
			}
			playlist = q.copy();
			// Each call creates a new adapter, so a second call rebuilds the pager from scratch.
			pagerAdapter = new PlaylistPagerAdapter(getChildFragmentManager());
			clipPager.setAdapter(pagerAdapter);

			// Set Pager Change Listener for offset
			pageChangeListener = new PagerChangeListener(this, qpos);
			clipPager.setOnPageChangeListener(pageChangeListener);

			pagerAdapter.setPlaylist(playlist);

			// Load current clip in queue
			loadClipAt(qpos);


			// new Handler() binds to the calling thread's looper, so ControlsRunnable runs after
			// this pass; the post is skipped unless the host is a BrowseView.
			if (activityRef != null && activityRef.get() != null) {
					if (AppEnvironment.isDevModeEnabled()) {
						Log.i("MediaPlayerFragment", "initializeView(): show the mediaplayer.");
					}
					new Handler().post(new ControlsRunnable(this));
			}
		}
	}

	/**
	 * Applies the same fraction to the collapsed media bar and to the page listener; each part is
	 * skipped until that view or listener exists.
	 */
	public void setMediaBarAlpha(float percent) {
		if (mediaBar != null) {
			mediaBar.setAlpha(percent);
		}
		if (pageChangeListener != null) {
			pageChangeListener.applyOffset(percent);
		}
	}

	/**
	 * Update the visibility of the controls depending if there is any content in the queue
	 */
	private void updateControlsVisibility() {

		if (emptyQueueBar != null && queueBar != null) {
			// A missing or empty copy shows the empty-queue bar; otherwise the queue bar is
			// visible only while collapsed.
			boolean showPlayContent = playlist == null || playlist.isEmpty();

			if (showPlayContent) {
				emptyQueueBar.setVisibility(View.VISIBLE);
				queueBar.setVisibility(View.GONE);
			} else {
				emptyQueueBar.setVisibility(View.GONE);
				queueBar.setVisibility(expanded ? View.GONE : View.VISIBLE);
			}

			// When expanded, the media bar is fully transparent; collapsing does not restore its
			// alpha here, which is left to setMediaBarAlpha.
			if (expanded) {
				mediaBar.setAlpha(0.f);
			}
		}
	}


	/**
	 * Load a playlist item at the given index
	 *
	 * @param position Move to this position in the queue
	 * @return True if the position is within the playlist
	 */
	synchronized boolean loadClipAt(final int position) {
		// Animates the scroll, unlike onResume, which calls refreshClip with false to jump.
		return refreshClip(position, true);
	}

	/**
	 * Refreshes the status of the {@link com.sothree.umano.data.Clip} at the given position
	 *
	 * @param position Position in the queue
	 * @param scrollTo True to animate the pager scroll
	 * @return True if the position is within the playlist
	 */
	public synchronized boolean refreshClip(final int position, final boolean scrollTo) {

		// Out-of-range positions touch no view: for a 3-clip copy, -1 and 3 both return false.
		if (playlist == null || position < 0 || position >= playlist.size()) {
			return false;
		}

		final Activity activity = getActivity();

		// Runs for every valid position, including the one already shown.
		updateControlsVisibility();

 		// A full redraw needs an attached activity, a built adapter and a position different from
 		// queuePos; e.g. queuePos 2 and position 2 take the lighter branch below. queuePos is -1
 		// until the first redraw, and QueueChangeTask resets it to -1, so any valid position
 		// forces the next full redraw.
 		if (activity != null && pagerAdapter != null && queuePos != position) {

			 if (AppEnvironment.isDevModeEnabled()) {
				 Log.d("MediaPlayerFragment", "MediaPlayerFragment - refresh() - refreshing view with new clip.");
			 }

			UmanoApplication app = (UmanoApplication) activity.getApplication();

			// Detaches from the old clip before currentClip is replaced, otherwise the fragment
			// stays registered on it.
			if (currentClip != null) {
				currentClip.removeListener(this);
			}

			// Also stored in the application, which is where onResume and PlaylistRefreshTask read
			// the position to restore.
			queuePos = position;
			app.setCurrentQueuePosition(queuePos);

			// Taken from the data manager's current clip, not looked up by position in the local
			// copy.
			currentClip = playlistManager.getCurrentClip();
			if (currentClip != null) {
				// Removing first keeps a single registration if onResume already added this
				// fragment to the same clip.
				currentClip.removeListener(this);
				currentClip.addListener(this);

				if (currentClip.getThumbnailUrl(app) != null) {
					com.squareup.picasso.Picasso.with(getActivity()).load(currentClip.getThumbnailUrl(app)).into(headerImage);
				}
			}

			updateTitles();

			updatePlayPauseButton();

			updateProgress();

			// queuePos already holds the new position, so scrollPager moves the pager there.
			scrollPager(scrollTo);

			updateLikeButton();


			// Only when the player is not in PLAYING state is the new position passed to
			// loadMoreIfNearEnd.
			if (!PlayerState.PLAYING.equals(playbackController.getPlaybackState())) {
				playbackController.loadMoreIfNearEnd(queuePos);
			}

			return true;
		} else {

			if (AppEnvironment.isDevModeEnabled()) {
				Log.i("MediaPlayerFragment", "MediaPlayerFragment - refresh() - NOT refreshing view - "
						+ "{activity: " + activity + ", "
						+ "new QueuePos: " + position + ", "
						+ "displayed QueuePos: " + queuePos);
			}
			// Same position, no adapter yet or no activity: only the like and play icons and the
			// pager position are refreshed, while titles, artwork and progress stay as drawn.
			updateLikeButton();
			updatePlayPauseButton();

			scrollPager(scrollTo);


			return true;
 		}
	}

	private void scrollPager(boolean animate) {
		// Skips the call when the pager already shows queuePos, so repeated refreshes do not
		// restart a scroll.
		if (getActivity() != null && clipPager != null && clipPager.getCurrentItem() != queuePos) {
			clipPager.setCurrentItem(queuePos, animate);
		}
	}


	/**
	 * Refreshes the title and source name for the current clip
	 */
	final void updateTitles() {
		// Update Title/Artist Name/Source in brackets
		Clip currentClip = playlistManager.getCurrentClip();

		if (currentClip != null) {
			titleText.setText(currentClip.getTitle());
			sourceNameText.setText(currentClip.getSourceChannelName());
		}
	}

	/**
	 * Refreshes the like button icon
	 */
	final void updateLikeButton() {
		Clip currentClip = playlistManager.getCurrentClip();

		if (currentClip != null) {
			ClipActionQueue manager = playlistManager.getSyncManager();

			if (currentClip != null && manager != null && likeButton != null) {
				// The icon follows the action queue's like state and is left unchanged when the
				// action queue or the button is missing.
				likeButton.setImageResource(
						manager.isLiked(currentClip) ? R.drawable.ic_media_like_on : R.drawable.ic_media_like);
			}
		}
	}

	/**
	 * Refreshes the play button icon image
	 */
	private void updatePlayPauseButton() {
		if (getActivity() == null || loadingProgress == null || playPauseButton == null) {
			return;
		}

		PlayerState state = playbackController.getPlaybackState();
		// During buffering the spinner replaces the button; INVISIBLE rather than GONE keeps the
		// button's space in the layout.
		if (state == PlayerState.BUFFERING) {
			loadingProgress.setVisibility(View.VISIBLE);
			playPauseButton.setVisibility(View.INVISIBLE);
		} else {
			loadingProgress.setVisibility(View.INVISIBLE);
			playPauseButton.setVisibility(View.VISIBLE);
			// Any state other than BUFFERING and PLAYING, such as paused, shows the play icon.
			playPauseButton.setImageResource(state == PlayerState.PLAYING
					? R.drawable.ic_media_player_pause : R.drawable.ic_media_player_play);
		}
	}

	/**
	 * Set progress to the last cached position of the currently playing clip
	 */
	private void updateProgress() {
		Clip currentClip = playlistManager.getCurrentClip();
		if (currentClip != null) {
			// Uses the clip's last stored progress, so a newly shown clip starts at its saved
			// position before onProgress updates arrive.
			long progress = currentClip.getLastProgress();
			long duration = currentClip.getDurationMillis();

			setProgress(progress, duration);
		}
	}

	/**
	 * Set the progress bar to the given parameters
	 *
	 * @param currentPosition Current playback position
	 * @param totalDuration Total duration of the clip
	 */
	private void setProgress(long currentPosition, long totalDuration) {

		// Only update the maximum when the duration changed
		if (progressBar.getMax() != totalDuration) {
			progressBar.setMax((int) totalDuration);
		}

		// Negative positions clamp to 0, e.g. -500 becomes 0.
		if (currentPosition < 0) {
			currentPosition = 0;
		}

		progressBar.setProgress((int) currentPosition);
	}


	@Override
	public void onStateChanged(PlayerState state) {
		if (AppEnvironment.isDevModeEnabled()) {
			Log.i("MediaPlayerFragment", "New Playback State " + state);
		}

		updatePlayPauseButton();
	}

	@Override
	public void onProgress(long progress, long duration) {
		setProgress(progress, duration);
	}

	@Override
	public void onCompleted() {
		// Zero progress against a zero maximum empties the bar once a clip ends.
		setProgress(0, 0);
		updatePlayPauseButton();
	}

	/**
	 * Play and pause events need no work here, because onStateChanged refreshes the button.
	 */
	@Override
	public void onPlay() {
	}

	@Override
	public void onPause3() {
	}


	@Override
	public void onItemUpdated(final int queuePosition, final ClipNavigation navigation) {
		if (AppEnvironment.isDevModeEnabled()) {
			Log.i("MediaPlayerFragment", "onCurrentClipChanged.");
		}
		// Refresh the clip if needed
		if (getActivity() != null && !isDetached()) {
			// Moves to the UI thread and hands the new queue position to SelectPageRunnable.
			getActivity().runOnUiThread(new SelectPageRunnable(this, queuePosition));
		}
	}

	@Override
	public void onClipChanged() {
		Activity activity = getActivity();
		if (activity != null) {
			// Title refresh is posted to the UI thread because it touches the text views.
			activity.runOnUiThread(new TitlesRefreshRunnable(this));
		}
	}

	@Override
	public void onChanged() {
		if (AppEnvironment.isDevModeEnabled()) {
			Log.d("MediaPlayerFragment", "onChange() - Queue has changed");
		}

		Activity activity = getActivity();
		// QueueChangeTask replaces the copy and the adapter data on the UI thread.
		if (activity != null) {
			// refresh with new queue
			activity.runOnUiThread(new QueueChangeTask(this));
		}
	}

	@Override
	public void onActiveChanged(boolean state) {
		// With an empty or missing copy, only the empty-queue route button can show, and only
		// while state is true; otherwise the regular button follows state. E.g. empty queue and
		// state true: regular GONE, empty-queue VISIBLE.
		boolean showPlayContent = playlist == null || playlist.isEmpty();

		if (mediaRouteButton != null) {
			mediaRouteButton.setVisibility(showPlayContent ? View.GONE : state ? View.VISIBLE : View.GONE);
		}

		if (emptyQueueMediaRouteButton != null) {
			emptyQueueMediaRouteButton.setVisibility(showPlayContent && state ? View.VISIBLE : View.GONE);
		}
	}


}
