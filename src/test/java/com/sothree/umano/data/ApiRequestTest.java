/*
 * Checks how ApiRequest turns endpoints, parameters, bodies, path arguments and playlists into
 * Apache HttpClient requests, by building each request and reading its method, URI, headers and
 * entity. Every expected URL is the API base from AppEnvironment followed by the endpoint's path.
 */
package com.sothree.umano.data;

import com.sothree.umano.Host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sothree.umano.AppEnvironment;
import com.sothree.umano.network.ApiEndpoint;
import com.sothree.umano.network.ApiRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * ApiRequest's rules. In data's package to build playlists as DataManager does.
 */
@RunWith(Host.Runner.class)
public class ApiRequestTest {
    private final String base = AppEnvironment.getApiBaseUrl();

    /**
     * Pairs up alternating names and values. An odd count fails with an index error on the last
     * name.
     */
    private static List<NameValuePair> params(String... namesAndValues) {
        List<NameValuePair> params = new ArrayList<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        return params;
    }

    @Test
    public void getCarriesItsParametersInTheQueryAndTheGivenUser() {
        // The search text is form-encoded in the query: spaces become + and & becomes %26, giving
        // query=rain+%26+wind.
        HttpUriRequest search = ApiRequest.createForPlaylist(new Playlist(new Playlist.PlaylistConfig("rain & wind")),
                null, "user1").toHttpRequest();
        assertEquals("GET", search.getMethod());
        assertEquals(base + "/v2/clips/search?query=rain+%26+wind", search.getURI().toString());
        assertEquals("user1", search.getFirstHeader("X-User-Id").getValue());

        // For MY_LIKES the given user id goes into the path, /v1/user/user1/likes, instead of the
        // query.
        HttpUriRequest likes = ApiRequest.createForPlaylist(new Playlist(new Playlist.PlaylistConfig(PlaylistType.MY_LIKES)),
                null, "user1").toHttpRequest();
        assertEquals(base + "/v1/user/user1/likes", likes.getURI().toString());
        // An empty search text gives no request at all, null.
        assertNull(ApiRequest.createForPlaylist(new Playlist(new Playlist.PlaylistConfig("")), null, "user1"));
    }

    @Test
    public void postSendsAFormAJsonBodyOrAMultipartEntityWithAFile() throws IOException {
        ApiRequest login = new ApiRequest(ApiEndpoint.USER_LOGIN, null, params("email", "a@b.co", "password", "pw"));
        // Asking for the multipart entity without adding a part still leaves a form-encoded body,
        // with @ encoded as %40.
        login.getMultipartEntity();
        HttpPost form = (HttpPost) login.toHttpRequest();
        assertEquals(base + "/v2/users/login", form.getURI().toString());
        assertEquals("email=a%40b.co&password=pw", EntityUtils.toString(form.getEntity()));

        ApiRequest actions = new ApiRequest(ApiEndpoint.USER_ACTIONS, null, params("facebook_access_token", "t"));
        // With a JSON body set, the parameters move into the query string and the body is sent
        // unchanged.
        actions.setBody("[{\"type\":\"like\"}]");
        HttpPost json = (HttpPost) actions.toHttpRequest();
        assertEquals(base + "/v2/users/actions?facebook_access_token=t", json.getURI().toString());
        assertEquals("[{\"type\":\"like\"}]", EntityUtils.toString(json.getEntity()));

        ApiRequest register = new ApiRequest(ApiEndpoint.USER_REGISTER, null, params("name", "Ann"));
        // Adding a file part makes the body multipart/form-data, carrying both the text field and
        // the file name.
        register.getMultipartEntity().addPart("image", new ByteArrayBody(new byte[] {1, 2}, "image/jpeg", "user_1.png"));
        HttpPost upload = (HttpPost) register.toHttpRequest();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        upload.getEntity().writeTo(body);
        assertTrue(upload.getEntity().getContentType().getValue().startsWith("multipart/form-data"));
        assertTrue(body.toString().contains("name=\"name\"\r\n"));
        assertTrue(body.toString().contains("filename=\"user_1.png\""));
    }

    @Test
    public void pathArgumentsFillThePathInOrder() {
        // The two arguments fill the endpoint's two path slots in the order given, and the request
        // is a POST.
        HttpUriRequest delete = new ApiRequest(ApiEndpoint.COMMENTS_DELETE, null, new String[] {"clip1", "comment2"},
                false).toHttpRequest();
        assertEquals("POST", delete.getMethod());
        assertEquals(base + "/v2/clip/clip1/comment/comment2/delete", delete.getURI().toString());
        try {
            // An endpoint whose path needs an argument throws IllegalArgumentException when given
            // none, and the empty catch lets the test pass.
            new ApiRequest(ApiEndpoint.CLIP_LOAD).toHttpRequest();
            fail("a path without its argument");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aContinuationTokenIsTheWholePath() {
        Playlist queue = new Playlist(new Playlist.PlaylistConfig(PlaylistType.QUEUE));
        // A continuation token is appended to the base as the whole path, its own query included,
        // whatever the playlist. A null token gives no request.
        HttpUriRequest next = ApiRequest.create(queue, "/v2/clips/search?query=rain&offset=20", "user1").toHttpRequest();
        assertEquals("GET", next.getMethod());
        assertEquals(base + "/v2/clips/search?query=rain&offset=20", next.getURI().toString());
        assertNull(ApiRequest.create(queue, null, "user1"));
    }
}
