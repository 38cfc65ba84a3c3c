/*
 * Drives a Koha web catalogue by fetching its HTML pages and reading them with Jsoup. start loads
 * the main page once before any search or login. search stores the queries, and each page request
 * rebuilds the search URL from them with an offset, recording every result's biblionumber by
 * position so that getResult can open the record page later. Account actions log in again with the
 * stored credentials before fetching a single action URL. A page that shows an alert becomes an
 * OpacErrorException, or an ERROR status for actions.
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
import de.weltevan.opacclient.searchfields.CheckboxSearchField;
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
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Backend for Koha catalogues. A search is a URL of its own, so later pages repeat the stored
 * query with an offset of 20 results a page; records are named by their biblionumber. The login
 * is kept in the session cookie.
 */
public class Koha extends OkHttpBaseApi {

    /**
     * Charset passed to every request this class makes.
     */
    protected static final String ENCODING = "UTF-8";
    /**
     * Serves both as the offset step sent to the catalogue and as the base for numbering results,
     * so the two stay in step: page 3 starts at offset 40, and its results are numbered 40 to 59.
     */
    protected static final int PAGE_SIZE = 20;
    /**
     * Maps the catalogue's type label to a media type; mediaType turns any other label into
     * UNKNOWN.
     */
    private static final Map<String, SearchResult.MediaType> MEDIATYPES = new HashMap<>();
    private static final DateTimeFormatter DATE = DateTimeFormat.forPattern("dd.MM.yyyy");

    static {
        MEDIATYPES.put("Buch", SearchResult.MediaType.BOOK);
        MEDIATYPES.put("Hörbuch", SearchResult.MediaType.AUDIOBOOK);
        MEDIATYPES.put("eBook", SearchResult.MediaType.EBOOK);
    }

    protected String baseurl;
    /**
     * Set by start only after the main page was fetched, so a failed fetch leaves it false and the
     * next search or login tries again.
     */
    protected boolean initialised;
    /**
     * The queries of the last search.
     */
    protected List<SearchQuery> searchQuery;
    /**
     * The biblionumbers of the results read so far, by position.
     */
    private final Map<Integer, String> ids = new HashMap<>();

    @Override
    public void init(Library library, HttpClientFactory httpClientFactory, boolean debug) {
        super.init(library, httpClientFactory, debug);
        // optString gives an empty string when the library data has no baseurl, so every request
        // URL would then start with the path alone.
        baseurl = library.getData().optString("baseurl");
    }

    @Override
    public void start() throws IOException {
        httpGet(baseurl + "/cgi-bin/koha/opac-main.pl", ENCODING);
        initialised = true;
    }

    public void setSearchQuery(List<SearchQuery> searchQuery) {
        this.searchQuery = searchQuery;
    }

    @Override
    public List<SearchField> parseSearchFields()
            throws IOException, OpacErrorException, JSONException {
        Document doc = Jsoup.parse(httpGet(baseurl + "/cgi-bin/koha/opac-search.pl", ENCODING));
        List<SearchField> fields = new ArrayList<>();
        // Text and checkbox inputs of the advanced search form become fields in page order. The
        // label is the one whose for attribute names the input's id, and the boolean arguments are
        // derived from the name alone: yearTo, free, and any name starting with year.
        for (Element input : doc.select(
                "#advsearch input[type=text], #advsearch input[type=checkbox]")) {
            String id = input.attr("name");
            String label = doc.select("label[for=" + input.id() + "]").text();
            fields.add(input.attr("type").equals("checkbox")
                    ? new CheckboxSearchField(id, label, false)
                    : new TextSearchField(id, label, false, id.equals("yearTo"), "",
                    id.equals("free"), id.startsWith("year")));
        }
        return fields;
    }

    @Override
    public SearchRequestResult search(List<SearchQuery> query)
            throws IOException, NotReachableException, OpacErrorException, JSONException {
        // The queries must be stored first, because searchGetPage reads only this field.
        setSearchQuery(query);
        return searchGetPage(1);
    }

