package de.weltevan.opacclient.objects;

import java.util.List;

/**
 * One page of search results, with the total number of results and the page's index (from 1).
 */
public class SearchRequestResult {

    private final List<SearchResult> results;
    private final int total_result_count;
    private final int page_index;
    private final int page_count;
    /**
     * Neither constructor sets it, so getFilters returns null until setFilters is called.
     */
    private List<Filter> filters;

    public SearchRequestResult(List<SearchResult> results, int total_result_count,
                               int page_index) {
        // The three-argument form records page_count 0, meaning the number of pages is not known.
        this(results, total_result_count, page_index, 0);
    }

    /**
     * @param page_count the number of pages, 0 when it is not known
     */
    public SearchRequestResult(List<SearchResult> results, int total_result_count,
                               int page_index, int page_count) {
        this.results = results;
        this.total_result_count = total_result_count;
        this.page_index = page_index;
        this.page_count = page_count;
    }

    public List<SearchResult> getResults() {
        return results;
    }

    public int getTotal_result_count() {
        return total_result_count;
    }

    public int getPage_index() {
        return page_index;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public void setFilters(List<Filter> filters) {
        this.filters = filters;
    }
}
