/*
 * Fetches catalogue pages as strings: httpGet and httpPost build an OkHttp request and hand it to
 * execute, which runs it on the client that init takes from the factory, so init must run before
 * any request. Pages are decoded with the given charset name, or with getDefaultEncoding when none
 * is given, so a subclass can override that method to change the default for every httpGet(url).
 * Non-2xx answers and the listed connection failures become NotReachableException, and TLS
 * failures become SSLSecurityException.
 */
package de.weltevan.opacclient.apis;

import de.weltevan.opacclient.networking.HttpClientFactory;
import de.weltevan.opacclient.networking.NotReachableException;
import de.weltevan.opacclient.networking.SSLSecurityException;
import de.weltevan.opacclient.objects.Library;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A backend that reads the catalogue's pages over HTTP with its own OkHttp client, made in init.
 * A host that cannot be reached, or a page that is not delivered, is a NotReachableException.
 */
public abstract class OkHttpBaseApi extends BaseApi {

    /**
     * Null until init runs; every request of this backend goes through this one client.
     */
    protected OkHttpClient http_client;

    @Override
    public void init(Library library, HttpClientFactory httpClientFactory, boolean debug) {
        http_client = httpClientFactory.getNewOkHttpClient();
    }

    /**
     * The encoding of pages fetched without one.
     */
    protected String getDefaultEncoding() {
        return "UTF-8";
    }

    public String httpGet(String url, String encoding) throws IOException {
        // OkHttp's builder throws IllegalArgumentException for a URL it cannot parse, before any
        // request is sent.
        return execute(new Request.Builder().url(url).build(), encoding);
    }

    public String httpGet(String url) throws IOException {
        return httpGet(url, getDefaultEncoding());
    }

    public String httpPost(String url, RequestBody data, String encoding) throws IOException {
        // The content type comes from the RequestBody itself, so both FormBody and multipart
        // bodies work here.
        return execute(new Request.Builder().url(url).post(data).build(), encoding);
    }

    private String execute(Request request, String encoding) throws IOException {
        // try-with-resources closes the response, and with it its body, on every path, including
        // the throws below.
        try (Response response = http_client.newCall(request).execute()) {
            // isSuccessful is true only for codes 200 to 299; a 500, for example, gives the
            // message "500 " followed by the request URL.
            if (!response.isSuccessful()) {
                throw new NotReachableException(response.code() + " " + request.url());
            }
            // Reads the whole body into memory; Charset.forName throws an unchecked exception for
            // an unknown name, which the catch clauses below do not convert.
            return new String(response.body().bytes(), Charset.forName(encoding));
        } catch (UnknownHostException | ConnectException | NoRouteToHostException
                | SocketTimeoutException e) {
            // Only these four failures count as unreachable; any other IOException passes through
            // unchanged.
            throw new NotReachableException(e.getMessage());
        } catch (SSLException e) {
            // Handshake and certificate errors are reported apart from plain unreachability, with
            // the same message.
            throw new SSLSecurityException(e.getMessage());
        }
    }
}
