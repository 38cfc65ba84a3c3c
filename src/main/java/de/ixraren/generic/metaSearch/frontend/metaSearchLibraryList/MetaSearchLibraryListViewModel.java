/*
 * Subscribes to the controller's first-page stream and summary stream, then starts the search, so
 * results emitted after the start already have a subscriber. Each first page is appended under
 * this object's lock to one of two lists, and a copy of that list is posted to the matching
 * LiveData. Summaries are posted as they arrive, and the completed flag turns true once a summary
 * reports finished. Row taps become events on subjects that the screen observes, and onCleared
 * disposes of every stream subscription.
 */
package de.ixraren.generic.metaSearch.frontend.metaSearchLibraryList;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import de.weltevan.opacclient.searchfields.SearchQuery;
import de.ixraren.generic.metaSearch.common.helper.RxJavaHelper;
import de.ixraren.generic.metaSearch.common.models.ApiFirstPageResult;
import de.ixraren.generic.metaSearch.common.models.MetaSearchSummary;
import de.ixraren.generic.metaSearch.domain.di.DependencyProvider;
import de.ixraren.generic.metaSearch.domain.searchController.MetaSearchController;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a meta search through the MetaSearchController and sorts the libraries' first pages into
 * those with results and those without or with an error. The controller answers on io threads,
 * so the values are posted.
 */
public class MetaSearchLibraryListViewModel extends ViewModel {

    private final MetaSearchController controller =
            DependencyProvider.provideMetaSearchController();
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * Only addFirstPage changes these lists. The LiveData only ever receive copies, so a list an
     * observer holds does not change under it.
     */
    private final List<ApiFirstPageResult> withResults = new ArrayList<>();
    private final List<ApiFirstPageResult> noResultsOrError = new ArrayList<>();
    private final MutableLiveData<List<ApiFirstPageResult>> librariesWithResults =
            new MutableLiveData<>();
    private final MutableLiveData<List<ApiFirstPageResult>> librariesNoResultsOrError =
            new MutableLiveData<>();
    private final MutableLiveData<MetaSearchSummary> metaSearchSummary = new MutableLiveData<>();
    private final MutableLiveData<Boolean> searchCompleted = new MutableLiveData<>(false);
    private final PublishSubject<String> navigateToSearchResults = PublishSubject.create();
    private final PublishSubject<ApiFirstPageResult> errorLibraryClicked = PublishSubject.create();
    private final PublishSubject<ApiFirstPageResult> noResultLibraryClicked =
            PublishSubject.create();

    public void startSearch(List<SearchQuery> query) {
        // An error on either stream goes to RxJavaHelper with its message and ends that
        // subscription, as RxJava does after onError.
        subscriptions.add(controller.getFirstPageResults().subscribe(this::addFirstPage,
                e -> RxJavaHelper.handleOnError(e, "Error while receiving first pages.")));
        subscriptions.add(controller.getMetaSearchSummary().subscribe(summary -> {
            metaSearchSummary.postValue(summary);
            // searchCompleted is only ever set to true here and never reset, so a later summary
            // that is not finished leaves it true.
            if (summary.isFinished()) {
                searchCompleted.postValue(true);
            }
        }, e -> RxJavaHelper.handleOnError(e, "Error while receiving the summary.")));
        controller.startSearchForAllLibraries(query);
    }

    /**
     * synchronized because the controller answers on io threads and two pages can arrive at once.
     * The lock keeps each add together with the copy that is posted.
     */
    private synchronized void addFirstPage(ApiFirstPageResult result) {
        if (result.getResultState() == ApiFirstPageResult.ResultState.HAS_RESULTS) {
            withResults.add(result);
            // postValue is needed because this runs off the main thread. If several posts happen
            // before the main thread runs, only the last is delivered, and that one still holds
            // every result because each post carries the whole list.
            librariesWithResults.postValue(new ArrayList<>(withResults));
        } else {
            noResultsOrError.add(result);
            librariesNoResultsOrError.postValue(new ArrayList<>(noResultsOrError));
        }
    }

    /**
     * The number of libraries searched.
     */
    public int getSearchedLibrariesCount() {
        // Counts the idents stored in the preferences when this is called, not the libraries of
        // the search already running.
        return DependencyProvider.providePreferenceHelper()
                .getLibraryIdentsToBeUsedForMetaSearch().length;
    }

    public LiveData<MetaSearchSummary> getMetaSearchSummary() {
        return metaSearchSummary;
    }

    public LiveData<Boolean> isSearchCompleted() {
        return searchCompleted;
    }

    public LiveData<List<ApiFirstPageResult>> getLibrariesWithResults() {
        return librariesWithResults;
    }

    public LiveData<List<ApiFirstPageResult>> getLibrariesNoResultsOrError() {
        return librariesNoResultsOrError;
    }

    public void userSelectedLibraryWithResults(ApiFirstPageResult result) {
        // Only the ident is passed on; the screen receives it through navigateToSearchResults.
        navigateToSearchResults.onNext(result.getLibraryIdent());
    }

    public void userSelectedErrorLibrary(ApiFirstPageResult result) {
        errorLibraryClicked.onNext(result);
    }

    public void userSelectedNoResultLibrary(ApiFirstPageResult result) {
        noResultLibraryClicked.onNext(result);
    }

    /**
     * Emits the ident of a library whose results are to be shown.
     */
    public Observable<String> navigateToSearchResults() {
        return navigateToSearchResults;
    }

    public Observable<ApiFirstPageResult> showMessageErrorLibraryClicked() {
        return errorLibraryClicked;
    }

    public Observable<ApiFirstPageResult> showMessageNoResultLibraryClicked() {
        return noResultLibraryClicked;
    }

    @Override
    protected void onCleared() {
        // Disposing ends both stream subscriptions, so the controller's answers are no longer
        // posted into this view model.
        subscriptions.dispose();
    }
}
