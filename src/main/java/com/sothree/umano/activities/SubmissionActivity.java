/*
 * Screen for submitting a link. The url comes from a share intent, the clipboard or typing; loader
 * 1, with PreviewLoaderCallbacks, fetches a preview, and loader 2, with this class as callbacks,
 * submits the url. submitUrl gates submission: the menu item is enabled only while it is set, and
 * resetPreview and showError clear it. onPause records whether loader 1 (only while its spinner
 * shows) or loader 2 was running, then destroys both; onResume restarts them. A clip response
 * returns the clip id and status to the caller and closes the screen.
 */
package com.sothree.umano.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Clip;
import com.sothree.umano.data.ClipStatus;
import com.sothree.umano.data.DataManager;
import com.sothree.umano.data.User;
import com.sothree.umano.login.ColorFilterTouchListener;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiLoader;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.NullApiTask;
import com.sothree.umano.network.ResponseType;
import com.sothree.umano.util.FormatUtils;
import com.sothree.umano.util.MixpanelTracker;
import com.sothree.umano.widgets.MonitoringEditText;
import com.sothree.umano.widgets.TextMenuListener;
import com.sothree.umano.widgets.Toaster;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SubmissionActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<ApiResponse>,
        ViewTreeObserver.OnGlobalLayoutListener, TextMenuListener {

    /**
     * Root layout watched for size changes caused by the keyboard. It stays null when onCreate
     * returns early, which onDestroy relies on.
     */
    private LinearLayout activityLayout;
    /**
     * Package-private fields are reachable from other classes in this package, such as the
     * listeners and callbacks this activity creates.
     */
    FrameLayout hintLayout;
    MonitoringEditText submitText;
    private TextView submitTip;
    // Preview
    private RelativeLayout previewLayout;
    private TextView previewLabel;
    ImageView previewImage;
    TextView titleLabel;
    TextView sourceLabel;
    private Button errorButton;
    ProgressBar loadingView;

    /**
     * Built in onCreateOptionsMenu, so it is null until the menu exists. resetPreview, showError
     * and onLoadFinished check for that.
     */
    MenuItem submitItem;

    /**
     * The url the submit action sends. Null means nothing can be submitted and keeps the menu item
     * disabled.
     */
    String submitUrl;

    /**
     * Set in onPause when loader 1 was still loading, then read and cleared in onResume.
     */
    private boolean resumePreview;
    /**
     * Same as resumePreview, for the submit loader with id 2.
     */
    private boolean resumeSubmit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The pull-up open transition is set here; onPause sets the matching pull-down close.
        overridePendingTransition(R.anim.activity_open_pullup, R.anim.activity_close_scale);

        setContentView(R.layout.activity_submission);

        // Check whether we are recreating a previously destroyed instance
        if (!restoredFromConfigChange) {
            // Tracked only on a fresh start, not when the screen is rebuilt after a configuration
            // change.
            MixpanelTracker.getInstance(this).track("submission.start");
        }

        UmanoApplication app = (UmanoApplication)getApplication();

        User user = app.getCurrentUser();

        // We need to have a current user and defaults at all times.
        if (user == null || app.getDefaults() == null) {
            // Something went wrong (how come there's no user or defaults?), go back to startup
            startActivityForResult(new Intent(this, StartupActivity.class), 0);
            // finish() right after starting the startup screen removes this one. The return skips
            // all view binding, so the views stay null.
            finish();
            return;
        }

        // If user is not logged in...
        if (!user.hasEmail()) {
            // Finish because user cannot submit links
            Toaster.makeText(this, getString(R.string.toast_login_to_sumbit), Toast.LENGTH_SHORT).show();

            // Closing here also leaves the views unbound, which the null checks in onDestroy,
            // onPause, resetPreview and showError allow for.
            finish();

            MixpanelTracker.getInstance(this).track("submission.login");
            return;
        }

        // Link or media hint
        hintLayout = (FrameLayout) findViewById(R.id.hint_layout);

        // Link tip
        submitTip = (TextView) findViewById(R.id.text_submit_tip);
        submitTip.setTypeface(app.getTypeface("Light"));
        submitTip.setText(Html.fromHtml(getString(R.string.lbl_paste_link_tip)));
        // The tip is HTML, and LinkMovementMethod makes its links tappable.
        submitTip.setMovementMethod(LinkMovementMethod.getInstance());

        submitText = (MonitoringEditText) findViewById(R.id.text_submit);
        submitText.setTypeface(app.getTypeface("Light"));
        // This activity receives the field's cut, copy and paste events; a paste triggers a
        // preview.
        submitText.setEditTextListener(this);
        submitText.addTextChangedListener(new SubmissionTextWatcher(this));
        submitText.setOnEditorActionListener(new SubmissionEditorActionListener(this));

        // Preview label
        previewLabel = (TextView)findViewById(R.id.lbl_preview);
        previewLabel.setTypeface(app.getTypeface("Light"));

        // Preview
        previewLayout = (RelativeLayout) findViewById(R.id.layout_preview);
        titleLabel = (TextView) findViewById(R.id.lbl_title);
        titleLabel.setTypeface(app.getTypeface("Medium"));

        sourceLabel = (TextView) findViewById(R.id.lbl_source_name);
        sourceLabel.setTypeface(app.getTypeface("Light"));

        previewImage = (ImageView) findViewById(R.id.image);

        // Error button
        errorButton = (Button)findViewById(R.id.lbl_error);
        errorButton.setTypeface(app.getTypeface("Medium"));
        errorButton.setOnClickListener(new SubmissionClickListener(this));

        loadingView = (ProgressBar) findViewById(R.id.loading_preview);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // If we start from a share intent, take the url from the shared text
        if (Intent.ACTION_SEND.equals(action) && "text/plain".equals(type)){

           // Add to MIXPANEL
            MixpanelTracker.getInstance(this).track("submission.start.intent");

           // gets info from the intent
            CharSequence text = intent.getStringExtra(Intent.EXTRA_TEXT);
            // If extractUrl yields null, showSubmission returns at once and the screen stays
            // empty.
            CharSequence url = FormatUtils.extractUrl(text);

            showSubmission(url);

        } else if (!app.getFlag("UmanoHintSubmit")){
            // If the hint has not been dismissed yet, pop it up

            TextView hintTitle = (TextView)findViewById(R.id.lbl_hint_title);
            hintTitle.setTypeface(app.getTypeface("Light"));

            TextView hintTextStep1 = (TextView)findViewById(R.id.lbl_hint_text_step1);
            hintTextStep1.setTypeface(app.getTypeface("Light"));

            TextView hintTextStep2 = (TextView)findViewById(R.id.lbl_hint_text_step2);
            hintTextStep2.setTypeface(app.getTypeface("Light"));

            TextView hintTextExtension= (TextView)findViewById(R.id.lbl_hint_text_extension);
            hintTextExtension.setTypeface(app.getTypeface("Light"));
            hintTextExtension.setText(Html.fromHtml(getString(R.string.lbl_paste_link_tip)));
            hintTextExtension.setMovementMethod(LinkMovementMethod.getInstance());

            Button dismissButton = (Button)findViewById(R.id.start_button);

            dismissButton.setOnTouchListener(new ColorFilterTouchListener());
            dismissButton.setOnClickListener(new SubmissionHintClickListener(this, app));

            // This branch is reached only without a share intent, so a share skips the hint even
            // if it was never dismissed. The url field stays hidden behind the hint.
            hintLayout.setVisibility(View.VISIBLE);

            // Hide the url layout
            submitText.setVisibility(View.GONE);

        } else {

            // Show the user what link have we copied - if there is any - right on the edit text
            // If the clipboard contains a valid link, then paste it automatically and fetch the preview
            CharSequence text = getClipboardText();

            // getClipboardText returns null when the clipboard has no usable text or no url, so
            // the copied-link toast appears only after the field is filled.
            if (text!=null) {
                MixpanelTracker.getInstance(this).track("submission.start.clipboard");

                showSubmission(text);

                Toaster.makeText(this, getString(R.string.prompt_link_copied),
                        Toast.LENGTH_SHORT).show();
            }
        }

        // Listen for keyboard coming up or down so we can dispose of the submit tip later
        activityLayout = (LinearLayout) findViewById(R.id.activity_layout);
        // Registered last, after every view it touches is bound; onDestroy removes it.
        activityLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // activityLayout is null when onCreate returned early, so there is nothing to remove.
        if (activityLayout!=null) {
            activityLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    @Override
    public void onGlobalLayout() {
        if (activityLayout.getRootView() != null) {
            // The root height minus this layout's height is the space taken by other content. Over
            // 100 pixels counts as the keyboard being up. Example: root 1920 and layout 1100 give
            // a diff of 820, so the tip is hidden; layout 1850 gives 70, so the tip is shown.
            int diff = activityLayout.getRootView().getHeight() - activityLayout.getHeight();
            if (diff > 100)
            {
                submitTip.setVisibility(View.GONE);
            }
            else
            {
                submitTip.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Sets the pull-down close transition that matches the open transition set in onCreate.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_pulldown);

        // Drops the preview and submit requests, so their results never reach a paused screen;
        // onLoadFinished also ignores results unless resumed. onResume starts them again.
        resumePreview = getSupportLoaderManager().getLoader(1) != null && loadingView != null
                && loadingView.getVisibility() == View.VISIBLE;
        // A preview counts as pending only while its spinner shows, so a finished preview is not
        // fetched again. loadingView is null if onCreate returned early.
        resumeSubmit = getSupportLoaderManager().getLoader(2) != null;
        getSupportLoaderManager().destroyLoader(1);
        getSupportLoaderManager().destroyLoader(2);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Start again the requests that onPause dropped
        if (resumePreview) {
            resumePreview = false;
            // The preview restarts from the text now in the field.
            showSubmission(submitText.getText().toString());
        }
        if (resumeSubmit) {
            resumeSubmit = false;
            // A submit restarts only if submitUrl is still set; otherwise it is dropped without
            // notice.
            if (submitUrl != null) {
                Bundle args = new Bundle();
                args.putString("ExtraUrl", submitUrl);
                getSupportLoaderManager().restartLoader(2, args, this);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_submission, menu);

        submitItem = menu.findItem(R.id.submit);
        // The item starts disabled unless submitUrl exists when the menu is built.
        submitItem.setEnabled(submitUrl != null);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.submit:
                // Make sure the content is valid
                if (submitUrl != null) {
                    MixpanelTracker.getInstance(SubmissionActivity.this).track("submission.submit");

                    // Disable the text input
                    submitText.setEnabled(false);

                    // Spin the submit button
                    submitItem.setActionView(R.layout.refresh_layout);

                    // Submit the url
                    Bundle args = new Bundle();
                    args.putString("ExtraUrl", submitUrl);
                    // The input and the action view stay locked until onLoadFinished resets them.
                    // onCreateLoader builds the request from ExtraUrl.
                    getSupportLoaderManager().restartLoader(2, args, this);
                }

                // The tap is consumed even when submitUrl is null and nothing was sent.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCut() {

    }

    @Override
    public void onCopy() {

    }

    @Override
    public void onPaste() {
        // Call onTextChanged manually when pasting so that the preview shows on Paste
        showSubmission(submitText.getText().toString());
    }

    /**
     * Reads only the first item of the primary clip and returns the url found in its text. Returns
     * null when the clip is missing, empty or has no text.
     */
    private CharSequence getClipboardText(){
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        ClipData clipData = clipboard.getPrimaryClip();

        // No clip
        if (clipData==null || clipData.getItemCount()<=0 || clipData.getItemAt(0).getText()==null)
            return null;

        return FormatUtils.extractUrl(clipData.getItemAt(0).getText());
    }

    /**
     * Mirrors the url into the field, reveals the preview area with its spinner, hides the error
     * button and asks PreviewLoaderCallbacks to fetch the preview. A null url is ignored.
     */
    void showSubmission(CharSequence submissionUrl)
    {
        // Nothing to show without a url
        if (submissionUrl == null)
            return;

        // Let the layout take the focus
        findViewById(R.id.activity_layout).setFocusable(true);
        findViewById(R.id.activity_layout).setFocusableInTouchMode(true);

        // Update the text field if necessary
        CharSequence current = submitText.getText().toString();
        // Writes the field only when its text differs, so an unchanged field is left untouched.
        if (!submissionUrl.equals(current))
            submitText.setText(submissionUrl);

        // Properly reset the preview data
        this.errorButton.setVisibility(View.INVISIBLE);

        // Show the preview
        if (previewLayout.getVisibility() != View.VISIBLE) {

            previewLabel.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.VISIBLE);
        }

        // Show the loading indicator
        loadingView.setVisibility(View.VISIBLE);

        // Bundle the url
        Bundle args = new Bundle();
        // The url is stored as a CharSequence under ExtraUrl. restartLoader with id 1 replaces any
        // preview still in flight, so only the latest url's result arrives.
        args.putCharSequence("ExtraUrl", submissionUrl);

        // Query the link
        getSupportLoaderManager().restartLoader(1, args, new PreviewLoaderCallbacks(this));
    }

    /**
     * Clears the preview and disables submission, but only after full setup and while the preview
     * area shows. Unlike showError, it hides the preview area and leaves the spinner as it is.
     */
    final void resetPreview(){
        if (loadingView==null || previewLayout.getVisibility()!=View.VISIBLE)
            return;

        submitUrl = null;

        previewLayout.setVisibility(View.GONE);
        previewLabel.setVisibility(View.GONE);
        this.errorButton.setVisibility(View.VISIBLE);

        this.titleLabel.setText("");
        this.sourceLabel.setText("");
        this.previewImage.setVisibility(View.GONE);

        // Dont submit
        if (submitItem != null)
            submitItem.setEnabled(false);
    }

    /**
     * Keeps the preview area and swaps the spinner for the error button labeled with resId. It
     * also clears the fields and blocks submission. Does nothing when onCreate returned before
     * binding views.
     */
    final void showError(int resId){
        if (loadingView==null)
            return;

        submitUrl = null;

        // Remove loading indicator
        loadingView.setVisibility(View.INVISIBLE);
        // Show error button
        errorButton.setVisibility(View.VISIBLE);
        // Error text
        errorButton.setText(resId);

        // Clear text
        this.titleLabel.setText("");
        this.sourceLabel.setText("");
        this.previewImage.setVisibility(View.GONE);

        if (submitItem != null)
            submitItem.setEnabled(false);
    }

    /**
     * Serves any loader started with this activity as callbacks; loaderId is not read. Example: an
     * ExtraUrl of u yields an ApiLoader for CLIP_SUBMIT with the single pair source_url=u. No
     * args, or no string under ExtraUrl, yields a NullApiTask.
     */
    @Override
    public Loader<ApiResponse> onCreateLoader(final int loaderId, Bundle args) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        String name;
        String value;

        // Get the url from the args
        String url = args != null ? args.getString("ExtraUrl") : null;
        if (url==null){
            // Null loader
            return new NullApiTask(this);
        } else {
            // Server request
            name = "source_url";
            value = url;
        }

        nameValuePairs.add(new BasicNameValuePair(name, value));

        return new ApiLoader(this, new ApiRequest(ApiEndpoint.CLIP_SUBMIT, null, nameValuePairs));
    }

    @Override
    public void onLoadFinished(Loader<ApiResponse> response, ApiResponse result) {

        // Don't do anything if the loader doesn't exist
        if (response == null || !isResumed())
            return;

        // Destroying the finished loader keeps the LoaderManager from delivering this result again
        // later.
        getSupportLoaderManager().destroyLoader(response.getId());

        // Reset controls
        if (submitText != null)
            submitText.setEnabled(true);
        if (submitItem != null)
            submitItem.setActionView(null);

        // A missing result or an ERROR response shows the server-error text in place of the
        // preview.
        if (result == null || result.getType() == ResponseType.ERROR) {
            if (result != null)
                Log.e("SubmissionActivity", result.getError());

            showError(R.string.error_server_error);
        } else if (result.getType() == ResponseType.CLIP) {
            Clip clip = result.getClip();
            // A CLIP response without a clip only unlocks the controls; the screen stays open.
            if (clip != null) {
                // Only ClipStatus.OK counts as ready, which gets a long toast and a playlist
                // refresh. Any other or null status gets the submitted toast.
                boolean clipOk = (clip.getStatus() != null && clip.getStatus() == ClipStatus.OK);
                if (!clipOk){
                    Toaster.makeText(this, getString(R.string.toast_link_submitted), Toast.LENGTH_SHORT).show();
                } else {
                    Toaster.makeText(this, getString(R.string.toast_link_narrated), Toast.LENGTH_LONG).show();
                    DataManager.getInstance((UmanoApplication) getApplication()).refreshMyPlaylist();
                }

                // Return the clip to the caller
                Intent intent = getIntent();
                intent.putExtra("ExtraClipOk", clipOk);
                intent.putExtra("ExtraClipId", clip.getId());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Nothing to release here, since the activity keeps no loader data.
     */
    @Override
    public void onLoaderReset(Loader<ApiResponse> arg0) {

    }
}
