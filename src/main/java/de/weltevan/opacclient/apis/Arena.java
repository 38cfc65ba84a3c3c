/*
 * Reads a library catalogue's HTML pages, fetched over HTTP, with Jsoup. A search builds a query
 * URL from the non-empty fields and parses the first result page. Parsing stores that page's
 * navigation links by page number and each record's id by position, and searchGetPage and
 * getResult can only reach what is stored there. Every account method logs in with a form post
 * first. Account actions then turn an error message shown on the page into a refusal text instead
 * of an exception. All URLs are built on the library's "baseurl" data entry.
 */
package de.weltevan.opacclient.apis;

import de.weltevan.opacclient.networking.HttpClientFactory;
import de.weltevan.opacclient.networking.NotReachableException;
import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.objects.AccountData;
import de.weltevan.opacclient.objects.Copy;
import de.weltevan.opacclient.objects.Detail;
import de.weltevan.opacclient.objects.DetailedItem;
import de.weltevan.opacclient.objects.Library;
import de.weltevan.opacclient.objects.SearchRequestResult;
import de.weltevan.opacclient.objects.SearchResult;
import de.weltevan.opacclient.searchfields.SearchField;
import de.weltevan.opacclient.searchfields.SearchQuery;
import de.weltevan.opacclient.searchfields.TextSearchField;
import de.weltevan.opacclient.utils.JsonKeyIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Backend for Arena catalogues. Result pages link their other pages and name each record by its
 * id; the login is kept in the session cookie.
 */
public class Arena extends OkHttpBaseApi {

    protected static final String ENCODING = "UTF-8";
    /**
     * Labels that hold for every library. A library's "mediatypes" data can add labels or override
     * these, because mediaType checks the configured map first.
     */
    private static final Map<String, SearchResult.MediaType> MEDIATYPES = new HashMap<>();

    static {
        MEDIATYPES.put("Buch", SearchResult.MediaType.BOOK);
        MEDIATYPES.put("Hörbuch", SearchResult.MediaType.AUDIOBOOK);
        MEDIATYPES.put("eBook", SearchResult.MediaType.EBOOK);
    }

    protected String opacUrl;
    protected Library library;
    /**
     * Set by start. search and login call start themselves while it is false, so callers need not
     * call it first.
     */
    protected boolean initialised;
    /**
     * The links of the last result page to the pages of its search, by page number.
     */
    private final Map<Integer, String> pageUrls = new HashMap<>();
    /**
     * The record ids of the results read so far, by position.
     */
    private final Map<Integer, String> ids = new HashMap<>();

    @Override
    public void init(Library library, HttpClientFactory httpClientFactory, boolean debug) {
        super.init(library, httpClientFactory, debug);
        this.library = library;
        opacUrl = library.getData().optString("baseurl");
    }

    @Override
    public void start() throws IOException {
        // The page body is discarded. If the request throws, initialised stays false and the next
        // search or login tries again.
        httpGet(opacUrl + "/welcome", ENCODING);
        initialised = true;
    }

    @Override
    public List<SearchField> parseSearchFields()
            throws IOException, OpacErrorException, JSONException {
        Document doc = Jsoup.parse(httpGet(opacUrl + "/erweiterte-suche", ENCODING));
        List<SearchField> fields = new ArrayList<>();
        for (Element input : doc.select("#searchForm input[type=text]")) {
            String id = input.attr("name");
            // The label is the text of the label element whose for attribute names the input's DOM
            // id, which can differ from its name attribute.
            fields.add(new TextSearchField(id, doc.select("label[for=" + input.id() + "]").text(),
                    false, id.equals("yearTo"), "", id.equals("free"), id.startsWith("year")));
        }
        return fields;
    }

    @Override
    public SearchRequestResult search(List<SearchQuery> query)
            throws IOException, NotReachableException, OpacErrorException, JSONException {
        if (!initialised) {
            start();
        }
        HttpUrl.Builder url = HttpUrl.get(opacUrl + "/suche").newBuilder();
        for (SearchQuery q : query) {
            // Empty values are left out of the URL. Each remaining query adds its key as a
            // parameter, so repeated keys give repeated parameters.
            if (!q.getValue().isEmpty()) {
                url.addQueryParameter(q.getKey(), q.getValue());
            }
        }
        return parseSearch(Jsoup.parse(httpGet(url.toString(), ENCODING)), 1);
    }

