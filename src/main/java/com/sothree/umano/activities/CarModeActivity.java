/*
 * Full-screen car-mode player that pages through the clip list and follows playback state.
 * onCreate fills a ScrollingViewPager from ClipManager's clips and attaches a PageChangeListener
 * seeded with the application's current index. onResume scrolls the pager back into line with that
 * index and registers with ClipManager and AudioPlayer; onPause unregisters, so clip and playback
 * callbacks reach this activity only while it is resumed. The CarModeCallbacks methods move
 * between pages, toggle the like on the current clip or close the screen, and stopping audio at
 * either end of the list replaces paging past it.
 */
package com.sothree.umano.activities;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.adapters.ClipPagerAdapter;
import com.sothree.umano.api.ApiClient;
import com.sothree.umano.audio.AudioPlayer;
import com.sothree.umano.audio.AudioStateListener;
import com.sothree.umano.audio.PlaybackState;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.ClipChangeListener;
import com.sothree.umano.data.ClipManager;
import com.sothree.umano.data.LikedClips;
import com.sothree.umano.data.QueueItem;
import com.sothree.umano.ui.CarModeCallbacks;
import com.sothree.umano.util.Analytics;
import com.sothree.umano.widgets.NetworkImageView;
import com.sothree.umano.widgets.ScrollingViewPager;
import com.sothree.umano.widgets.Toaster;

import java.util.HashMap;

public class CarModeActivity extends BaseActivity implements AudioStateListener, ClipChangeListener, CarModeCallbacks {
	
	NetworkImageView leftImage;
	NetworkImageView rightImage;
	ScrollingViewPager viewPager;
	
	ClipManager clipManager;
	AudioPlayer audioPlayer;
	private ClipPagerAdapter pagerAdapter;
	private PageChangeListener pageListener;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Fullscreen hides the status bar on every API level; the immersive-sticky navigation
        // hiding below exists only from KitKat on, hence the version check and the NewApi
        // suppression.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        
        setContentView(R.layout.activity_car_mode);
        leftImage = (NetworkImageView) findViewById(R.id.left_image);
        rightImage = (NetworkImageView) findViewById(R.id.right_image);
        viewPager = (ScrollingViewPager) findViewById(R.id.car_mode_pager);
        
        UmanoApplication app = (UmanoApplication) getApplication();
        clipManager = ClipManager.getInstance(app);
        audioPlayer = AudioPlayer.getInstance(app);
        
        pagerAdapter = new ClipPagerAdapter(getSupportFragmentManager());
        // The adapter is filled once, here, with the clip list ClipManager holds at creation time.
        pagerAdapter.setClips(clipManager.getClips());
        viewPager.setAdapter(pagerAdapter);
        
        // The listener starts from the application's current index, so page changes are measured
        // against where playback already is.
        pageListener = new PageChangeListener(this, app.getCurrentIndex());
        viewPager.setOnPageChangeListener(pageListener);
        
