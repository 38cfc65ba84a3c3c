package de.ixraren.generic.metaSearch.common.models;

import android.view.View;

import de.weltevan.opacclient.objects.SearchResult;

/**
 * A tap on a result row: its position, its result and its view.
 */
public class MetaSearchResultClick {

    private final int position;
    private final SearchResult searchResult;
    private final View itemView;

    /**
     * One per tap; SearchResultListActivity opens the detail of its result.
     */
    public MetaSearchResultClick(int position, SearchResult searchResult, View itemView) {
        this.position = position;
        this.searchResult = searchResult;
        this.itemView = itemView;
    }

    public SearchResult getSearchResult() {
        return searchResult;
    }
}