    @Override
    public SearchRequestResult searchGetPage(int page)
            throws IOException, NotReachableException, OpacErrorException, JSONException {
        // Ensures that start has run once before the first search request.
        if (!initialised) {
            start();
        }
        HttpUrl.Builder url = HttpUrl.get(baseurl + "/cgi-bin/koha/opac-search.pl").newBuilder()
                .addQueryParameter("advsearch", "1");
        for (SearchQuery query : searchQuery) {
            // Empty values and the literal text false are left out, so only filled fields reach
            // the URL; every other query keeps its key as the parameter name.
            if (!query.getValue().isEmpty() && !query.getValue().equals("false")) {
                url.addQueryParameter(query.getKey(), query.getValue());
            }
        }
        // Page 1 sends offset 0, and page 2 sends offset 20.
        url.addQueryParameter("offset", String.valueOf((page - 1) * PAGE_SIZE));
        Document doc = Jsoup.parse(httpGet(url.toString(), ENCODING), url.toString());
        return parseSearch(doc, page);
    }

    /**
     * Reads a result page; the results are numbered from the page's offset.
     */
    protected SearchRequestResult parseSearch(Document doc, int page) throws OpacErrorException {
        // Stops on an alert before any row is read.
        checkError(doc);
        List<SearchResult> results = new ArrayList<>();
        Elements rows = doc.select(".searchresults tr");
        for (int i = 0; i < rows.size(); i++) {
            Element row = rows.get(i);
            SearchResult result = new SearchResult();
            // Numbers continue across pages: row i of page 2 gets 20 + i, which is the key
            // getResult later looks up.
            result.setNr((page - 1) * PAGE_SIZE + i);
            result.setId(row.select("input.cb").val());
            result.setInnerhtml("<b>" + row.select("a.title").text() + "</b><br>"
                    + row.select(".author").text());
            result.setType(mediaType(row.select(".type").text()));
            // Entries stay in the map across searches, and a later search overwrites the same
            // positions.
            ids.put(result.getNr(), result.getId());
            results.add(result);
        }
        // Every non-digit is stripped, so a text such as 1.234 Treffer gives 1234; a text with no
        // digits gives a count of 0.
        String count = doc.select("#numresults").text().replaceAll("[^\\d]", "");
        return new SearchRequestResult(results, count.isEmpty() ? 0 : Integer.parseInt(count),
                page);
    }

    private static SearchResult.MediaType mediaType(String type) {
        // Checks containsKey first, so an unknown label gives UNKNOWN rather than null.
        return MEDIATYPES.containsKey(type) ? MEDIATYPES.get(type)
                : SearchResult.MediaType.UNKNOWN;
    }

    @Override
    public DetailedItem getResult(int position) throws IOException, OpacErrorException {
        // A position that was never seen on a page read so far cannot be opened. stringProvider
        // must already be set to build the message.
        if (!ids.containsKey(position)) {
            throw new OpacErrorException(stringProvider.getString("internal_error"));
        }
        return getResultById(ids.get(position), null);
    }

    @Override
    public DetailedItem getResultById(String id, String homebranch)
            throws IOException, OpacErrorException {
        // The share URL is also the record page's address, so both are built from the same
        // biblionumber.
        return parseDetail(Jsoup.parse(httpGet(getShareUrl(id, null), ENCODING)));
    }

