/*
 * Searches an Open catalogue by filling the advanced search page's form and posting it, then reads
 * result rows, hit counts and record pages with jsoup. Three pieces of state link the calls:
 * initialised, set by start; searchResultDoc, the latest result page, whose form searchGetPage
 * posts back with the pager event; and ids, which maps positions to record ids for getResult. So
 * search must run before searchGetPage, and getResult works only for positions that a parsed page
 * listed. Records are fetched through the permalink that getShareUrl builds from opac_url.
 */
package de.weltevan.opacclient.apis;

import de.weltevan.opacclient.networking.HttpClientFactory;
import de.weltevan.opacclient.networking.NotReachableException;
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

import okhttp3.MultipartBody;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.FormElement;
import org.jsoup.select.Elements;

/**
 * Search part of the backend for "Open" catalogues, ASP.NET sites whose pages are one form each:
 * a search posts the filled search form, and the result page's form is posted back for its other
 * pages.
 */
public abstract class OpenSearch extends OkHttpBaseApi {

    /**
     * Maps the media type label of a result row or a record's "Medienart" row to the app's type.
     */
    private static final Map<String, SearchResult.MediaType> MEDIATYPES = new HashMap<>();

    static {
        MEDIATYPES.put("Buch", SearchResult.MediaType.BOOK);
        MEDIATYPES.put("Hörbuch", SearchResult.MediaType.AUDIOBOOK);
        MEDIATYPES.put("eBook", SearchResult.MediaType.EBOOK);
    }

    /**
     * The library data, with "baseurl" and the paths under "urls".
     */
    protected JSONObject data;
    /**
     * Set from the "baseurl" data in init; each request URL is this followed by a path such as
     * /Default.aspx.
     */
    protected String opac_url;
    /**
     * Set to true only by start and never reset here, so search calls start at most once by
     * itself.
     */
    protected boolean initialised;
    /**
     * The last result page, whose form later pages and filters post back.
     */
    protected Document searchResultDoc;
    /**
     * The record ids of the results read so far, by position.
     */
    private final Map<Integer, String> ids = new HashMap<>();

    /**
     * The successful fields of a form as a multipart body: text and hidden inputs, checked boxes
     * and radios, selected options, and the submit button of the given name.
     */
    public static MultipartBody.Builder formData(FormElement form, String submitName) {
        // FORM makes OkHttp send multipart/form-data instead of its default multipart/mixed.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Only named controls take part; unnamed inputs are left out.
        for (Element field : form.select("input[name], select[name], textarea[name]")) {
            // An input without a type attribute gives "" here and is treated as a text field.
            String type = field.attr("type").toLowerCase();
            String name = field.attr("name");
            // && binds tighter than ||, so three cases are skipped: disabled fields, unchecked
            // checkboxes or radios, and submit, image or button inputs whose name is not
            // submitName; with submitName null, as searchGetPage passes, every such button is
            // skipped.
            if (field.hasAttr("disabled")
                    || (type.equals("checkbox") || type.equals("radio"))
                    && !field.hasAttr("checked")
                    || (type.equals("submit") || type.equals("image") || type.equals("button"))
                    && !name.equals(submitName)) {
                continue;
            }
            if (field.tagName().equals("select")) {
                // Sends the selected option or, when none is marked, the first option, as a
                // browser does; a select without options adds nothing.
                Element option = field.select("option[selected]").first();
                option = option != null ? option : field.select("option").first();
                if (option != null) {
                    body.addFormDataPart(name, option.val());
                }
            } else {
                // Textareas send their text, a checked box or radio without a value attribute
                // sends "on" as browsers do, and all other fields send val(), which is "" when no
                // value is set.
                body.addFormDataPart(name, field.tagName().equals("textarea") ? field.text()
                        : type.matches("checkbox|radio") && !field.hasAttr("value") ? "on"
                        : field.val());
            }
        }
        return body;
    }

