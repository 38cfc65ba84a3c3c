package de.weltevan.opacclient.apis;

import de.weltevan.opacclient.i18n.StringProvider;
import de.weltevan.opacclient.networking.NotReachableException;
import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.objects.AccountData;
import de.weltevan.opacclient.objects.Filter;
import de.weltevan.opacclient.objects.LentItem;
import de.weltevan.opacclient.objects.ReservedItem;
import de.weltevan.opacclient.objects.SearchRequestResult;
import de.weltevan.opacclient.searchfields.SearchField;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Common part of the catalogue backends: the search fields come from parseSearchFields, with the
 * meanings of their ids, and URL helpers for the pages they read.
 */
public abstract class BaseApi extends OpacApi {

    /**
     * Maps field ids to meanings. Both year bounds share YEAR, so the id, not the meaning, tells
     * them apart. It is filled once here and read only in getSearchFields.
     */
    private static final Map<String, SearchField.Meaning> MEANINGS = new HashMap<>();

    static {
        MEANINGS.put("free", SearchField.Meaning.FREE);
        MEANINGS.put("title", SearchField.Meaning.TITLE);
        MEANINGS.put("author", SearchField.Meaning.AUTHOR);
        MEANINGS.put("isbn", SearchField.Meaning.ISBN);
        MEANINGS.put("keyword", SearchField.Meaning.KEYWORD);
        MEANINGS.put("yearFrom", SearchField.Meaning.YEAR);
        MEANINGS.put("yearTo", SearchField.Meaning.YEAR);
    }

    protected StringProvider stringProvider;

    /**
     * Reads the catalogue's search form.
     */
    public abstract List<SearchField> parseSearchFields()
            throws IOException, OpacErrorException, JSONException;

    /**
     * The catalogue's search fields. With the meaning detector, a field without a meaning gets
     * the one its id names: free, title, author, isbn, keyword, or a year bound (yearFrom,
     * yearTo).
     */
    @Override
    public List<SearchField> getSearchFields()
            throws IOException, NotReachableException, OpacErrorException, JSONException {
        // Only fields that arrive without a meaning are filled, so a meaning set by
        // parseSearchFields is never overwritten. An id missing from MEANINGS gets null, which
        // leaves the field without one.
        List<SearchField> fields = parseSearchFields();
        if (shouldUseMeaningDetector()) {
            for (SearchField field : fields) {
                if (field.getMeaning() == null) {
                    field.setMeaning(MEANINGS.get(field.getId()));
                }
            }
        }
        return fields;
    }

    /**
     * A backend returns false to keep the fields exactly as parseSearchFields gave them.
     */
    public boolean shouldUseMeaningDetector() {
        return true;
    }

    /**
     * Not offered unless a backend says otherwise.
     */
    @Override
    public ProlongAllResult prolongAll(Account account, int useraction, String selection)
            throws IOException {
        return null;
    }

    /**
     * Not offered unless a backend says otherwise.
     */
    @Override
    public ProlongAllResult prolongMultiple(List<String> media, Account account, int useraction,
                                            String selection) throws IOException {
        return null;
    }

    /**
     * Not offered unless a backend says otherwise (support flag 4).
     */
    @Override
    public SearchRequestResult filterResults(Filter filter, Filter.Option option)
            throws IOException, NotReachableException, OpacErrorException {
        return null;
    }

    /**
     * Not offered unless a backend says otherwise.
     */
    @Override
    public SearchRequestResult volumeSearch(Map<String, String> query)
            throws IOException, OpacErrorException {
        return null;
    }

    @Override
    public Set<String> getSupportedLanguages() throws IOException {
        // Gives null rather than an empty set, and setLanguage below does nothing; a backend
        // offering languages overrides both.
        return null;
    }

    @Override
    public void setLanguage(String language) {
    }

    /**
     * Reads an account page's loans and reservations from table rows whose cells have the
     * classes title, author, deadline (dd.MM.yyyy), branch and barcode, with a link a.renew on a
     * loan that may be prolonged; and title, author, branch and status, with a link a.cancel
     * whose parameter cancelParam names the reservation.
     */
    protected static AccountData parseAccountTables(long accountId, Elements loanRows,
                                                    Elements reservationRows,
                                                    String cancelParam) {
        AccountData data = new AccountData(accountId);
        for (Element row : loanRows) {
            LentItem item = new LentItem();
            item.setTitle(row.select("td.title").text());
            item.setAuthor(row.select("td.author").text());
            // Joda's parseLocalDate throws IllegalArgumentException if the cell is empty or not
            // dd.MM.yyyy, so every loan row needs a deadline.
            item.setDeadline(DateTimeFormat.forPattern("dd.MM.yyyy")
                    .parseLocalDate(row.select("td.deadline").text()));
            item.setLendingBranch(row.select("td.branch").text());
            item.setBarcode(row.select("td.barcode").text());
            // A loan counts as renewable only when the renew link is present. Its prolong data is
            // the barcode, which prolong later receives as media.
            item.setRenewable(!row.select("a.renew").isEmpty());
            item.setProlongData(item.getBarcode());
            data.getLent().add(item);
        }
        for (Element row : reservationRows) {
            ReservedItem item = new ReservedItem();
            item.setTitle(row.select("td.title").text());
            item.setAuthor(row.select("td.author").text());
            item.setBranch(row.select("td.branch").text());
            item.setStatus(row.select("td.status").text());
            // attr gives "" without a cancel link, and "" has no '?', so the map is empty and the
            // cancel data is null; the same happens when cancelParam is absent.
            item.setCancelData(getQueryParamsFirst(row.select("a.cancel").attr("href"))
                    .get(cancelParam));
            data.getReservations().add(item);
        }
        return data;
    }

    /**
     * OK for an account action that gave no error message, else ERROR.
     */
    protected static MultiStepResult.Status statusOf(String error) {
        // Any non-null message, even an empty one, counts as ERROR.
        return error == null ? MultiStepResult.Status.OK : MultiStepResult.Status.ERROR;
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
        // Example: "p?a=1&b=x+y&a=2#top" gives a=1 and b="x y". The later a is ignored, a key
        // without '=' maps to "", and empty keys such as those from "&&" are skipped. Text without
        // '?' gives an empty map.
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
            // URLDecoder turns '+' into a space and throws IllegalArgumentException on a broken
            // %-escape. UTF-8 is supported on every Java platform.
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
