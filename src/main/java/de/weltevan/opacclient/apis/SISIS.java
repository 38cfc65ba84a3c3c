/*
 * Talks to a SISIS catalogue with GET requests and one login POST: search and volumeSearch send
 * query parameters to search.do, searchGetPage asks hitList.do for a page number, and getResult
 * asks for a hit by its 1-based curPos instead of by id. A search that lands on a record page
 * instead of a hit list is turned into a one-hit result by parse_search_wrapped, which reparses
 * the same HTML. Media types come from icon file names, looked up first in the library's
 * "mediatypes" data and then in the built-in table. Account calls log in each time and report
 * refusals as messages on their results.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Backend for SISIS catalogues. The catalogue keeps the last hit list and the login in the
 * session that start opens (a cookie), so later pages and details name a hit by its position.
 */
public class SISIS extends OkHttpBaseApi {

    /**
     * A search that leads straight to the page of its only record instead of a hit list.
     */
    public static class SingleResultFound extends Exception {
        /**
         * A fixed message, since the exception only tells parse_search_wrapped to read the page as
         * a record.
         */
        public SingleResultFound() {
            super("The search found a single record");
        }
    }

    /**
     * Media type icons known to every SISIS catalogue; the library data "mediatypes" adds others.
     */
    private static final Map<String, SearchResult.MediaType> MEDIATYPES = new HashMap<>();

    static {
        // Keys are icon file names without their path, as mediaType cuts them.
        MEDIATYPES.put("1.gif", SearchResult.MediaType.BOOK);
        MEDIATYPES.put("7.gif", SearchResult.MediaType.EBOOK);
    }

    /**
     * Due dates are day.month.year; Joda formatters are immutable, so one shared instance serves
     * every call.
     */
    private static final DateTimeFormatter DATE = DateTimeFormat.forPattern("dd.MM.yyyy");

    /**
     * Set from the "baseurl" data in init; each request URL is this followed by a path.
     */
    protected String opac_url;
    /**
     * While false, search, detail and login calls run start first.
     */
    protected boolean initialised;
    /**
     * Kept so mediaType can read the library's "mediatypes" data on each lookup.
     */
    private Library library;

    @Override
    public void init(Library library, HttpClientFactory httpClientFactory, boolean debug) {
        super.init(library, httpClientFactory, debug);
        this.library = library;
        opac_url = library.getData().optString("baseurl");
    }

    @Override
    public void start() throws IOException {
        // The page is discarded; only the request itself has to come before the others.
        httpGet(opac_url + "/start.do", getDefaultEncoding());
        initialised = true;
    }

    @Override
    public List<SearchField> parseSearchFields()
            throws IOException, OpacErrorException, JSONException {
        if (!initialised) {
            start();
        }
        Document doc = Jsoup.parse(httpGet(opac_url + "/search.do?methodToCall=switchSearchPage",
                getDefaultEncoding()));
        List<SearchField> fields = new ArrayList<>();
        for (Element input : doc.select("#searchForm input[type=text]")) {
            String id = input.attr("name");
            // The boolean arguments are set from the input's name: "yearTo", "free" and a "year"
            // prefix.
            fields.add(new TextSearchField(id, doc.select("label[for=" + input.id() + "]").text(),
                    false, id.equals("yearTo"), "", id.equals("free"), id.startsWith("year")));
        }
        return fields;
    }

    @Override
    public SearchRequestResult search(List<SearchQuery> queries)
            throws IOException, NotReachableException, OpacErrorException, JSONException {
        Map<String, String> params = new LinkedHashMap<>();
        for (SearchQuery query : queries) {
            // Empty values are left out, and a later query with the same key replaces the earlier
            // value; the LinkedHashMap keeps the fields' order in the URL.
            if (!query.getValue().isEmpty()) {
                params.put(query.getKey(), query.getValue());
            }
        }
        return volumeSearch(params);
    }

    /**
     * Searches with the given form fields and values.
     */
    @Override
    public SearchRequestResult volumeSearch(Map<String, String> query)
            throws IOException, OpacErrorException {
        if (!initialised) {
            start();
        }
        // HttpUrl.get throws IllegalArgumentException if the result is not an http or https URL;
        // addQueryParameter percent-encodes each key and value.
        HttpUrl.Builder url = HttpUrl.get(opac_url + "/search.do").newBuilder()
                .addQueryParameter("methodToCall", "submit");
        for (Map.Entry<String, String> entry : query.entrySet()) {
            url.addQueryParameter(entry.getKey(), entry.getValue());
        }
        // A new search always starts at page 1.
        return parse_search_wrapped(httpGet(url.toString(), getDefaultEncoding()), 1);
    }