    @Override
    public void init(Library library, HttpClientFactory httpClientFactory, boolean debug) {
        super.init(library, httpClientFactory, debug);
        data = library.getData();
        // optString gives "" when "baseurl" is missing instead of throwing.
        opac_url = data.optString("baseurl");
    }

    @Override
    public void start() throws IOException {
        // The page is fetched and discarded; search and login only need this request to have been
        // made once.
        httpGet(opac_url + "/Default.aspx", getDefaultEncoding());
        initialised = true;
    }

    private Document searchForm() throws IOException {
        // The base URI lets jsoup resolve the form's relative action against /Mediensuche/, which
        // post later reads as abs:action.
        return Jsoup.parse(httpGet(opac_url + "/Mediensuche/Erweiterte-Suche.aspx",
                getDefaultEncoding()), opac_url + "/Mediensuche/");
    }

    @Override
    public List<SearchField> parseSearchFields()
            throws IOException, OpacErrorException, JSONException {
        Document doc = searchForm();
        List<SearchField> fields = new ArrayList<>();
        // Each text input becomes a field labelled by the label whose for matches the input's id;
        // the boolean arguments depend on the name: "yearTo", "free" and a "year" prefix.
        for (Element input : doc.select("form input[type=text]")) {
            String id = input.attr("name");
            fields.add(new TextSearchField(id, doc.select("label[for=" + input.id() + "]").text(),
                    false, id.equals("yearTo"), "", id.equals("free"), id.startsWith("year")));
        }
        return fields;
    }

    @Override
    public SearchRequestResult search(List<SearchQuery> query)
            throws IOException, NotReachableException, OpacErrorException, JSONException {
        // Opens the site once before the first search.
        if (!initialised) {
            start();
        }
        Document doc = searchForm();
        for (SearchQuery q : query) {
            // Writes the values into the parsed page so formData reads them; a key that matches no
            // input selects nothing, and val then changes nothing.
            doc.select("form input[name=" + q.getKey() + "]").val(q.getValue());
        }
        // The cast holds because jsoup parses form tags as FormElement.
        FormElement form = (FormElement) doc.select("form").first();
        // Only the submit named "search" is included, as if it were clicked; the answer is page 1.
        return parse_search(post(form, formData(form, "search")), 1);
    }

    private Document post(FormElement form, MultipartBody.Builder body) throws IOException {
        // abs:action resolves against the document's base URI, which is why every page posted here
        // is parsed with one.
        String action = form.attr("abs:action");
        // The answer is parsed with the action URL as its base, so its own form can be posted back
        // the same way.
        return Jsoup.parse(httpPost(action, body.build(), getDefaultEncoding()), action);
    }

    @Override
    public SearchRequestResult searchGetPage(int page)
            throws IOException, NotReachableException, OpacErrorException, JSONException {
        // Needs an earlier search: searchResultDoc is null before one, and each parsed page
        // replaces it, so the latest page's form is posted.
        FormElement form = (FormElement) searchResultDoc.select("form").first();
        // No button is sent (null); __EVENTTARGET and __EVENTARGUMENT are ASP.NET postback fields
        // naming the pager control and the wanted page, e.g. "pager" and "3" for page 3.
        return parse_search(post(form, formData(form, null)
                .addFormDataPart("__EVENTTARGET", "pager")
                .addFormDataPart("__EVENTARGUMENT", String.valueOf(page))), page);
    }

