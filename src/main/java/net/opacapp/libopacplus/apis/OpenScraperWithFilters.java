/*
 * Adds result filters, an extra item detail and a hidden list of new-acquisition searches to the
 * inherited account scraper. parse_search turns header elements in the result page's filter panel,
 * and the siblings after each header, into filters. filterResults edits the matching inputs in the
 * inherited searchResultDoc in place, posts its first form back, and parses the response with
 * parse_search again. Option identifiers containing "=" stand for a radio group; parseFilterOption
 * builds them and filterResults splits them. getSearchFields collects links that have a searchhash
 * parameter into a hidden "_newAcq" dropdown, and search fetches a chosen link's URL directly.
 */
package net.opacapp.libopacplus.apis;

import de.weltevan.opacclient.CoverDownloadStrategy;
import de.weltevan.opacclient.apis.OpacApi;
import de.weltevan.opacclient.apis.OpenAccountScraper;
import de.weltevan.opacclient.apis.OpenSearch;
import de.weltevan.opacclient.objects.Detail;
import de.weltevan.opacclient.objects.DetailedItem;
import de.weltevan.opacclient.objects.Filter;
import de.weltevan.opacclient.objects.SearchRequestResult;
import de.weltevan.opacclient.searchfields.DropdownSearchField;
import de.weltevan.opacclient.searchfields.SearchField;
import de.weltevan.opacclient.searchfields.SearchQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MultipartBody;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.FormElement;
import org.jsoup.select.Elements;

public class OpenScraperWithFilters extends OpenAccountScraper {

    public OpenScraperWithFilters(CoverDownloadStrategy coverDownloadStrategy) {
        super(coverDownloadStrategy);
    }

    @Override
    public int getSupportFlags() {
        // Combines two extra flag bits with the parent's flags; the bitwise OR keeps every
        // inherited bit.
        return super.getSupportFlags() | 4 | 0x20;
    }

    @Override
    protected DetailedItem parse_result(Document doc) {
        DetailedItem d = super.parse_result(doc);

        // The suffix selector matches any element whose id ends in "_ekzid"; the detail is added
        // only when one exists, and val() reads the first match.
        if (doc.select("[id$=_ekzid]").size() > 0) {
            d.addDetail(new Detail("_onleihe_id", doc.select("[id$=_ekzid]").val()));
        }

        return d;
    }

    @Override
    protected SearchRequestResult parse_search(Document doc, int page)
            throws OpacApi.OpacErrorException {
        SearchRequestResult result = super.parse_search(doc, page);

        // An empty result page gets no filters, and the parent's result is returned unchanged.
        if (result.getResults().size() == 0) {
            return result;
        }

        // Accepts both the facet panel and the searchfilter module markup; only the first match is
        // used. A page with neither has no filters.
        Element filters = doc
                .select("div[id$=facetPanel], div.oclc-searchmodule-searchfilter").first();
        if (filters == null) {
            return result;
        }

        List<Filter> list = new ArrayList<>();
        // Each header element starts one filter, and its text serves as both label and identifier.
        for (Element filterKategorie : filters
                .select("span.FacetFloatLeftHeader,span.oclc-searchmodule-searchfilter-header, h3.oclc-searchmodule-searchfilter-header")) {
            Filter filter = new Filter();
            filter.setLabel(filterKategorie.text());
            filter.setIdentifier(filterKategorie.text());
            List<Filter.Option> options = new ArrayList<>();
            // Options are the header's following siblings, up to the next element that has one of
            // the two header classes or the end of the parent.
            Element option = filterKategorie.nextElementSibling();
            while (option != null
                    && !option.hasClass("FacetFloatLeftHeader")
                    && !option.hasClass("oclc-searchmodule-searchfilter-header")) {
                // Screen-reader-only siblings are skipped without producing an option.
                if (option.hasClass("oclc-screen-reader-only")) {
                    option = option.nextElementSibling();
                    continue;
                }
                if (option.tagName().equals("span") ||
                        option.tagName().equals("div")) {
                    // A radio container holds several options separated by br tags, so its
                    // children are grouped at each br. For example input, label, br, input, label
                    // gives two groups and two options.
                    if (option.select("input[type=radio]").size() > 0) {
                        Elements elements = new Elements();

                        for (Element child : option.children()) {
                            if (child.tagName().equals("br")) {
                                options.add(parseFilterOption(filter, elements));
                                elements = new Elements();
                            } else {
                                elements.add(child);
                            }
                        }

                        // Adds the group after the last br, which no br closes.
                        if (elements.size() > 0) {
                            options.add(parseFilterOption(filter, elements));
                        }
                    } else {
                        // A container without radio buttons yields exactly one option from all of
                        // its children.
                        options.add(parseFilterOption(filter, option.children()));
                    }
                } else if (option.tagName().equals("input")) {
                    // A bare input becomes an option marked to load more, with its alt text as
                    // label and its name as identifier; filterResults posts such options without
                    // toggling any input.
                    String currentFilterLabel = option.attr("alt");
                    String currentFilterIdentifier = option.attr("name");
                    Filter.Option e = filter.new Option(currentFilterLabel,
                            currentFilterIdentifier);
                    e.setLoadnext(true);
                    options.add(e);
                }
                option = option.nextElementSibling();
            }
            filter.setOptions(options);
            list.add(filter);
        }
        result.setFilters(list);

        return result;
    }

