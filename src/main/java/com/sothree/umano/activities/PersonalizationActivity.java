/*
 * Shows interest labels on a paged view and marks which of them the user already has, as loaded
 * from the server. Loader id 1 fetches the user's interests (USER_INTERESTS), and loader id 2
 * saves the weights of all labels held by the LabelController (USER_INTERESTS_SAVE). labelsPending
 * records a fetch that has not yet delivered a result: onPause destroys both loaders, and onResume
 * starts the fetch again if it is still pending. A LABELS response reveals the pager and sets each
 * label's selection; failures are animated into errorView.
 */
package com.sothree.umano.activities;

import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.adapters.PersonalizationPagerAdapter;
import com.sothree.umano.api.ApiLoader;
import com.sothree.umano.api.ApiRequest;
import com.sothree.umano.api.ApiResponse;
import com.sothree.umano.api.RequestType;
import com.sothree.umano.api.ResponseType;
import com.sothree.umano.data.Label;
import com.sothree.umano.data.User;
import com.sothree.umano.ui.LabelController;
import com.viewpagerindicator.LinePageIndicator;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class PersonalizationActivity extends BaseActivity implements LoaderCallbacks<ApiResponse> {
	
	private User user;
	TextView errorView;
	private ViewPager pager;
	private LabelController pageController;
	ActionMode actionMode;
	/**
	 * True from refresh() starting loader 1 until a loader-1 result is handled; onResume uses it
	 * to restart a fetch dropped on pause.
	 */
	private boolean labelsPending;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_personalization);
        
        UmanoApplication app = (UmanoApplication) getApplication();
        user = app.getUser();
        if (user != null) {
        	TextView headerView = (TextView) findViewById(R.id.personalization_header);
        	headerView.setTypeface(app.getTypeface("Light"));
        	errorView = (TextView) findViewById(R.id.error_view);
        	
	        pager = (ViewPager) findViewById(R.id.pager);
	        // The controller starts from the application's labels; server weights arrive later
	        // through showLabels.
	        pageController = new LabelController(this, pager, R.layout.include_personalization_page, 0, app.getLabels());
	        pageController.setListener(new PageSelectListener(this));
	        
	        PersonalizationPagerAdapter adapter = new PersonalizationPagerAdapter(pager, app);
	        pager.setAdapter(adapter);
	        
	        LinePageIndicator indicator = (LinePageIndicator)findViewById(R.id.indicator);
	        indicator.setViewPager(pager);
	        
	        // The pager stays hidden until a LABELS response arrives, so no label selection is
	        // shown before the fetch has returned.
	        pager.setVisibility(View.INVISIBLE);
	        refresh(true);
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Both loaders are dropped on pause, so a pending save is abandoned and no result arrives
		// while paused. A pending load is started again in onResume.
		getSupportLoaderManager().destroyLoader(1);
		getSupportLoaderManager().destroyLoader(2);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// getLoader(1) is null after onPause destroyed it, so a pending fetch is restarted;
		// refreshing is reset first, and onCreateLoader sets it again when the new loader is
		// built.
		if (labelsPending && getSupportLoaderManager().getLoader(1) == null) {
			setRefreshing(false);
			refresh(true);
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_comments, menu);
		MenuItem updateButton = menu.findItem(R.id.refresh);
		
		setRefreshMenuItem(updateButton);
		
		// When the menu is rebuilt while a loader is still running, the refresh item shows as
		// refreshing straight away.
		if (getSupportLoaderManager().hasRunningLoaders()) {
			setRefreshing(true);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case R.id.refresh:
        	refresh(true);
            return true;
            
        default: 
        	return super.onOptionsItemSelected(item);
        }
	}
	
	/**
	 * Called with false, refresh does nothing; offline, it shows an error and leaves labelsPending
	 * unchanged.
	 */
	private void refresh(boolean showLoading) {
		if (showLoading) {
			if (isOnline()) {
				labelsPending = true;
				// restartLoader discards any fetch still running under id 1, so only the newest
				// result is delivered.
				getSupportLoaderManager().restartLoader(1, new Bundle(), this);
			}
			else {
				showError(getResources().getString(R.string.no_connection));
			}
		}
	}
	
	/**
	 * Only the label's weight decides selection: weight 2 selects it, weight 0 or below clears it.
	 */
	public void showLabels(Dictionary<String, Label> labels) {
		pager.setVisibility(View.VISIBLE);
		
		Enumeration<String> e = labels.keys();
		while (e.hasMoreElements()) {
			Label label = labels.get(e.nextElement());
			pageController.setLabelSelected(label.getName(), label.getWeight() > 0, false);
		}
	}
	

	@Override
    public Loader<ApiResponse> onCreateLoader(int id, Bundle args) {
		ApiLoader loader = null;
		
		// Without a user no loader is built and null is returned.
		if (user != null) {
			this.setRefreshing(true);
			
			switch (id) {
			case 1:
				loader = new ApiLoader(this, new ApiRequest(RequestType.USER_INTERESTS, user.getId(), null));
				break;
				
			case 2:
				List<NameValuePair> params = new LinkedList<NameValuePair>();
				for (Label label : pageController.getLabels()) {
					// Each label is sent as name = weight in text; a weight of 3 becomes the value
					// "3".
					params.add(new BasicNameValuePair(label.getName(), "" + label.getWeight()));
				}
				loader = new ApiLoader(this, new ApiRequest(RequestType.USER_INTERESTS_SAVE, user.getId(), params));
				break;
			}
		}
		return loader;
    }

	@Override
	public void onLoadFinished(Loader<ApiResponse> loader, ApiResponse data) {
		handleLoadResult(loader, data);
	}
	
	public void handleLoadResult(Loader<ApiResponse> loader, ApiResponse response) {
		// Refreshing is cleared on every result, even before a null loader ends the method.
		this.setRefreshing(false);
		
		if (loader == null) return;
		// Only the fetch clears the pending flag; a save result leaves it as it is.
		if (loader.getId() == 1) labelsPending = false;
		
		if (response == null) {
			showError(getResources().getString(R.string.server_error));	
		}
		else if (response.getType() == ResponseType.ERROR){
			//show error
			Log.e("PersonalizationActivity", response.getMessage());
			// The server's message is only logged; the user sees the generic server error.
			showError(getResources().getString(R.string.server_error));
		}
		else if (response.getType() == ResponseType.LABELS) {
			// Any other response type, including a successful save, changes nothing on screen.
			this.showLabels(response.getLabels());
		}
	}

	@Override
	public void onLoaderReset(Loader<ApiResponse> arg0) {
		//Nothing to do
	}
	
	public void showError(String error) {
		errorView.setText(error);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.show_error);
		animation.setAnimationListener(new ErrorAnimationListener(this));
		errorView.startAnimation(animation);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
}
