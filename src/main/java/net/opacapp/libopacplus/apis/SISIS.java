/*
 * Extends the inherited scraper of the same name with result filters and a hidden list of new
 * acquisitions. parse_search parses the result HTML a second time to build filters from facet list
 * items. Each option identifier is the query string of a refineSearch.do link, and filterResults
 * appends it to that path again. getSearchFields reads showAcqList links from the actual.do page
 * into a hidden "_newAcq" dropdown, and search requests showList.do with the chosen query string.
 */
package net.opacapp.libopacplus.apis;

import de.weltevan.opacclient.apis.OpacApi;
import de.weltevan.opacclient.networking.NotReachableException;
import de.weltevan.opacclient.objects.Filter;
import de.weltevan.opacclient.objects.SearchRequestResult;
import de.weltevan.opacclient.searchfields.DropdownSearchField;
import de.weltevan.opacclient.searchfields.SearchField;
import de.weltevan.opacclient.searchfields.SearchQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class SISIS extends de.weltevan.opacclient.apis.SISIS {

    @Override
    public int getSupportFlags() {
        // Combines one extra flag bit with the parent's flags.
        return super.getSupportFlags() | 4;
    }

    @Override
    public SearchRequestResult filterResults(Filter filter, Filter.Option option)
            throws IOException, NotReachableException, OpacApi.OpacErrorException {
        if (!initialised) {
            start();
        }

        // The identifier is the query string taken from a refineSearch.do link, so this request
        // rebuilds that link against opac_url.
        String html = httpGet(opac_url + "/refineSearch.do?" + option.getIdentifier(),
                "UTF-8");
        return parse_search_wrapped(html, 1);
    }

    @Override
    public SearchRequestResult search(List<SearchQuery> queries)
            throws IOException, NotReachableException, OpacApi.OpacErrorException, JSONException {
        // If there is a url item in the quick search, just download the given url
        for (SearchQuery item : queries) {
            if (item.getKey().equals("_newAcq")) {
                // Calls start() every time here, unlike filterResults, which calls it only when
                // not yet initialised.
                start();
                // Spaces in the stored query string are encoded as %20 because the value is placed
                // into the URL as it is.
                String html = httpGet(opac_url + "/showList.do?" + item.getValue()
                                                                       .replace(" ", "%20"),
                        "utf-8");
                return parse_search_wrapped(html, 1);
            }
        }

        // Search as normal.
        return super.search(queries);
    }

    @Override
    public List<SearchField> getSearchFields()
            throws IOException, JSONException, OpacApi.OpacErrorException {
        List<SearchField> fields = super.getSearchFields();

        List<DropdownSearchField.Option> values = new ArrayList<>();
        // Url zur Liste mit Neuerwerbungen
        String actUrl = opac_url + "/actual.do?methodToCall=show";
        // The acquisitions page is fetched on every call, and any failure propagates to the
        // caller.
        String html = httpGet(actUrl, "utf-8");
        Document doc = Jsoup.parse(html);
        doc.setBaseUri(opac_url);

        // Parse a list of new media acquisitions and present it in a dropdown
        for (Element atag : doc.getElementsByTag("a")) {
            Map<String, String> params = getQueryParamsFirst(atag.absUrl("href"));

            String name = atag.text().trim();
            // Only links whose methodToCall parameter is showAcqList become options; names of two
            // characters or fewer are skipped as well.
            if (params.get("methodToCall") == null ||
                    !params.get("methodToCall").equals("showAcqList")) {
                continue;
            }

            if (name.length() <= 2) {
                continue;
            }
            // Stores only the query string, so search can append it to showList.do.
            values.add(new DropdownSearchField.Option(
                    getQuery(atag.absUrl("href")), name));
        }

        DropdownSearchField field = new DropdownSearchField("_newAcq", "Neuerwerbungen", false,
                values);
        field.setVisible(false);
        fields.add(field);

        return fields;
    }

    /**
     * Returns everything after the first "?", or an empty string when there is none. For example
     * "x?a=1?b" gives "a=1?b".
     */
    private static String getQuery(String url) {
        String[] urlParts = url.split("\\?", 2);
        if (urlParts.length > 1) {
            return urlParts[1];
        } else {
            return "";
        }
    }

    @Override
    public SearchRequestResult parse_search(String html, int page)
            throws OpacApi.OpacErrorException, SingleResultFound, IOException {
        SearchRequestResult result = super.parse_search(html, page);

        // The same HTML is parsed again to read the facets. opac_url as base URI lets abs:href
        // resolve relative links.
        Document doc = Jsoup.parse(html);
        doc.setBaseUri(opac_url);

        ArrayList<Element> elements = doc
                .select(".box1 li.c11, .facets-tree li.c11");
        if (elements.size() > 0) {
            List<Filter> filters = new ArrayList<>();

            for (Element e : elements) {
                Filter filter = new Filter();
                List<Filter.Option> options = new ArrayList<>();

                // With no text of its own, the label is the button text with svg icons removed,
                // else the first strong element's text; otherwise the element's own text.
                if (e.ownText().trim().equals("") && e.select("button").size() > 0) {
                    Element button = e.select("button").first();
                    button.select("svg").remove();
                    filter.setLabel(button.text().trim());
                } else if (e.ownText().trim().equals("") && e.select("strong").size() > 0) {
                    filter.setLabel(e.select("strong").first().text().trim());
                } else {
                    filter.setLabel(e.ownText().trim());
                }

                // When the first child is a link, its methodToCall must be "close" or the whole
                // facet is skipped, and its id parameter becomes the filter identifier. Facets
                // without a leading link get no identifier.
                if (e.child(0).tagName().equals("a")) {
                    Map<String, String> params = getQueryParamsFirst(e.child(0).attr("abs:href"));
                    if (!params.get("methodToCall").equals("close")) {
                        continue;
                    }
                    filter.setIdentifier(params.get("id"));
                }

                for (Element li : e.select("ul li")) {
                    Element a = li.select("a").first();
                    Filter.Option option = filter.new Option();
                    option.setLabel(a.text().trim());
                    String href = a.attr("abs:href");
                    String formattedHref = cleanUrl(href);
                    // Links that do not lead to refineSearch.do are skipped.
                    if (!formattedHref.contains("refineSearch.do")) {
                        continue;
                    }
                    String query = formattedHref.split("\\?")[1];
                    Map<String, String> params = getQueryParamsFirst(href);
                    // showNext links are load-more options, and removeFilter links mark options
                    // already applied.
                    option.setLoadnext(params.get("methodToCall").equals("showNext"));
                    if (params.get("methodToCall").equals("removeFilter")) {
                        option.setIdentifier(query);
                        option.setApplied(true);
                    } else {
                        option.setIdentifier(query);
                        if (!option.getLoadnext()) {
                            // Get expected count of results
                            try {
                                // Takes the count from a single badge, else from "(n)" in the
                                // item's own text, so "Books (12)" gives 12. Text without that
                                // pattern stays as it is, parsing fails, the stack trace is
                                // printed and no count is set.
                                if (li.select("span.badge").size() == 1) {
                                    option.setResults_expected(
                                            Integer.parseInt(li.select("span.badge").text()));
                                } else {
                                    option.setResults_expected(Integer.parseInt(li.ownText()
                                                                                  .replaceAll(
                                                                                          ".*\\(([0-9]+)\\).*",
                                                                                          "$1")));
                                }
                            } catch (NumberFormatException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                    options.add(option);
                }
                filter.setOptions(options);
                filters.add(filter);
            }

            result.setFilters(filters);
        }
        return result;

    }
}
