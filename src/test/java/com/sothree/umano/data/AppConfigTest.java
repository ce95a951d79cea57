/*
 * Checks how AppConfig.fromJson reads a config object. Each test starts from the complete config
 * that defaultsConfig builds and changes one key, so a failure points at that key alone.
 */
package com.sothree.umano.data;

import com.sothree.umano.Host;
import static org.junit.Assert.assertNull;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Host.Runner.class)
public class AppConfigTest {

    private static JSONObject defaultsConfig() throws JSONException {
        return new JSONObject("{\"latest_version\":\"2.1\",\"min_version\":\"1.5\",\"listened_time_offset\":30,"
                + "\"stream_server_url\":\"http://127.0.0.1/audio\",\"thumbnails_url\":\"http://127.0.0.1/img\","
                + "\"clip_url\":\"http://127.0.0.1/c/\",\"max_playlist_size\":50,\"max_comments_length\":500,"
                + "\"app_name\":\"Clips\",\"subscription_ids\":[\"premium_1m\",\"premium_1y\"],"
                + "\"last_network_fetch_time\":1234,\"2x_tempo\":1.8,\"daily_clip_limit\":5}");
    }

    @Test
    public void emptySubscriptionListReadsAsNone() throws JSONException {
        JSONObject json = defaultsConfig();
        // An empty array, not a missing key: fromJson must turn it into a null array rather than
        // one of length zero.
        json.put("subscription_ids", new org.json.JSONArray());
        assertNull(AppConfig.fromJson(json).getSubscriptionIds());
    }

    @Test(expected = JSONException.class)
    public void missingRequiredKeyIsRejected() throws JSONException {
        JSONObject json = defaultsConfig();
        // Without this key fromJson must throw JSONException; the test passes only if the call
        // below throws it.
        json.remove("clip_url");
        AppConfig.fromJson(json);
    }
}
