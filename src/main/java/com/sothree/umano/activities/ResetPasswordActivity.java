/*
 * Collects an email address, prefilled from the device's first Google account when that name is a
 * valid email. It posts the address as the "email" form field to the USER_RESET_PASSWORD endpoint
 * through an ApiLoader with id LOADER_RESET_PASSWORD. Creating the loader shows the loading
 * dialog. handleLoaderResult then destroys the loader and sends the response to a server-error
 * toast, an API-error toast, or handleResetResult. Only an EMPTY response counts as success, which
 * shows a toast and closes the screen; onPause also destroys the loader, so a reset still in
 * flight is dropped when the screen leaves the foreground.
 */
package com.sothree.umano.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiLoader;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.ResponseType;
import com.sothree.umano.util.FormatUtils;
import com.sothree.umano.widgets.Toaster;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class ResetPasswordActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks {
    private static final String TAG = "ResetPasswordActivity";

    /**
     * Loader id used to start and destroy the reset request and to route its result in
     * handleLoaderResult.
     */
    private static final int LOADER_RESET_PASSWORD = 1;

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        final UmanoApplication app = (UmanoApplication) getApplication();

        // Setup email text view
        int padding = (int) getResources().getDimension(R.dimen.standard_margin);
        EditText emailTextView = (EditText) findViewById(R.id.text_email);
        emailTextView.setPadding(padding, padding, padding, padding);
        emailTextView.setTypeface(app.getTypeface("Light"));

        // Prefill with user's first Google account if it is an email
        final AccountManager manager = AccountManager.get(this);
        // Only the first "com.google" account is checked; if its name is not a valid email, the
        // field keeps whatever the layout gives it.
        final Account[] accounts = manager.getAccountsByType("com.google");
        if (accounts.length > 0 && FormatUtils.isValidEmail(accounts[0].name)) {
            emailTextView.setText(accounts[0].name);
        }

        // Setup done button
        Button doneButton = (Button) findViewById(R.id.btn_done);
        doneButton.setTypeface(app.getDefaultTypeface());
        doneButton.setOnTouchListener(touchListener);
        doneButton.setOnClickListener(new ResetPasswordClickListener(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        getSupportLoaderManager().destroyLoader(LOADER_RESET_PASSWORD);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slideleft_reserve, R.anim.slideright_reserve);
    }

    @Override
    public Loader<ApiResponse> onCreateLoader(int id, Bundle args) {
        // The dialog is keyed by the loader id; each failure path below calls
        // scheduleLoadingDismiss.
        showLoadingDialog(LOADER_RESET_PASSWORD);

        // Setup form params
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        // The email is read when the loader is created, so it is whatever the field holds at that
        // moment, untrimmed.
        params.add(new BasicNameValuePair("email", getEmail()));

        return new ApiLoader(this, new ApiRequest(ApiEndpoint.USER_RESET_PASSWORD, null, params));
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoaderResult(loader, (ApiResponse) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    public void handleLoaderResult(Loader<ApiResponse> loader, ApiResponse response) {
        // A null loader, or a result that arrives while the activity is not resumed, is dropped
        // without any toast or dialog change.
        if (loader == null || !isResumed()) {
            return;
        }

        // Destroying the finished loader means a later request with the same id builds a new
        // ApiLoader rather than handing back this result.
        getSupportLoaderManager().destroyLoader(loader.getId());
        if (response == null) {
            scheduleLoadingDismiss();
            Toaster.makeToast(this, "Invalid response from the server.", Toast.LENGTH_SHORT)
                    .show();
        } else if (response.getType() == ResponseType.ERROR) {
            scheduleLoadingDismiss();
            Log.e(TAG, response.getError());
            Toaster.makeToast(this, response.getError(), Toast.LENGTH_SHORT).show();
        } else {
            // Only LOADER_RESET_PASSWORD is routed; a non-error response for any other id is
            // ignored.
            switch (loader.getId()) {
                case LOADER_RESET_PASSWORD:
                    handleResetResult(response);
                    break;
            }
        }
    }

    public void handleResetResult(ApiResponse response) {
        // Success requires the EMPTY response type; any other non-error type, such as one carrying
        // data, is reported as a failed reset.
        if (response.getType() != ResponseType.EMPTY) {
            scheduleLoadingDismiss();
            Toaster.makeToast(this, "Reset password failed. Please try again",
                    Toast.LENGTH_SHORT).show();
        } else {
            Toaster.makeToast(this,
                    "Password Reset. Please try logging in again with the password sent to your email.",
                    Toast.LENGTH_SHORT).show();
            // On success the activity closes and returns to the screen that opened it.
            finish();
        }
    }

    final String getEmail() {
        // Reads the field on each call instead of holding a view reference.
        return ((EditText) findViewById(R.id.text_email)).getText().toString();
    }
}
