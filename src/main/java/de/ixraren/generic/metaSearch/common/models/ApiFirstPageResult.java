/*
 * One library's first result page of a meta search. Instances come only from Builder, because the
 * constructor is private. The builder sets fields on one object, and build returns that same
 * object. resultState is whatever the builder's user set; nothing here derives it from the count
 * or the error message.
 */
package de.ixraren.generic.metaSearch.common.models;

import de.weltevan.opacclient.objects.Library;
import de.weltevan.opacclient.objects.SearchRequestResult;
import de.weltevan.opacclient.objects.SearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * One library's first result page of a meta search, with how it ended.
 */
public class ApiFirstPageResult {

    /**
     * HAS_RESULTS, NO_RESULTS or ERROR, as chosen by the code that builds the result.
     */
    public enum ResultState {
        HAS_RESULTS,
        NO_RESULTS,
        ERROR
    }

    private Library library;
    private int resultCount;
    private boolean wereAllSearchCriteriaSupported;
    private SearchRequestResult searchRequestResult;
    private ResultState resultState;
    private String errorMessage;

    /**
     * Private, so Builder is the only way to create one.
     */
    private ApiFirstPageResult() {
    }

    public ResultState getResultState() {
        return resultState;
    }

    public SearchRequestResult getSearchRequestResult() {
        return searchRequestResult;
    }

    /**
     * The results of the page; none after an error.
     */
    public List<SearchResult> getSearchResults() {
        // Gives a new empty list when no page is held, so callers can iterate without a null
        // check.
        return searchRequestResult != null ? searchRequestResult.getResults()
                : new ArrayList<>();
    }

    /**
     * The library's ident, or null when the library is not known.
     */
    public String getLibraryIdent() {
        // Null when the builder was given no library.
        return library != null ? library.getIdent() : null;
    }

    public Library getLibrary() {
        return library;
    }

    public int getResultCount() {
        return resultCount;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public static class Builder {

        /**
         * One instance per Builder. build returns it, not a copy, so a setter called after build
         * still changes the built result.
         */
        private final ApiFirstPageResult result = new ApiFirstPageResult();

        public Builder setLibrary(Library library) {
            result.library = library;
            return this;
        }

        public Builder setResultCount(int resultCount) {
            result.resultCount = resultCount;
            return this;
        }

        public Builder setWereAllSearchCriteriaSupported(boolean supported) {
            result.wereAllSearchCriteriaSupported = supported;
            return this;
        }

        public Builder setSearchRequestResult(SearchRequestResult searchRequestResult) {
            result.searchRequestResult = searchRequestResult;
            return this;
        }

        public Builder setResultState(ResultState resultState) {
            result.resultState = resultState;
            return this;
        }

        public Builder setErrorMessage(String errorMessage) {
            result.errorMessage = errorMessage;
            return this;
        }

        public ApiFirstPageResult build() {
            return result;
        }
    }
}
