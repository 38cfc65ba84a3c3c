/*
 * Tracks the paged results of one library's search. The controller's first-page result arrives
 * through setApiFirstPageResult, later pages are fetched one at a time by searchNextPage, and each
 * page's results are stamped with their page number and appended to one growing list. After every
 * page, getSearchResults publishes the whole accumulated list, and getAllResultsLoaded turns true
 * once the list size reaches the total count carried by the first-page result. search only
 * prepares the query and returns the first-page observable; the caller subscribes and feeds the
 * result back. setApiFirstPageResult must come before the first searchNextPage call, because the
 * total count is read from it.
 */
package de.ixraren.generic.metaSearch.domain.api.session;

import de.weltevan.opacclient.objects.SearchResult;
import de.weltevan.opacclient.searchfields.SearchQuery;
import de.ixraren.generic.metaSearch.common.helper.RxJavaHelper;
import de.ixraren.generic.metaSearch.common.models.ApiFirstPageResult;
import de.ixraren.generic.metaSearch.common.models.ApiResultWrapper;
import de.ixraren.generic.metaSearch.domain.api.search.ApiQueryHelper;
import de.ixraren.generic.metaSearch.domain.api.search.ApiQueryTranslator;
import de.ixraren.generic.metaSearch.domain.api.search.ApiSearcher;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ApiSession {
    /**
     * First-page result; its total result count is the target that checkIfAllLoaded compares
     * against.
     */
    private ApiFirstPageResult apiFirstPageResult;
    /**
     * Subscription of the running next-page request, disposed by destroy.
     */
    private Disposable ongoingSearchDisposable;
    private String libraryIdent;
    private ApiSearcher apiSearcher;
    private ApiQueryTranslator apiQueryTranslator;
    /**
     * Results of every page loaded so far, in arrival order; this same list instance is what
     * getSearchResults emits each time.
     */
    private List<SearchResult> searchResults;
    private BehaviorSubject<List<SearchResult>> getSearchResults;
    private BehaviorSubject<Boolean> getAllResultsLoaded;
    /**
     * Set while a next-page request is in flight, so overlapping searchNextPage calls return early
     * instead of requesting pages twice.
     */
    private boolean searchRunning;
    /**
     * Index of the last page requested. It starts at ApiSearcher.FIRST_PAGE_INDEX, so the first
     * searchNextPage call asks for the page after it.
     */
    private int currentPageIndex;

    public ApiSession(String libraryIdent) {
        this.libraryIdent = libraryIdent;
        this.apiSearcher = new ApiSearcher(libraryIdent);
        this.apiQueryTranslator = new ApiQueryTranslator(libraryIdent);
        this.searchResults = new ArrayList<>();
        this.getSearchResults = BehaviorSubject.create();
        this.getAllResultsLoaded = BehaviorSubject.create();
        this.searchRunning = false;
        this.currentPageIndex = ApiSearcher.FIRST_PAGE_INDEX;
        // Seeds the subject, so a subscriber gets false immediately; the only later value this
        // class sends is true.
        setAllResultsLoaded(false);
    }

    /**
     * Example: with a total of 25 and 10 results per page, the list holds 10 and then 20, and the
     * flag turns true when the third page brings it to 30.
     */
    private void addSearchResults(List<SearchResult> searchResults, int page) {
        for (SearchResult searchResult : searchResults) {
            searchResult.setPage(page);
        }
        this.searchResults.addAll(searchResults);
        getSearchResults.onNext(this.searchResults);
        checkIfAllLoaded();
    }

    /**
     * NO_RESULTS and ERROR states add nothing, so neither subject emits and the loaded flag is not
     * checked.
     */
    private void addSearchResultsIfSuccessful(ApiFirstPageResult apiFirstPageResult) {
        if(apiFirstPageResult.getResultState() == ApiFirstPageResult.ResultState.HAS_RESULTS) {
            // The page stamp comes from the request result itself, not from currentPageIndex.
            int index = apiFirstPageResult.getSearchRequestResult().getPage_index();
            addSearchResults(apiFirstPageResult.getSearchResults(), index);
        }
    }

    private void checkIfAllLoaded() {
        // Uses >= rather than ==, so a list that overshoots the reported total still counts as
        // complete.
        if(currentlyLoadedAmount() >= totalAmount()) {
            setAllResultsLoaded(true);
        }
    }

    public Observable<ApiResultWrapper> search(List<SearchQuery> searchQueries) {
        ApiQueryHelper.optimizeQuery(searchQueries);
        // Java evaluates arguments left to right, so translateQuery runs before
        // couldTranslateAllFields and the flag reflects this query.
        this.apiSearcher.setQuery(
                this.apiQueryTranslator.translateQuery(searchQueries),
                this.apiQueryTranslator.couldTranslateAllFields()
        );
        // Returned unsubscribed; the controller merges it, and its result comes back here through
        // the repository and setApiFirstPageResult.
        return this.apiSearcher.getInitialResult();
    }

    public void searchNextPage() {
        if(searchRunning) {
            return;
        }

        this.searchRunning = true;
        // Increments before the request; a failed page steps it back, so the next call asks for
        // that page again.
        int nextPageIndex = ++currentPageIndex;

        // Callbacks run on an io thread, so the results subjects emit from that thread.
        this.apiSearcher.getNextResult(nextPageIndex)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Observer<ApiResultWrapper>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        ongoingSearchDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull ApiResultWrapper apiResultWrapper) {
                        if(apiResultWrapper.wasSearchSuccessful()) {
                            // Stamps with the field's value when the page arrives, which is the
                            // index this call incremented.
                            addSearchResults(apiResultWrapper.getSearchRequestResult().getResults(), currentPageIndex);
                        } else {
                            RxJavaHelper.handleOnError(new IOException(apiResultWrapper.getErrorMessage()), "Error while searching [ApiSession].");
                            // The results subject stays open for the pages still to come.
                            currentPageIndex--;
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        RxJavaHelper.handleOnError(e, "Error while searching [ApiSession].");
                        currentPageIndex--;
                        // Releases the guard, so the next call can retry the stepped-back page.
                        searchRunning = false;
                    }

                    @Override
                    public void onComplete() {
                        // The guard is released only when the stream terminates, so a failed
                        // onNext leaves it set until completion.
                        searchRunning = false;
                    }
                });
    }

    public void setApiFirstPageResult(ApiFirstPageResult apiFirstPageResult) {
        // Stored before the results are added, because checkIfAllLoaded reads the total count from
        // it.
        this.apiFirstPageResult = apiFirstPageResult;
        addSearchResultsIfSuccessful(apiFirstPageResult);
    }

    private int currentlyLoadedAmount() {
        return searchResults.size();
    }

    private void setAllResultsLoaded(boolean value) {
        this.getAllResultsLoaded.onNext(value);
    }

    private int totalAmount() {
        return this.apiFirstPageResult.getSearchRequestResult().getTotal_result_count();
    }

    public void destroy() {
        // Disposes only the last next-page subscription; both subjects stay open.
        RxJavaHelper.safeDispose(ongoingSearchDisposable);
    }

    public Observable<Boolean> getAllResultsLoaded() {
        return getAllResultsLoaded;
    }

    public ApiFirstPageResult getApiFirstPageResult() {
        return apiFirstPageResult;
    }

    public String getLibraryIdent() {
        return libraryIdent;
    }

    public Observable<List<SearchResult>> getSearchResults() {
        return getSearchResults;
    }
}
