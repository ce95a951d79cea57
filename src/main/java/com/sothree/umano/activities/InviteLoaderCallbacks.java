/*
 * Creates and finishes the API loaders that BaseActivity starts by id. Id 1001 updates the current
 * user, and id 1002 records sent invites; any other id gets a NullApiTask. On finish, a response
 * that carries a user replaces the application's current user. For 1002 it also shows the
 * free-premium dialog for a first invite and refreshes the options menu. A null loader, null data
 * or a response without a user changes nothing.
 */
package com.sothree.umano.activities;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.sothree.umano.R;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiLoader;
import com.sothree.umano.network.ApiRequest;
import com.sothree.umano.network.ApiResponse;
import com.sothree.umano.network.NullApiTask;
import com.sothree.umano.util.AppRater;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class InviteLoaderCallbacks implements LoaderManager.LoaderCallbacks<ApiResponse> {

    final BaseActivity activity;

    public InviteLoaderCallbacks(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public Loader<ApiResponse> onCreateLoader(int id, Bundle args) {
        final UmanoApplication application = (UmanoApplication) activity.getApplication();
        Loader<ApiResponse> loader = null;
        if (id == 1001) {
            List<BasicNameValuePair> updates = new LinkedList<BasicNameValuePair>();
            // When the user's Facebook posts are already off, the update list stays empty but the
            // request is still made.
            if (application.getCurrentUser().isFacebookPosts()) {
                updates.add(new BasicNameValuePair("facebook_posts", "0"));
            }

            loader = new ApiLoader(activity, new ApiRequest(ApiEndpoint.USER_UPDATE, application.getCurrentUser().getMongoId(), updates));
        } else if (id == 1002) {
            loader = new ApiLoader(activity, new ApiRequest(ApiEndpoint.USER_RECORD_INVITES, null, null));
        } else {
            loader = new NullApiTask(activity);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ApiResponse> loader, ApiResponse data) {
        applyLoadResult(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<ApiResponse> loader) {
        // Not implemented
    }

    /**
     * Used for results of both ids. Only the 1002 result adds the dialog and the menu refresh.
     */
    public void applyLoadResult(Loader<ApiResponse> loader, ApiResponse data) {
        if (loader != null && data != null && data.getUser() != null) {
            final UmanoApplication application = (UmanoApplication) activity.getApplication();
            application.setCurrentUser(data.getUser());
            if (loader.getId() == 1002) {
                AppRater.showPremiumFreeDialog(activity, R.plurals.lbl_premium_free_first_invite_text, true);
                activity.supportInvalidateOptionsMenu();
            }
        }
    }
}
