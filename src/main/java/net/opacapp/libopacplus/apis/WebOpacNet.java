/*
 * Adds result filters and a hidden new-acquisitions dropdown to the inherited scraper of the same
 * name, with data from JSON endpoints. search stores the last query and attaches the filters
 * returned for it. filterResults keeps at most one chosen option per filter and runs the stored
 * query again with one extra query per chosen option. It places those applied options in front of
 * the freshly loaded filters. A "_newAcq" selection is turned into a quick-search query with
 * filter data.
 */
package net.opacapp.libopacplus.apis;

import de.weltevan.opacclient.apis.OpacApi;
import de.weltevan.opacclient.objects.Filter;
import de.weltevan.opacclient.objects.SearchRequestResult;
import de.weltevan.opacclient.searchfields.DropdownSearchField;
import de.weltevan.opacclient.searchfields.SearchField;
import de.weltevan.opacclient.searchfields.SearchQuery;
import de.weltevan.opacclient.searchfields.TextSearchField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebOpacNet extends de.weltevan.opacclient.apis.WebOpacNet {

    /**
     * Set by each normal search; filterResults builds on it, so search must run before filtering.
     */
    private List<SearchQuery> lastQuery = null;
    /**
     * Maps each active filter to its chosen option; filterResults toggles it and each normal
     * search clears it.
     */
    private HashMap<Filter, Filter.Option> currentFilters;

    @Override
    public int getSupportFlags() {
        return super.getSupportFlags() | 4;
    }

    @Override
    public SearchRequestResult search(List<SearchQuery> query)
            throws IOException, OpacApi.OpacErrorException, JSONException {
        for (SearchQuery item : query) {
            // Rewrites the selection as a QS query flagged as a filter and recurses. The new list
            // has no "_newAcq" key, so the recursion takes the normal path.
            if (item.getKey().equals("_newAcq")) {
                List<SearchQuery> searchQueries = new ArrayList<>();
                SearchField sf = new TextSearchField();
                sf.setId("QS");
                sf.setData(new JSONObject("{\"filter\":\"true\"}"));
                searchQueries.add(new SearchQuery(sf, item.getValue()));
                return search(searchQueries);
            }
        }

        // Search as normal.
        currentFilters = null;
        lastQuery = query;
        SearchRequestResult result = super.search(query);
        result.setFilters(loadFilters(query));
        return result;
    }

    @Override
    public SearchRequestResult filterResults(Filter filter, Filter.Option option)
            throws IOException, OpacApi.OpacErrorException {
        try {
            if (currentFilters == null) {
                currentFilters = new HashMap<>();
            }
            // Toggles by filter alone: if the filter is already active it is removed, whatever
            // option was passed, so picking a second option of an active filter clears it instead
            // of switching.
            if (currentFilters.containsKey(filter)) {
                currentFilters.remove(filter);
            } else {
                currentFilters.put(filter, option);
            }

            // Copies lastQuery, so the stored query is not extended by the filter queries.
            List<SearchQuery> searchQueries = new ArrayList<>(lastQuery);
            for (Map.Entry<Filter, Filter.Option> filterOption : currentFilters.entrySet()) {
                SearchField searchField = new TextSearchField();
                searchField.setId(filterOption.getKey().getIdentifier());
                searchField.setData(new JSONObject("{\"filter\":\"true\"}"));
                searchQueries.add(new SearchQuery(searchField,
                        filterOption.getValue().getIdentifier()));
            }
            // Calls the parent directly, so lastQuery and currentFilters are not reset as they
            // would be by this class's search.
            SearchRequestResult searchRequestResult = super.search(searchQueries);
            List<Filter> newFilters = loadFilters(searchQueries);
            // Each active filter is rebuilt with one applied option and inserted at index 0, so
            // later map entries end up before earlier ones.
            for (Map.Entry<Filter, Filter.Option> entry : currentFilters.entrySet()) {
                Filter newFilter = new Filter();
                newFilter.setLabel(entry.getKey().getLabel());
                newFilter.setIdentifier(entry.getKey().getIdentifier());
                ArrayList<Filter.Option> options = new ArrayList<>();
                Filter.Option newOption = newFilter.new Option();
                newOption.setApplied(true);
                newOption.setIdentifier(entry.getValue().getIdentifier());
                newOption.setLabel(entry.getValue().getLabel());
                options.add(newOption);
                newFilter.setOptions(options);
                newFilters.add(0, newFilter);
            }
            searchRequestResult.setFilters(newFilters);
            return searchRequestResult;
        } catch (JSONException e) {
            // JSON errors are rethrown wrapped in an IOException.
            throw new IOException(e);
        }
    }

    private List<Filter> loadFilters(List<SearchQuery> queries)
            throws JSONException, IOException, OpacApi.OpacErrorException {
        // The restrictions request uses a query string built by buildParams from the same queries
        // that produced the results.
        String html =
                httpGet(opac_url + "/de/mobile/GetRestrictions.ashx?" + buildParams(queries, 1),
                        getDefaultEncoding());
        JSONObject json = new JSONObject(html);
        // Without restriction containers there are no filters
        List<Filter> newFilters = new ArrayList<>();
        JSONArray restrictions = json.optJSONArray("restrcontainers");
        if (restrictions == null) {
            return newFilters;
        }
        for (int i = 0; i < restrictions.length(); i++) {
            JSONObject itemo = restrictions.getJSONObject(i);
            Filter filter = new Filter();
            filter.setIdentifier(itemo.getString("querytyp"));
            filter.setLabel(itemo.getString("kopf"));
            List<Filter.Option> options = new ArrayList<>();
            JSONArray restrs = itemo.getJSONArray("restrictions");
            for (int j = 0; j < restrs.length(); j++) {
                JSONObject itemo2 = restrs.getJSONObject(j);
                Filter.Option option = filter.new Option(itemo2.getString("bez"),
                        itemo2.getString("id"));
                // The count arrives as a JSON string and is parsed to an int; a non-numeric value
                // throws NumberFormatException.
                option.setResults_expected(Integer.parseInt(itemo2.getString("anzahl")));
                options.add(option);
            }
            filter.setOptions(options);
            newFilters.add(filter);
        }

        return newFilters;
    }

    @Override
    public List<SearchField> parseSearchFields() throws IOException, JSONException {
        List<SearchField> fields = super.parseSearchFields();

        // Each quicklist's id becomes an option value, and search later sends that value as a QS
        // query.
        String html = httpGet(opac_url + "/de/mobile/Lists.ashx", getDefaultEncoding());
        JSONObject lists = new JSONObject(html);

        JSONArray quicklists = lists.getJSONArray("quicklists");

        List<DropdownSearchField.Option> values = new ArrayList<>();
        for (int i = 0; i < quicklists.length(); i++) {
            JSONObject quicklist = quicklists.getJSONObject(i);
            values.add(new DropdownSearchField.Option(quicklist.getString("id"),
                    quicklist.getString("name")));
        }

        DropdownSearchField newAcqField = new DropdownSearchField("_newAcq", "Neuerwerbungen",
                false, values);
        // Hidden, so only code that knows the "_newAcq" key uses it.
        newAcqField.setVisible(false);
        fields.add(newAcqField);

        return fields;
    }
}
