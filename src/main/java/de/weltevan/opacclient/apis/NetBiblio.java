/*
 * Drives a NetBiblio web catalogue by fetching its HTML pages and reading them with Jsoup. search
 * sends the queries once and reads the catalogue's searchResultId from the answer. searchGetPage
 * then asks only for a page of that id, so a search must have run first. Each result's noticeId is
 * recorded by position for getResult. Account actions log in again with the stored credentials
 * before calling a single action URL, and an alert turns into an error status.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Backend for NetBiblio catalogues. The catalogue keeps each search under a searchResultId,
 * whose pages are then fetched by number; the login is kept in the session cookie.
 */
public class NetBiblio extends OkHttpBaseApi {

    protected static final String ENCODING = "UTF-8";
    /**
     * Sent as pageSize with every request and used to number the results, so the two agree: page 3
     * holds numbers 10 to 14.
     */
    protected static final int PAGE_SIZE = 5;
    private static final Map<String, SearchResult.MediaType> MEDIATYPES = new HashMap<>();

    static {
        MEDIATYPES.put("Buch", SearchResult.MediaType.BOOK);
        MEDIATYPES.put("Hörbuch", SearchResult.MediaType.AUDIOBOOK);
        MEDIATYPES.put("eBook", SearchResult.MediaType.EBOOK);
    }

    protected String opacUrl;
    /**
     * Set by start only after the start page has loaded, so a failed load leaves it false and the
     * next search or login retries.
     */
    protected boolean initialised;
    /**
     * The catalogue's id of the last search, named by its result pages.
     */
    protected String searchResultId;
    /**
     * The record ids of the results read so far, by position.
     */
    private final Map<Integer, String> ids = new HashMap<>();

    @Override
    public void init(Library library, HttpClientFactory httpClientFactory, boolean debug) {
        super.init(library, httpClientFactory, debug);
        // optString gives an empty string when baseurl is missing.
        opacUrl = library.getData().optString("baseurl");
    }

    @Override
    public void start() throws IOException {
        httpGet(opacUrl, ENCODING);
        initialised = true;
    }

    @Override
    public List<SearchField> parseSearchFields()
            throws IOException, OpacErrorException, JSONException {
        Document doc = Jsoup.parse(httpGet(opacUrl + "/search/extended", ENCODING));
        List<SearchField> fields = new ArrayList<>();
        // Only the form's text inputs become fields. Each label is found through the input's id,
        // and the boolean arguments come from the name alone.
        for (Element input : doc.select("#searchForm input[type=text]")) {
            String id = input.attr("name");
            fields.add(new TextSearchField(id, doc.select("label[for=" + input.id() + "]").text(),
                    false, id.equals("yearTo"), "", id.equals("free"), id.startsWith("year")));
        }
        return fields;
    }

    @Override
    public SearchRequestResult search(List<SearchQuery> query)
            throws IOException, NotReachableException, OpacErrorException, JSONException {
        // Ensures that start has run once before the first search request.
        if (!initialised) {
            start();
        }
        HttpUrl.Builder url = HttpUrl.get(opacUrl + "/search/extended").newBuilder()
                .addQueryParameter("pageSize", String.valueOf(PAGE_SIZE));
        for (SearchQuery q : query) {
            // Only empty values are dropped; every other query keeps its key as the parameter
            // name.
            if (!q.getValue().isEmpty()) {
                url.addQueryParameter(q.getKey(), q.getValue());
            }
        }
        // The first answer is always page 1, and it carries the searchResultId needed for later
        // pages.
        return parseSearch(Jsoup.parse(httpGet(url.toString(), ENCODING)), 1);
    }

    @Override
    public SearchRequestResult searchGetPage(int page)
            throws IOException, NotReachableException, OpacErrorException, JSONException {
        // Relies on the searchResultId from the last search. No queries are resent, only the id,
        // the page number and the page size.
        return parseSearch(Jsoup.parse(httpGet(opacUrl
                + "/search/shortview?searchType=Extended&searchResultId=" + searchResultId
                + "&page=" + page + "&pageSize=" + PAGE_SIZE, ENCODING)), page);
    }

    /**
     * Reads a result page of PAGE_SIZE results and remembers its searchResultId.
     */
    protected SearchRequestResult parseSearch(Document doc, int page) throws OpacErrorException {
        checkError(doc);
        // The id is stored only when present, so a page without the hidden input leaves the stored
        // id unchanged.
        String id = doc.select("input[name=searchResultId]").val();
        if (!id.isEmpty()) {
            searchResultId = id;
        }
        List<SearchResult> results = new ArrayList<>();
        Elements rows = doc.select(".wo-resultlist .wo-result");
        for (int i = 0; i < rows.size(); i++) {
            Element row = rows.get(i);
            SearchResult result = new SearchResult();
            // Row i of page 3 gets number 10 + i, the key getResult later looks up.
            result.setNr((page - 1) * PAGE_SIZE + i);
            // The record id is the noticeId parameter of the title link, read through
            // getQueryParamsFirst; a link without that parameter gives null.
            result.setId(getQueryParamsFirst(row.select("a.wo-result-title").attr("href"))
                    .get("noticeId"));
            // Author and year are joined with a comma even when one of them is empty.
            result.setInnerhtml("<b>" + row.select("a.wo-result-title").text() + "</b><br>"
                    + row.select(".wo-result-author").text() + ", "
                    + row.select(".wo-result-year").text());
            result.setType(mediaType(row.select(".wo-result-mediatype").text()));
            ids.put(result.getNr(), result.getId());
            results.add(result);
        }
        // The trimmed count text is parsed as it stands, and an empty text gives 0.
        String count = doc.select(".wo-resultcount").text().trim();
        return new SearchRequestResult(results, count.isEmpty() ? 0 : Integer.parseInt(count),
                page);
    }

