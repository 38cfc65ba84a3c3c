package de.weltevan.opacclient.networking;

/**
 * HttpClientFactory of the app, which names the app as user agent.
 */
public class AndroidHttpClientFactory extends HttpClientFactory {
    public AndroidHttpClientFactory() {
        // Sent as User-Agent with every request of the app's clients.
        super("de.ixraren.reutlingen");
    }
}
