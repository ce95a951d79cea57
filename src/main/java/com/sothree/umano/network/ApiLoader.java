package com.sothree.umano.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.AsyncTaskLoader;

import com.sothree.umano.R;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Loader that runs one ApiRequest off the main thread and hands back its ApiResponse.
 */
public class ApiLoader extends AsyncTaskLoader<ApiResponse> {
    protected final ApiRequest request;
    protected final ApiResponse result;
    protected final ApiClient apiClient;
    protected final MultipartEntity multipartEntity;

    public ApiLoader(Context context, ApiRequest request) {
        super(context);
        this.apiClient = ApiClient.getInstance(context.getApplicationContext());
        this.request = request;
        this.result = null;
        this.multipartEntity = request != null ? request.getMultipartEntity() : null;
    }

    @Override
    public ApiResponse loadInBackground() {
        return fetchResult();
    }

    @Override
    public void onStartLoading() {
        // trigger a load if there aren't any results available
        if (result == null) {
            // result is set to null and never reassigned, so every start forces a new request.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
    }

    protected boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Any active network counts, even one that is not yet connected.
        return activeNetwork != null;
    }

    public ApiResponse fetchResult() {
        // With no active network the request is skipped and a localized no-connection error is
        // returned.
        return (isNetworkAvailable()?apiClient.execute(request):ApiResponse.createError(getContext().getResources().getString(R.string.error_no_connection)));
    }
}
