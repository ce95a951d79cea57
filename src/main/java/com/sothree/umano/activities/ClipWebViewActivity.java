/*
 * Shows a clip's source page in a web view together with playback controls (play/pause, previous,
 * next, a seek bar with elapsed and remaining time) and a menu to like, share or open the page in
 * a browser. The clip comes from channelStore, looked up with the "extra_id" and "extra_index"
 * intent extras; without both extras the activity finishes. While it is resumed, the activity is
 * registered with channelStore as a queue listener. Its state, progress and completion callbacks
 * refresh the controls. Its item-updated callback reloads the page when the store's current clip
 * differs from the one shown. The seeking flag stops progress updates while the user drags the
 * seek bar, and the seek is sent only on release.
 */
package com.sothree.umano.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.audio.PlayerState;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.ClipActionQueue;
import com.sothree.umano.data.ClipNavigation;
import com.sothree.umano.data.OnItemUpdatedListener;
import com.sothree.umano.dialog.ShareDialog;
import com.sothree.umano.util.FormatUtils;
import com.sothree.umano.util.MixpanelTracker;
import com.sothree.umano.util.ViewFadeUtils;
import com.sothree.umano.widgets.UmanoWebView;

public class ClipWebViewActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener,
        OnItemUpdatedListener {

    protected String clipId;

    protected int clipIndex;

    /**
     * Clip whose page is shown; it stays null if the lookup returned null, and while null,
     * onResume and onItemUpdated never reload.
     */
    protected Clip clip;

    private View clipView;

    UmanoWebView webView;

    ProgressBar webViewLoading;

    private ImageButton playPauseButton;

    private ProgressBar loadingIndicator;

    private ImageButton previousButton;

    GestureDetector previousGestures;

    private ImageButton nextButton;

    GestureDetector nextGestures;

    private TextView currentTimeLabel;

    private TextView remainingTimeLabel;

    private SeekBar seekBar;

    private MenuItem likeItem;

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch, so player progress does not move
     * the thumb away from the user's finger.
     */
    private boolean seeking = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_pullup, R.anim.activity_close_scale);
        setContentView(R.layout.activity_clip_web_view);
        final UmanoApplication app = (UmanoApplication) getApplication();

        clipView = findViewById(R.id.include_clip_webview);
        webView = (UmanoWebView) findViewById(R.id.webview);
        // Hidden until loaded; loadClip cross-fades between the web view and webViewLoading.
        webView.setVisibility(View.GONE);
        WebSettings settings = webView.getSettings();
        settings.setAppCacheEnabled(true);
        settings.setUseWideViewPort(true);
        // LOAD_NO_CACHE makes the page load from the network each time even though the app cache
        // is enabled.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setWebViewClient(new ClipWebViewClient(this));
        webViewLoading = (ProgressBar) findViewById(R.id.webview_loading);

        loadingIndicator = (ProgressBar) findViewById(R.id.loading);
        playPauseButton = (ImageButton) findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(new PlayPauseClickListener(this));
        previousButton = (ImageButton) findViewById(R.id.previous);
        previousGestures = new GestureDetector(this, new ClipGestureListener(this));
        previousButton.setOnTouchListener(new ClipTouchListener(this));
        nextButton = (ImageButton) findViewById(R.id.next);
        nextGestures = new GestureDetector(this, new ClipSeekGestureListener(this));
        nextButton.setOnTouchListener(new ClipSeekTouchListener(this));

        currentTimeLabel = (TextView) findViewById(R.id.lbl_current_time);
        currentTimeLabel.setTypeface(app.getTypeface("Light"));
        remainingTimeLabel = (TextView) findViewById(R.id.lbl_remaining_time);
        remainingTimeLabel.setTypeface(app.getTypeface("Light"));
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        // Stays disabled until updatePlaybackControls sees a state other than ERROR or IDLE.
        seekBar.setEnabled(false);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("extra_id")
                    && intent.hasExtra("extra_index")) {
                clipId = intent.getStringExtra("extra_id");
                clipIndex = intent.getIntExtra("extra_index", 0);
                loadClip(channelStore.getClipAt(clipId, clipIndex));
            } else {
                finish();
            }
        } else {
            finish();
        }

    }

    private void loadClip(Clip clip) {
        // The cross-fade runs before the null check, so it also runs when the clip is null.
        ViewFadeUtils.crossFade(this, webView, webViewLoading);
        // The field is assigned even when the new clip is null, which turns off the later reload
        // checks.
        this.clip = clip;
        if (this.clip != null && webView != null) {
            webView.loadUrl(clip.getSourceUrl());
            getSupportActionBar().setTitle(this.clip.getTitle());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        updatePlaybackControls();

        // Reload when the current clip differs from the one shown
        if (clip != null && !clip.equals(channelStore.getCurrentClip())) {
            loadClip(channelStore.getCurrentClip());
        }
        // Registered here and removed in onPause, so callbacks only arrive while the activity is
        // in the foreground.
        channelStore.addQueueListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_pulldown);
        channelStore.removeQueueListener(this);
    }

    private void updatePlaybackControls() {

        PlayerState state = playbackController.getPlaybackState();
        // The seek bar is usable only in states where the player can seek; ERROR and IDLE disable
        // it.
        if (state == PlayerState.ERROR || state == PlayerState.IDLE) {
            seekBar.setEnabled(false);
        } else {
            seekBar.setEnabled(true);
        }

        // While buffering, the spinner takes the place of the play/pause button; otherwise the
        // button shows pause only when PLAYING and play in every other state.
        if (state == PlayerState.BUFFERING) {
            loadingIndicator.setVisibility(View.VISIBLE);
            playPauseButton.setVisibility(View.INVISIBLE);
        } else {
            loadingIndicator.setVisibility(View.INVISIBLE);
            playPauseButton.setVisibility(View.VISIBLE);
            playPauseButton.setImageResource(state == PlayerState.PLAYING ? R.drawable.ic_media_player_pause : R.drawable.ic_media_player_play);
        }

        // likeItem is null until the menu is created. onCreateOptionsMenu calls updatePlaybackControls again to set
        // the icon.
        if (likeItem != null && clip != null) {
            final ClipActionQueue manager = channelStore.getSyncManager();
            likeItem.setIcon(manager.isLiked(clip) ? R.drawable.ic_media_like_on : R.drawable.ic_media_like);
        }
    }

    private void updateProgress(long currentTime, long maxTime) {

        // Ignore update if seeking
        if (seeking)
            return;

        // Times appear to be in milliseconds: each label value is divided by 1000 before
        // formatting. For example, currentTime 65500 and maxTime 180000 set the seek bar to 65500
        // of 180000. The current label then formats 65 and the remaining label 180 - 65 = 115.
        // Each value is truncated separately, so 65999 also gives 65 and 115.
        if (seekBar.getMax() != maxTime)
            seekBar.setMax((int) maxTime);
        // A negative time is clamped to 0 so the bar and labels never go below the start.
        if (currentTime < 0)
            currentTime = 0;
        seekBar.setProgress((int) currentTime);
        currentTimeLabel.setText(FormatUtils.formatDuration(currentTime / 1000, true));
        Long remainingTime = (maxTime / 1000) - (currentTime / 1000);
        remainingTimeLabel.setText(FormatUtils.formatDuration(remainingTime, true));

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
        // Seek playback progress
        seeking = false;
        // The progress is sent in the same units the player reported through onProgress, because
        // updateProgress copies those values into the bar unchanged.
        if (seekBar != null)
            playbackController.seekTo(seekBar.getProgress());
    }

    @Override
    public void onStateChanged(PlayerState state) {
        if (AppEnvironment.isDevModeEnabled())
            Log.i("ClipWebViewActivity", "New Playback State " + state);
        updatePlaybackControls();
    }

    @Override
    public void onProgress(long currentTime, long estimatedTime) {
        updateProgress(currentTime, estimatedTime);
    }

    @Override
    public void onCompleted() {
        // Resets to the start but keeps the current maximum, so the remaining label shows the full
        // length.
        updateProgress(0, seekBar.getMax());
        updatePlaybackControls();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_clip_web_view, menu);
        // Kept so updatePlaybackControls can switch the like icon; it is null until this method
        // runs.
        likeItem = menu.findItem(R.id.like);
        updatePlaybackControls();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.view_full_story) {
            MixpanelTracker.getInstance(this).track("clip.read.browser");
            if (clip != null && clip.getSourceUrl() != null) {
                // Any exception, such as no installed app handling the URL, is caught and ignored,
                // so the tap does nothing.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(clip.getSourceUrl()));
                    startActivityForResult(i, 0);
                } catch (Exception e) {
                }
            }
        } else if (item.getItemId() == R.id.like) {
            likeClip(clip);
            // Refreshes the controls so the like icon reflects the new liked state.
            updatePlaybackControls();
        } else if (item.getItemId() == R.id.share) {
            new ShareDialog(this, clip).show();
        }
        // Every item is reported as handled, including ids not matched above.
        return true;
    }

    @Override
    public void onItemUpdated(int adapterId, ClipNavigation navigation) {
        // Reload when the current clip differs from the one shown
        if (clip != null && webView != null && !clip.equals(channelStore.getCurrentClip())) {
            loadClip(channelStore.getCurrentClip());
        }
    }
}
