/*
 * Talks to a WebOpac.net catalogue's mobile endpoints under opac_url. search() stores its queries
 * in lastQuery, and each page request rebuilds the query string from them with buildParams. It
 * then reads the JSON media list and records every result's id in ids under its running position,
 * so getResult can later find a detail record by position alone. Before the first search or login
 * of an instance, start() is run once, guarded by the initialised flag. Renew, cancel and reserve
 * each log in again and then send one action to the account page, turning any error shown there
 * into the returned message.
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
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Backend for WebOpac.net catalogues, through their mobile JSON interface. A search is its query
 * string (buildParams): later pages repeat the last one. The account pages are HTML; the login is
 * kept in the session cookie.
 */
public class WebOpacNet extends OkHttpBaseApi {

    /**
     * Results per page as this class numbers them. It only feeds the position arithmetic in
     * searchGetPage and is never sent to the server.
     */
    private static final int PAGE_SIZE = 5;
    /**
     * Maps the catalogue's media-kind labels to media types; mediaType() turns any other label
     * into UNKNOWN.
     */
    private static final Map<String, SearchResult.MediaType> MEDIATYPES = new HashMap<>();

    static {
        MEDIATYPES.put("Buch", SearchResult.MediaType.BOOK);
        MEDIATYPES.put("Hörbuch", SearchResult.MediaType.AUDIOBOOK);
        MEDIATYPES.put("eBook", SearchResult.MediaType.EBOOK);
    }

    /**
     * Catalogue root from the library's "baseurl". Every endpoint path, starting with "/de/", is
     * appended directly to it.
     */
    protected String opac_url;
    /**
     * Becomes true once start() has loaded the start page. While it is false, searchGetPage and
     * login call start() first, so the start page is always requested before this instance's first
     * search or login.
     */
    private boolean initialised;
    /**
     * Queries of the latest search(). searchGetPage rebuilds its request from these, so search()
     * must have run before any page is fetched.
     */
    private List<SearchQuery> lastQuery;
    /**
     * The record ids of the results read so far, by position.
     */
    private final Map<Integer, String> ids = new HashMap<>();

    @Override
    public void init(Library library, HttpClientFactory httpClientFactory, boolean debug) {
        super.init(library, httpClientFactory, debug);
        // optString gives an empty string rather than an exception when the library data has no
        // "baseurl".
        opac_url = library.getData().optString("baseurl");
    }

    @Override
    public void start() throws IOException {
        // Only the request matters; the body is discarded. If this throws, initialised stays false
        // and the next call tries again.
        httpGet(opac_url + "/de/mobile/Start.ashx", getDefaultEncoding());
        initialised = true;
    }

