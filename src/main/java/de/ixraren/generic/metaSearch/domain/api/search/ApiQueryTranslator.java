/*
 * Maps a library-independent search query onto the search fields that a particular library's form
 * offers. translateQuery resets the per-call state and then walks the query. Non-year entries are
 * mapped by meaning, with a fallback between FREE and TITLE. YEAR entries are held until both
 * bounds are seen and are then added as a pair. Entries that cannot be mapped are dropped and
 * clear a flag that couldTranslateAllFields reports, so that getter only means something after
 * translateQuery. The instance keeps state across calls, so one translator handles one query at a
 * time.
 */
package de.ixraren.generic.metaSearch.domain.api.search;

import de.weltevan.opacclient.searchfields.SearchField;
import de.weltevan.opacclient.searchfields.SearchQuery;
import de.ixraren.generic.metaSearch.common.helper.LogHelper;
import de.ixraren.generic.metaSearch.domain.di.DependencyProvider;
import de.ixraren.generic.metaSearch.domain.searchForm.SingleApiSearchForm;
import de.ixraren.generic.metaSearch.domain.searchForm.YearSearchFields;

import java.util.ArrayList;
import java.util.List;

public class ApiQueryTranslator {

    private String libraryIdent;

    /**
     * Cleared by resetTranslation, so only the year bounds of the current query are paired.
     */
    private SearchQuery yearFromQuery = null;
    private SearchQuery yearToQuery = null;

    private List<SearchQuery> genericQuery;
    private List<SearchQuery> translatedQueryForLibrary;
    /**
     * Meanings already emitted, recorded under the entry's own meaning even when a fallback field
     * was used. The fallbacks consult this list, so they only see entries that came earlier in the
     * query.
     */
    private List<SearchField.Meaning> alreadyTranslatedMeanings;
    private SingleApiSearchForm searchFormForLibrary;
    /**
     * Starts true on each reset and is set false when a field has no mapping or the form does not
     * support year ranges.
     */
    private boolean couldTranslateAllField;

    public ApiQueryTranslator(String libraryIdent) {
        this.libraryIdent = libraryIdent;

        // May be null for a library without a known form; translateQuery then passes queries
        // through untouched.
        this.searchFormForLibrary = DependencyProvider.provideSearchFormRepository().getSearchForm(libraryIdent);
    }

    private List<SearchQuery> createTranslation() {
        for (SearchQuery field : genericQuery) {
            translateAndAddField(field);
        }

        return translatedQueryForLibrary;
    }

    private SearchField getTranslatedSearchField(SearchField.Meaning meaning) {
        SearchField translatedField = searchFormForLibrary.getApiSearchFieldByMeaning(meaning);

        if (translatedField != null) {
            return translatedField;
        }

        return tryFallback(meaning);
    }

    private void processNormalField(SearchQuery searchQuery) {
        SearchField.Meaning meaning = searchQuery.getSearchField().getMeaning();
        SearchField searchField = getTranslatedSearchField(meaning);

        // The entry is left out of the translation rather than failing the whole query.
        if (searchField == null) {
            couldTranslateAllField = false;
            return;
        }

        SearchQuery translatedQuery = new SearchQuery(searchField, searchQuery.getValue());
        translatedQueryForLibrary.add(translatedQuery);
        alreadyTranslatedMeanings.add(meaning);
    }

    private void processYearField(SearchQuery searchQuery) {
        saveYearQuery(searchQuery);

        // The pair is emitted only when the second bound arrives, in whichever order the two
        // bounds come.
        if (yearFromAndToAvailable()) {
            translateYearRange();
        }
    }

    private void resetTranslation() {
        translatedQueryForLibrary = new ArrayList<>();
        alreadyTranslatedMeanings = new ArrayList<>();
        yearFromQuery = null;
        yearToQuery = null;
        couldTranslateAllField = true;
    }

    private void saveYearQuery(SearchQuery searchQuery) {
        if (isYearFrom(searchQuery)) {
            this.yearFromQuery = searchQuery;
        } else {
            yearToQuery = searchQuery;
        }
    }

    private void translateAndAddField(SearchQuery searchQuery) {
        if (searchQuery.getSearchField().getMeaning() == SearchField.Meaning.YEAR) {
            processYearField(searchQuery);
        } else {
            processNormalField(searchQuery);
        }
    }

    private void translateYearRange() {
        // Both values come from the stored queries. If the form has no year fields, the range is
        // dropped and the flag is cleared.
        if (searchFormForLibrary.supportsYearSearchFields()) {
            YearSearchFields yearSearchFields = searchFormForLibrary.getYearSearchFields();

            SearchQuery yearFromTranslatedQuery = new SearchQuery(yearSearchFields.getFrom(), yearFromQuery.getValue());
            SearchQuery yearToTranslatedQuery = new SearchQuery(yearSearchFields.getTo(), yearToQuery.getValue());

            translatedQueryForLibrary.add(yearFromTranslatedQuery);
            translatedQueryForLibrary.add(yearToTranslatedQuery);

            alreadyTranslatedMeanings.add(SearchField.Meaning.YEAR);
        } else {
            couldTranslateAllField = false;
        }
    }

    private SearchField tryFallback(SearchField.Meaning meaning) {
        // FREE is tried against TITLE, and TITLE against FREE. Each helper returns null for any
        // other meaning, so at most one of them can match.
        SearchField fallbackResultFreeToTitle = tryFallbackFreeToTitle(meaning);
        if (fallbackResultFreeToTitle != null) {
            LogHelper.log(libraryIdent + ": Fallback FREE->TITLE");
            return fallbackResultFreeToTitle;
        }

        SearchField fallbackResultTitleToFree = tryFallbackTitleToFree(meaning);
        if (fallbackResultTitleToFree != null) {
            LogHelper.log(libraryIdent + ": Fallback TITLE->FREE");
            return fallbackResultTitleToFree;
        }

        return null;
    }

    private SearchField tryFallbackFreeToTitle(SearchField.Meaning meaning) {
        if (meaning != SearchField.Meaning.FREE) {
            return null;
        }

        // Skipped once a TITLE field was translated, keeping the fallback from adding a second
        // TITLE field.
        if (alreadyTranslatedMeanings.contains(SearchField.Meaning.TITLE)) {
            return null;
        }

        return searchFormForLibrary.getApiSearchFieldByMeaning(SearchField.Meaning.TITLE);
    }

    /**
     * Mirror of the FREE-to-TITLE case. Example: the query [FREE a, TITLE b] on a form without
     * TITLE maps FREE directly, so TITLE is blocked here and dropped, which clears the flag.
     */
    private SearchField tryFallbackTitleToFree(SearchField.Meaning meaning) {
        if (meaning != SearchField.Meaning.TITLE) {
            return null;
        }

        if (alreadyTranslatedMeanings.contains(SearchField.Meaning.FREE)) {
            return null;
        }

        return searchFormForLibrary.getApiSearchFieldByMeaning(SearchField.Meaning.FREE);
    }

    public List<SearchQuery> translateQuery(List<SearchQuery> query) {
        this.genericQuery = query;
        resetTranslation();

        // Without a form, the input list itself is returned and the flag stays true from the
        // reset.
        return searchFormForLibrary != null
            ? createTranslation()
            : query;
    }

    // Helper

    private boolean isYearFrom(SearchQuery searchQuery) {
        return YearSearchFields.isSearchField_YearFrom(searchQuery.getSearchField());
    }

    private boolean yearFromAndToAvailable() {
        return yearFromQuery != null && yearToQuery != null;
    }

    public boolean couldTranslateAllFields() {
        return couldTranslateAllField;
    }
}