    @Override
    public SearchRequestResult searchGetPage(int page)
            throws IOException, NotReachableException, OpacErrorException, JSONException {
        // Only pages linked from the last parsed page can be fetched; any other page number is
        // reported as an internal error.
        if (!pageUrls.containsKey(page)) {
            throw new OpacErrorException(stringProvider.getString("internal_error"));
        }
        return parseSearch(Jsoup.parse(httpGet(pageUrls.get(page), ENCODING)), page);
    }

    /**
     * Reads a result page: its records, their total and the links to its other pages.
     */
    protected SearchRequestResult parseSearch(Document doc, int page) throws OpacErrorException {
        checkError(doc);
        // Cleared before reading, so the map only ever holds the newest page's links. Example:
        // page 1 linking pages 2 and 3 gives {2, 3}; after page 3 is loaded, only page 3's links
        // remain.
        pageUrls.clear();
        for (Element link : doc.select(".arena-navigation a")) {
            // Each navigation link's trimmed text must be a page number; any other text makes
            // parseInt throw NumberFormatException.
            pageUrls.put(Integer.parseInt(link.text().trim()), link.attr("href"));
        }
        Map<String, String> mediatypes = new HashMap<>();
        // optJSONObject gives null when the entry is missing, and then only the built-in
        // MEDIATYPES are used.
        JSONObject configured = library.getData().optJSONObject("mediatypes");
        if (configured != null) {
            for (JsonKeyIterator keys = new JsonKeyIterator(configured); keys.hasNext(); ) {
                String key = keys.next();
                mediatypes.put(key, configured.optString(key));
            }
        }
        List<SearchResult> results = new ArrayList<>();
        for (Element record : doc.select(".arena-record")) {
            results.add(parseSearchResult(record, mediatypes));
        }
        String count = doc.select(".arena-record-count").text().trim();
        // Without a count element, the total is the number of records on this page.
        return new SearchRequestResult(results, count.isEmpty() ? results.size()
                : Integer.parseInt(count), page);
    }

    /**
     * Reads one record of a result page. mediatypes maps media type labels to MediaType names
     * beyond those every Arena catalogue knows.
     */
    protected SearchResult parseSearchResult(Element record, Map<String, String> mediatypes) {
        SearchResult result = new SearchResult();
        // Counters on the page start at 1 and positions at 0, so counter 21 becomes position 20,
        // the key that getResult later uses.
        result.setNr(Integer.parseInt(record.select(".arena-record-counter").text().trim()) - 1);
        result.setId(record.select(".arena-record-id").text().trim());
        result.setInnerhtml("<b>" + record.select(".arena-record-title").text() + "</b><br>"
                + record.select(".arena-record-author .arena-value").text() + ", "
                + record.select(".arena-record-year").text());
        result.setType(mediaType(record.select(".arena-record-media .arena-value").text(),
                mediatypes));
        // ids is never cleared, so positions from earlier pages stay reachable, and a new search
        // overwrites them one position at a time.
        ids.put(result.getNr(), result.getId());
        return result;
    }

    private static SearchResult.MediaType mediaType(String label, Map<String, String> mediatypes) {
        if (mediatypes.containsKey(label)) {
            // valueOf throws IllegalArgumentException when a configured value is not a MediaType
            // name.
            return SearchResult.MediaType.valueOf(mediatypes.get(label));
        }
        return MEDIATYPES.containsKey(label) ? MEDIATYPES.get(label)
                : SearchResult.MediaType.UNKNOWN;
    }

    @Override
    public DetailedItem getResult(int position) throws IOException, OpacErrorException {
        if (!ids.containsKey(position)) {
            throw new OpacErrorException(stringProvider.getString("internal_error"));
        }
        // Fetches the detail page by the stored id, at the same URL that getShareUrl gives.
        return getResultById(ids.get(position), null);
    }