    /**
     * Reads a result page and keeps it as searchResultDoc; the results are numbered from the
     * page's first position.
     */
    protected SearchRequestResult parse_search(Document doc, int page)
            throws OpacErrorException {
        // Checked before storing, so a page with an error leaves the previous result page in
        // place.
        checkError(doc);
        searchResultDoc = doc;
        List<SearchResult> results = new ArrayList<>();
        for (Element row : doc.select("table.resultlist tr.result")) {
            SearchResult result = new SearchResult();
            // data-position counts from 1 and Nr from 0: a row with data-position 21 gets Nr 20,
            // which getResult later receives.
            result.setNr(Integer.parseInt(row.attr("data-position")) - 1);
            result.setId(getQueryParamsFirst(row.select("a.title").attr("href")).get("id"));
            result.setInnerhtml("<b>" + row.select("a.title").text() + "</b><br>"
                    + row.select(".author").text() + ", " + row.select(".year").text());
            result.setType(mediaType(row.select(".mediatype").text()));
            // Records the id under Nr so getResult can fetch the record without the result page.
            ids.put(result.getNr(), result.getId());
            results.add(result);
        }
        // Matches any span whose id ends in resultCount, whatever precedes it; an empty text gives
        // 0 hits.
        String count = doc.select("span[id$=resultCount]").text().trim();
        return new SearchRequestResult(results, count.isEmpty() ? 0 : Integer.parseInt(count),
                page);
    }

    private static SearchResult.MediaType mediaType(String label) {
        // Exact, case-sensitive match: "Buch" gives BOOK, "buch" gives UNKNOWN.
        return MEDIATYPES.containsKey(label) ? MEDIATYPES.get(label)
                : SearchResult.MediaType.UNKNOWN;
    }

    /**
     * Throws the catalogue's error message, if the page shows one.
     */
    protected static void checkError(Document doc) throws OpacErrorException {
        // Elements.text joins the texts of all matches with spaces, so several messages become
        // one.
        Elements error = doc.select(".dnnFormValidationSummary");
        if (!error.isEmpty()) {
            throw new OpacErrorException(error.text());
        }
    }

    @Override
    public DetailedItem getResult(int position) throws IOException, OpacErrorException {
        // A position that no parsed page listed has no id, so it is reported as an internal error
        // without a request.
        if (!ids.containsKey(position)) {
            throw new OpacErrorException(stringProvider.getString("internal_error"));
        }
        return getResultById(ids.get(position), null);
    }

    @Override
    public DetailedItem getResultById(String id, String homebranch)
            throws IOException, OpacErrorException {
        // Loads through the permalink, so ids from search results and from elsewhere take the same
        // path.
        Document doc = Jsoup.parse(httpGet(getShareUrl(id, null), getDefaultEncoding()));
        checkError(doc);
        return parse_result(doc);
    }

    /**
     * Reads a record page.
     */
    protected DetailedItem parse_result(Document doc) {
        DetailedItem item = new DetailedItem();
        // The $= selectors match ids by suffix, so elements are found whatever prefix their ids
        // carry.
        item.setId(doc.select("[id$=recordId]").text());
        item.setTitle(doc.select("[id$=title]").text());
        for (Element row : doc.select("[id$=details] tr")) {
            item.addDetail(new Detail(row.select(".label").text(), row.select(".value").text()));
            if (row.select(".label").text().equals("Medienart")) {
                item.setMediaType(mediaType(row.select(".value").text()));
            }
        }
        for (Element row : doc.select("[id$=copies] tr")) {
            Copy copy = new Copy();
            copy.setBranch(row.select(".branch").text());
            copy.setLocation(row.select(".location").text());
            copy.setStatus(row.select(".status").text());
            // An empty due cell leaves no return date; any text not in dd.MM.yyyy form makes
            // parseLocalDate throw IllegalArgumentException.
            if (!row.select(".due").text().isEmpty()) {
                copy.setReturnDate(DateTimeFormat.forPattern("dd.MM.yyyy")
                        .parseLocalDate(row.select(".due").text()));
            }
            item.addCopy(copy);
        }
        // The record id doubles as reservation info, which OpenAccountScraper sends with the
        // reserve action.
        if (!doc.select("a[id$=reserve]").isEmpty()) {
            item.setReservable(true);
            item.setReservation_info(item.getId());
        }
        return item;
    }

    @Override
    public String getShareUrl(String id, String title) {
        // The same URL that getResultById loads; the title is not used.
        return opac_url + "/Permalink.aspx?id=" + id;
    }

    @Override
    public int getSupportFlags() {
        // No support flag is set, so none of the optional features is offered.
        return 0;
    }
}
