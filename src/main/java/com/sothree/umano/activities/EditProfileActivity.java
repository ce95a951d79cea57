/*
 * Shows the cached user's profile in five editable text fields and a circular image, lets the user
 * pick a new image, and sends the edits to the user-update endpoint through a loader. onCreate
 * fills the views from the current user and hands the five fields to a save listener.
 * onCreateLoader builds the request from a Bundle of EXTRA_ keys, and picks a photo upload loader
 * when the image URI key is present. Results go from onLoadFinished to handleLoadResult, which
 * destroys the loader and shows errors in a toast; a USER response is stored as the current user
 * and the screen closes. imageUri survives recreation through onSaveInstanceState.
 */
package com.sothree.umano.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiLoader;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.PhotoUploadTask;
import com.sothree.umano.network.ResponseType;
import com.sothree.umano.data.User;
import com.sothree.umano.graphics.CircleTransform;
import com.sothree.umano.widgets.Toaster;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Activity that shows the profile editing screen.
 *
 */
public final class EditProfileActivity extends BaseActivity implements
        LoaderCallbacks<ApiResponse> {

    private static final String TAG = "EditProfileActivity";

    /**
     * Key for the picked image URI, used both in saved instance state and in the loader arguments,
     * where its presence selects a PhotoUploadTask.
     */
    private static final String EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI";
    
    /**
     * Bundle keys onCreateLoader reads for the update parameters; only the presence of EXTRA_NAME
     * decides whether any request is built.
     */
    private static final String EXTRA_NAME = "EXTRA_NAME";
    private static final String EXTRA_USERNAME = "EXTRA_USERNAME";
    private static final String EXTRA_EMAIL = "EXTRA_EMAIL";
    private static final String EXTRA_WEBSITE = "EXTRA_WEBSITE";
    private static final String EXTRA_DESCRIPTION = "EXTRA_DESCRIPTION";

    /**
     * Loader id for the profile update; handleLoadResult routes only this id to
     * handleProfileResult, and onPause destroys it.
     */
    private static final int LOADER_EDIT = 1;

    /**
     * Cached user read in onCreate; its mongo id addresses the update request in onCreateLoader.
     */
    private User mUser;

    private ImageView imageView;

    /**
     * Set by onActivityResult and by state restore in onCreate, and written out in
     * onSaveInstanceState.
     */
    Uri imageUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_pullup, R.anim.activity_close_scale);

        setContentView(R.layout.activity_edit_profile);

        UmanoApplication app = (UmanoApplication) getApplication();

        // standard_margin truncated to whole pixels, used as padding on all four sides of each
        // text field.
        int margins = (int) getResources().getDimension(R.dimen.standard_margin);

        // Nothing to edit without a cached user
        mUser = app.getCurrentUser();
        // Returning here attaches no listeners and fills no fields, and imageView stays null.
        if (mUser == null) {
            return;
        }

        ImageClickListener imageListener = new ImageClickListener(this);

        imageView = (ImageView) findViewById(R.id.image);
        imageView.setOnTouchListener(touchListener);
        imageView.setOnClickListener(imageListener);

        // Load the profile image, resized and cut into a circle
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_IMAGE_URI)) {
            // A restored URI takes priority over the user's stored image URL, so a picked but
            // unsaved image survives recreation.
            imageUri = Uri.parse(savedInstanceState.getString(EXTRA_IMAGE_URI));
            Picasso.with(this).load(imageUri)
                    .placeholder(R.drawable.placeholder_user_circle)
                    .resize(400, 400).centerCrop()
                    .transform(new CircleTransform()).into(imageView);
        } else {
            // Both branches resize to 400x400, center-crop and apply CircleTransform before
            // drawing into imageView.
            Picasso.with(this).load(mUser.getImageUrl()).resize(400, 400).centerCrop()
                    .placeholder(R.drawable.placeholder_user_circle)
                    .transform(new CircleTransform()).into(imageView);
        }

        EditText nameView = (EditText) findViewById(R.id.text_name);
        nameView.setPadding(margins, margins, margins, margins);
        nameView.setTypeface(app.getTypeface("Light"));
        nameView.setText(mUser.getName());

        EditText usernameView = (EditText) findViewById(R.id.text_username);
        usernameView.setPadding(margins, margins, margins, margins);
        usernameView.setTypeface(app.getTypeface("Light"));
        // The username field shows the profile id, which onCreateLoader sends back as the pid
        // parameter.
        usernameView.setText(mUser.getProfileId());

        EditText emailView = (EditText) findViewById(R.id.text_email);
        emailView.setPadding(margins, margins, margins, margins);
        emailView.setTypeface(app.getTypeface("Light"));
        emailView.setText(mUser.getEmailOrAnonymous());

        EditText linkView = (EditText) findViewById(R.id.text_link);
        linkView.setPadding(margins, margins, margins, margins);
        linkView.setTypeface(app.getTypeface("Light"));
        linkView.setText(mUser.getWebsite());

        EditText bioView = (EditText) findViewById(R.id.text_bio);
        bioView.setPadding(margins, margins, margins, margins);
        bioView.setTypeface(app.getTypeface("Light"));
        bioView.setText(mUser.getDescription());

        Button saveButton = (Button) findViewById(R.id.btn_done);
        saveButton.setTypeface(app.getDefaultTypeface());
        saveButton.setOnTouchListener(touchListener);
        // The listener receives all five fields; onCreateLoader expects a Bundle carrying the
        // EXTRA_ keys for them.
        saveButton.setOnClickListener(new EditProfileSaveListener(this, nameView, usernameView, emailView, linkView, bioView));
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_pulldown);

        // Destroying the loader on pause means its result is not delivered to onLoadFinished
        // afterwards.
        getSupportLoaderManager().destroyLoader(LOADER_EDIT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slideleft_reserve, R.anim.slideright_reserve);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A newly picked profile image
        switch (requestCode) {
            case 123:
                switch (resultCode) {
                    case RESULT_OK:
                        // Only RESULT_OK for request code 123 stores a new URI; any other result
                        // keeps the previous imageUri.
                        imageUri = intent.getData();
                        // imageView is null when onCreate returned early for a missing user.
                        if (imageView != null) {
                            Picasso.with(this).load(imageUri)
                                    .resize(400, 400).centerCrop()
                                    .transform(new CircleTransform()).into(imageView);
                        }
                        break;

                }
                break;

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is stored when imageUri is null, so onCreate then loads the user's image URL
        // instead.
        if (imageUri != null) {
            outState.putString(EXTRA_IMAGE_URI, imageUri.toString());
        }
    }

    @Override
    public Loader<ApiResponse> onCreateLoader(int id, Bundle args) {
        // Signal the activity to show the loading dialog
        showLoadingDialog(LOADER_EDIT);

        // A null Bundle yields no loader.
        if (args == null) {
            return null;
        }

        ApiLoader loader = null;
        // Create the request
        if (args.containsKey(EXTRA_NAME)) {
            // Parameters go in the order name, pid, email, website, description; Bundle.getString
            // gives null for any key the Bundle lacks.
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("name", args.getString(EXTRA_NAME)));
            params.add(new BasicNameValuePair("pid", args.getString(EXTRA_USERNAME)));
            params.add(new BasicNameValuePair("email", args.getString(EXTRA_EMAIL)));
            params.add(new BasicNameValuePair("website", args.getString(EXTRA_WEBSITE)));
            params.add(new BasicNameValuePair("description", args.getString(EXTRA_DESCRIPTION)));
            // The user's mongo id picks which user the update applies to.
            ApiRequest request = new ApiRequest(ApiEndpoint.USER_UPDATE,
                    mUser.getMongoId(), params);

            // With an image URI key, PhotoUploadTask gets the same request plus the parsed URI.
            if (args.containsKey(EXTRA_IMAGE_URI)) {
                // Create the loader with an image upload
                loader = new PhotoUploadTask(this, request,
                        Uri.parse(args.getString(EXTRA_IMAGE_URI)));
            } else {
                // Create the loader without an image
                loader = new ApiLoader(this, request);
            }
        }
        // Null when the Bundle has no EXTRA_NAME key.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ApiResponse> loader, ApiResponse response) {
        handleLoadResult(loader, response);
    }

    @Override
    public void onLoaderReset(Loader<ApiResponse> loader) {

    }

    public void handleLoadResult(Loader<ApiResponse> loader, ApiResponse response) {
        if (loader == null && !isResumed()) {
            return;
        }

        // Destroy the loader
        getSupportLoaderManager().destroyLoader(loader.getId());

        // Verify into the response is valid
        if (response == null) {
            // Server error
            scheduleLoadingDismiss();
            // A null response counts as a server error: the loading dialog is scheduled to close
            // and a generic message is shown.
            Toaster.makeText(this, getString(R.string.error_server_error), Toast.LENGTH_SHORT).show();
            return;
        } else if (response.getType() == ResponseType.ERROR) {
            // Api request error
            scheduleLoadingDismiss();
            // For an ERROR response the server's message is both logged and shown in the toast.
            Log.e(TAG, response.getError());
            Toaster.makeText(this, response.getError(), Toast.LENGTH_SHORT).show();
            return;
        }

        // Only LOADER_EDIT is handled; any other id does nothing further.
        switch (loader.getId()) {
            case LOADER_EDIT:
                handleProfileResult(response);
                break;
        }
    }

    public void handleProfileResult(ApiResponse response) {
        // A response that is not an error but also not of type USER is treated as a failed update.
        if (response.getType() != ResponseType.USER) {
            scheduleLoadingDismiss();
            Toaster.makeText(this, "Failed to update your profile. Please try again",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        scheduleLoadingDismiss();

        // Store the updated user
        UmanoApplication app = (UmanoApplication) getApplication();
        // The returned user replaces the application's cached user, so later getCurrentUser calls
        // return the updated profile.
        app.setCurrentUser(response.getUser());

        // Close the screen
        finish();
        // The success toast is made after finish() has been called on this activity.
        Toaster.makeText(this, getString(R.string.toast_profile_changed),
                Toast.LENGTH_SHORT).show();
    }
}