    /**
     * Builds one option from a group of elements. The label comes from its label elements, the
     * count from a "Label (n)" suffix or else the first span, and applied from the input's checked
     * attribute. The group is expected to contain an input.
     */
    private Filter.Option parseFilterOption(Filter filter, Elements children) {
        String currentFilterLabel;
        String counterStr = null;
        int counter = 0;
        Element counterE;

        String label = children.select("label").text();
        // The first span's text is only the fallback source of the count, used when the label has
        // no "(n)" suffix.
        counterE = children.select("span").first();
        if (counterE != null) {
            counterStr = counterE.text();
        }

        Element input = children.select("input").first();
        String currentFilterIdentifier = input.attr("name");
        // This filter uses radio buttons, so the identifier also carries the selected value.
        if (input.attr("type").equals("radio")) {
            currentFilterIdentifier += "=" + input.attr("value");
        }

        // The pattern must match the whole label. For example "Books (12)" gives the label "Books"
        // and the count 12.
        Matcher matcher = labelPattern.matcher(label);
        if (matcher.matches()) {
            currentFilterLabel = matcher.group(1);
            counter = Integer.parseInt(matcher.group(2));
        } else {
            currentFilterLabel = label;
            if (counterStr != null && !counterStr.equals("")) {
                try {
                    // A span text of "(34)" becomes 34; text that is not a number leaves the count
                    // at 0.
                    counter = Integer
                            .parseInt(counterStr.replace("(", "").replace(")", "").trim());
                } catch (NumberFormatException e) {
                    // ignore
                }
            } else if (label.isEmpty()) {
                // With neither a label nor span text, the identifier is shown, e.g. "name=value"
                // for a radio option.
                currentFilterLabel = currentFilterIdentifier;
            }
        }
        Filter.Option e = filter.new Option(currentFilterLabel,
                currentFilterIdentifier);
        e.setResults_expected(counter);
        e.setApplied(input.hasAttr("checked"));
        return e;
    }

    @Override
    public SearchRequestResult filterResults(Filter filter, Filter.Option option)
            throws IOException, OpacApi.OpacErrorException {
        // Works on the inherited searchResultDoc and changes it in place, so toggled states carry
        // over to the next call on the same document.
        FormElement form = (FormElement) searchResultDoc.select("form").first();
        Elements others = null;
        Element active = null;
        // For example "grp=3" selects the input named grp whose value is 3, and every other input
        // named grp is collected in others.
        if (option.getIdentifier().contains("=")) {
            // Radio Button, that is, exactly one of the input fields shall be checked/selected.
            String[] parts = option.getIdentifier().split("=");
            active =
                    searchResultDoc.select("input[name=" + parts[0] + "][value=" + parts[1] + "]")
                                   .first();
            others = searchResultDoc.select("input[name=" + parts[0] + "]");
            others.remove(active);
        } else {
            active = searchResultDoc.select("input[name=" + option.getIdentifier() + "]").first();
        }
        // Load-more options are posted without changing any input.
        if (!option.getLoadnext()) {
            // Toggles the chosen input. Checking it also clears checked on the rest of its radio
            // group, so only one option of the group stays selected.
            if (active.hasAttr("checked")) {
                active.removeAttr("checked");
            } else {
                active.attr("checked", "on");
                if (others != null) {
                    others.removeAttr("checked");
                }
            }
        }
        // The post body is built from the edited form, with the option identifier sent as the
        // event target.
        MultipartBody.Builder body = OpenSearch.formData(form, null)
                                               .addFormDataPart("__EVENTTARGET",
                                                       option.getIdentifier())
                                               .addFormDataPart("__EVENTARGUMENT", "");

        // abs:action resolves the form action against the document's base URI.
        String actionUrl = form.attr("abs:action");

        String html = httpPost(actionUrl,
                body.build(),
                "UTF-8");

        Document doc = Jsoup.parse(html);
        // Setting the base URI lets relative links in the new page resolve during parsing.
        doc.setBaseUri(actionUrl);
        return parse_search(doc, 1);
    }