    /**
     * Reads a record page: "Label: value" lines become details (the author is "Von"), the
     * holdings table the copies.
     */
    protected DetailedItem parseDetail(Document doc) throws OpacErrorException {
        checkError(doc);
        DetailedItem item = new DetailedItem();
        // The id is whatever follows the last colon of the unapi title: a title ending in :4711
        // gives 4711. With no colon, the whole title is used.
        String unapi = doc.select(".unapi-id").attr("title");
        item.setId(unapi.substring(unapi.lastIndexOf(':') + 1));
        item.setTitle(doc.select("h1.title").text());
        for (Element line : doc.select(".results_summary")) {
            // Colons are dropped from the label, and the label element is then removed so that
            // line.text() holds the value alone.
            String label = line.select(".label").text().replace(":", "").trim();
            line.select(".label").remove();
            item.addDetail(new Detail(label, line.text()));
            // Only the Medienart line sets the media type.
            if (label.equals("Medienart")) {
                item.setMediaType(mediaType(line.text()));
            }
        }
        for (Element row : doc.select("#holdingst tbody tr")) {
            Copy copy = new Copy();
            copy.setBranch(row.select("td.location").text());
            copy.setLocation(row.select("td.call_no").text());
            copy.setStatus(row.select("td.status").text());
            // A copy without a due date keeps no return date; a non-empty date must match
            // dd.MM.yyyy, or parsing throws.
            if (!row.select("td.date_due").text().isEmpty()) {
                copy.setReturnDate(DATE.parseLocalDate(row.select("td.date_due").text()));
            }
            item.addCopy(copy);
        }
        // A reserve link marks the record as reservable, and its own id is what reservation later
        // sends as the biblionumber.
        Element reserve = doc.select("a.reserve").first();
        if (reserve != null) {
            item.setReservable(true);
            item.setReservation_info(item.getId());
        }
        return item;
    }

    /**
     * Throws the catalogue's error message, if the page shows one.
     */
    private static void checkError(Document doc) throws OpacErrorException {
        // Any .alert element counts as an error, and the combined text of all of them becomes the
        // message.
        if (!doc.select(".alert").isEmpty()) {
            throw new OpacErrorException(doc.select(".alert").text());
        }
    }

    /**
     * Logs in and returns the account page; a refused login is an OpacErrorException.
     */
    private Document login(Account account) throws IOException, OpacErrorException {
        if (!initialised) {
            start();
        }
        // Credentials are posted as form fields. The answer is the account page, from which
        // account reads the tables.
        FormBody body = new FormBody.Builder().add("userid", account.getName())
                .add("password", account.getPassword()).build();
        Document doc = Jsoup.parse(httpPost(baseurl + "/cgi-bin/koha/opac-user.pl", body,
                ENCODING));
        checkError(doc);
        return doc;
    }

    /**
     * Sends an account action; gives the catalogue's reason when it refuses, else null.
     */
    private String accountAction(Account account, String path) throws IOException {
        try {
            // Logs in again before each action, so the action runs in a freshly logged-in session.
            login(account);
            checkError(Jsoup.parse(httpGet(baseurl + "/cgi-bin/koha/" + path, ENCODING)));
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
        // Reservations take their cancel data from the cancel parameter of their cancel link, and
        // cancel sends that value back. Loans take their barcode as prolong data.
        return parseAccountTables(account.getId(), doc.select("#checkoutst tbody tr"),
                doc.select("#holdst tbody tr"), "cancel");
    }

    @Override
    public void checkAccountData(Account account)
            throws IOException, JSONException, OpacErrorException {
        login(account);
    }

    @Override
    public ProlongResult prolong(String media, Account account, int useraction, String selection)
            throws IOException {
        // media is the barcode that account stored as prolong data, sent as the item parameter. A
        // null error gives OK.
        String error = accountAction(account, "opac-renew.pl?item=" + media);
        return new ProlongResult(statusOf(error), error);
    }

    @Override
    public CancelResult cancel(String media, Account account, int useraction, String selection)
            throws IOException, OpacErrorException {
        // media is the cancel parameter taken from the reservation's cancel link.
        String error = accountAction(account, "opac-modrequest.pl?cancel=" + media);
        return new CancelResult(statusOf(error), error);
    }

    @Override
    public ReservationResult reservation(DetailedItem item, Account account, int useraction,
                                         String selection) throws IOException {
        // Sends the biblionumber that parseDetail stored as reservation info.
        String error = accountAction(account,
                "opac-reserve.pl?biblionumber=" + item.getReservation_info());
        return new ReservationResult(statusOf(error), error);
    }

    @Override
    public String getShareUrl(String id, String title) {
        return baseurl + "/cgi-bin/koha/opac-detail.pl?biblionumber=" + id;
    }

    @Override
    public int getSupportFlags() {
        // No optional feature is announced, and the base class answers those features with null.
        return 0;
    }
}
