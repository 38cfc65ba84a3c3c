/*
 * Wraps another OpacApi and passes catalogue search, prolonging, search fields and most account
 * work through to it, adding e-media lending handling only when the library data has an "onleihe"
 * key. getResult and getResultById enrich e-media items: addEbookDetails finds a media info link
 * among the details, fetches that page and hands it to one of three layout parsers, which set
 * copies, booking and reservation data. booking, bookingPre2016, reservation, cancel and
 * downloadItem call login when sid is null, and account merges lent and reserved items parsed from
 * the page login returns. The fields sid, booking_form, _booking_hidden and _booking_action hold
 * state between the calls of a multi-step booking. init must run before any other method, because
 * it sets base_url, search_url and enabled.
 */
package net.opacapp.libopacplus.apis;

import de.weltevan.opacclient.apis.BaseApi;
import de.weltevan.opacclient.apis.EbookServiceApi;
import de.weltevan.opacclient.apis.OkHttpBaseApi;
import de.weltevan.opacclient.apis.OpacApi;
import de.weltevan.opacclient.i18n.StringProvider;
import de.weltevan.opacclient.networking.HttpClientFactory;
import de.weltevan.opacclient.networking.NotReachableException;
import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.objects.AccountData;
import de.weltevan.opacclient.objects.AccountItem;
import de.weltevan.opacclient.objects.Copy;
import de.weltevan.opacclient.objects.Detail;
import de.weltevan.opacclient.objects.DetailedItem;
import de.weltevan.opacclient.objects.Filter;
import de.weltevan.opacclient.objects.LentItem;
import de.weltevan.opacclient.objects.Library;
import de.weltevan.opacclient.objects.ReservedItem;
import de.weltevan.opacclient.objects.SearchRequestResult;
import de.weltevan.opacclient.objects.SearchResult;
import de.weltevan.opacclient.searchfields.SearchField;
import de.weltevan.opacclient.searchfields.SearchQuery;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;

import org.apache.http.client.ClientProtocolException;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Uses its own OkHttp client, from its own init, for every Onleihe request, while each plain
 * catalogue call is forwarded to the wrapped instance in _super.
 */
public class OnleiheWrapper extends OkHttpBaseApi implements EbookServiceApi {

    /**
     * Form fields collected for the pending lend request: hidden inputs first, then the values
     * chosen in later steps. It is reused across calls, so a step only adds to what an earlier
     * call stored.
     */
    protected FormBody.Builder _booking_hidden;
    /**
     * Lend form parsed in the current booking flow. Steps 102 and 103 reuse it, and setting it to
     * null makes the next booking call fetch the page again.
     */
    protected Element booking_form;

    /**
     * Absolute action URL of the cart form from bookingPre2016. The useraction 101 step posts to
     * it.
     */
    private String _booking_action;
    /**
     * Session marker read from the login form once a login reaches the account page. While it is
     * null, booking, reservation, cancel and downloadItem log in first. Once set, even to an empty
     * string, they skip login.
     */
    private String sid;
    private String tid;
    /**
     * Onleihe root URL from the "onleihe" key. Every frontend, login and terms URL is built by
     * appending a path to it. It stays null if the key is missing.
     */
    private String base_url;
    /**
     * Substring that marks a detail or reservation link as an Onleihe link. It defaults to
     * "onleihe.de" and can be replaced by "onleihe_search_url".
     */
    private String search_url = "onleihe.de";
    /**
     * Kept so later calls can read optional keys such as onleihe_avail, onleihe_libraryId,
     * onleihe_singleLibrary and onleihe_failSilently.
     */
    private Library library;

    private OpacApi _super;
    /**
     * True only when the library data has "onleihe". getResult, getResultById, reservation, cancel
     * and account skip all Onleihe work while it is false.
     */
    private boolean enabled = false;

    /**
     * Wraps another OpacApi and adds the Onleihe e-media handling on top of it.
     */
    public OnleiheWrapper(OpacApi _super) {
        this._super = _super;
    }

