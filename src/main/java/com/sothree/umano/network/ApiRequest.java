package com.sothree.umano.network;

import android.content.Context;
import android.text.TextUtils;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.UmanoApplication;
import com.sothree.umano.data.Playlist;
import com.sothree.umano.data.User;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * One call of the server's API: an endpoint, the arguments that fill the "%s" of its path, its
 * parameters, and a raw JSON body or a multipart entity. ApiClient sends it as an HTTP request to
 * AppEnvironment.getApiBaseUrl() plus the path: a GET carries the parameters in the query string,
 * a POST in a form body, next to a JSON body in the query string, or as text parts of a multipart
 * entity that holds a file. The app holds no token: the server knows the caller by the header
 * X-User-Id, the id of the stored current user, or the id given to create/createForPlaylist.
 */
public class ApiRequest {
    private final ApiEndpoint endpoint;
    private final String[] pathArguments;
    private final List<NameValuePair> params = new ArrayList<>();
    private String body;
    private String userId;
    private MultipartEntity multipartEntity;
    private int multipartParts;

    public ApiRequest(ApiEndpoint endpoint) {
        this(endpoint, null, null);
    }

    /**
     * The path argument fills the path's "%s"; a path without one ignores it.
     */
    public ApiRequest(ApiEndpoint endpoint, String pathArgument, List<? extends NameValuePair> params) {
        this(endpoint, params, pathArgument == null ? new String[0] : new String[] {pathArgument}, false);
    }

    /**
     * The flag marks a call made off the screens (sync, push); the request is the same.
     */
    public ApiRequest(ApiEndpoint endpoint, String pathArgument, List<? extends NameValuePair> params, boolean background) {
        this(endpoint, pathArgument, params);
    }

    /**
     * For paths with several "%s", filled in order.
     */
    public ApiRequest(ApiEndpoint endpoint, List<? extends NameValuePair> params, String[] pathArguments, boolean background) {
        this.endpoint = endpoint;
        this.pathArguments = pathArguments;
        if (params != null) {
            this.params.addAll(params);
        }
    }

    public static ApiRequest create(Playlist queue, String continuationToken, String userId) {
        return createForPlaylist(queue, continuationToken, userId);
    }

    /**
     * With a continuation token, the next page of any playlist; else the first page of the
     * playlist's own list. Playlists the server doesn't list (My Playlist, the queue, sets) give
     * null, as does a search for nothing.
     */
    public static ApiRequest createForPlaylist(Playlist playlist, String continuationToken, String userId) {
        ApiRequest request;
        if (!TextUtils.isEmpty(continuationToken)) {
            request = new ApiRequest(ApiEndpoint.CLIPS_CONTINUE, continuationToken, null);
        } else {
            String contentId = playlist.getContentId();
            List<NameValuePair> params = new ArrayList<>();
            switch (playlist.getType()) {
                case RECENT:
                    request = new ApiRequest(ApiEndpoint.USER_RECENT);
                    break;
                case RECOMMENDED:
                    request = new ApiRequest(ApiEndpoint.USER_RECOMMENDED);
                    break;
                case POPULAR:
                    request = new ApiRequest(ApiEndpoint.CLIPS_POPULAR_LOAD);
                    break;
                case SEARCH:
                    if (TextUtils.isEmpty(contentId)) {
                        return null;
                    }
                    params.add(new BasicNameValuePair("query", contentId));
                    request = new ApiRequest(ApiEndpoint.CLIPS_SEARCH, null, params);
                    break;
                case CHANNEL_POPULAR:
                    params.add(new BasicNameValuePair("sort", "popular"));
                    // the same channel's clips, in another order
                case CHANNEL:
                    request = new ApiRequest(ApiEndpoint.CHANNEL_LOAD_CLIPS, contentId, params);
                    break;
                case MY_LISTENS:
                    request = new ApiRequest(ApiEndpoint.USER_LISTENS);
                    break;
                case MY_LIKES:
                    request = new ApiRequest(ApiEndpoint.USER_LIKES, userId, null);
                    break;
                case LIKES:
                    request = new ApiRequest(ApiEndpoint.USER_LIKES, contentId, null);
                    break;
                case NARRATIONS:
                    request = new ApiRequest(ApiEndpoint.USER_NARRATIONS, contentId, null);
                    break;
                default:
                    return null;
            }
        }
        request.userId = userId;
        return request;
    }

    /**
     * The raw JSON text sent as the body of a POST.
     */
    public void setBody(String body) {
        this.body = body;
    }

    public void setPayload(String payload) {
        setBody(payload);
    }

    /**
     * Created on the first call, with the parameters as its text parts. Once a file part is added
     * to it, the request is sent as this entity.
     */
    public MultipartEntity getMultipartEntity() {
        if (multipartEntity == null) {
            multipartEntity = new MultipartEntity() {
                @Override
                public void addPart(FormBodyPart part) {
                    super.addPart(part);
                    multipartParts++;
                }
            };
            for (NameValuePair param : params) {
                multipartEntity.addPart(param.getName(), new StringBody(param.getValue(),
                        ContentType.create("text/plain", StandardCharsets.UTF_8)));
            }
        }
        return multipartEntity;
    }

    public boolean isPost() {
        return endpoint.post;
    }

    public ResponseType getResponseType() {
        return endpoint.responseType;
    }

    public String getPostBody() {
        return body != null ? body : URLEncodedUtils.format(params, StandardCharsets.UTF_8);
    }

    /**
     * @throws IllegalArgumentException when the path lacks an argument or the URL is not valid
     */
    public HttpUriRequest toHttpRequest() {
        String url = AppEnvironment.getApiBaseUrl() + String.format(endpoint.path, (Object[]) pathArguments);
        String query = params.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, StandardCharsets.UTF_8);
        HttpRequestBase request;
        if (!isPost()) {
            request = new HttpGet(query);
        } else if (multipartParts > params.size()) {
            HttpPost post = new HttpPost(url);
            post.setEntity(multipartEntity);
            request = post;
        } else if (body != null) {
            HttpPost post = new HttpPost(query);
            post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
            request = post;
        } else {
            HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
            request = post;
        }
        String caller = userId != null ? userId : currentUserId();
        if (caller != null) {
            request.setHeader("X-User-Id", caller);
        }
        return request;
    }

    private static String currentUserId() {
        Context context = UmanoApplication.getAppContext();
        User user = context == null ? null : ((UmanoApplication) context).getCurrentUser();
        return user == null ? null : user.getMongoId();
    }
}
