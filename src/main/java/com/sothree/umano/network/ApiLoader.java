/*
 * Runs one ApiRequest through the shared ApiClient on a background thread and caches the
 * ApiResponse it delivers. onStartLoading redelivers a cached result or forces a new load, and
 * onReset clears the cache so the next start calls the network again. Without a connected network,
 * fetchResult returns a no-connection error and skips the client.
 */
package com.sothree.umano.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.AsyncTaskLoader;

import com.sothree.umano.R;

import org.apache.http.entity.mime.MultipartEntity;

public class ApiLoader extends AsyncTaskLoader<ApiResponse> {
    protected final ApiRequest request;
    protected ApiResponse result;
    protected final ApiClient apiClient;
    protected final MultipartEntity multipartEntity;

    public ApiLoader(Context context, ApiRequest request) {
        super(context);
        this.apiClient = ApiClient.getInstance(context.getApplicationContext());
        this.request = request;
        this.result = null;
        // Taken once from the request at construction; null when the request is null.
        this.multipartEntity = request != null ? request.getMultipartEntity() : null;
    }

    @Override
    public ApiResponse loadInBackground() {
        return fetchResult();
    }

    @Override
    public void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        // trigger a load if there aren't any results available
        if (result == null) {
            // result is cached on delivery, so only a start without a result forces a new request.
            forceLoad();
        }
    }

    @Override
    public void deliverResult(ApiResponse data) {
        // Storing the delivered data here is what lets onStartLoading redeliver it instead of
        // reloading.
        result = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Clearing the cache after cancelling means the next onStartLoading forces a fresh
        // request.
        result = null;
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Only an active network that is connected counts.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public ApiResponse fetchResult() {
        return (isNetworkAvailable()?apiClient.execute(request):ApiResponse.createError(getContext().getResources().getString(R.string.error_no_connection)));
    }
}
