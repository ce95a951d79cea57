/*
 * Lets the signed-in user change the display name. onCreate fills the field with the application's
 * user name and hands the field to DoneClickListener on the done button. Loader id 1 sends a
 * USER_UPDATE with the name taken from the "EXTRA_NAME" argument; on a USER response the
 * application's user is replaced, the screen closes and a confirmation toast appears. Null and
 * ERROR responses hide the progress and show a toast.
 */
package com.sothree.umano.activities;

import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.api.ApiLoader;
import com.sothree.umano.api.ApiRequest;
import com.sothree.umano.api.ApiResponse;
import com.sothree.umano.api.RequestType;
import com.sothree.umano.api.ResponseType;
import com.sothree.umano.data.User;
import com.sothree.umano.widgets.Toaster;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class ChangeNameActivity extends BaseActivity implements LoaderCallbacks<ApiResponse> {
	
	private User user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_change_name);
        
        UmanoApplication app = (UmanoApplication) getApplication();
        user = app.getUser();
        // Without a signed-in user only the layout is set: the field stays empty and the done
        // button gets no listener.
        if (user != null) {
	        
	        EditText nameText = (EditText) findViewById(R.id.text_name);
	        nameText.setTypeface(app.getTypeface("Light"));
	        nameText.setText(user.getName());
	        
	        Button doneButton = (Button) findViewById(R.id.btn_done);
	        doneButton.setTypeface(app.getButtonTypeface());
	        doneButton.setOnTouchListener(touchListener);
	        doneButton.setOnClickListener(new DoneClickListener(this, nameText));
        }
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slideleft_reserve, R.anim.slideright_reserve);
	}
	

	@Override
    public Loader<ApiResponse> onCreateLoader(int id, Bundle args) {
		// Progress starts as soon as a loader is requested; handleLoadResult hides it on null and
		// ERROR responses.
		this.showProgress(1);
		
		ApiLoader loader = null;
		
		// Without an "EXTRA_NAME" argument no loader is built and null is returned.
		if (args != null && args.containsKey("EXTRA_NAME")) {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("name", args.getString("EXTRA_NAME")));
			ApiRequest request = new ApiRequest(RequestType.USER_UPDATE, user.getId(), params);
			loader = new ApiLoader(this, request);	
		}
		return loader;
    }

	@Override
	public void onLoadFinished(Loader<ApiResponse> loader, ApiResponse data) {
		handleLoadResult(loader, data);
	}
	
	public void handleLoadResult(Loader<ApiResponse> loader, ApiResponse response) {
		// A null loader ends the method before the progress is hidden or any toast is shown.
		if (loader == null) return;
		
		if (response == null) {
			hideProgress();
			Toaster.makeText(this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
		}
		else if (response.getType() == ResponseType.ERROR){
			hideProgress();
			//show error
			Log.e("ChangeNameActivity", response.getMessage());
			Toaster.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
		}
		else {
			// Only loader id 1, the name update, is handled; results from any other id are
			// ignored.
			switch (loader.getId()) {
			case 1:
				this.handleUserResult(response);
				break;
			}
		}
	}
	
	public void handleUserResult(ApiResponse response) {
		// A response that is neither ERROR nor USER still counts as a failure and only shows a
		// retry toast.
		if (response.getType() != ResponseType.USER) {
			Toaster.makeText(this, "Failed to change the name. Please try again", Toast.LENGTH_SHORT).show();
		}
		else {
			((UmanoApplication)getApplication()).setUser(response.getUser());
			// The screen is finished first, and the confirmation toast appears over whatever
			// screen is shown next.
			finish();
			Toaster.makeText(this, getString(R.string.name_changed), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onLoaderReset(Loader<ApiResponse> arg0) {
		//Nothing to do
	}
}