    @Override
    public SearchRequestResult searchGetPage(int page)
            throws IOException, NotReachableException, OpacErrorException, JSONException {
        // Only the page number is sent; which hit list it pages through is left to the server.
        return parse_search_wrapped(httpGet(opac_url + "/hitList.do?methodToCall=pos&page=" + page,
                getDefaultEncoding()), page);
    }

    /**
     * Reads a hit list page. A record page instead of a hit list raises SingleResultFound.
     */
    public SearchRequestResult parse_search(String html, int page)
            throws OpacErrorException, SingleResultFound, IOException {
        // The base URI lets relative links resolve; #detail is checked before errors, so a record
        // page that also shows an .error element still counts as a single result.
        Document doc = Jsoup.parse(html, opac_url + "/");
        if (!doc.select("#detail").isEmpty()) {
            throw new SingleResultFound();
        }
        checkError(doc);
        List<SearchResult> results = new ArrayList<>();
        for (Element row : doc.select("table.hitlist tr.hit")) {
            // Position and id come from the query of the row's link to singleHit.do.
            Map<String, String> params = getQueryParamsFirst(
                    row.select("a[href*=singleHit.do]").attr("href"));
            SearchResult result = new SearchResult();
            // curPos counts from 1 and Nr from 0: curPos=11 gives Nr 10, and getResult adds the 1
            // back.
            result.setNr(Integer.parseInt(params.get("curPos")) - 1);
            result.setId(params.get("id"));
            // The cell's inner HTML is kept as it stands, markup included.
            result.setInnerhtml(row.select("td.text").html());
            result.setType(mediaType(row.select("td.mediatype img").attr("src")));
            results.add(result);
        }
        // An empty or missing hit count gives 0.
        String count = doc.select("#hitCount").text().trim();
        return new SearchRequestResult(results, count.isEmpty() ? 0 : Integer.parseInt(count),
                page);
    }

    /**
     * parse_search, with a search that found a single record answered as a one-hit list.
     */
    public SearchRequestResult parse_search_wrapped(String html, int page)
            throws IOException, NotReachableException, OpacErrorException {
        try {
            return parse_search(html, page);
        } catch (SingleResultFound e) {
            // Reuses the same HTML, so no second request is made; parseDetail can still throw
            // OpacErrorException.
            DetailedItem item = parseDetail(html);
            SearchResult result = new SearchResult();
            // The only hit is position 0 on page 1, with a total of 1.
            result.setNr(0);
            result.setId(item.getId());
            result.setInnerhtml("<b>" + item.getTitle() + "</b>");
            result.setType(item.getMediaType());
            List<SearchResult> results = new ArrayList<>();
            results.add(result);
            return new SearchRequestResult(results, 1, 1);
        }
    }

    @Override
    public DetailedItem getResult(int position) throws IOException, OpacErrorException {
        // Adds the 1 back to the 0-based position, so position 0 asks for curPos=1.
        return parseDetail(httpGet(opac_url + "/singleHit.do?methodToCall=showHit&curPos="
                + (position + 1), getDefaultEncoding()));
    }

    @Override
    public DetailedItem getResultById(String id, String homebranch)
            throws IOException, NotReachableException, OpacErrorException {
        // Can be called without any earlier search, so the site may need opening first.
        if (!initialised) {
            start();
        }
        return parseDetail(httpGet(getShareUrl(id, null), getDefaultEncoding()));
    }

    private DetailedItem parseDetail(String html) throws OpacErrorException {
        Document doc = Jsoup.parse(html, opac_url + "/");
        checkError(doc);
        DetailedItem item = new DetailedItem();
        // The record id is the data-id attribute of #detail, or "" when the page has none.
        item.setId(doc.select("#detail").attr("data-id"));
        item.setTitle(doc.select("#detail h1").text());
        item.setMediaType(mediaType(doc.select("#detail img.mediatype").attr("src")));
        for (Element row : doc.select("#details tr")) {
            item.addDetail(new Detail(row.select("th").text(), row.select("td").text()));
        }
        // :has(td) skips header rows made only of th cells; each data row is read by column as
        // branch, location, status and due date.
        for (Element row : doc.select("#copies tr:has(td)")) {
            Copy copy = new Copy();
            copy.setBranch(row.child(0).text());
            copy.setLocation(row.child(1).text());
            copy.setStatus(row.child(2).text());
            if (!row.child(3).text().isEmpty()) {
                // Any text not in dd.MM.yyyy form makes DATE throw IllegalArgumentException.
                copy.setReturnDate(DATE.parseLocalDate(row.child(3).text()));
            }
            item.addCopy(copy);
        }
        // Only the first reserve link counts; its id query parameter is what reservation later
        // sends.
        Element reserve = doc.select("a.reserve").first();
        if (reserve != null) {
            item.setReservable(true);
            item.setReservation_info(getQueryParamsFirst(reserve.attr("href")).get("id"));
        }
        return item;
    }

