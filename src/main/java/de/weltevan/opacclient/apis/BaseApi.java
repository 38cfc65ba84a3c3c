package de.weltevan.opacclient.apis;

import de.weltevan.opacclient.i18n.StringProvider;
import de.weltevan.opacclient.networking.NotReachableException;
import de.weltevan.opacclient.searchfields.SearchField;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;

import org.json.JSONException;

/**
 * Common part of the catalogue backends: the search fields come from parseSearchFields, and URL
 * helpers for the pages they read.
 */
public abstract class BaseApi extends OpacApi {

    protected StringProvider stringProvider;

    /**
     * Reads the catalogue's search form.
     */
    public abstract List<SearchField> parseSearchFields()
            throws IOException, OpacErrorException, JSONException;

    @Override
    public List<SearchField> getSearchFields()
            throws IOException, NotReachableException, OpacErrorException, JSONException {
        return parseSearchFields();
    }

    /**
     * Whether field meanings are to be guessed from their names, for backends whose fields carry
     * none.
     */
    public boolean shouldUseMeaningDetector() {
        return true;
    }

    @Override
    public void setStringProvider(StringProvider stringProvider) {
        this.stringProvider = stringProvider;
    }

    /**
     * The query parameters of a URL (or of a text ending in one), each with its first value,
     * decoded. A missing key gives null.
     */
    public static Map<String, String> getQueryParamsFirst(String url) {
        Map<String, String> params = new HashMap<>();
        int start = url.indexOf('?');
        if (start < 0) {
            return params;
        }
        String query = url.substring(start + 1);
        int fragment = query.indexOf('#');
        if (fragment >= 0) {
            query = query.substring(0, fragment);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!key.isEmpty() && !params.containsKey(key)) {
                params.put(key, value);
            }
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Drops a ";jsessionid=..." path parameter and escapes what may not stand in a URL, such as
     * spaces.
     */
    protected static String cleanUrl(String myURL) {
        String url = myURL.replaceAll(";jsessionid=[^?#]*", "");
        HttpUrl parsed = HttpUrl.parse(url);
        return parsed != null ? parsed.toString() : url;
    }
}
