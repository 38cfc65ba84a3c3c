package de.weltevan.opacclient.networking;

import java.net.CookieManager;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

/**
 * Creates the HTTP clients of the catalogue backends; every request carries the given user agent.
 * Each client keeps its own cookies, which hold the catalogue's session.
 */
public class HttpClientFactory {

    private final String userAgent;

    public HttpClientFactory(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * A new client for one backend.
     */
    public OkHttpClient getNewOkHttpClient() {
        return new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(new CookieManager()))
                .addNetworkInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("User-Agent", userAgent).build()))
                .build();
    }
}
