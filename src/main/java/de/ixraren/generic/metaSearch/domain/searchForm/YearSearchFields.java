/*
 * Holds the from and to year fields of one form, classified by id. An id containing from or von,
 * in any case, fills the from slot; any other field replaces the to field. Year search counts as
 * supported once a from field is present, whether or not a to field was added.
 */
package de.ixraren.generic.metaSearch.domain.searchForm;

import de.weltevan.opacclient.searchfields.SearchField;

public class YearSearchFields {
    private SearchField yearFrom;
    private SearchField yearTo;

    public void add(SearchField searchField) {
        if (isSearchField_YearFrom(searchField)) {
            this.yearFrom = searchField;
        } else {
            this.yearTo = searchField;
        }
    }

    public static boolean isSearchField_YearFrom(SearchField searchField) {
        return searchField.getId().toLowerCase().contains("from") || searchField.getId().toLowerCase().contains("von");
    }

    public SearchField getFrom() {
        return yearFrom;
    }

    public SearchField getTo() {
        return yearTo;
    }

    public boolean isSupported() {
        return this.yearFrom != null;
    }
}
