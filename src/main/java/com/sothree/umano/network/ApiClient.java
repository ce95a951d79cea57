/*
 * Sends ApiRequest objects through one shared HTTP client and turns each outcome into an
 * ApiResponse instead of throwing. getInstance creates the single instance on its first call and
 * returns it afterwards. execute decides whether a retry is allowed and hands off to
 * executeWithRetry. executeWithRetry builds the HTTP request, runs it, reads the whole body into
 * memory and chooses how to parse it from the status code. Invalid requests, network failures and
 * memory exhaustion all become error responses.
 */
package com.sothree.umano.network;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.UmanoApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpConnectionParams;

public class ApiClient {
    private static ApiClient instance;

    private final HttpClient httpClient;

    private ApiClient(Context context) {
        // The user agent carries the app version, and both timeouts are 15000 ms, so connecting or
        // waiting for data gives up after 15 seconds.
        httpClient = AndroidHttpClient.newInstance("Umano Android " + UmanoApplication.getAppVersion());
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15000);
    }

    public static ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    public ApiResponse execute(ApiRequest request) {
        // Only non-POST requests may retry, so a POST is sent at most once even after an
        // OutOfMemoryError; a null request passes false and gets the empty-request error.
        return executeWithRetry(request, (request != null && !request.isPost()));
    }

    public ApiResponse executeWithRetry(ApiRequest request, boolean shouldRetry) {
        ApiResponse response = null;
        if (request == null) {
            response = ApiResponse.createError("Empty request.");
        } else {

            HttpUriRequest httpRequest;
            try {
                // A malformed request throws IllegalArgumentException here and returns an error
                // before any network call is made.
                httpRequest = request.toHttpRequest();
                if (AppEnvironment.isDevModeEnabled()) {
                    Log.d("APIClient", httpRequest.getURI().toString());
                    if (request.isPost()) {
                        Log.d("APIClient", "POST: " + request.getPostBody());
                    }
                }
            } catch (IllegalArgumentException e) {
                response = ApiResponse.createError("Invalid request, e: " + e);
                return response;
            }


            try {
                HttpResponse httpResponse = httpClient.execute(httpRequest);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // A response with no entity leaves the buffer empty, so the body string is "" and
                // a non-200 status falls to the plain error branch.
                if (httpResponse.getEntity() != null) {
                    httpResponse.getEntity().writeTo(baos);
                }
                baos.close();
                String responseStringData = baos.toString();
                StatusLine statusLine = httpResponse.getStatusLine();

                // Only exactly 200 counts as success, so 204 goes to the other branches; a 404
                // with a body is parsed as ERROR, while a 500 with an empty body yields the
                // message ending in "500".
                if (statusLine.getStatusCode() == 200) {
                    //return response as expected, if no valid response is received just return error
                    response = ApiResponse.parseResponse(responseStringData, request.getResponseType());
                } else if (responseStringData.length() > 0) { //try to read the error
                    response = ApiResponse.parseResponse(responseStringData, ResponseType.ERROR);
                } else {
                    response = ApiResponse.createError("Invalid response from the server with error code: " + statusLine.getStatusCode());
                }
            } catch (ClientProtocolException e) {
                Log.e("APIClient", "HttpTransaction failed: ClientProtocolException " + e.getMessage());
                response = ApiResponse.createError("Network error occurred.");
            } catch (IOException e) {
                Log.e("APIClient", "HttpTransaction failed: IOException " + e.getMessage());
                response = ApiResponse.createError("Network error occurred.");
            } catch (OutOfMemoryError e) {
                // The recursive call passes false, so there are at most two attempts; a second
                // OutOfMemoryError falls through to the out-of-memory error.
                if (shouldRetry) {
                    if (AppEnvironment.isDevModeEnabled()) {
                        Log.d("APIClient", "OOME occurred; retrying request: " + request);
                    }
                    // Requests garbage collection so the single retry has a better chance of
                    // fitting in memory.
                    System.gc();
                    return executeWithRetry(request, false);
                }
                Log.e("APIClient", "OutOfMemoryError occurred, e: " + e);
                response = ApiResponse.createError("Device is out of memory.");
            }
        }

        return response;
    }
}
