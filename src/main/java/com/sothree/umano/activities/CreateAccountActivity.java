/*
 * Collects email, password, name, username and an optional avatar image, and sends them as one
 * registration request on loader id 1. The email field starts with the first valid address among
 * the device's Google accounts. The picked image's URI survives recreation through the saved
 * state. With an image, the request goes out as a photo upload; without one, as a plain API call.
 * A failed response records a failure event, and success finishes with the returned user.
 */
package com.sothree.umano.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.graphics.CircleTransform;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiLoader;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.PhotoUploadTask;
import com.sothree.umano.util.FormatUtils;
import com.sothree.umano.util.MixpanelTracker;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CreateAccountActivity extends BaseAccountActivity implements LoaderCallbacks<ApiResponse> {
	private TextView emailInput;
	private TextView nameInput;
	private TextView usernameInput;

	private ImageView avatarView;
	
	/**
	 * Picked avatar URI as a string. It stays null until an image is chosen, and when set,
	 * onCreateLoader takes the photo upload path.
	 */
	private String imageUri;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_account);

		final UmanoApplication app = (UmanoApplication) getApplication();
		
		int padding = (int) getResources().getDimension(R.dimen.standard_margin);
		AvatarClickListener avatarClickListener = new AvatarClickListener(this);

		avatarView = (ImageView) findViewById(R.id.image);
		avatarView.setOnTouchListener(touchListener);
		avatarView.setOnClickListener(avatarClickListener);
		
		// After recreation, the saved URI is loaded into the avatar again so the chosen image is
		// kept.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("EXTRA_IMAGE_URI")) {
				imageUri = savedInstanceState.getString("EXTRA_IMAGE_URI");
				
				// Resized to 400x400, center-cropped and drawn as a circle, the same way as right
				// after picking.
				com.squareup.picasso.Picasso.with(this)
		        .load(Uri.parse(imageUri))
		        .resize(400, 400)
		        .centerCrop()
		        .transform(new CircleTransform())
		        .into(avatarView);
			}
		}
		
		emailInput = (EditText) findViewById(R.id.text_email);
		emailInput.setPadding(padding, padding, padding, padding);
		emailInput.setTypeface(app.getTypeface("Light"));
		// Uses the first Google account name that passes the email check; with none, the field
		// stays empty.
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		if (accounts.length > 0) {
			for (Account a : accounts) {
				if (a != null) {
					if (a.name != null) {
						String email = a.name;
						if (FormatUtils.isValidEmail(email)) {
							emailInput.setText(email);
							break;
						}
					}
				}
			}
		}

		TextView passwordInput = (EditText) findViewById(R.id.text_password);
		passwordInput.setPadding(padding, padding, padding, padding);
		passwordInput.setTypeface(app.getTypeface("Light"));
		passwordInput.setTransformationMethod(new PasswordTransformationMethod());
		
		nameInput = (EditText) findViewById(R.id.text_name);
		nameInput.setPadding(padding, padding, padding, padding);
		nameInput.setTypeface(app.getTypeface("Light"));
		
		usernameInput = (EditText) findViewById(R.id.text_username);
		usernameInput.setPadding(padding, padding, padding, padding);
		usernameInput.setTypeface(app.getTypeface("Light"));
		
		Button doneButton = (Button) findViewById(R.id.btn_done);
		doneButton.setTypeface(app.getDefaultTypeface());
		doneButton.setOnTouchListener(touchListener);
		doneButton.setOnClickListener(new CreateAccountClickListener(this));
		
    	TextView tv = (TextView)findViewById(R.id.lbl_disclaimer);
    	tv.setTypeface(app.getTypeface("Light"));
    	tv.setOnTouchListener(touchListener);
    	
    	tv.setText(Html.fromHtml("By signing up I agree to the " +
				"<br/><a href='http://sampleapp.example/terms'>SampleApp Terms of Use</a>."));

    	// LinkMovementMethod makes the link in the HTML text tappable.
    	tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // Stored only when set, so onCreate's containsKey check shows whether an image was chosen.
        if (imageUri != null) {
        	savedInstanceState.putString("EXTRA_IMAGE_URI", imageUri);
        }
    }
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1: // image picked for the avatar
			if (resultCode == RESULT_OK) {
				if (avatarView != null) {
					// The URI is stored before loading, so the choice is saved on recreation;
					// nothing is stored when avatarView is null.
					this.imageUri = data.getData().toString();
					
					com.squareup.picasso.Picasso.with(this)
			        .load(data.getData())
			        .resize(400, 400)
			        .centerCrop()
			        .transform(new CircleTransform())
			        .into(avatarView);
				}
			}
			break;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Dropping the loader on pause stops its result from being handled, and handleLoadResult
		// also ignores results when not resumed.
		getSupportLoaderManager().destroyLoader(1);
	}

	@Override
	public Loader<ApiResponse> onCreateLoader(final int id, final Bundle args) {
		Loader<ApiResponse> loader = null;

		// The loading dialog appears as soon as the request is built; on success handleLoadResult
		// schedules its dismissal.
		showLoadingDialog(1);

		// Sent as a whole number of hours in string form, so an offset of -5 becomes "-5".
		int timezone = UmanoApplication.getTimezoneOffsetHours();

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("email", getEmail()));
		params.add(new BasicNameValuePair("password", getPassword()));
		params.add(new BasicNameValuePair("name", getName()));
		// The username is sent under the key pid.
		params.add(new BasicNameValuePair("pid", getUsername()));
		params.add(new BasicNameValuePair("timezone", "" + timezone));

		final UmanoApplication app = (UmanoApplication) getApplication();
		String pushToken = app.getPushRegistrationId();
		// The push token is sent only when it is not null.
		if (pushToken != null) {
			params.add(new BasicNameValuePair("device_token", pushToken));
		}

		// If a user is already signed in with an id, that id goes with the new credentials as
		// upgrade_user_id.
		if (app.getCurrentUser() != null && app.getCurrentUser().getMongoId() != null) {
			params.add(new BasicNameValuePair("upgrade_user_id", app.getCurrentUser().getMongoId()));
		}

		if (imageUri != null) {
			loader = new PhotoUploadTask(this, new ApiRequest(ApiEndpoint.USER_REGISTER, null, params), Uri.parse(imageUri));
		} else {
			loader = new ApiLoader(this, new ApiRequest(ApiEndpoint.USER_REGISTER, null, params));
		}

		return loader;
	}

	@Override
	public void onLoadFinished(final Loader<ApiResponse> loader, final ApiResponse data) {
		handleLoadResult(loader, data);
	}

	/**
	 * Results after onPause are dropped; the loader is destroyed before the response is checked.
	 */
	public void handleLoadResult(final Loader<ApiResponse> loader, final ApiResponse response) {
		if (loader == null || !isResumed()) {
			return;
		}

		getSupportLoaderManager().destroyLoader(loader.getId());

		// A failed check only records the signup failure event and returns.
		if (!validateResponse(response)) {
			final MixpanelTracker tracker = MixpanelTracker.getInstance(this);
			tracker.track("signup.email.fail");
			return;
		}

		switch (loader.getId()) {
		case 1:
			scheduleLoadingDismiss();
			// Success schedules the dialog's dismissal, then hands the returned user and the
			// success event name to finishWithUser.
			finishWithUser("CreateAccountActivity", response.getUser(), "signup.email.success");
			break;
		}
	}

	@Override
	public void onLoaderReset(final Loader<ApiResponse> loader) {
	}
}
