/*
 * Sorts one backend's search fields into those the meta search can use. YEAR fields go to a
 * YearSearchFields holder; fields whose meaning is in MultiApiSearchFormBuilder.supportedFields go
 * into a map keyed by meaning; all others are dropped. read must run before the getters return
 * anything.
 */
package de.ixraren.generic.metaSearch.domain.searchForm;

import de.weltevan.opacclient.searchfields.SearchField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleApiSearchForm {

    private Map<SearchField.Meaning, SearchField> usedFields = new HashMap<>();

    private YearSearchFields yearSearchFields = new YearSearchFields();

    /**
     * Returns null when read found no field with this meaning.
     */
    public SearchField getApiSearchFieldByMeaning(SearchField.Meaning meaning) {
        if (usedFields.containsKey(meaning)) {
            return usedFields.get(meaning);
        }

        return null;
    }

    /**
     * The map and the year holder are never cleared, so repeated calls add to what is already
     * there. When two fields share a meaning, the later one replaces the earlier.
     */
    public void read(List<SearchField> metaSearchFields) {
        for (final SearchField apiSearchField : metaSearchFields) {
            if (apiSearchField.getMeaning() == SearchField.Meaning.YEAR) {
                yearSearchFields.add(apiSearchField);
                continue;
            }

            if (isFieldSupportedForMetaSearch(apiSearchField)) {
                usedFields.put(apiSearchField.getMeaning(), apiSearchField);
            }
        }
    }

    private boolean isFieldSupportedForMetaSearch(SearchField apiSearchField) {
        return MultiApiSearchFormBuilder.supportedFields.contains(apiSearchField.getMeaning());
    }

    public YearSearchFields getYearSearchFields() {
        return yearSearchFields;
    }

    public boolean supportsYearSearchFields() {
        return yearSearchFields.isSupported();
    }
}