    @Override
    public List<SearchField> parseSearchFields() throws IOException, JSONException {
        // Expects an object with a "fields" array of {id, name}; a missing key raises
        // JSONException to the caller.
        JSONArray json = new JSONObject(httpGet(opac_url + "/de/mobile/GetSearchFields.ashx",
                getDefaultEncoding())).getJSONArray("fields");
        List<SearchField> fields = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            String id = json.getJSONObject(i).getString("id");
            // Every field becomes a text field. The flags passed depend only on the id: "yearTo",
            // "free" and any id starting with "year" (which includes "yearTo") each set a
            // different flag.
            fields.add(new TextSearchField(id, json.getJSONObject(i).getString("name"), false,
                    id.equals("yearTo"), "", id.equals("free"), id.startsWith("year")));
        }
        return fields;
    }

    /**
     * The query string of a search: each field's id and value, and the fields whose data says
     * "filter" together as the restriction "restr=ID:value;ID:value".
     */
    protected String buildParams(List<SearchQuery> queries, int page)
            throws JSONException, IOException, OpacErrorException {
        // Example: a query title="Faust" plus a filter field branch="1" on page 2 give
        // "page=2&title=Faust&restr=branch%3A1".
        StringBuilder params = new StringBuilder("page=" + page);
        StringBuilder restrictions = new StringBuilder();
        for (SearchQuery query : queries) {
            // Empty values are dropped here, so callers may pass every form field, filled or not.
            if (query.getValue().isEmpty()) {
                continue;
            }
            JSONObject data = query.getSearchField().getData();
            // Fields without extra data are normal parameters. Only a "filter" entry whose string
            // form is "true" moves a field into the restriction.
            if (data != null && data.optString("filter").equals("true")) {
                // Key and value are joined raw as key:value, separated by ';'; encoding happens
                // once for the whole restriction below.
                restrictions.append(restrictions.length() > 0 ? ";" : "").append(query.getKey())
                        .append(':').append(query.getValue());
            } else {
                // URLEncoder turns spaces into '+' and escapes '&' and '=', so a value cannot
                // split into several parameters.
                params.append('&').append(URLEncoder.encode(query.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(query.getValue(), "UTF-8"));
            }
        }
        // restr is only added when at least one filter field had a value.
        if (restrictions.length() > 0) {
            params.append("&restr=").append(URLEncoder.encode(restrictions.toString(), "UTF-8"));
        }
        return params.toString();
    }

    @Override
    public SearchRequestResult search(List<SearchQuery> query)
            throws IOException, OpacErrorException, JSONException {
        // Stored before the first page is fetched, because later pages repeat this query.
        lastQuery = query;
        return searchGetPage(1);
    }

    @Override
    public SearchRequestResult searchGetPage(int page)
            throws IOException, NotReachableException, OpacErrorException, JSONException {
        if (!initialised) {
            start();
        }
        // json() turns an "error" member into OpacErrorException before any field is read.
        JSONObject json = json(httpGet(opac_url + "/de/mobile/GetMedien.ashx?"
                + buildParams(lastQuery, page), getDefaultEncoding()));
        JSONArray media = json.getJSONArray("mdat");
        List<SearchResult> results = new ArrayList<>();
        for (int i = 0; i < media.length(); i++) {
            JSONObject medium = media.getJSONObject(i);
            SearchResult result = new SearchResult();
            // Positions count across pages. With PAGE_SIZE 5, the third result (i = 2) of page 3
            // gets (3 - 1) * 5 + 2 = 12.
            result.setNr((page - 1) * PAGE_SIZE + i);
            result.setId(medium.getString("id"));
            // The list text is HTML, with the title in bold and "author, year" on the next line;
            // ResultsAdapter renders it with Html.fromHtml.
            result.setInnerhtml("<b>" + medium.getString("titel") + "</b><br>"
                    + medium.getString("autor") + ", " + medium.getString("jahr"));
            result.setType(mediaType(medium.getString("medienart")));
            // Remembers the id under its position so getResult(position) can resolve it. A later
            // search overwrites the entries at the positions it fills.
            ids.put(result.getNr(), result.getId());
            results.add(result);
        }
        // The total hit count comes from meta.hits, not from the size of this page.
        return new SearchRequestResult(results, json.getJSONObject("meta").getInt("hits"), page);
    }

    /**
     * A label missing from MEDIATYPES yields UNKNOWN instead of null.
     */
    private static SearchResult.MediaType mediaType(String label) {
        return MEDIATYPES.containsKey(label) ? MEDIATYPES.get(label)
                : SearchResult.MediaType.UNKNOWN;
    }

    /**
     * A JSON answer; one with an "error" is an OpacErrorException.
     */
    private static JSONObject json(String text) throws JSONException, OpacErrorException {
        JSONObject json = new JSONObject(text);
        // Any answer with an "error" key counts as failed, whatever else it holds; that string
        // becomes the exception's message.
        if (json.has("error")) {
            throw new OpacErrorException(json.getString("error"));
        }
        return json;
    }

    @Override
    public DetailedItem getResult(int position) throws IOException, OpacErrorException {
        // A position only exists after searchGetPage has listed it. Any other position is reported
        // through the string provider's "internal_error" text.
        if (!ids.containsKey(position)) {
            throw new OpacErrorException(stringProvider.getString("internal_error"));
        }
        return getResultById(ids.get(position), null);
    }

    @Override
    public DetailedItem getResultById(String id, String homebranch)
            throws IOException, OpacErrorException {
        // JSON problems are rethrown as IOException, since this method may not throw
        // JSONException; OpacErrorException from json() passes through unchanged.
        try {
            JSONObject json = json(httpGet(opac_url + "/de/mobile/GetDetail.ashx?id=" + id,
                    getDefaultEncoding()));
            DetailedItem item = new DetailedItem();
            item.setId(json.getString("id"));
            item.setTitle(json.getString("titel"));
            item.setMediaType(mediaType(json.getString("medienart")));
            JSONArray details = json.getJSONArray("details");
            for (int i = 0; i < details.length(); i++) {
                item.addDetail(new Detail(details.getJSONObject(i).getString("name"),
                        details.getJSONObject(i).getString("value")));
            }
            JSONArray copies = json.getJSONArray("exemplare");
            for (int i = 0; i < copies.length(); i++) {
                JSONObject json2 = copies.getJSONObject(i);
                Copy copy = new Copy();
                copy.setBranch(json2.getString("zweigstelle"));
                copy.setLocation(json2.getString("standort"));
                copy.setStatus(json2.getString("status"));
                // optString yields "" when "rueckgabe" is absent, so such copies get no return
                // date. A present date must be in dd.MM.yyyy form, or Joda throws
                // IllegalArgumentException.
                if (!json2.optString("rueckgabe").isEmpty()) {
                    copy.setReturnDate(DateTimeFormat.forPattern("dd.MM.yyyy")
                            .parseLocalDate(json2.getString("rueckgabe")));
                }
                item.addCopy(copy);
            }
            item.setReservable(json.getBoolean("reservable"));
            // The item's own id is what reservation() later sends; a non-reservable item gets
            // null.
            item.setReservation_info(item.isReservable() ? item.getId() : null);
            return item;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Throws the catalogue's error message, if the page shows one.
     */
    private static void checkError(Document doc) throws OpacErrorException {
        // text() joins the text of all elements with class "error" into one message.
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
        // The card number and password go out as the form fields "user" and "pass".
        FormBody body = new FormBody.Builder().add("user", account.getName())
                .add("pass", account.getPassword()).build();
        Document doc = Jsoup.parse(httpPost(opac_url + "/de/mobile/Login.aspx", body,
                getDefaultEncoding()));
        // A refused login is recognised only by an .error element in the answer; otherwise the
        // page is taken to be the account page.
        checkError(doc);
        return doc;
    }

    /**
     * Sends an account action; gives the catalogue's reason when it refuses, else null.
     */
    private String accountAction(Account account, String action) throws IOException {
        try {
            // Logs in anew before every action. A login error is returned just like an action's
            // error.
            login(account);
            // The action string is appended as-is, so it carries its own extra parameters, such as
            // "cancel&id=" plus the media id.
            checkError(Jsoup.parse(httpGet(opac_url + "/de/mobile/Konto.aspx?action=" + action,
                    getDefaultEncoding())));
            return null;
        } catch (OpacErrorException e) {
            // Errors become a returned message instead of an exception, so each caller can build
            // its result from it.
            return e.getMessage();
        }
    }

    @Override
    public AccountData account(Account account)
            throws IOException, JSONException, OpacErrorException {
        Document doc = login(account);
        // Loans are the rows of #ausleihen and reservations those of #vormerkungen, both read from
        // the page login returns.
        return parseAccountTables(account.getId(), doc.select("#ausleihen tbody tr"),
                doc.select("#vormerkungen tbody tr"), "id");
    }

    @Override
    public void checkAccountData(Account account)
            throws IOException, JSONException, OpacErrorException {
        // Only the login is tried. A refusal reaches the caller as OpacErrorException.
        login(account);
    }

    @Override
    public ProlongResult prolong(String media, Account account, int useraction, String selection)
            throws IOException {
        // The message, or null on success, goes both to statusOf and into the result.
        String error = accountAction(account, "renew&barcode=" + media);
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
        // getReservation_info() holds the record id that getResultById set for reservable items.
        String error = accountAction(account, "reserve&id=" + item.getReservation_info());
        return new ReservationResult(statusOf(error), error);
    }

    @Override
    public String getShareUrl(String id, String title) {
        // The shared link points at the record's JSON detail endpoint.
        return opac_url + "/de/mobile/GetDetail.ashx?id=" + id;
    }

    @Override
    public int getSupportFlags() {
        // No optional feature flags are set.
        return 0;
    }
}
