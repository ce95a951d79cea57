package android.net.http;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Stand-in for the framework's android.net.http.AndroidHttpClient, which is gone from the SDK: an
 * HttpClient that hands each request on to httpclient 4.5. Like the framework class it follows no
 * redirects, keeps no cookies and asks for no compression. The connect and read timeouts set on
 * getParams() apply to every request.
 */
public final class AndroidHttpClient extends CloseableHttpClient {
    private final HttpParams params = new BasicHttpParams();
    private final CloseableHttpClient client;

    private AndroidHttpClient(String userAgent) {
        // Plain sockets only: httpclient's TLS factory can't load under Robolectric, whose android-all
        // holds older copies of org.apache.http.conn.ssl, and every server reached here is the local
        // stand-in over http.
        PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        connections.setDefaultMaxPerRoute(20);
        connections.setMaxTotal(20);
        client = HttpClientBuilder.create().setConnectionManager(connections).setUserAgent(userAgent)
                .disableRedirectHandling().disableCookieManagement().disableContentCompression().build();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        HttpClientContext clientContext = HttpClientContext.adapt(context != null ? context : new BasicHttpContext());
        clientContext.setRequestConfig(RequestConfig.custom()
                .setConnectTimeout(params.getIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 0))
                .setSocketTimeout(params.getIntParameter(CoreConnectionPNames.SO_TIMEOUT, 0))
                .setRedirectsEnabled(false).build());
        return client.execute(target, request, clientContext);
    }

    @Override
    public HttpParams getParams() {
        return params;
    }

    @Override
    @Deprecated
    public ClientConnectionManager getConnectionManager() {
        return client.getConnectionManager();
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}
