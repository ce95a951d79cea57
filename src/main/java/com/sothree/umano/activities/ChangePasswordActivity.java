/*
 * Lets the user type a new password and sends it to the server as a user-update request run by a
 * loader, then stores the user the server returns. onCreate styles two masked password fields and
 * hands the done button to a click listener. onCreateLoader builds the request from the first
 * field and the current user's id. onLoadFinished forwards results to handleLoaderResult, which
 * drops late results, destroys the loader, reports errors, and routes loader id 1 to
 * handleUpdatedUser. onPause destroys loader 1, so a request still running when the screen is left
 * delivers nothing.
 */
package com.sothree.umano.activities;

import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.User;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiLoader;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.ResponseType;
import com.sothree.umano.widgets.Toaster;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class ChangePasswordActivity extends BaseActivity implements LoaderCallbacks<ApiResponse> {

    @Override
    public void onLoadFinished(Loader<ApiResponse> loader, ApiResponse data) {
        handleLoaderResult(loader, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_pullup, R.anim.activity_close_scale);
        setContentView(R.layout.activity_change_password);
        final UmanoApplication app = (UmanoApplication)getApplication();
        final int padding = (int) getResources().getDimension(R.dimen.standard_margin);
        final EditText passwordView = (EditText) findViewById(R.id.text_password);
        passwordView.setPadding(padding, padding, padding, padding);
        passwordView.setTypeface(app.getTypeface("Light"));
        passwordView.setTransformationMethod(new PasswordTransformationMethod());
        final EditText repeatView = (EditText) findViewById(R.id.text_repeat_password);
        repeatView.setPadding(padding, padding, padding, padding);
        repeatView.setTypeface(app.getTypeface("Light"));
        repeatView.setTransformationMethod(new PasswordTransformationMethod());
        final Button doneButton = (Button)findViewById(R.id.btn_done);
        doneButton.setTypeface(app.getDefaultTypeface());
        doneButton.setOnTouchListener(touchListener);
        doneButton.setOnClickListener(new ChangePasswordClickListener(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_pulldown);
        // Uses the same id 1 that handleLoaderResult routes to handleUpdatedUser.
        getSupportLoaderManager().destroyLoader(1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Loader<ApiResponse> onCreateLoader(int id, Bundle args) {
        final List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("password", getPassword()));

        final User currentUser = ((UmanoApplication) getApplication()).getCurrentUser();
        // Create Request
        final ApiRequest request = new ApiRequest(ApiEndpoint.USER_UPDATE, currentUser.getMongoId(), params);
        return new ApiLoader(this, request);
    }

    public void handleLoaderResult(Loader<ApiResponse> loader, ApiResponse response) {
        // Results that arrive while the activity is not resumed are dropped, and in that case the
        // loader is not destroyed here.
        if (loader == null || !isResumed())
            return;

        // Destroying the loader after its first delivery means that starting id 1 again creates a
        // new request instead of redelivering this cached response.
        getSupportLoaderManager().destroyLoader(loader.getId());

        if (response == null) {
            Toaster.makeText(this, "Invalid response from the server.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (response.getType() == ResponseType.ERROR) {
            Log.e("ChangePasswordActivity", response.getError());
            Toaster.makeText(this, this.getResources().getString(R.string.error_server_error),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Only id 1 has a handler; successful results from any other id are ignored after
            // their loader is destroyed.
            switch (loader.getId()) {
                case 1:
                    handleUpdatedUser(response);
                    break;
            }
        }
    }

    private void handleUpdatedUser(ApiResponse response) {
        final User user = response.getUser();
        // A response without a user counts as a failure even when it is not of type ERROR; the
        // screen stays open so the user can retry.
        if (user == null) {
            Toaster.makeText(this, "Change Password Failed. Please try again", Toast.LENGTH_SHORT).show();
        } else {
            final UmanoApplication app = (UmanoApplication) getApplication();
            // The application's current user is replaced before finish(), so later screens see the
            // updated user.
            app.setCurrentUser(user);
            finish();
            Toaster.makeText(this, getString(R.string.toast_password_changed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoaderReset(Loader<ApiResponse> loader) {
    }

    /**
     * Reads the field on every call instead of keeping a reference to the view.
     */
    final String getPassword() {
        final EditText view = (EditText) findViewById(R.id.text_password);
        return view.getText().toString();
    }

    final String getRepeatPassword() {
        final EditText view = (EditText) findViewById(R.id.text_repeat_password);
        return view.getText().toString();
    }
}
