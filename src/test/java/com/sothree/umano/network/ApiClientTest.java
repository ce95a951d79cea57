package com.sothree.umano.network;

import com.sothree.umano.Host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sothree.umano.data.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(Host.Runner.class)
public class ApiClientTest {
    @Rule
    public final Host.Backend backend = new Host.Backend();

    private static List<NameValuePair> params(String... namesAndValues) {
        List<NameValuePair> params = new ArrayList<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        return params;
    }

    @Test
    public void logsANewUserInAndReadsTheUserBack() {
        ApiClient client = ApiClient.getInstance(RuntimeEnvironment.getApplication());
        User registered = client.execute(new ApiRequest(ApiEndpoint.USER_REGISTER, null, params("email", "ann@example.com",
                "password", "secret", "name", "Ann", "pid", "ann", "timezone", "1"))).getUser();
        assertNotNull(registered);

        ApiResponse refused = client.execute(new ApiRequest(ApiEndpoint.USER_LOGIN, null,
                params("email", "ann@example.com", "password", "wrong")));
        assertEquals(401, refused.getErrorCode());

        User user = client.execute(new ApiRequest(ApiEndpoint.USER_LOGIN, null,
                params("email", "ann@example.com", "password", "secret"))).getUser();
        assertEquals(registered.getMongoId(), user.getMongoId());
        assertEquals("ann@example.com", user.getEmailOrAnonymous());
        assertEquals("Ann", user.getName());
    }
}
