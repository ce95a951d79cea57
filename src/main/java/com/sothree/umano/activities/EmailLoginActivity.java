/*
 * Email and password sign-in screen built on LoginBaseActivity. onCreate pre-fills the email with
 * the first device account's name, masks the password and wires the done button and the
 * forgot-password label to their click listeners. The loader builds a USER_LOGIN request from
 * getEmail and getPassword and adds the device's GCM registration id when one exists. The result
 * passes through isValidResponse and, for loader id 1, goes to onLogin with the returned user.
 */
package com.sothree.umano.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.api.ApiLoader;
import com.sothree.umano.api.ApiRequest;
import com.sothree.umano.api.ApiResponse;
import com.sothree.umano.api.RequestType;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EmailLoginActivity extends LoginBaseActivity implements LoaderCallbacks<ApiResponse> {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_email_login);
        
        UmanoApplication app = (UmanoApplication) getApplication();
        
        EditText emailText = (EditText) findViewById(R.id.text_email);
        emailText.setTypeface(app.getTypeface("Light"));
        AccountManager aManager = AccountManager.get(this);
        Account[] accounts = aManager.getAccounts();
        // With no accounts on the device the email field is left empty; with several, only the
        // first is used.
        if (accounts.length > 0) {
        	emailText.setText(accounts[0].name);
        }
        
        EditText passwordText = (EditText) findViewById(R.id.text_password);
        passwordText.setTypeface(app.getTypeface("Light"));
        // Masks typed characters; the Light typeface set just above applies to the masked text as
        // well.
        passwordText.setTransformationMethod(new PasswordTransformationMethod());
        
        Button doneButton = (Button) findViewById(R.id.btn_done);
        doneButton.setTypeface(app.getButtonTypeface());
        doneButton.setOnTouchListener(touchListener);
        doneButton.setOnClickListener(new LoginClickListener(this));
        
        TextView forgotPasswordLabel = (TextView) findViewById(R.id.lbl_forgot_password);
        forgotPasswordLabel.setTypeface(app.getTypeface("Light"));
        forgotPasswordLabel.setOnTouchListener(touchListener);
        forgotPasswordLabel.setOnClickListener(new ForgotPasswordClickListener(this));
	}


	@Override
    public Loader<ApiResponse> onCreateLoader(int id, Bundle args) {
		// Progress starts before the request is built; handleLoginResult hides it whatever the
		// response.
		this.showProgress(1);
		
		List<NameValuePair> params = new LinkedList<NameValuePair>();
    	params.add(new BasicNameValuePair("email", this.getEmail()));
    	params.add(new BasicNameValuePair("password", this.getPassword()));
    	
    	String token = null;
    	try {
    		// GCMRegistrar returns an empty string when the device is not registered, and throws
    		// UnsupportedOperationException where GCM is unavailable; in both cases token ends up
    		// unusable and login goes on.
    		token = GCMRegistrar.getRegistrationId(this);
    	}
    	catch (UnsupportedOperationException ex) {
    		//Let the login proceed anyway, but don't do any push notification things
    	}
    	// device_token is sent only for a non-empty id, so the server never receives a blank
    	// token.
    	if (token != null && token.length() > 0) {
    		params.add(new BasicNameValuePair("device_token", token));
    	}
    	
    	// No user id is passed because no user is signed in yet.
    	ApiRequest request = new ApiRequest(RequestType.USER_LOGIN, null, params);
    	
        return new ApiLoader(this, request);
    }

	@Override
	public void onLoadFinished(Loader<ApiResponse> loader, ApiResponse data) {
		handleLoginResult(loader, data);
	}
	
	public void handleLoginResult(Loader<ApiResponse> loader, ApiResponse response) {
		if (loader == null) return;

		// Progress is hidden before validation, so it clears on success and failure alike.
		hideProgress();
		if (!this.isValidResponse(response)) return;
		
		// Only loader id 1 leads to onLogin; any other id is ignored.
		switch (loader.getId()) {
		case 1:
			this.onLogin("EmailLoginActivity", response.getUser());
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<ApiResponse> arg0) {
		//Nothing to do
	}
}