    @Override
    public List<SearchField> getSearchFields() throws IOException, JSONException,
            OpacApi.OpacErrorException {
        List<SearchField> searchFields = super.getSearchFields();

        List<DropdownSearchField.Option> values = new ArrayList<>();
        // Url zur Liste mit Neuerwerbungen
        if (data.getJSONObject("urls").has("new_acq")) {
            String newAcqListPath = "/" + data.getJSONObject("urls").getString("new_acq");
            String html = httpGet(opac_url + newAcqListPath, getDefaultEncoding());
            Document doc = Jsoup.parse(html);
            doc.setBaseUri(opac_url);
            // Liest die Bibliotheken und ihre Medienlisten aus
            if (doc.select(".Container-7").size() > 0) {
                for (Element servicePackage : doc.select(".Container-7")) {
                    if (servicePackage.select("span[id$=titleLabel]").size() > 0 &&
                            servicePackage.select("a[href*=searchhash]").size() > 0) {
                        // The heading option is added only when the block has both a title label
                        // and at least one searchhash link.
                        values.add(new DropdownSearchField.Option("", "<b>" + servicePackage
                                .select(".dnntitle")
                                .text().trim() + "</b>"));
                    }
                    for (Element atag : servicePackage.select("a")) {
                        Map<String, String> params = getQueryParamsFirst(atag.absUrl("href"));
                        String name = atag.text().trim();

                        // Only links with 'searchhash' parameters are relevant
                        if (params.get("searchhash") == null) {
                            continue;
                        }
                        // Skip too short titles
                        if (name.length() <= 2) {
                            continue;
                        }

                        // Append link to values
                        values.add(new DropdownSearchField.Option(atag.absUrl("href"), name));
                    }
                }
            } else {
                for (Element atag : doc.getElementsByTag("a")) {
                    Map<String, String> params = getQueryParamsFirst(atag.absUrl("href"));
                    String name = atag.text().trim();

                    // Only links with 'searchhash' parameters are relevant
                    if (params.get("searchhash") == null) {
                        continue;
                    }
                    // Skip too short titles
                    if (name.length() <= 2) {
                        continue;
                    }

                    // Names containing "..." are replaced by the .dnntitle text of the link's
                    // great-grandparent, but only when that element has the Container-9 class and
                    // such a title.
                    if (name.contains("...")) {
                        if (atag.parent().parent().parent().hasClass("Container-9") &&
                                atag.parent().parent().parent().select(".dnntitle").size() > 0) {
                            name = atag.parent().parent().parent().select(".dnntitle").text();
                        }
                    }

                    // Append link to values
                    values.add(new DropdownSearchField.Option(atag.absUrl("href"), name));
                }
            }

            // The field is hidden, yet search recognises its key and loads the chosen URL.
            DropdownSearchField field = new DropdownSearchField("_newAcq", "Neuerwerbungen", false,
                    values);
            field.setVisible(false);
            searchFields.add(field);
        }
        return searchFields;
    }

    @Override
    public SearchRequestResult search(List<SearchQuery> query)
            throws IOException, JSONException, OpacApi.OpacErrorException {
        // If there is a url item in the quick/new_acq search, just download the given url
        for (SearchQuery item : query) {
            // The value of a "_newAcq" query is an absolute URL from the dropdown. The scraper is
            // started first if it has not been initialised yet.
            if (item.getKey().equals("_newAcq")) {
                if (!initialised) {
                    start();
                }
                String html = httpGet(item.getValue(), getDefaultEncoding());
                Document doc = Jsoup.parse(html);
                doc.setBaseUri(item.getValue());
                return parse_search(doc, 1);
            }
        }

        // Search as normal.
        return super.search(query);
    }

    /**
     * Captures the text before a final " (digits)" and the digits themselves; the first group is
     * greedy, so "A (1) (2)" gives "A (1)" and 2.
     */
    private static Pattern labelPattern = Pattern.compile("(.*) \\((\\d+)\\)");
}
