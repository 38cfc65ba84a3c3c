/*
 * Runs a library's catalogue search asynchronously and wraps each outcome in an ApiResultWrapper.
 * setQuery stores the query and whether it covers all user criteria. getInitialResult then runs a
 * fresh search with that query, and getNextResult fetches further pages by index. Each returned
 * Observable does its blocking work on the IO scheduler when subscribed. It emits a single
 * wrapper, success or error, and then completes, because failures and timeouts are turned into
 * error wrappers instead of being signalled.
 */
package de.ixraren.generic.metaSearch.domain.api.search;

import de.weltevan.opacclient.apis.OpacApi;
import de.weltevan.opacclient.networking.NotReachableException;
import de.weltevan.opacclient.networking.SSLSecurityException;
import de.weltevan.opacclient.objects.SearchRequestResult;
import de.weltevan.opacclient.objects.SearchResult;
import de.weltevan.opacclient.searchfields.SearchQuery;
import de.ixraren.generic.metaSearch.common.helper.LogHelper;
import de.ixraren.generic.metaSearch.common.helper.RxJavaHelper;
import de.ixraren.generic.metaSearch.common.models.ApiResultWrapper;
import de.ixraren.generic.metaSearch.common.models.SearchApiException;
import de.ixraren.generic.metaSearch.domain.api.repository.ApiRepository;
import de.ixraren.generic.metaSearch.domain.di.DependencyProvider;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ApiSearcher {

    public static final int API_TIMEOUT_SECONDS = 30;
    public static final int FIRST_PAGE_INDEX = 1;

    private String libraryIdent;
    private OpacApi api;
    private ApiRepository apiRepository;
    private List<SearchQuery> latestQuery;
    /**
     * Passed into each success wrapper; it is set together with the query by setQuery.
     */
    private boolean doesQueryContainAllCriteriaSelectedFromUser;

    public ApiSearcher(String libraryIdent) {
        this.libraryIdent = libraryIdent;
        this.apiRepository = DependencyProvider.provideApiRepository();
        this.api = apiRepository.getApiForLibraryIdent(libraryIdent);
    }

    // Subscription

    public Observable<ApiResultWrapper> getInitialResult() {
        return getResultForApi(FIRST_PAGE_INDEX);
    }

    public Observable<ApiResultWrapper> getNextResult(int pageIndex) {
        return getResultForApi(pageIndex);
    }

    /**
     * The lambda runs anew on every subscription, so subscribing twice searches twice.
     */
    private Observable<ApiResultWrapper> getResultForApi(final int pageIndex) {
        // If nothing is emitted within 30 seconds, timeout signals an error, which
        // onErrorResumeNext turns into an error wrapper carrying the exception's message.
        return
            Observable.create((ObservableOnSubscribe<ApiResultWrapper>) e -> {
                LogHelper.log(libraryIdent + ": Started search on Thread with id " + Thread.currentThread().getId());

                try {
                    SearchRequestResult requestResult = getSearchRequestForPageIndex(api, pageIndex);
                    ApiResultWrapper apiResultWrapper =
                        ApiResultWrapper.success(api, requestResult, doesQueryContainAllCriteriaSelectedFromUser);

                    // Results are tagged with the ident the repository maps to this api before the
                    // wrapper is emitted. A null ident leaves them untagged.
                    setLibraryIdentForApiResults(requestResult, apiRepository.getLibraryIdentForApi(api));
                    e.onNext(apiResultWrapper);
                    e.onComplete();

                } catch (Exception ex) {
                    reportError(ex);
                    e.onNext(ApiResultWrapper.error(api, ex.getMessage()));
                    e.onComplete();
                }
            })
            .timeout(API_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .onErrorResumeNext(e -> Observable.just(ApiResultWrapper.error(api, e.getMessage())))
            .doOnError(e -> LogHelper.log(apiRepository.getLibraryIdentForApi(api) + ": Error while searching. Message: " + e.getMessage()))
            .doOnComplete(() -> LogHelper.log(apiRepository.getLibraryIdentForApi(api) + ": Completed search."))
            .subscribeOn(Schedulers.io());
    }

    private SearchRequestResult getSearchRequestForPageIndex(OpacApi api, int pageIndex) throws SearchApiException {
        // Page 1 starts a new search with latestQuery, so setQuery must come before the first
        // subscription. Any other index passes only the page number to the api.
        return pageIndex == FIRST_PAGE_INDEX
            ? searchFirstPage(api)
            : searchNextPage(api, pageIndex);
    }

    // Error handling

    private void reportError(Exception e) {
        // Only the log message differs per exception type; every case goes to the same handler.
        if (e instanceof OpacApi.OpacErrorException) {
            RxJavaHelper.handleOnError(e, libraryIdent + ": OpacErrorException while searching");
        } else if (e instanceof SSLSecurityException) {
            RxJavaHelper.handleOnError(e, libraryIdent + ": SSLSecurityException while searching");
        } else if (e instanceof NotReachableException) {
            RxJavaHelper.handleOnError(e, libraryIdent + ": NotReachableException while searching");
        } else {
            RxJavaHelper.handleOnError(e, libraryIdent + ": Exception while searching");
        }
    }

    // Search API

    private SearchRequestResult searchFirstPage(OpacApi api) throws SearchApiException {
        try {
            return api.search(latestQuery);
        } catch (Exception e) {
            throw new SearchApiException(e.getMessage());
        }
    }

    private SearchRequestResult searchNextPage(OpacApi api, final int pageIndex) throws SearchApiException {
        try {
            return api.searchGetPage(pageIndex);
        } catch (Exception e) {
            throw new SearchApiException(e.getMessage());
        }
    }

    // Helper

    private void setLibraryIdentForApiResults(SearchRequestResult input, String libraryIdent) {
        if (libraryIdent != null) {
            for (SearchResult searchResult : input.getResults()) {
                searchResult.setLibraryIdent(libraryIdent);
            }
        }
    }

    /**
     * Stores state that the subscription reads later, so a change made before a subscription runs
     * affects that search.
     */
    public void setQuery(List<SearchQuery> query, boolean doesQueryContainAllCriteriaSelectedFromUser) {
        this.latestQuery = query;
        this.doesQueryContainAllCriteriaSelectedFromUser = doesQueryContainAllCriteriaSelectedFromUser;
    }
}