    @Override
    public DetailedItem getResultById(String id, String homebranch)
            throws IOException, OpacErrorException {
        Document doc = Jsoup.parse(httpGet(getShareUrl(id, null), ENCODING));
        checkError(doc);
        DetailedItem item = new DetailedItem();
        item.setId(doc.select(".arena-detail-id").text());
        item.setTitle(doc.select(".arena-detail-title").text());
        for (Element field : doc.select(".arena-detail-field")) {
            String label = field.select(".arena-field").text();
            item.addDetail(new Detail(label, field.select(".arena-value").text()));
            // The detail page's media type uses only the built-in labels, because an empty map is
            // passed instead of the library's configured labels.
            if (label.equals("Medienart")) {
                item.setMediaType(mediaType(field.select(".arena-value").text(),
                        new HashMap<>()));
            }
        }
        for (Element row : doc.select(".arena-holdings tr")) {
            Copy copy = new Copy();
            copy.setBranch(row.select(".arena-branch").text());
            copy.setLocation(row.select(".arena-location").text());
            copy.setStatus(row.select(".arena-status").text());
            if (!row.select(".arena-due").text().isEmpty()) {
                // Due dates are parsed as day.month.year with two-digit day and month; rows
                // without a due date get no return date.
                copy.setReturnDate(DateTimeFormat.forPattern("dd.MM.yyyy")
                        .parseLocalDate(row.select(".arena-due").text()));
            }
            item.addCopy(copy);
        }
        if (!doc.select("a.arena-reserve").isEmpty()) {
            item.setReservable(true);
            // The item id also serves as the reservation info, which reservation sends back as the
            // id parameter.
            item.setReservation_info(item.getId());
        }
        return item;
    }

    /**
     * Throws the catalogue's error message, if the page shows one.
     */
    private static void checkError(Document doc) throws OpacErrorException {
        // Any element with this class counts as an error, and its text becomes the exception
        // message.
        if (!doc.select(".portlet-msg-error").isEmpty()) {
            throw new OpacErrorException(doc.select(".portlet-msg-error").text());
        }
    }

    /**
     * Logs in and returns the account page; a refused login is an OpacErrorException.
     */
    private Document login(Account account) throws IOException, OpacErrorException {
        if (!initialised) {
            start();
        }
        FormBody body = new FormBody.Builder().add("username", account.getName())
                .add("password", account.getPassword()).build();
        // The checkError call that follows turns a refused login, which the page shows as an error
        // message, into an exception.
        Document doc = Jsoup.parse(httpPost(opacUrl + "/anmelden", body, ENCODING));
        checkError(doc);
        return doc;
    }

    /**
     * Sends an account action; gives the catalogue's reason when it refuses, else null.
     */
    private String accountAction(Account account, String action) throws IOException {
        try {
            login(account);
            // The page returned by login is not used; the action request just follows the login.
            // Each action string carries its own parameters, for example "renew&barcode=" followed
            // by the media.
            checkError(Jsoup.parse(httpGet(opacUrl + "/mein-konto?action=" + action, ENCODING)));
            return null;
        } catch (OpacErrorException e) {
            // Only OpacErrorException becomes a returned message; an IOException still reaches the
            // caller.
            return e.getMessage();
        }
    }

    @Override
    public AccountData account(Account account)
            throws IOException, JSONException, OpacErrorException {
        Document doc = login(account);
        // Loans and reservations are read from the page that login returned, so no second request
        // is needed.
        return parseAccountTables(account.getId(), doc.select("#loans tbody tr"),
                doc.select("#reservations tbody tr"), "id");
    }

    @Override
    public void checkAccountData(Account account)
            throws IOException, JSONException, OpacErrorException {
        // Returns normally when the login works; a refused login reaches the caller as login's
        // OpacErrorException.
        login(account);
    }

    @Override
    public ProlongResult prolong(String media, Account account, int useraction, String selection)
            throws IOException {
        String error = accountAction(account, "renew&barcode=" + media);
        // The refusal message, or null on success, goes both to statusOf and into the result.
        return new ProlongResult(statusOf(error), error);
    }

    @Override
    public CancelResult cancel(String media, Account account, int useraction, String selection)
            throws IOException, OpacErrorException {
        String error = accountAction(account, "cancel&id=" + media);
        return new CancelResult(statusOf(error), error);
    }

    @Override
    public ReservationResult reservation(DetailedItem item, Account account, int useraction,
                                         String selection) throws IOException {
        String error = accountAction(account, "reserve&id=" + item.getReservation_info());
        return new ReservationResult(statusOf(error), error);
    }

    @Override
    public String getShareUrl(String id, String title) {
        // This is also the URL that getResultById loads, so a shared link opens the same detail
        // page.
        return opacUrl + "/detail?id=" + id;
    }

    @Override
    public int getSupportFlags() {
        return 0;
    }
}
