/*
 * Runs one search across several libraries at once. initialize builds the library APIs through
 * ApiCreator, forwards progress counts and state, and on completion hands the APIs and their
 * idents to ApiRepository. startSearchForAllLibraries then reads the chosen libraries from
 * preferences, resets the summary, has the repository recreate every session, and merges the
 * first-page observables of the chosen sessions into one subscription. Each first-page answer is
 * turned into an ApiFirstPageResult, stored in its library's session and published, and the
 * running MetaSearchSummary is updated and republished. Initialization has to complete before a
 * search, since sessions are created from the APIs held by ApiRepository.
 */
package de.ixraren.generic.metaSearch.domain.searchController;

import de.weltevan.opacclient.searchfields.SearchQuery;
import de.ixraren.generic.metaSearch.common.helper.LogHelper;
import de.ixraren.generic.metaSearch.common.helper.PreferenceHelper;
import de.ixraren.generic.metaSearch.common.helper.RxJavaHelper;
import de.ixraren.generic.metaSearch.common.models.ApiFirstPageResult;
import de.ixraren.generic.metaSearch.common.models.ApiResultWrapper;
import de.ixraren.generic.metaSearch.common.models.MetaSearchSummary;
import de.ixraren.generic.metaSearch.common.models.SearchApiException;
import de.ixraren.generic.metaSearch.domain.api.create.ApiCreator;
import de.ixraren.generic.metaSearch.domain.api.repository.ApiRepository;
import de.ixraren.generic.metaSearch.domain.api.session.ApiSession;
import de.ixraren.generic.metaSearch.domain.di.DependencyProvider;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MetaSearchController {
    /**
     * First-page observables of the current search; cleared before the next search builds its
     * list.
     */
    private List<Observable<ApiResultWrapper>> ongoingSearches = new ArrayList<>();
    /**
     * Holds the initialization subscription; both clear and initialize empty it.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * BehaviorSubject, so a late subscriber still receives the current state.
     */
    private BehaviorSubject<InitializationState> getInitializationState;
    private BehaviorSubject<Integer> initializedApiCount;
    /**
     * PublishSubject: subscribers receive only results emitted after they subscribed.
     */
    private PublishSubject<ApiFirstPageResult> getFirstPageResults;
    private PublishSubject<MetaSearchSummary> getMetaSearchSummary;
    private MetaSearchRepository repository;
    private ApiCreator apiCreator;
    private ApiRepository apiRepository;
    private PreferenceHelper preferenceHelper;
    private List<String> librariesToSearchIn;
    /**
     * Merged search subscription; a new search disposes it before starting.
     */
    private Disposable ongoingSearchDisposable;
    /**
     * Replaced for each search and sized by the number of chosen libraries.
     */
    private MetaSearchSummary metaSearchSummary;

    public MetaSearchController() {
        this.getInitializationState = BehaviorSubject.create();
        this.initializedApiCount = BehaviorSubject.create();
        this.getFirstPageResults = PublishSubject.create();
        this.getMetaSearchSummary = PublishSubject.create();
        this.repository = DependencyProvider.provideMetaSearchRepository();
        this.apiCreator = DependencyProvider.provideApiCreator();
        this.apiRepository = DependencyProvider.provideApiRepository();
        this.preferenceHelper = DependencyProvider.providePreferenceHelper();

        this.getInitializationState.onNext(InitializationState.NOT_INITIALIZED);
    }

    private void saveApiResult(ApiResultWrapper wrapper) {
        // The result is stored in its session before it is published, so a subscriber that looks
        // up the session already finds the first page added.
        ApiFirstPageResult apiFirstPageResult = transformToFirstPageResult(wrapper);
        repository.saveFirstPageResult(apiFirstPageResult);
        emitFirstPageSummary(apiFirstPageResult);
    }

    private void startSearchForAllApis(List<SearchQuery> searchQueries) {
        // The old merged subscription is disposed before the sessions it feeds are destroyed and
        // recreated.
        stopOngoingSearches();
        // Replaces the session of every library with an API, including libraries that are not
        // searched this time.
        repository.resetLibrarySessions();

        for(ApiSession apiSession : repository.getLibrarySessions()) {
            // Sessions of libraries that were not chosen stay in the repository but receive no
            // first page.
            if(shouldSearchInThisLibrary(apiSession)) {
                Observable<ApiResultWrapper> ongoingSearch = apiSession.search(searchQueries);
                ongoingSearches.add(ongoingSearch);
            }
        }

        // Merging an empty list completes at once, so onComplete publishes a force-finished
        // summary with nothing processed.
        Observable.merge(ongoingSearches)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Observer<ApiResultWrapper>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        ongoingSearchDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull ApiResultWrapper source) {
                        // Saved before the summary update, so the stored result exists when the
                        // summary is republished.
                        saveApiResult(source);
                        updateMetaSearchSummary(source);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Without delayError, one failing source ends the merge and cancels the
                        // rest; onComplete then does not run, so the summary is not marked
                        // force-finished.
                        RxJavaHelper.handleOnError(e, "Error while performing Meta Search.");
                    }

                    @Override
                    public void onComplete() {
                        LogHelper.log("Meta Search completed.");
                        // Reached only after every merged source has completed.
                        metaSearchSummary.setForceFinished(true);
                        getMetaSearchSummary.onNext(metaSearchSummary);
                    }
                });
    }

    private void stopOngoingSearches() {
        RxJavaHelper.safeDispose(ongoingSearchDisposable);
        ongoingSearches.clear();
    }

    private ApiFirstPageResult transformToFirstPageResult(ApiResultWrapper wrapper) {
        String libraryIdent = apiRepository.getLibraryIdentForApi(wrapper.getOpacApi());
        boolean wasSearchSuccessful = wrapper.wasSearchSuccessful();
        boolean wereAllSearchCriteriaSupported = wrapper.wereAllSearchCriteriaSupported();
        // Example: a successful answer with total 12 gives HAS_RESULTS and with total 0 gives
        // NO_RESULTS; a failed answer gives ERROR with a count of 0.
        int resultCount = wasSearchSuccessful ? wrapper.getSearchRequestResult().getTotal_result_count() : 0;
        ApiFirstPageResult.ResultState resultState = !wasSearchSuccessful
                ? ApiFirstPageResult.ResultState.ERROR
                : resultCount > 0 ? ApiFirstPageResult.ResultState.HAS_RESULTS : ApiFirstPageResult.ResultState.NO_RESULTS;

        return new ApiFirstPageResult.Builder()
                .setLibrary(apiRepository.getLibraryForLibraryIdent(libraryIdent))
                .setResultCount(resultCount)
                .setWereAllSearchCriteriaSupported(wereAllSearchCriteriaSupported)
                .setSearchRequestResult(wrapper.getSearchRequestResult())
                .setResultState(resultState)
                .setErrorMessage(wrapper.getErrorMessage())
                .build();
    }

    private void updateMetaSearchSummary(ApiResultWrapper wrapper) {
        metaSearchSummary.process(wrapper);
        getMetaSearchSummary.onNext(metaSearchSummary);
    }

    public void clear() {
        // Disposes the search and initialization subscriptions but leaves every subject open.
        RxJavaHelper.safeDispose(ongoingSearchDisposable);
        subscriptions.clear();
    }

    public void initialize() {
        // Disposes any earlier creation run, so two runs never report at once.
        subscriptions.clear();
        // A failed initialization ended the state subject; a new attempt reports on a new one.
        if (getInitializationState.hasThrowable()) {
            getInitializationState = BehaviorSubject.create();
        }

        getInitializationState.onNext(InitializationState.INITIALIZATION_RUNNING);

        this.apiCreator.createApis()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Observer<Integer>() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {
                subscriptions.add(d);
            }

            @Override
            public void onNext(@NonNull Integer apiCount) {
                // Each count from createApis is forwarded unchanged.
                initializedApiCount.onNext(apiCount);
            }

            @Override
            public void onError(@NonNull Throwable e) {
                RxJavaHelper.handleOnError(e, "Error while creating APIs.");
                // Terminates the state subject; a later initialize call starts a new one.
                getInitializationState.onError(e);
            }

            @Override
            public void onComplete() {
                // The APIs and their idents are handed over before INITIALIZED is emitted, so a
                // subscriber reacting to that state finds them in ApiRepository.
                apiRepository.setApis(apiCreator.getApis());
                apiRepository.setLibraryIdentsForApis(apiCreator.getLibraryIdentsForApis());
                getInitializationState.onNext(InitializationState.INITIALIZED);
            }
        });
    }

    public void startSearchForAllLibraries(List<SearchQuery> searchQueries) {
        // The library list comes first, because both the summary size and the session filter
        // depend on it.
        obtainLibrariesToSearchIn();
        resetSearchSummary();
        startSearchForAllApis(searchQueries);
    }

    private void emitFirstPageSummary(ApiFirstPageResult apiFirstPageResult) {
        this.getFirstPageResults.onNext(apiFirstPageResult);
    }

    private void obtainLibrariesToSearchIn() {
        String[] libraryIdents = preferenceHelper.getLibraryIdentsToBeUsedForMetaSearch();
        // Arrays.asList gives a fixed-size view backed by the preference array.
        librariesToSearchIn = Arrays.asList(libraryIdents);
    }

    private void resetSearchSummary() {
        metaSearchSummary = new MetaSearchSummary(librariesToSearchIn.size());
    }

    private boolean shouldSearchInThisLibrary(ApiSession apiSession) {
        // Matched by equals on the library ident through List.contains.
        return librariesToSearchIn.contains(apiSession.getLibraryIdent());
    }

    public Observable<ApiFirstPageResult> getFirstPageResults() {
        return getFirstPageResults;
    }

    public Observable<InitializationState> getInitializationState() {
        return getInitializationState;
    }

    public Observable<Integer> getInitializedApiCount() {
        return initializedApiCount;
    }

    /**
     * Throws SearchApiException when the repository holds no session for the ident, for example
     * before the first search.
     */
    public ApiSession getLibrarySessionData(String libraryIdent) throws SearchApiException {
        return repository.getLibrarySessionDataFor(libraryIdent);
    }

    public Observable<MetaSearchSummary> getMetaSearchSummary() {
        return getMetaSearchSummary;
    }

    public enum InitializationState {
        NOT_INITIALIZED,
        INITIALIZED,
        INITIALIZATION_RUNNING
    }
}