    @Override
    public void init(Library library, HttpClientFactory factory, boolean debug) {
        // Initialises this object's own HTTP client, which httpGet and httpPost use. The wrapped
        // API is initialised separately at the end.
        super.init(library, factory, debug);
        this.library = library;
        // A JSONException only prints its trace. enabled is already true then, so base_url stays
        // null.
        if (library.getData().has("onleihe")) {
            enabled = true;
            try {
                base_url = library.getData().getString("onleihe");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (library.getData().has("onleihe_search_url")) {
            try {
                search_url = library.getData().getString("onleihe_search_url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The wrapped API gets the same library and factory, so it can run searches and account
        // calls independently of this wrapper.
        _super.init(library, factory, debug);
    }

    /**
     * Parses additional ebook specific details from the Onleihe details page referenced in the
     * DetailedItem. If it's not possible to parse details, the item is returned unchanged.
     *
     * @param item item to be parsed for additional metadata
     * @return item
     */
    private DetailedItem addEbookDetails(DetailedItem item) {

        // Matching details are gathered here and removed after the loop, so the list is not
        // changed while it is being iterated.
        List<Detail> details_toremove = new ArrayList<>();
        // Stays empty when no detail points to Onleihe. The mediaInfo check after the loop then
        // returns the item without any request.
        String media_url = "";
        // The greedy leading .* backtracks to the last "http" in the content, so when a detail
        // holds two URLs the later one is captured. DOTALL lets that .* span line breaks.
        Pattern pattern = Pattern.compile("^.*(https?://[^\\s]+).*$",
                Pattern.DOTALL + Pattern.MULTILINE + Pattern.CASE_INSENSITIVE);
        // Each detail is checked against three kinds of reference: a full link, an old onleihe.asp
        // query link, or a bare id. If several details match, the last one decides media_url.
        for (Detail detail : item.getDetails()) {
            if (detail.getContent().contains(search_url) || detail.getContent()
                    .contains("/frontend/mediaInfo")) {
                Matcher m = pattern.matcher(detail.getContent().trim());
                if (!m.matches())
                    continue;
                media_url = m.group(1);

                try {
                    // Keeps the path and query of the found link but takes the protocol, host and
                    // port from base_url, so the request goes to the configured Onleihe host. A
                    // port of -1 means the protocol's default port.
                    URL url_parsed = new URL(media_url);
                    URL url_library_url = new URL(base_url);
                    media_url = new URL(url_library_url.getProtocol(), url_library_url.getHost(),
                            url_library_url.getPort(), url_parsed.getFile()).toString();
                } catch (MalformedURLException e) {
                    // On a malformed URL, media_url keeps the raw matched link and the detail is
                    // still removed.
                    e.printStackTrace();
                }
                details_toremove.add(detail);
            } else if (detail.getContent().contains("/onleihe.asp?")) {
                // The detail is queued for removal before its id is checked, so a link without a
                // usable id disappears but sets no media_url.
                details_toremove.add(detail);
                Map<String, String> queryParams = BaseApi.getQueryParamsFirst(detail.getContent());
                int mediaID;
                try {
                    // A missing or non-numeric id query parameter makes parseInt throw. The detail
                    // is then skipped and media_url is left as it was.
                    mediaID = Integer.parseInt(queryParams.get("id"));
                } catch (NumberFormatException e) {
                    continue;
                } catch (NullPointerException e) {
                    continue;
                }
                // The id is placed into the third slot of the frontend path. For id 123 the result
                // is base_url followed by "/frontend/mediaInfo,0-0-123-0-0-0-0-0-0-0-0.html".
                media_url = base_url + "/frontend/mediaInfo,0-0-" + mediaID + "-0-0-0-0-0-0-0-0.html";
            } else if (detail.getDesc().equals("_onleihe_id")) {
                details_toremove.add(detail);
                int mediaID;
                try {
                    mediaID = Integer.parseInt(detail.getContent());
                } catch (NumberFormatException e) {
                    continue;
                }
                media_url = base_url + "/frontend/mediaInfo,0-0-" + mediaID + "-0-0-0-0-0-0-0-0.html";
            }
        }
        // Once any Onleihe detail has been replaced, a "Medienart" detail with content "Onleihe"
        // is added. isEbook also recognises that content.
        if (details_toremove.size() > 0) {
            // Remove details from pre-parsed details list
            for (Detail detail : details_toremove) {
                item.getDetails().remove(detail);
            }
            item.addDetail(new Detail("Medienart", "Onleihe"));
        }
        try {
            // Only a media info page is fetched. An onleihe.asp link that was removed but had no
            // usable id therefore ends here.
            if (!media_url.contains("mediaInfo")) {
                return item;
            }
            String html = httpGet(media_url, "UTF-8");
            Document doc = Jsoup.parse(html);
            // Relative links on the page resolve against the frontend directory, so absUrl in the
            // layout parsers gives full URLs.
            doc.setBaseUri(base_url + "/frontend/");
            // The layout decides the parser. The 2019 layout has .related-infos blocks, the 2022
            // layout has .horizontalDescription rows, and any other page is read with the oldest
            // parser.
            if (doc.select(".related-infos.metas div, .related-infos.license div").size() == 0) {
                if (doc.select(".horizontalDescription").size() > 0) {
                    // Onleihe neu 2022
                    return addEbookDetails2022(item, doc, media_url);
                } else {
                    // Onleihe
                    return addEbookDetailsPre2019(item, doc, media_url);
                }
            } else {
                // Mediaclient
                return addEbookDetails2019(item, doc, media_url);
            }
        } catch (ClientProtocolException e) {
            // A network failure returns the item as changed so far, with Onleihe details removed
            // and no copies. Parse errors are not caught here and reach getResult or
            // getResultById.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Reads one row per info block. The .label text becomes the detail name, and the row text that
     * remains after the label is removed becomes the value.
     */
    private DetailedItem addEbookDetails2019(DetailedItem item, Document doc, String media_url) {
        int exemplare = 0;
        int verfuegbar = 0;
        int vormerker = 0;
        for (Element row : doc.select(
                ".related-infos.metas div, .related-infos.license div")) {
            String label = row.select(".label").text().trim();
            row.select(".label").remove();
            String value = row.text();
            // className() returns the whole class attribute, so a row only matches a case when it
            // carries exactly that single class.
            switch (row.className()) {
                case "lending-duration":
                case "format":
                case "filesize":
                    item.addDetail(new Detail(label, value));
                    break;
                case "exemplar-count":
                    // The first number of the value is taken: "12 Exemplare" gives 12. A value
                    // without any digit makes parseInt throw, and the caller handles that by
                    // adding a FEHLER detail.
                    exemplare = Integer.parseInt(value.replaceAll(".*?([0-9]+).*", "$1"));
                    break;
                case "availability-count":
                    verfuegbar = Integer.parseInt(value.replaceAll(".*?([0-9]+).*", "$1"));
                    break;
                case "reservation-count":
                    vormerker = Integer.parseInt(value.replaceAll(".*?([0-9]+).*", "$1"));
                    break;
            }
        }
        // All digital exemplars are shown as a single copy. For 3 exemplars the branch reads
        // "Onleihe (digital, 3 Exemplare)".
        List<Copy> copies = new ArrayList<>();
        Copy copy = new Copy();
        copy.setBranch("Onleihe (digital, " + exemplare + " Exemplare)");
        // Any available exemplar makes the item bookable, but only if a cart or lend button is
        // found. The first such button wins because of the break.
        if (verfuegbar > 0) {
            copy.setStatus("verfügbar");
            for (Element link : doc.select("a.anchor, input[type=submit]")) {
                if (link.text().contains("In den Medienkorb")
                        || link.text().contains("in Medienkorb")
                        || link.text().contains("In den eMedienkorb")
                        || link.text().contains("In den Bibliothekskorb")
                        || (link.hasAttr("value") && link.attr("value")
                        .contains("Jetzt ausleihen"))) {
                    item.setBookable(true);
                    // A submit input has no usable link, so the media page URL itself is stored.
                    // booking treats it as the current layout because it contains "mediaInfo".
                    if (link.hasAttr("value")) {
                        item.setBooking_info(media_url);
                    } else {
                        item.setBooking_info(link.absUrl("href"));
                    }
                    // A bookable item is never reservable, so reservation data from the wrapped
                    // catalogue is cleared.
                    item.setReservable(false);
                    item.setReservation_info(null);
                    break;
                }
            }
        } else {
            // No exemplar is free, so the copy shows the waiting count. Each matching reservation
            // link overwrites the previous one, and the last one wins.
            copy.setStatus("ausgeliehen");
            copy.setReservations(String.valueOf(vormerker));
            for (Element link : doc.select("a.reserve, div#reserve > a")) {
                if (link.text().contains("Vormerker") || link.text()
                        .contains("Vorbestellung tätigen")) {
                    item.setReservable(true);
                    item.setReservation_info(link.absUrl("href"));
                }
            }
        }
        copies.add(copy);
        item.setCopies(copies);
        return item;
    }

    private DetailedItem addEbookDetails2022(DetailedItem item, Document doc, String media_url) {
        int exemplare = 0;
        int verfuegbar = 0;
        int vormerker = 0;
        LocalDate ausleihe_bis = null;
        // Each row holds a bold label whose class names the field, followed by the value text.
        ArrayList<Element> rows = doc.select(".horizontalDescription");
        DateTimeFormatter dfmt = DateTimeFormat.forPattern("dd.MM.yyyy").withLocale(Locale.GERMAN);
        for (Element row : rows) {
            String label = row.select("b").text().trim();
            // The class of the first b element is taken before the b elements are removed.
            // Removing them leaves only the value in row.text().
            String selector = row.select("b").first().className();
            row.select("b").remove();
            String value = row.text();
            // Only file size, format and lending period are copied into the details. Other rows
            // are ignored unless they carry the expected-availability date.
            if (selector.contains("filesize") || selector.contains("format") || label
                    .contains("Ausleihdauer")) {
                item.addDetail(new Detail(label, value));
            } else if (label.contains("Voraussichtlich verf")) {
                // The value is expected to start with a date in dd.MM.yyyy form. Its first ten
                // characters are parsed, and a shorter value makes substring throw.
                ausleihe_bis = dfmt.parseLocalDate(value.substring(0, 10));
            }
        }
        // The counts are read from classes anywhere on the page, not from the rows. An element
        // that is missing gives empty text and leaves the count at 0.
        String exemplareS = doc.select(".exemplar-count").text();
        if (!exemplareS.isEmpty()) {
            // As in the 2019 parser, the first number of the text is taken.
            exemplare = Integer.parseInt(exemplareS.replaceAll(".*?([0-9]+).*", "$1"));
        }
        String verfuegbarS = doc.select(".availability-count").text();
        if (!verfuegbarS.isEmpty()) {
            verfuegbar = Integer.parseInt(verfuegbarS.replaceAll(".*?([0-9]+).*", "$1"));
        }
        String vormerkerS = doc.select(".reservation-count").text();
        if (!vormerkerS.isEmpty()) {
            vormerker = Integer.parseInt(vormerkerS.replaceAll(".*?([0-9]+).*", "$1"));
        }
        List<Copy> copies = new ArrayList<>();
        Copy copy = new Copy();
        copy.setBranch("Onleihe (digital, " + exemplare + " Exemplare)");
        if (verfuegbar > 0) {
            copy.setStatus("verfügbar");
            // The item becomes bookable when the page has a lend form or a download button.
            // booking_info is the media page itself, which booking later fetches again to find the
            // form.
            if (doc.select("form[action^=mediaLend], [test-id=buttonDownloadDropdown]").size() > 0) {
                item.setBookable(true);
                item.setBooking_info(media_url);
                item.setReservable(false);
                item.setReservation_info(null);
            }
        } else {
            copy.setStatus("ausgeliehen");
            // The return date is null when no expected-availability row was found.
            copy.setReturnDate(ausleihe_bis);
            copy.setReservations(String.valueOf(vormerker));
            // A button matches by its German text or by its test-id. The last match sets
            // reservation_info.
            for (Element link : doc.select("a.btn")) {
                if (link.text().contains("Vormerke") || link.text()
                        .contains("Vorbestellung tätigen") || link.attr("test-id")
                        .equals("reserveMediaButton")) {
                    item.setReservable(true);
                    item.setReservation_info(link.absUrl("href"));
                }
            }
        }
        copies.add(copy);
        item.setCopies(copies);
        return item;
    }

    private DetailedItem addEbookDetailsPre2019(DetailedItem item, Document doc, String media_url) {
        String ausleihe_bis = "";
        int exemplare = 0;
        // Starts from the configured "onleihe_avail" value, default 0. A "Verfügbar:" row on the
        // page replaces it.
        int verfuegbar = library.getData().optInt("onleihe_avail", 0);
        int vormerker = 0;
        DateTimeFormatter dfmt = DateTimeFormat.forPattern("dd.MM.yyyy").withLocale(Locale.GERMAN);
        for (Element row : doc.select(
                ".item-info .m-row, #detail-row .item-box .m-row")) {
            // Each row is read as a pair of .item-2 label and .item-3 value.
            String label = row.select(".item-2").text().trim();
            String value = row.select(".item-3").text().trim();
            if (label.contains("Format:")) {
                item.addDetail(new Detail(label, value));
            } else if (label.contains("Ausleihdauer:")) {
                item.addDetail(new Detail(label, value));
            } else if (label.contains("Vormerker:") || label.contains("Vorbestellung:")) {
                // Takes the number inside the last pair of parentheses: "5 (2)" gives 2. A value
                // without parenthesised digits stays unchanged, parseInt throws, and the caller
                // adds a FEHLER detail.
                vormerker = Integer.parseInt(value.replaceAll(".*\\(([0-9]+)\\).*", "$1"));
            } else if (label.contains("Exemplare:")) {
                exemplare = Integer.parseInt(value.replaceAll(".*\\(([0-9]+)\\).*", "$1"));
            } else if (label.contains("Verfügbar:")) {
                verfuegbar = Integer.parseInt(value.replaceAll(".*\\(([0-9]+)\\).*", "$1"));
            } else if (label.contains("Verfügbar ab:") || label.contains("Voraussichtlich verfügbar ab:")) {
                // Holds either the word "sofort" or a date string. Both the availability decision
                // and the return date read it.
                ausleihe_bis = value.trim();
            }
        }
        List<Copy> copies = new ArrayList<>();
        Copy copy = new Copy();
        copy.setBranch("Onleihe (digital, " + exemplare + " Exemplare)");
        // With "onleihe_avail" set to a non-zero value, the item counts as available only when the
        // page says "sofort" and verfuegbar is non-zero. Without the key, either condition alone
        // is enough. For example, with no key, no date row and "Verfügbar: (1)", the item is
        // available.
        if ((library.getData().optInt("onleihe_avail", 0) != 0) ?
                "sofort".equals(ausleihe_bis) && verfuegbar != 0 : "sofort".equals(ausleihe_bis) || verfuegbar > 0) {
            copy.setStatus("verfügbar");
            for (Element link : doc.select("a.anchor, input[type=submit]")) {
                if (link.text().contains("In den Medienkorb")
                        || link.text().contains("in Medienkorb")
                        || link.text().contains("In den eMedienkorb")
                        || link.text().contains("In den Bibliothekskorb")
                        || (link.hasAttr("value") && link.attr("value")
                        .contains("Jetzt ausleihen"))) {
                    item.setBookable(true);
                    if (link.hasAttr("value")) {
                        item.setBooking_info(media_url);
                    } else {
                        item.setBooking_info(link.absUrl("href"));
                    }
                    item.setReservable(false);
                    item.setReservation_info(null);
                    break;
                }
            }
        } else {
            copy.setStatus("ausgeliehen");
            // A date row holds dd.MM.yyyy in its first 10 characters; without one the return date
            // stays unknown.
            if (!ausleihe_bis.isEmpty()) {
                copy.setReturnDate(dfmt.parseLocalDate(ausleihe_bis.substring(0, 10)));
            }
            copy.setReservations(String.valueOf(vormerker));
            // Only a.anchor links are searched in this layout. As with the other parsers, the last
            // matching link wins.
            for (Element link : doc.select("a.anchor")) {
                if (link.text().contains("Vormerker") || link.text()
                        .contains("Vorbestellung tätigen")) {
                    item.setReservable(true);
                    item.setReservation_info(link.absUrl("href"));
                }
            }
        }
        copies.add(copy);
        item.setCopies(copies);
        return item;
    }

    /**
     * Reserves Onleihe media via the Onleihe reservation form; everything else is passed on to
     * the wrapped API.
     */
    @Override
    public OpacApi.ReservationResult reservation(DetailedItem item, Account account, int useraction,
                                                 String selection) throws IOException {
        // Catalogue reservations, and items without reservation data, go to the wrapped API
        // unchanged.
        if (!enabled || item.getReservation_info() == null)
            return _super.reservation(item, account, useraction, selection);
        // Only links pointing to Onleihe, by search_url or a /frontend/ path, are handled here.
        if (!item.getReservation_info().contains(search_url) && !item.getReservation_info()
                .contains("/frontend/"))
            return _super.reservation(item, account, useraction, selection);
        String reservation_info = item.getReservation_info();
        // selection carries the e-mail address for the notice. A call without it only asks for the
        // address with EMAIL_NEEDED, and the caller repeats the call with the address filled in.
        if (selection == null) {
            return new OpacApi.ReservationResult(OpacApi.MultiStepResult.Status.EMAIL_NEEDED);
        }
        // A login failure becomes an ERROR result instead of an exception.
        if (sid == null) {
            try {
                login(account);
            } catch (OpacApi.OpacErrorException e) {
                return new OpacApi.ReservationResult(OpacApi.MultiStepResult.Status.ERROR, e.getMessage());
            }
        }
        // The reservation page is loaded with the session cookies from the login.
        String html = httpGet(reservation_info, "UTF-8");
        Document doc = Jsoup.parse(html);
        doc.setBaseUri(base_url + "/frontend/");
        // The three selectors cover the known layouts, and only the first form found is used. If
        // there is none, the method returns null.
        Elements reservations = doc.select(".reserve-title form, .reserve-box form, #reserveForm");
        if (reservations.size() < 1) {
            return null;
        }
        String url = reservations.first().attr("abs:action");
        FormBody.Builder formData = new FormBody.Builder();
        // Posts the media id from the hidden mvId input and sends the trimmed address twice, as
        // recipient and as confirmation.
        formData.add("mvId", reservations.first()
                .select("input[name=mvId]").val());
        formData.add("pRecipient", selection.trim());
        formData.add("pConfirmedRecipient", selection.trim());
        Document doc2 = Jsoup.parse(httpPost(url, formData.build(), "UTF-8"));
        // Any error element in the response turns into an ERROR result carrying the joined error
        // text.
        if (doc2.select(".error-msg, .error").size() > 0) {
            return new OpacApi.ReservationResult(OpacApi.MultiStepResult.Status.ERROR, doc2
                    .select(".error-msg, .error").text());
        }
        // Success.
        return new OpacApi.ReservationResult(OpacApi.MultiStepResult.Status.OK);
    }

    /**
     * Booking for the older Onleihe layout with a cart ("Medienkorb").
     */
    private BookingResult bookingPre2016(DetailedItem item, Account account, int useraction,
                                         String selection) throws IOException {
        // A failed login returns an ERROR result with the server's message.
        if (sid == null) {
            try {
                login(account);
            } catch (OpacApi.OpacErrorException e) {
                return new BookingResult(OpacApi.MultiStepResult.Status.ERROR, e.getMessage());
            }
        }
        String bookingUrl = item.getBooking_info();
        String html;
        // Step 2 sends the acceptance of privacy and terms. The response then goes through the
        // same checks at the end as a normal lend post.
        if (useraction == 2) {
            // Confirmed Privacy and Terms and Conditions
            FormBody.Builder builder = new FormBody.Builder()
                    .add("acceptPrivacy", "TRUE")
                    .add("acceptTermsAndConditions", "TRUE");
            html = httpPost(base_url + "/frontend/terms,0-0-0-990-0-0-0-0-0-0-0.html", builder.build(), "UTF-8");
        } else if (useraction == 101) {
            // We chose download format (e.g. .acsm, .mp3 or whatever)
            FormBody.Builder formBuilder = _booking_hidden;
            // The key was built as "name:value" when the format list was offered. split(":") cuts
            // at every colon, and only the first two parts are posted.
            String[] selectionparts = selection.split(":");
            formBuilder.add(selectionparts[0], selectionparts[1]);
            html = httpPost(_booking_action, formBuilder.build(), "UTF-8");
        } else {
            // Every other useraction, including 0 and 102, reloads the cart page and rebuilds the
            // form data from scratch.
            Document doc = Jsoup.parse(httpGet(bookingUrl, "UTF-8"));
            doc.setBaseUri(base_url + "/frontend/");
            // Media id of the item being lent, compared with each removal link found in the cart.
            String idstr = cartExtractMediaId(bookingUrl);
            // Check if we should remove old stuff from cart
            ArrayList<Element> removelinks = doc.select("a[title^=Entfernt]");
            // Every cart entry for a different media id is removed by following its link. The page
            // returned by the last removal replaces doc, so the form below comes from the emptied
            // cart.
            for (Element removelink : removelinks) {
                String removeIdStr = cartExtractMediaId(removelink.attr("href"));
                if (!removeIdStr.equals(idstr)) {
                    doc = Jsoup.parse(httpGet(removelink.absUrl("href"), "UTF-8"));
                    doc.setBaseUri(base_url + "/frontend/");
                }
            }
            Elements rows = doc.select("#content form");
            // Anything other than exactly one form on the page is treated as an error with no
            // message.
            if (rows.size() != 1) {
                return new BookingResult(OpacApi.MultiStepResult.Status.ERROR);
            }
            Element row = rows.first();
            FormBody.Builder formBuilder = new FormBody.Builder();
            // Both builders receive the same hidden fields. formBuilder serves this request, and
            // _booking_hidden is stored for the step 101 call.
            _booking_hidden = new FormBody.Builder();
            for (Element hidden : row.select("input[type=hidden]")) {
                formBuilder.add(hidden.attr("name"), hidden.val());
                _booking_hidden.add(hidden.attr("name"), hidden.val());
            }
            _booking_action = row.absUrl("action");
            // If the form offers a lending period, step 102 adds the chosen value. Any other step
            // returns the options, keyed by option value and labelled by option text, for the
            // caller to choose from.
            if (rows.select("select[name^=pLendPeriodTitle]").size() > 0) {
                Element select_duration = rows.select("select[name^=pLendPeriodTitle]").first();
                if (useraction == 102) {
                    _booking_hidden.add(select_duration.attr("name"), selection);
                    formBuilder.add(select_duration.attr("name"), selection);
                } else {
                    BookingResult res = new BookingResult(OpacApi.MultiStepResult.Status.SELECTION_NEEDED);
                    res.setActionIdentifier(102);
                    res.setMessage(stringProvider.getString("onleihe_days"));
                    List<Map<String, String>> selection_content = new ArrayList<>();
                    for (Element option : select_duration.select("option")) {
                        Map<String, String> selection_options = new HashMap<>();
                        selection_options.put("key", option.val());
                        selection_options.put("value", option.text());
                        selection_content.add(selection_options);
                    }
                    res.setSelection(selection_content);
                    return res;
                }
            }
            // More than one format input means the user must choose one. Each key joins the input
            // name and value so step 101 can post that pair. Its label is the text of the input's
            // parent.
            if (rows.select("input[name^=PDownloadFormat]").size() > 1) {
                BookingResult res = new BookingResult(
                        OpacApi.MultiStepResult.Status.SELECTION_NEEDED);
                res.setActionIdentifier(101);
                List<Map<String, String>> selection_content = new ArrayList<>();
                for (Element option : rows.select("input[name^=PDownloadFormat]")) {
                    Map<String, String> selection_options = new HashMap<>();
                    selection_options.put("key", option.attr("name") + ":" + option.val());
                    selection_options.put("value", option.parent().text().trim());
                    selection_content.add(selection_options);
                }
                res.setSelection(selection_content);
                return res;
            }
            // With no period or format choice left, the form is posted right away.
            html = httpPost(row.absUrl("action"), formBuilder.build(), "UTF-8");
        }
        Document doc = Jsoup.parse(html);
        // A response that still asks for privacy or terms acceptance ends with
        // CONFIRMATION_NEEDED. The step 2 branch above posts that acceptance.
        if (doc.select("input[name=acceptPrivacy]").size() > 0 ||
                doc.select("input[name=acceptTermsAndConditions]").size() > 0) {
            // We need to accept something
            BookingResult res = new BookingResult(
                    OpacApi.MultiStepResult.Status.CONFIRMATION_NEEDED);
            List<String[]> details = new ArrayList<>();
            details.add(new String[] { "Bitte lies zuerst auf " + base_url +
                    " die Benutzungsbedingungen und Datenschutzbedingungen der Onleihe."});
            res.setDetails(details);
            return res;
        }
        // The message is the text of the first .error-msg .m-row element.
        if (doc.select(".error-msg").size() > 0) {
            return new BookingResult(OpacApi.MultiStepResult.Status.ERROR,
                    doc.select(".error-msg .m-row").first().text().trim());
        }
        return new BookingResult(OpacApi.MultiStepResult.Status.OK);
    }

    /**
     * Extracts the media id from a cart ("libBasket") link.
     */
    protected String cartExtractMediaId(String url) {
        // Takes the third number after "libBasket,". For "libBasket,1-2-345-6" the result is
        // "345". find() looks anywhere in the URL, and without a match the method returns null.
        Matcher m = Pattern.compile(".*libBasket,[0-9]+-[0-9]+-([0-9]+)-[0-9]+.*").matcher(url);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    /**
     * Logs in at the Onleihe.
     *
     * @return the account page, or null if the login form could not be found or the login
     * did not lead to the account page
     */
    private Document login(Account account)
            throws ClientProtocolException, IOException, OpacApi.OpacErrorException {
        // Default login page. With "onleihe_libraryId" and no "onleihe_singleLibrary", the id is
        // sent both as a query parameter and as a form field.
        String opac_url = base_url + "/frontend/login,0-0-0-800-0-0-0-0-0-0-0.html";
        FormBody.Builder builder = new FormBody.Builder();
        if (library.getData().has("onleihe_libraryId") && !library.getData().has("onleihe_singleLibrary")) {
            try {
                opac_url += "?libraryId=" + library.getData().getString("onleihe_libraryId");
                builder.add("libraryId", library.getData().getString("onleihe_libraryId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (library.getData().has("onleihe_singleLibrary")) {
            // A single-library setup starts at the myBib page, and the libraryId field is added
            // only when "onleihe_libraryId" is also present.
            opac_url = base_url + "/frontend/myBib,0-0-0-100-0-0-0-0-0-0-0.html";
            try {
                builder.add("libraryId", library.getData().getString("onleihe_libraryId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String html = httpGet(opac_url, "UTF-8");
        // Parsing with opac_url as base URI lets abs:action resolve relative form actions.
        Document doc1 = Jsoup.parse(html, opac_url);
        // A page that already shows the account lists means the session is still valid. It is
        // returned without posting, and sid is left unchanged.
        if (doc1.select(".mybib, .mylist").size() > 0) {
            return doc1;
        }
        Elements rows;
        String url;
        // The first login layout needs exactly one matching form. Its hidden session fields are
        // copied, and the account is sent as userName and password.
        if (doc1.select(".user-provider form, #loginForm").size() == 1) {
            rows = doc1.select(".user-provider form, #loginForm");
            url = rows.attr("abs:action");
            builder.add("tid", rows.select("input[name=tid]").val());
            builder.add("sid", rows.select("input[name=sid]").val());
            builder.add("devId", rows.select("input[name=devId]").val());
            builder.add("afepId", rows.select("input[name=afepId]").val());
            builder.add("aloFrm", rows.select("input[name=aloFrm]").val());
            builder.add("userName", account.getName());
            builder.add("password", account.getPassword());
            builder.add("log", "Login");
        } else if (doc1.select("form[action*=access.rdr]").size() > 0) {
            rows = doc1.select("form[action*=access.rdr]");
            url = rows.attr("abs:action");
            builder.add("tid", rows.select("input[name=tid]").val());
            builder.add("locale", rows.select("input[name=locale]").val());
            builder.add("login", rows.select("input[name=login]").val());
            builder.add("L#AUSW", account.getName());
            builder.add("LPASSW", account.getPassword());
            builder.add("log", "Login");
        } else {
            // When no login form is recognised, the method returns null without throwing, and sid
            // stays as it was.
            return null;
        }
        html = httpPost(url, builder.build(), "UTF-8");
        Document doc = Jsoup.parse(html);
        doc.setBaseUri(base_url + "/frontend/");
        // A visible login error is thrown as OpacErrorException. Callers turn it into an ERROR
        // result or a warning.
        if (doc.select(".error-msg .error, .login .error").size() > 0) {
            throw new OpacApi.OpacErrorException(
                    doc.select(".error-msg .error, .login .error").text());
        }
        if (doc.select(".mybib, .mylist").size() > 0) {
            // sid is taken from the hidden input of the login form that was sent. It is an empty
            // string when that input does not exist, but it is still non-null and so counts as
            // logged in.
            sid = rows.select("input[name=sid]").val();
            return doc;
        }
        return null;
    }

    @Override
    public OpacApi.ProlongAllResult prolongAll(Account account, int useraction, String selection) throws IOException {
        return _super.prolongAll(account, useraction, selection);
    }

    @Override
    public OpacApi.ProlongAllResult prolongMultiple(List<String> mediaList, Account account, int useraction, String selection) throws IOException {
        return null;
    }

    /**
     * Maps the software name shown by the Onleihe to a readable format label.
     * @param format software or format name
     * @return format label, or the input itself if it is unknown
     */
    public String formatString(String format) {
        // Checks run in order and the first substring match wins. For example, "Adobe Digital
        // Editions 4.5" gives "eBook (EPUB)", and null gives an empty string.
        if (format == null) {
            return "";
        } else if (format.contains("Windows Media Audio")) {
            return "eAudio (WMA)";
        } else if (format.contains("Windows Media Video")) {
            return "eVideo (WMA)";
        } else if (format.contains("Adobe Digital Editions")) {
            return "eBook (EPUB)";
        } else if (format.contains("Adobe Reader")) {
            return "eBook (PDF)";
        } else if (format.contains("Windows Media Player")) {
            return "eAudio (WMA)";
        } else if (format.contains("Google Chrome")) {
            return "eAudio (Streaming)";
        } else {
            return format;
        }
    }

    /**
     * Get MediaType based on the ebook format or the media type icon class
     * @param format Ebook format or icon class name
     * @return MediaType (EAUDIO, EVIDEO, EBOOK, EDOC or UNKNOWN)
     */
    public SearchResult.MediaType getMediaType(String format) {
        if (format == null) {
            return SearchResult.MediaType.UNKNOWN;
        } else if (format.contains("Windows Media Audio") || format.equals("ic_eaudio") || format.equals("ic_emusic")) {
            return SearchResult.MediaType.EAUDIO;
        } else if (format.contains("Windows Media Video") || format.equals("ic_evideo")) {
            return SearchResult.MediaType.EVIDEO;
        } else if (format.contains("Adobe Digital Editions") || format.equals("ic_ebook")) {
            return SearchResult.MediaType.EBOOK;
        } else if (format.contains("Adobe Reader")) {
            return SearchResult.MediaType.EBOOK;
        } else if (format.contains("Windows Media Player")) {
            return SearchResult.MediaType.EAUDIO;
        } else if (format.equals("ic_epaper") || format.equals("ic_emagazin")) {
            return SearchResult.MediaType.EDOC;
        } else if (format.contains("Google Chrome")) {
            return SearchResult.MediaType.EAUDIO;
        } else {
            return SearchResult.MediaType.UNKNOWN;
        }
    }

    @Override
    public DetailedItem getResult(int position) throws IOException, OpacApi.OpacErrorException {
        // The wrapped API loads the record first. The Onleihe lookup only adds to it or replaces
        // details in it.
        DetailedItem item = _super.getResult(position);
        if (enabled && isEbook(item)) {
            try {
                item = addEbookDetails(item);
            } catch (Exception e) {
                e.printStackTrace();
                item.addDetail(new Detail("FEHLER", "Abfrage der Onleihe war nicht möglich." +
                        " Bitte wenden Sie sich an den Support, wenn das Problem fortbesteht."));
            }
        }
        return item;
    }

    @Override
    public DetailedItem getResultById(String id, String homebranch)
            throws IOException, NotReachableException, OpacApi.OpacErrorException {
        // Same enrichment as getResult, for items opened by id.
        DetailedItem item = _super.getResultById(id, homebranch);
        if (enabled && isEbook(item)) {
            try {
                item = addEbookDetails(item);
            } catch (Exception e) {
                e.printStackTrace();
                item.addDetail(new Detail("FEHLER", "Abfrage der Onleihe war nicht möglich." +
                        " Bitte wenden Sie sich an den Support, wenn das Problem fortbesteht."));
            }
        }
        return item;
    }

    @Override
    public ProlongResult prolong(String media, Account account, int useraction, String selection)
            throws IOException {
        // Prolonging always goes to the wrapped API. Onleihe lendings are marked as not renewable
        // in parseLent.
        return _super.prolong(media, account, useraction, selection);
    }

    /**
     * Booking for the current Onleihe layout; older links are handled by bookingPre2016.
     */
    @Override
    public BookingResult booking(DetailedItem item, Account account, int useraction,
                                 String selection) throws IOException {
        // Booking data that has neither "mediaInfo" nor "reservationLend" in it comes from the
        // older cart layout.
        if (!item.getBooking_info().contains("mediaInfo") && !item.getBooking_info().contains("reservationLend")) {
            return bookingPre2016(item, account, useraction, selection);
        }
        if (sid == null) {
            try {
                login(account);
            } catch (OpacApi.OpacErrorException e) {
                return new BookingResult(OpacApi.MultiStepResult.Status.ERROR, e.getMessage());
            }
        }

        // After the terms are accepted, the cached form is dropped so the lend page is loaded
        // again with the acceptance in effect.
        if (useraction == 2) {
            // Confirmed Privacy and Terms and Conditions
            FormBody.Builder builder = new FormBody.Builder()
                    .add("acceptPrivacy", "TRUE")
                    .add("acceptTermsAndConditions", "TRUE");
            httpPost(base_url + "/frontend/terms,0-0-0-990-0-0-0-0-0-0-0.html", builder.build(), "UTF-8");
            booking_form = null;
        }
        // The lend page is fetched at the start of a flow, or when no form is cached. Steps 102
        // and 103 otherwise reuse booking_form and the fields already collected in
        // _booking_hidden.
        if (useraction == 0 || booking_form == null) {
            String bookingUrl = item.getBooking_info();
            boolean done_before = false;
            // An http link is tried over https first. Only when that request fails is the original
            // http address retried. A link that was https from the start rethrows the error.
            if (bookingUrl.startsWith("http://")) {
                done_before = true;
                bookingUrl = bookingUrl.replace("http://", "https://");
            }
            String html;
            try {
                html = httpGet(bookingUrl, "UTF-8");
            } catch (IOException e) {
                if (done_before) {
                    html = httpGet(bookingUrl.replace("https://", "http://"), "UTF-8");
                } else {
                    throw e;
                }
            }
            Document doc = Jsoup.parse(html);
            doc.setBaseUri(base_url + "/frontend/");
            // The four selectors cover the known lend form layouts, and the first match is used.
            booking_form = doc.select(".lend-media-form form, form.lend-media-form, form[name=lend-media-form], form[action^=mediaLend]").first();
            if (booking_form == null) {
                return new BookingResult(OpacApi.MultiStepResult.Status.ERROR, "Ausleihe konnte nicht fortgesetzt werden, bitte erneut versuchen.");
            }
            _booking_hidden = new FormBody.Builder();
            for (Element hidden : booking_form.select("input[type=hidden]")) {
                _booking_hidden.add(hidden.attr("name"), hidden.val());
            }
        }
        // Step 102 adds the chosen period. Steps below 102 return the period options. Step 103
        // skips this block because the period was stored in the earlier call. Trace: call 0 asks
        // for 102, call 102 adds the period and asks for 103, and call 103 adds the format and
        // posts.
        if (booking_form.select("[name=pLendPeriod]:not([type=hidden])").size() > 0) {
            Elements select_options = booking_form.select("[name=pLendPeriod]:not([type=hidden])");
            if (useraction == 102) {
                _booking_hidden.add(select_options.first().attr("name"), selection);
            } else if (useraction < 102) {
                BookingResult res = new BookingResult(OpacApi.MultiStepResult.Status.SELECTION_NEEDED);
                res.setActionIdentifier(102);
                res.setMessage(stringProvider.getString("onleihe_days"));
                res.setSelection(parseSelection(select_options));
                return res;
            }
        }
        if (booking_form.select("[name=pDownloadFormat]:not([type=hidden])").size() > 0) {
            Elements select_options = booking_form.select("[name=pDownloadFormat]:not([type=hidden])");
            if (useraction == 103) {
                _booking_hidden.add(select_options.first().attr("name"), selection);
            } else if (useraction < 103) {
                BookingResult res = new BookingResult(OpacApi.MultiStepResult.Status.SELECTION_NEEDED);
                res.setActionIdentifier(103);
                List<Map<String, String>> sel = parseSelection(select_options);
                // A single format option needs no choice. The method calls itself with step 103,
                // which reuses the cached form and builder and then posts.
                if (sel.size() == 1) {
                    // Only one option! Skip selection!
                    return booking(item, account, 103, sel.get(0).get("key"));
                }
                res.setSelection(sel);
                return res;
            }
        }
        // The collected fields are posted to the form's absolute action URL.
        String html = httpPost(booking_form.absUrl("action"), _booking_hidden.build(), "UTF-8");
        Document doc = Jsoup.parse(html);
        // Links in the response then resolve relative to the lend action URL.
        doc.setBaseUri(booking_form.absUrl("action"));
        if (doc.select("input[name=acceptPrivacy]").size() > 0 || doc.select("input[name=acceptTermsAndConditions]").size() > 0) {
            // We need to accept something
            BookingResult res = new BookingResult(OpacApi.MultiStepResult.Status.CONFIRMATION_NEEDED);
            List<String[]> details = new ArrayList<String[]>();
            details.add(new String[] { "Bitte lies zuerst auf " + base_url +
                    " die Benutzungsbedingungen und Datenschutzbedingungen der Onleihe."});
            res.setDetails(details);
            return res;
        }
        if (doc.select(".error-msg").size() > 0) {
            return new BookingResult(OpacApi.MultiStepResult.Status.ERROR,
                    doc.select(".error-msg .m-row").first().text().trim());
        }
        return new BookingResult(OpacApi.MultiStepResult.Status.OK);
    }

    @Override
    public OpacApi.CancelResult cancel(String media, Account account, int useraction,
                                       String selection) throws IOException, OpacApi.OpacErrorException {
        // Only cancel data that starts with base_url is handled here. Catalogue reservations go to
        // the wrapped API.
        if (enabled && media.startsWith(base_url)) {
            if (sid == null) {
                // Unlike booking, a login error here is not caught and reaches the caller.
                login(account);
            }
            Document doc = Jsoup.parse(
                    httpGet(media));
            doc.setBaseUri(base_url + "/frontend/");
            // The removal link is followed only when exactly one exists. With none or several no
            // request is made, and the result is OK either way.
            if (doc.select("a[title~=Entfernen]").size() == 1) {
                Elements link = doc.select("a[title~=Entfernen]");
                httpGet(link.first().absUrl("href"));
            }
            return new OpacApi.CancelResult(OpacApi.MultiStepResult.Status.OK);
        } else {
            return _super.cancel(media, account, useraction, selection);
        }
    }

    /**
     * Builds the key and value maps that SELECTION_NEEDED results carry. Radio inputs take their
     * label from the parent element, and select elements contribute each option. Entries with an
     * empty value are left out.
     */
    private List<Map<String, String>> parseSelection(Elements select_options) {
        List<Map<String, String>> sel = new ArrayList<>();
        for (Element option : select_options) {
            if (option.tagName().equals("input") && option.attr("type").equals("radio")) {
                Map<String, String> selection_options = new HashMap<>();
                selection_options.put("key", option.val());
                selection_options.put("value", option.parent().select("label").text());
                if (!option.val().equals("")) {
                    sel.add(selection_options);
                }
            } else if (option.tagName().equals("select")) {
                for (Element option2 : option.select("option")) {
                    Map<String, String> selection_options = new HashMap<>();
                    selection_options.put("key", option2.val());
                    selection_options.put("value", option2.text());
                    if (!option2.val().equals("")) {
                        sel.add(selection_options);
                    }
                }
            }
        }
        return sel;
    }

    @Override
    public String getShareUrl(String id, String title) {
        return _super.getShareUrl(id, title);
    }

    @Override
    public int getSupportFlags() {
        return _super.getSupportFlags();
    }

    /**
     * Returns true at the first detail that is an Onleihe link, an onleihe.asp link, the
     * "_onleihe_id" field or the "Onleihe" media type. Items are therefore recognised both before
     * and after addEbookDetails.
     */
    @Override
    public boolean isEbook(DetailedItem item) {
        for (Detail detail : item.getDetails()) {
            if (detail.getContent().contains(search_url) || detail.getContent()
                    .contains("frontend/mediaInfo") || detail.getContent().equals("Onleihe")
                    || detail.getDesc().equals("_onleihe_id") || detail.getContent()
                    .contains("/onleihe.asp")) {
                return true;
            }
        }

        return false;
    }

    @Override
    public List<SearchField> parseSearchFields() throws IOException, OpacApi.OpacErrorException, JSONException {
        // Only a wrapped BaseApi can parse search fields. For any other OpacApi the result is
        // null.
        if (_super instanceof BaseApi)
            return ((BaseApi) _super).parseSearchFields();
        else
            return null;
    }

    @Override
    public void setStringProvider(StringProvider stringProvider) {
        // Both instances need the provider. This object reads the "onleihe_days" message from it
        // while booking.
        _super.setStringProvider(stringProvider);
        super.setStringProvider(stringProvider);
    }

    /**
     * Fetches the account from the wrapped API and adds the Onleihe lendings and reservations.
     */
    @Override
    public AccountData account(Account account) throws IOException, JSONException, OpacApi.OpacErrorException {
        // With no account data from the wrapped API, the method returns null and no Onleihe
        // request is made.
        AccountData acc = _super.account(account);
        if (acc == null)
            return null;
        if (enabled) {
            try {
                // Login runs on every call, even with a session, because the page it returns is
                // the source of the Onleihe lists. A null page leaves both lists as the wrapped
                // API returned them.
                Document doc = login(account);
                if (doc != null) {
                    // Copies of the wrapped lists are handed to the parsers, which append Onleihe
                    // items, and the setters then replace the originals.
                    List<LentItem> lent = parseLent(new ArrayList<>(acc.getLent()), doc);
                    acc.setLent(lent);
                    List<ReservedItem> res = parseReservations(new ArrayList<>(acc.getReservations()), doc);
                    acc.setReservations(res);
                }
            } catch (OpacApi.OpacErrorException e) {
                e.printStackTrace();
                // Unless "onleihe_failSilently" is true, the notice is added as a new line after
                // any existing warning.
                if (!(library.getData().optBoolean("onleihe_failSilently", false))) {
                    if (acc.getWarning() != null) {
                        acc.setWarning(acc.getWarning() + "\n" +
                                "Abfrage der Onleihe nicht möglich. Bitte wenden Sie sich an Ihre Bücherei.");
                    } else {
                        acc.setWarning("Abfrage der Onleihe nicht möglich. Bitte wenden Sie sich an Ihre Bücherei.");
                    }
                }
            }
        }
        return acc;
    }

    /**
     * Parse current lent items and add them to the given list
     * @param lent list of lent items
     * @param doc Document
     */
    private List<LentItem> parseLent(List<LentItem> lent, Document doc) {
        // Three layouts are tried in order: media cards with test-id attributes, then tabbed
        // result-list rows, then the oldest .mylist entries.
        ArrayList<Element> rows = doc.select(".tab-content-0 .result-list .list-item");
        ArrayList<Element> cards = doc.select(".lendings [test-id=mediaCard]");
        if (cards.size() > 0) {
            for (Element row : cards) {
                LentItem item = new LentItem();
                Elements buttons;
                Elements author = row.select("[test-id=cardAuthor] a");
                if (author.size() > 0) {
                    item.setAuthor(author.first().text());
                }
                Elements title = row.select("[test-id=cardTitle]");
                if (title.size() > 0) {
                    item.setTitle(title.text());
                }
                Elements remaining_time = row.select("[test-id=cardRemainingLendTime] span");
                if (remaining_time.size() > 0) {
                    // The last span of the remaining-time element holds text such as days, hours
                    // and minutes, which parseLendRestTime turns into a due date.
                    item.setDeadline(parseLendRestTime(remaining_time.last().text()));
                }
                buttons = row.select("a.btn-primary");
                if (buttons.size() > 0) {
                    // An .acsm link among the primary buttons is preferred over the first button.
                    // Without any button, the account page's base URI is stored as download data.
                    if (row.select("a.btn-primary[href*=URLLink.acsm]").size() > 0) {
                        item.setDownloadData(row.select("a.btn-primary[href*=URLLink.acsm]")
                                .first().absUrl("href"));
                    } else {
                        item.setDownloadData(buttons.first().absUrl("href"));
                    }
                } else {
                    item.setDownloadData(doc.baseUri());
                }
                parseCoverAndMediatype(row, item);
                item.setLendingBranch("Onleihe");
                item.setHomeBranch("Onleihe");
                // Onleihe lendings cannot be extended here, whatever the page shows.
                item.setRenewable(false);
                lent.add(item);
            }
        } else if (rows.size() > 0) {
            for (Element row : rows) {
                LentItem item = new LentItem();
                Elements info = row.select(".article-info-top div, .download-entry div");
                for (Element info_row : info) {
                    // Only divs with a span.label are fields. The class name says which field, and
                    // removing the label and hidden text leaves only the value.
                    if (info_row.select("span.label").size() == 0) {
                        continue;
                    }
                    String type = info_row.className();
                    info_row.select("span.label, .hidden").remove();
                    String value = info_row.text().trim();
                    switch (type) {
                        case "title-name":
                            item.setTitle(value);
                            break;
                        case "subtitle":
                            // The subtitle is appended to the title read so far, with an en dash
                            // between them.
                            item.setTitle(item.getTitle() + " – " + value);
                            break;
                        case "download-entry-software":
                            item.setFormat(value);
                            // The software name gives the format text and the media type.
                            // parseCoverAndMediatype keeps that type.
                            item.setMediaType(getMediaType(value));
                            break;
                        case "author":
                            item.setAuthor(value);
                            break;
                        case "lend-rest-time":
                            item.setDeadline(parseLendRestTime(value));
                            break;
                    }
                }
                Elements doprimary = row.select("a.prime");
                // One primary link is used directly. With several, only a single .acsm link is
                // accepted, and otherwise the item has no download data.
                if (doprimary.size() == 1) {
                    item.setDownloadData(doprimary.first().absUrl("href"));
                } else if (doprimary.size() > 1) {
                    Elements doprimary_fixed = row.select("a.prime[href*=URLLink.acsm]");
                    if (doprimary_fixed.size() == 1) {
                        item.setDownloadData(doprimary_fixed.first().absUrl("href"));
                    }
                }
                parseCoverAndMediatype(row, item);
                item.setLendingBranch("Onleihe");
                item.setHomeBranch("Onleihe");
                item.setRenewable(false);
                lent.add(item);
            }
        } else {
            DateTimeFormatter fmt = DateTimeFormat.forPattern("dd.MM.yyyy").withLocale(Locale.GERMAN);
            rows = doc.select(".mylist ul li");
            for (Element row : rows) {
                LentItem item = new LentItem();
                // For h4, ownText() leaves out text inside child elements.
                if (row.select("h4").size() == 1) {
                    item.setTitle(row.select("h4").first().ownText().trim());
                } else if (row.select("h3").size() == 1) {
                    item.setTitle(row.select("h3").text().trim());
                }
                Elements info = row.select(".content-box .m-row, .item-box .m-row");
                for (Element info_row : info) {
                    String desc = info_row.select(".item-1").text().trim();
                    String info_text = info_row.select(".item-2").text().trim();
                    if ("Autor:".equals(desc)) {
                        item.setAuthor(info_text);
                    } else if ("Format:".equals(desc) || "Geeignete Software:".equals(desc)) {
                        // When the software cell holds a link with a span, the link's own text is
                        // the name. Otherwise the whole cell text is used, and both are mapped
                        // through formatString and getMediaType.
                        String inner_type = "";
                        if (info_row.select(".item-2").select("a span").size() > 0) {
                            inner_type = info_row.select(".item-2").select("a").first().ownText();
                            item.setFormat(formatString(inner_type));
                            item.setMediaType(getMediaType(inner_type));
                        } else {
                            item.setFormat(formatString(info_text));
                            item.setMediaType(getMediaType(info_text));
                        }
                    } else if (desc.endsWith("ltig bis:")) {
                        // Any label ending in "ltig bis:" holds the due date, parsed from the
                        // first ten characters as dd.MM.yyyy.
                        item.setDeadline(fmt.parseLocalDate(info_text.trim().substring(0, 10)));
                    }
                }
                // The download link is found by title words, and it is used only when exactly one
                // matches.
                Elements doprimary = row.select("a.anchor[title~=Download], a.anchor[title~=Ansehen], a.anchor[title~=Anhören], a.anchor[title~=Öffnen], a.anchor[title~=Abspielen]");
                if (doprimary.size() == 1) {
                    item.setDownloadData(doprimary.first().absUrl("href"));
                }
                if (item.getFormat() == null) {
                    // Fallback: take the format from the hidden media type label
                    Element inner_type = row.select("span.hidden:contains(Medientyp)").first();
                    if (inner_type != null) {
                        // The parent's own text, without the hidden label, becomes the format.
                        item.setFormat(inner_type.parent().ownText().trim());
                    }
                }
                item.setLendingBranch("Onleihe");
                item.setHomeBranch("Onleihe");
                item.setRenewable(false);
                lent.add(item);
            }
        }
        return lent;
    }

    /**
     * Computes the due date from the remaining lending time; the numbers found are read as
     * minutes, hours and minutes, or days, hours and minutes.
     * @param timeString remaining lending time as string
     * @return due date, or null if the string has no such numbers
     */
    private LocalDate parseLendRestTime(String timeString) {
        // Each number must be followed by at least one non-digit, so "3 Tage 4 Std. 5 Min." gives
        // [3, 4, 5], while a bare "12" with nothing after it gives no number and null.
        Pattern r = Pattern.compile("(\\d+)[^\\d]+");
        Matcher m = r.matcher(timeString);
        List<Integer> numbers = new ArrayList<>();
        while (m.find()) {
            numbers.add(Integer.parseInt(m.group(1)));
        }
        int days, hours, minutes;
        // The count of numbers decides their meaning. [45] is 45 minutes, [4, 5] is 4 hours 5
        // minutes, [3, 4, 5] is 3 days 4 hours 5 minutes, and four or more give null.
        switch (numbers.size()) {
            case 1:
                days = 0;
                hours = 0;
                minutes = numbers.get(0);
                break;
            case 2:
                days = 0;
                hours = numbers.get(0);
                minutes = numbers.get(1);
                break;
            case 3:
                days = numbers.get(0);
                hours = numbers.get(1);
                minutes = numbers.get(2);
                break;
            default:
                return null;
        }
        Period period = new Period(0, 0, 0, days, hours, minutes, 0, 0);
        DateTime now = DateTime.now();
        // The period is added to the current time in the default time zone and the time of day is
        // dropped, so a few remaining hours late in the day give the next day's date.
        return now.plus(period).toLocalDate();
    }

    /**
     * Parse current reservations and add them to the given list
     * @param reserved list of reserved items
     * @param doc Document
     */
    private List<ReservedItem> parseReservations(List<ReservedItem> reserved, Document doc) {
        // The same three layouts as parseLent are checked in the same order: cards, tabbed rows,
        // then the oldest .reservelist entries.
        ArrayList<Element> rows = doc.select(".tab-content-1 .result-list .list-item");
        ArrayList<Element> cards = doc.select(".reservations [test-id=mediaCard]");
        if (cards.size() > 0) {
            DateTimeFormatter dtfOut = DateTimeFormat.forPattern("dd.MM.yyyy").withLocale(Locale.GERMAN);
            for (Element row : cards) {
                ReservedItem item = new ReservedItem();
                Elements author = row.select("[test-id=cardAuthor] a");
                if (author.size() > 0) {
                    item.setAuthor(author.first().text());
                }
                Elements title = row.select("[test-id=cardTitle]");
                if (title.size() > 0) {
                    item.setTitle(title.text());
                }
                Elements date = row.select("[test-id=cardActivationDate] span");
                if (date.size() > 0) {
                    try {
                        // The activation date is read as dd.MM.yyyy. An unparsable or empty value
                        // leaves the ready date unset.
                        item.setReadyDate(dtfOut.parseLocalDateTime(date.last().text()).toLocalDate());
                    } catch (IllegalArgumentException e) {
                        // Wrong date or no date provided do nothing
                    }
                }
                // The cancel link, when exactly one exists, becomes cancel data that cancel()
                // follows later.
                if (row.select("a[test-id=buttonDeleteReservation]").size() == 1) {
                    item.setCancelData(row.select("a[test-id=buttonDeleteReservation]").first().absUrl("href"));
                }
                if (row.select("a[title~=ausleihen]").size() == 1) {
                    // A lend link means the reservation can be picked up now. It is stored as
                    // booking data and the ready date becomes today, replacing any activation
                    // date.
                    item.setBookingData(row.select("a[title~=ausleihen]").first().absUrl("href"));
                    item.setReadyDate(LocalDate.now());
                }
                parseCoverAndMediatype(row, item);
                item.setBranch("Onleihe");
                reserved.add(item);
            }
        } else if (rows.size() > 0) {
            for (Element row : rows) {
                ReservedItem item = new ReservedItem();
                Elements info = row.select(".article-info-top div, .download-entry div");
                for (Element info_row : info) {
                    if (info_row.select("span.label").size() == 0) {
                        continue;
                    }
                    String type = info_row.className();
                    info_row.select("span.label, .hidden").remove();
                    String value = info_row.text().trim();
                    switch (type) {
                        case "title-name":
                            item.setTitle(value);
                            break;
                        case "subtitle":
                            item.setTitle(item.getTitle() + " – " + value);
                            break;
                        // The status text is taken as shown on the page.
                        case "reserve-status":
                            item.setStatus(value);
                            break;
                        case "author":
                            item.setAuthor(value);
                            break;
                        case "reserve-avail-date":
                            //Format: 02-09-2021, 12:21
                            DateTimeFormatter fmt = DateTimeFormat.forPattern("dd-MM-yyyy, HH:mm");

                            try {
                                item.setReadyDate(fmt.parseLocalDateTime(value).toLocalDate());
                            } catch (IllegalArgumentException e) {
                                // Wrong date or no date provided do nothing
                            }
                            break;
                    }
                }
                parseCoverAndMediatype(row, item);
                item.setBranch("Onleihe");
                // Cancel and booking data are set only when exactly one matching link exists.
                if (row.select("a.delete").size() == 1) {
                    item.setCancelData(row.select("a.delete").first().absUrl("href"));
                }
                if (row.select("a[title~=ausleihen]").size() == 1) {
                    item.setBookingData(row.select("a[title~=ausleihen]").first().absUrl("href"));
                    item.setReadyDate(LocalDate.now());
                }
                reserved.add(item);
            }
        } else {
            for (Element row : doc.select(".reservelist ul li")) {
                ReservedItem item = new ReservedItem();
                if (row.select("h4").size() == 1) {
                    item.setTitle(row.select("h4").first().ownText().trim());
                } else if (row.select("h3").size() == 1) {
                    item.setTitle(row.select("h3").text().trim());
                }
                // The oldest layout supplies only author and status. A ready date is set only when
                // a lend link is present.
                Elements info = row.select(".content-box .m-row");
                for (Element info_row : info) {
                    String desc = info_row.select(".item-1").text().trim();
                    String info_text = info_row.select(".item-2").text().trim();
                    if ("Autor:".equals(desc)) {
                        item.setAuthor(info_text);
                    } else if ("Status:".equals(desc)) {
                        item.setStatus(info_text);
                    }
                }
                item.setBranch("Onleihe");
                // Links are searched inside the .l-row action bar, and each is used only when
                // exactly one matches.
                if (row.select(".l-row a.anchor[title~=Entfernen]").size() == 1) {
                    item.setCancelData(row.select(".l-row a.anchor[title~=Entfernen]").first().absUrl("href"));
                }
                if (row.select(".l-row a.anchor[title~=ausleihen]").size() == 1) {
                    item.setBookingData(row.select(".l-row a.anchor[title~=ausleihen]").first().absUrl("href"));
                    item.setReadyDate(LocalDate.now());
                }
                reserved.add(item);
            }
        }
        return reserved;
    }

    /**
     * Sets the cover and, if not yet known, the media type of an account item from its card.
     * @param row element of the account item
     * @param item account item to fill
     */
    private void parseCoverAndMediatype(Element row, AccountItem item) {
        if (row.select(".cover-img, [test-id=cardImage]").size() > 0) {
            // attr("src") on the selection returns the value from the first matching element that
            // has it.
            item.setCover(
                    row.select(".cover-img, [test-id=cardImage]").attr("src"));
        }
        // A media type already set, for example from the software name in parseLent, is kept.
        if (item.getMediaType() == null) {
            Element mediatype =
                    row.select("svg.icon:not(.ic_star), .media-type .svg-icon").first();
            if (mediatype != null) {
                // Each class other than "svg-icon" and "icon" is mapped, and the last one wins.
                // For "svg-icon ic_ebook" the type is EBOOK, while a trailing unknown class gives
                // UNKNOWN.
                String[] classes = mediatype.classNames().toArray(new String[0]);
                for (String c : classes) {
                    if (!c.equals("svg-icon") && !c.equals("icon")) {
                        item.setMediaType(getMediaType(c));
                    }
                }
            }
        }
    }

    /**
     * Logs in if necessary and returns the download URL.
     * @param account object reference
     * @param media url
     * @param useraction step of the download process
     * @param meta data from the previous step
     * @return
     */
    @Override
    public DownloadResult downloadItem(Account account, String media, int useraction, String meta) {
        // Login makes the session cookies available for the download link. Its errors are only
        // printed, and the URL is returned as given whatever the login outcome.
        if (sid == null) {
            try {
                login(account);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OpacApi.OpacErrorException e) {
                e.printStackTrace();
            }
        }

        return DownloadResult.successFromUrl(media);
    }

    @Override
    public Set<String> getSupportedLanguages() throws IOException {
        // Languages, search, paging, filtering, account checks, volume search and search fields
        // are all handled by the wrapped API alone.
        return _super.getSupportedLanguages();
    }

    @Override
    public void setLanguage(String language) {
        _super.setLanguage(language);
    }

    @Override
    public void start() throws IOException, NotReachableException {
        _super.start();
    }

    @Override
    public SearchRequestResult search(List<SearchQuery> query)
            throws IOException, NotReachableException, OpacApi.OpacErrorException, JSONException {
        // A search returns the catalogue's result list. Onleihe data is added only when a single
        // item is opened through getResult or getResultById.
        return _super.search(query);
    }

    @Override
    public SearchRequestResult searchGetPage(int page)
            throws IOException, NotReachableException, OpacApi.OpacErrorException, JSONException {
        return _super.searchGetPage(page);
    }

    @Override
    public SearchRequestResult filterResults(Filter filter, Filter.Option option)
            throws IOException, NotReachableException, OpacApi.OpacErrorException {
        return _super.filterResults(filter, option);
    }

    @Override
    public void checkAccountData(Account account) throws IOException, JSONException, OpacApi.OpacErrorException {
        _super.checkAccountData(account);
    }

    @Override
    public SearchRequestResult volumeSearch(Map<String, String> query) throws IOException, OpacApi.OpacErrorException {
        return _super.volumeSearch(query);
    }

    @Override
    public List<SearchField> getSearchFields() throws NotReachableException, IOException, OpacApi.OpacErrorException, JSONException {
        return _super.getSearchFields();
    }
}
