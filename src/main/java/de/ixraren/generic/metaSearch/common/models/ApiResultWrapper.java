/*
 * The outcome of one library's search page, made only through success or error. success keeps the
 * result and whether all criteria were supported. error keeps the message, holds no result and
 * marks the criteria as unsupported.
 */
package de.ixraren.generic.metaSearch.common.models;

import de.weltevan.opacclient.apis.OpacApi;
import de.weltevan.opacclient.objects.SearchRequestResult;

/**
 * The outcome of one library's search page: its results, or the error message.
 */
public class ApiResultWrapper {

    private final OpacApi opacApi;
    private final SearchRequestResult searchRequestResult;
    private final boolean allCriteriaSupported;
    private final String errorMessage;

    private ApiResultWrapper(OpacApi opacApi, SearchRequestResult result,
                             boolean allCriteriaSupported, String errorMessage) {
        this.opacApi = opacApi;
        this.searchRequestResult = result;
        this.allCriteriaSupported = allCriteriaSupported;
        this.errorMessage = errorMessage;
    }

    /**
     * A null result passed here would make wasSearchSuccessful false even though no error message
     * is set.
     */
    public static ApiResultWrapper success(OpacApi opacApi, SearchRequestResult result,
                                           boolean allCriteriaSupported) {
        return new ApiResultWrapper(opacApi, result, allCriteriaSupported, null);
    }

    public static ApiResultWrapper error(OpacApi opacApi, String message) {
        // Every error reports the criteria as not all supported.
        return new ApiResultWrapper(opacApi, null, false, message);
    }

    public OpacApi getOpacApi() {
        return opacApi;
    }

    /**
     * Success is judged only by the presence of a result, not by the error message.
     */
    public boolean wasSearchSuccessful() {
        return searchRequestResult != null;
    }

    public boolean wereAllSearchCriteriaSupported() {
        return allCriteriaSupported;
    }

    /**
     * Null after an error.
     */
    public SearchRequestResult getSearchRequestResult() {
        return searchRequestResult;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
