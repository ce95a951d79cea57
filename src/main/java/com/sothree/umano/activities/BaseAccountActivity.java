/*
 * Base for account screens. Subclasses read form fields through the getters and check server
 * replies with validateResponse. They end with finishWithUser, which hands the user back to the
 * calling activity as a result. validateResponse and finishWithUser report failures with a toast
 * and keep the screen open. On success, finishWithUser closes the screen with a fade.
 */
package com.sothree.umano.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.sothree.umano.R;
import com.sothree.umano.data.User;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.ResponseType;
import com.sothree.umano.widgets.Toaster;

public abstract class BaseAccountActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        // The reverse slide is set after the back handling starts the close, because
        // overridePendingTransition only affects a transition already under way.
        super.onBackPressed();

        // Animations
        overridePendingTransition(R.anim.slideleft_reserve, R.anim.slideright_reserve);
    }

    /**
     * A null user means the login failed: only a toast is shown and the screen stays open.
     * Otherwise the user and metric go back as EXTRA_USER and EXTRA_METRIC with RESULT_OK.
     */
    protected void finishWithUser(String logTag, User user, String metric)
    {
        // Check whethere the login was successful
        if (user == null) {
            Toaster.makeText(this, getString(R.string.error_login_failed), Toast.LENGTH_SHORT).show();
        } else {
            Log.d(logTag, "Logged in as user: " + user.getName());

            // Pass the user and the metric back to the calling Activity
            Intent intent = new Intent();
            intent.putExtra("EXTRA_USER", user);
            intent.putExtra("EXTRA_METRIC", metric);
            setResult(RESULT_OK, intent);

            finish();

            // The fade is set after finish() so it replaces the default exit animation of this
            // screen.
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        }
    }

    /**
     * Returns false when result is null or of type ERROR, after scheduling the loading dialog's
     * dismissal and toasting a message. Any other response type passes.
     */
    protected boolean validateResponse(ApiResponse result)
    {
        if (result == null) {
            scheduleLoadingDismiss();

            Toaster.makeText(this, "Invalid response from the server.", Toast.LENGTH_SHORT).show();

            return false;
        }

        if (result.getType() == ResponseType.ERROR) {
            scheduleLoadingDismiss();

            Log.e("BaseAccountActivity", result.getError());
            Toaster.makeText(this, result.getError(), Toast.LENGTH_SHORT).show();

            return false;
        }

        return true;
    }

    /**
     * Each getter looks its field up on every call, so the subclass layout must hold an EditText
     * with the matching id.
     */
    protected String getEmail()
    {
        EditText emailEditText = (EditText)findViewById(R.id.text_email);
        return emailEditText.getText().toString();
    }

    protected String getPassword()
    {
        EditText passwordEditText = (EditText)findViewById(R.id.text_password);
        return passwordEditText.getText().toString();
    }

    protected String getName(){
        EditText nameEditText = (EditText)findViewById(R.id.text_name);
        return nameEditText.getText().toString();
    }

    protected String getUsername(){
        EditText usernameEditText = (EditText)findViewById(R.id.text_username);
        return usernameEditText.getText().toString();
    }
}