        // Keeps four pages on each side of the current one alive, so short jumps with nextPage or
        // previousPage reuse pages that are already built.
        viewPager.setOffscreenPageLimit(4);
	}
	
	@Override
	protected void onResume() {
        super.onResume();
        
        UmanoApplication app = (UmanoApplication) getApplication();
        int currentIndex = app.getCurrentIndex();
        // While paused no clip-change callbacks arrive, so the index may have moved; the pager
        // jumps there without animation and the listener is told of the new page directly, with
        // zero scroll offsets.
        if (viewPager.getCurrentItem() != currentIndex) {
        	viewPager.scrollToPage(currentIndex, false);
        	pageListener.updatePage(currentIndex, 0, 0);
        }
        
        // The explicit cast registers this activity in its role as ClipChangeListener.
        clipManager.addListener((ClipChangeListener) this);
        audioPlayer.addListener(this);
	}
	
	@Override
	protected void onPause() {
        super.onPause();
        
        // Unregistering here pairs with the registration in onResume, so a paused activity never
        // receives clip or playback events.
        clipManager.removeListener(this);
        audioPlayer.removeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pagerAdapter != null) {
			pagerAdapter.release();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Same fade pair as close(), so leaving by Back or by close() looks the same.
		overridePendingTransition(R.anim.fadein_fast, R.anim.fadeout_fast);
	}
	
	@Override
	public void close() {
		finish();
		overridePendingTransition(R.anim.fadein_fast, R.anim.fadeout_fast);
	}
	
	@Override
	public void toggleLike() {
		Clip clip = clipManager.getCurrentClip();
		if (clip != null) {
			UmanoApplication app = (UmanoApplication) getApplication();
			// A missing or anonymous user only gets a toast; nothing is changed locally or on the
			// server.
			if (app.getUser() == null || app.getUser().isAnonymous()) {
				Toaster.makeText(this, getResources().getString(R.string.login_to_like), Toast.LENGTH_SHORT).show();
			}
			else {
				LikedClips likedClips = clipManager.getLikedClips();
				// The old state decides the direction: a liked clip is removed from LikedClips, an
				// unliked one added, and the clip's own flag is set to the opposite.
				boolean liked = likedClips.isLiked(clip);
				if (!liked) {
					likedClips.add(clip.getId());
				}
				else {
					likedClips.remove(clip.getId());
				}
	
				clip.setLiked(!liked);
				
				// The clip is written back to ClipManager and its listeners are notified before
				// the like list is synced to the server for this user.
				clipManager.updateClip(clip);
				clipManager.notifyClipsChanged();
				
				likedClips.sync(app.getUser().getId(), ApiClient.getInstance(this));
				
				//Analytics
				HashMap<String, String> params = new HashMap<String, String>();
				// Reports the new state: if the clip was not liked before, "on" is "1".
				params.put("on", liked ? "0" : "1");
				Analytics.getInstance().track("android - car mode like", params);
			}
		}
	}
	
	@Override
	public void nextPage() {
		int current = viewPager.getCurrentItem();
		// Moves forward only while a next page exists; with 5 pages and the pager on 4, 4 + 1 < 5
		// is false, so audio stops instead.
		if (current + 1 < pagerAdapter.getCount()) {
			viewPager.scrollToPage(current + 1, true);
		}
		else {
			//Stop
			audioPlayer.stop();
		}
	}
	
	@Override
	public void previousPage() {
		int current = viewPager.getCurrentItem();
		// On the first page there is nothing before it, so audio stops instead of scrolling.
		if (current > 0) {
			viewPager.scrollToPage(current - 1, true);
		}
		else {
			//Stop
			audioPlayer.stop();
		}
	}
	
	@Override
	public void onClipChanged(int newPosition, QueueItem item) {
		// The scroll is posted through runOnUiThread so it runs on the main thread whatever thread
		// delivers the change; nothing is posted when the pager already shows that position.
		if (viewPager.getCurrentItem() != newPosition) {
			runOnUiThread(new ScrollToPageRunnable(this, newPosition));
		}
	}
	@Override
	public void onStateChanged(PlaybackState state) {
		// The screen stays on only while playing; a pause clears the flag, and an error shows a
		// toast without touching the flag.
		if (PlaybackState.PLAYING.equals(state)) {
			//Keep screen on
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else if (PlaybackState.PAUSED.equals(state)) {
			//Allow screen turn off
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else if (PlaybackState.ERROR.equals(state)) {
            //Show a connection error message to user
            Toaster.makeText(this, getResources().getString(R.string.streaming_connection_error_toast), Toast.LENGTH_SHORT).show();
        }
	}
	/**
	 * A playback error also ends car mode, after clearing keep-screen-on.
	 */
	@Override
	public void onPlaybackError() {
		//Allow screen turn off
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//Leave car mode
		close();
	}
	
	@Override
	public void onPlaybackStopped() {
		//Nothing yet for 'full stop'
	}
	
	@Override
	public void onPageScrolled(int position, int positionOffsetPixels) {
		//Ignored
	}
}
