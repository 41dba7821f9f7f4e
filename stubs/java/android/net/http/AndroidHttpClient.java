package android.net.http;

import org.apache.http.client.HttpClient;

/**
 * Stand-in for android.net.http.AndroidHttpClient, removed from the Android API in level 23.
 * Only close() is kept (ImageStore calls it); the HttpClient methods come from Apache httpclient.
 */
public abstract class AndroidHttpClient implements HttpClient {

    /**
     * Releases the connections, as the removed class did.
     */
    @SuppressWarnings("deprecation")
    public void close() {
        getConnectionManager().shutdown();
    }
}
