package de.weltevan.opacclient.networking;

import okhttp3.OkHttpClient;

/**
 * Creates the HTTP clients of the catalogue backends; every request carries the given user agent.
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
                .addNetworkInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("User-Agent", userAgent).build()))
                .build();
    }
}