    private static SearchResult.MediaType mediaType(String label) {
        return MEDIATYPES.containsKey(label) ? MEDIATYPES.get(label)
                : SearchResult.MediaType.UNKNOWN;
    }

    @Override
    public DetailedItem getResult(int position) throws IOException, OpacErrorException {
        // Only positions seen on a page read so far can be opened. stringProvider must already be
        // set to build the message.
        if (!ids.containsKey(position)) {
            throw new OpacErrorException(stringProvider.getString("internal_error"));
        }
        return getResultById(ids.get(position), null);
    }

    @Override
    public DetailedItem getResultById(String id, String homebranch)
            throws IOException, OpacErrorException {
        // Fetches the share URL, which is also the record page.
        Document doc = Jsoup.parse(httpGet(getShareUrl(id, null), ENCODING));
        checkError(doc);
        DetailedItem item = new DetailedItem();
        item.setId(doc.select(".wo-notice").attr("data-id"));
        item.setTitle(doc.select(".wo-notice-title").text());
        // Each dt's value is its next sibling element, taken in the order the terms appear. The
        // Medienart term also sets the media type.
        for (Element term : doc.select(".wo-notice-details dt")) {
            Element value = term.nextElementSibling();
            item.addDetail(new Detail(term.text(), value.text()));
            if (term.text().equals("Medienart")) {
                item.setMediaType(mediaType(value.text()));
            }
        }
        for (Element row : doc.select(".wo-copies tr")) {
            Copy copy = new Copy();
            copy.setBranch(row.select(".wo-branch").text());
            copy.setLocation(row.select(".wo-location").text());
            copy.setStatus(row.select(".wo-status").text());
            // A copy without a due date keeps no return date; a non-empty date must match
            // dd.MM.yyyy, or parsing throws.
            if (!row.select(".wo-due").text().isEmpty()) {
                copy.setReturnDate(DateTimeFormat.forPattern("dd.MM.yyyy")
                        .parseLocalDate(row.select(".wo-due").text()));
            }
            item.addCopy(copy);
        }
        // A reserve link marks the record as reservable, and its id becomes the noticeId that
        // reservation sends.
        if (!doc.select("a.wo-reserve").isEmpty()) {
            item.setReservable(true);
            item.setReservation_info(item.getId());
        }
        return item;
    }

    /**
     * Throws the catalogue's error message, if the page shows one.
     */
    private static void checkError(Document doc) throws OpacErrorException {
        // Only .alert-danger elements count as errors, and their combined text becomes the
        // message.
        if (!doc.select(".alert-danger").isEmpty()) {
            throw new OpacErrorException(doc.select(".alert-danger").text());
        }
    }

    /**
     * Logs in and returns the account page; a refused login is an OpacErrorException.
     */
    private Document login(Account account) throws IOException, OpacErrorException {
        if (!initialised) {
            start();
        }
        // Credentials are posted as form fields named userName and password.
        FormBody body = new FormBody.Builder().add("userName", account.getName())
                .add("password", account.getPassword()).build();
        // The response to the login post is itself the account page, from which account reads the
        // loan and reservation tables.
        Document doc = Jsoup.parse(httpPost(opacUrl + "/account/login", body, ENCODING));
        checkError(doc);
        return doc;
    }

    /**
     * Sends an account action; gives the catalogue's reason when it refuses, else null.
     */
    private String accountAction(Account account, String action) throws IOException {
        try {
            // Logs in again before each action, so the action runs in a freshly logged-in session.
            login(account);
            checkError(Jsoup.parse(httpGet(opacUrl + "/account/" + action, ENCODING)));
            return null;
        } catch (OpacErrorException e) {
            // A refusal from either the login or the action page becomes the returned reason,
            // while IOExceptions still propagate.
            return e.getMessage();
        }
    }

    @Override
    public AccountData account(Account account)
            throws IOException, JSONException, OpacErrorException {
        Document doc = login(account);
        // Reservations take their cancel data from the id parameter of their cancel link, and
        // cancel sends it back as id. Loans take their barcode as prolong data.
        return parseAccountTables(account.getId(), doc.select("#wo-loans tbody tr"),
                doc.select("#wo-reservations tbody tr"), "id");
    }

    @Override
    public void checkAccountData(Account account)
            throws IOException, JSONException, OpacErrorException {
        login(account);
    }

    @Override
    public ProlongResult prolong(String media, Account account, int useraction, String selection)
            throws IOException {
        // media is the barcode that parseAccountTables stored as prolong data. A null error gives
        // OK.
        String error = accountAction(account, "renew?barcode=" + media);
        return new ProlongResult(statusOf(error), error);
    }

    @Override
    public CancelResult cancel(String media, Account account, int useraction, String selection)
            throws IOException, OpacErrorException {
        String error = accountAction(account, "cancel?id=" + media);
        return new CancelResult(statusOf(error), error);
    }

    @Override
    public ReservationResult reservation(DetailedItem item, Account account, int useraction,
                                         String selection) throws IOException {
        // Sends the record id that getResultById stored as reservation info, passed as noticeId.
        String error = accountAction(account, "reserve?noticeId=" + item.getReservation_info());
        return new ReservationResult(statusOf(error), error);
    }

    @Override
    public String getShareUrl(String id, String title) {
        return opacUrl + "/search/notice?noticeId=" + id;
    }

    @Override
    public int getSupportFlags() {
        // No optional feature is announced, and the base class answers those features with null.
        return 0;
    }
}