    private SearchResult.MediaType mediaType(String icon) {
        // Keeps what follows the last slash, e.g. "img/icons/7.gif" gives "7.gif"; with no slash
        // lastIndexOf is -1 and the whole string is kept.
        String name = icon.substring(icon.lastIndexOf('/') + 1);
        // Read on each call, so the library's own mappings take precedence over the built-in ones.
        JSONObject configured = library.getData().optJSONObject("mediatypes");
        if (configured != null && configured.has(name)) {
            // valueOf needs the exact enum constant name, such as "BOOK"; any other text throws
            // IllegalArgumentException.
            return SearchResult.MediaType.valueOf(configured.optString(name));
        }
        return MEDIATYPES.containsKey(name) ? MEDIATYPES.get(name)
                : SearchResult.MediaType.UNKNOWN;
    }

    /**
     * Throws the catalogue's error message, if the page shows one.
     */
    private static void checkError(Document doc) throws OpacErrorException {
        // Every .error element counts; their texts, joined with spaces, become the message.
        if (!doc.select(".error").isEmpty()) {
            throw new OpacErrorException(doc.select(".error").text());
        }
    }

    /**
     * Logs in and returns the account page; a refused login is an OpacErrorException.
     */
    private Document login(Account account) throws IOException, OpacErrorException {
        if (!initialised) {
            start();
        }
        // Sent URL-encoded under the field names username and password.
        FormBody body = new FormBody.Builder()
                .add("username", account.getName()).add("password", account.getPassword())
                .build();
        Document doc = Jsoup.parse(httpPost(opac_url + "/login.do", body, getDefaultEncoding()),
                opac_url + "/");
        // A refused login shows an .error element, which becomes the exception.
        checkError(doc);
        return doc;
    }

    /**
     * Sends an account action; gives the catalogue's reason when it refuses, else null.
     */
    private String accountAction(Account account, String action) throws IOException {
        try {
            // Each action logs in again first, since nothing from an earlier login is kept in
            // fields here.
            login(account);
            checkError(Jsoup.parse(httpGet(opac_url + "/userAccount.do?methodToCall=" + action,
                    getDefaultEncoding())));
            return null;
        } catch (OpacErrorException e) {
            // A refused login or action becomes the returned message instead of an exception;
            // IOExceptions still propagate.
            return e.getMessage();
        }
    }

    @Override
    public AccountData account(Account account)
            throws IOException, JSONException, OpacErrorException {
        Document doc = login(account);
        // The tables come from the page the login returns, with no further request.
        AccountData data = parseAccountTables(account.getId(), doc.select("#loans tbody tr"),
                doc.select("#reservations tbody tr"), "id");
        // Validity and fees are copied as the page's text, "" when the element is missing.
        data.setValidUntil(doc.select("#validUntil").text());
        data.setPendingFees(doc.select("#fees").text());
        return data;
    }

    @Override
    public void checkAccountData(Account account)
            throws IOException, JSONException, OpacErrorException {
        login(account);
    }

    @Override
    public ProlongResult prolong(String media, Account account, int useraction, String selection)
            throws IOException {
        // Uses the renewal method with the barcode; useraction and selection are not read, so the
        // result never asks for a further step.
        String error = accountAction(account, "renewal&barcode=" + media);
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
        // Reservation_info is the id from the record page's reserve link, stored by parseDetail.
        String error = accountAction(account, "reserve&id=" + item.getReservation_info());
        return new ReservationResult(statusOf(error), error);
    }

    @Override
    public String getShareUrl(String id, String title) {
        // The same URL that getResultById loads; the title is not used.
        return opac_url + "/singleHit.do?methodToCall=showHit&id=" + id;
    }

    @Override
    public int getSupportFlags() {
        // No support flag is set, so none of the optional features is offered.
        return 0;
    }
}
