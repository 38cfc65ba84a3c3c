/*
 * Builds one OpacApi per library ident the flavor allows and reports progress as a running count.
 * createApis clears the previous run's collections and cancels its subscription, then queues one
 * pipeline per ident that is not skipped. No pipeline runs until the returned Observable is
 * subscribed; it then merges them on IO threads and fills apis and libraryIdentsForApis as results
 * arrive. Each pipeline also stores the library and its search fields in the repositories, and it
 * turns any failure or timeout into a result with a null API, so one failing library does not stop
 * the others.
 */
package de.ixraren.generic.metaSearch.domain.api.create;

import de.weltevan.opacclient.OpacClient;
import de.weltevan.opacclient.apis.OpacApi;
import de.weltevan.opacclient.objects.Library;
import de.weltevan.opacclient.searchfields.SearchField;
import de.ixraren.generic.metaSearch.common.helper.FlavorManager;
import de.ixraren.generic.metaSearch.common.helper.RxJavaHelper;
import de.ixraren.generic.metaSearch.domain.api.repository.LibraryRepository;
import de.ixraren.generic.metaSearch.domain.di.DependencyProvider;
import de.ixraren.generic.metaSearch.domain.searchForm.SingleApiSearchFormRepository;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ApiCreator
{
    private List<OpacApi> apis = new ArrayList<>();
    private Map<OpacApi, String> libraryIdentsForApis = new HashMap<>();
    private List<Observable<CreateApiResult>> apiCreationProcesses = new ArrayList<>();
    private Disposable createApiDisposable;
    private OpacClient opacClient;
    private SingleApiSearchFormRepository singleApiSearchFormRepository;
    private LibraryRepository libraryRepository;
    /**
     * Progress value handed to the caller; it is reset by every createApis call and only grows
     * during a run.
     */
    private int initializedApisCount;

    public static final boolean IS_TEST_MODE = false;
    public static final List<String> LIBRARIES_FOR_TEST_MODE = Arrays.asList("Frankenthal", "Ketsch", "Mannheim", "Wallauern", "Laudenbach");
    public static final List<String> LIBRARIES_TO_SKIP_FOR_NOW = Arrays.asList();
    /**
     * The limit applies to each library's pipeline separately, not to the whole run.
     */
    public static final int CREATE_API_TIMEOUT_SECONDS = 30;

    public ApiCreator(OpacClient opacClient)
    {
        this.opacClient = opacClient;
        this.singleApiSearchFormRepository = DependencyProvider.provideSearchFormRepository();
        this.libraryRepository = DependencyProvider.provideLibraryRepository();
    }

    private boolean isTestModeAndShouldSkipThisLibrary(String libraryIdent)
    {
        // True only when IS_TEST_MODE is set and the ident is not in LIBRARIES_FOR_TEST_MODE; with
        // IS_TEST_MODE false nothing is skipped here.
        return IS_TEST_MODE && !LIBRARIES_FOR_TEST_MODE.contains(libraryIdent);
    }

    /**
     * LIBRARIES_TO_SKIP_FOR_NOW is declared empty, so as written this returns false for every
     * ident.
     */
    private boolean shouldSkip(String libraryIdent)
    {
        return LIBRARIES_TO_SKIP_FOR_NOW.contains(libraryIdent);
    }

    /**
     * Hands out the live list, which createApis clears and refills, so it holds the full set only
     * once the returned stream has completed.
     */
    public List<OpacApi> getApis()
    {
        return apis;
    }

    public Map<OpacApi, String> getLibraryIdentsForApis()
    {
        return libraryIdentsForApis;
    }

    /**
     * The pipeline always ends with exactly one CreateApiResult: a missing library, a thrown
     * exception and a timeout all give a result whose API is null.
     */
    private Observable<CreateApiResult> createApiFromLibraryIdent(String libraryIdent)
    {
        Observable<CreateApiResult> createApiObservable = Observable.create((ObservableEmitter<CreateApiResult> emitter) ->
        {
            OpacApi createdApi = null;

            try
            {
                Library library = opacClient.getLibrary(libraryIdent);
                libraryRepository.saveLibrary(library);

                if(library == null)
                {
                    emit(emitter, libraryIdent, null);
                    return;
                }

                createdApi = opacClient.getNewApi(library);

                List<SearchField> searchFields = createdApi.getSearchFields();

                // The search fields are stored under the ident before the result is emitted, so
                // they are saved by the time the API is counted as created.
                singleApiSearchFormRepository.saveSearchForm(libraryIdent, searchFields);

                emit(emitter, libraryIdent, createdApi);
            }
            catch(Exception apiCreateException)
            {
                RxJavaHelper.handleOnError(apiCreateException, libraryIdent + ": Error occurred while creating API");
                emit(emitter, libraryIdent, null);
            }
        });

        // If nothing is emitted within 30 seconds, timeout signals an error; onErrorResumeNext
        // replaces that error with a null-API result, and subscribeOn runs the create block on an
        // IO thread instead of the subscriber's thread.
        return createApiObservable.timeout(CREATE_API_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .onErrorResumeNext(error -> Observable.just(new CreateApiResult(libraryIdent, null))) //continue even if some fail while creating
                .subscribeOn(Schedulers.io());
    }

    /**
     * The onComplete call matters: merge finishes only after every inner pipeline completes.
     */
    private void emit(ObservableEmitter<CreateApiResult> emitter, String libraryIdent, OpacApi createdApi)
    {
        emitter.onNext(new CreateApiResult(libraryIdent, createdApi));
        emitter.onComplete();
    }

    public Observable<Integer> createApis()
    {
        // Entries from an earlier run go, so that a lookup by ident finds only the new APIs.
        libraryIdentsForApis.clear();
        apis.clear();
        apiCreationProcesses.clear();

        // Cancelling the old merged subscription keeps a still-running earlier run from adding
        // results to the collections just cleared.
        RxJavaHelper.safeDispose(createApiDisposable);

        initializedApisCount = 0;

        for(String libraryIdent : FlavorManager.get().getLibraryIdentsThisAppIsLimitedTo())
        {
            if(isTestModeAndShouldSkipThisLibrary(libraryIdent) || shouldSkip(libraryIdent))
            {
                continue;
            }

            Observable<CreateApiResult> createApiPipeline = createApiFromLibraryIdent(libraryIdent);
            apiCreationProcesses.add(createApiPipeline);
        }

        // Each subscription to this Observable subscribes the merged pipelines again, so creation
        // runs once per subscriber.
        return Observable.create(progressEmitter ->
        {
            Observable.merge(apiCreationProcesses)
                    .subscribeOn(Schedulers.io()) //uses IO thread for all specified observables
                    .observeOn(Schedulers.io())
                    .subscribe(new Observer<CreateApiResult>()
                    {
                        @Override
                        public void onSubscribe(@NonNull Disposable disposable)
                        {
                            // Kept so that the next createApis call can dispose this run.
                            createApiDisposable = disposable;
                        }

                        @Override
                        public void onNext(@NonNull CreateApiResult result)
                        {
                            // Counted before the null check, so failed libraries still move
                            // progress forward.
                            progressEmitter.onNext(++initializedApisCount);

                            // Only created APIs are stored; the map is keyed by the API instance
                            // so the ident can be found from an API later.
                            if(result.getCreatedApi() != null)
                            {
                                libraryIdentsForApis.put(result.getCreatedApi(), result.getLibraryIdent());
                                apis.add(result.getCreatedApi());
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable error)
                        {
                            RxJavaHelper.handleOnError(error ,"Error while creating APIs.");
                            progressEmitter.onNext(++initializedApisCount);
                            progressEmitter.onError(error);
                        }

                        @Override
                        public void onComplete()
                        {
                            // Completion sends one more count than there are pipelines: with three
                            // libraries the values are 1, 2, 3 from the results, then 4 here.
                            progressEmitter.onNext(++initializedApisCount);
                            progressEmitter.onComplete();
                        }
                    });
        });
    }

    class CreateApiResult
    {
        private String libraryIdent;
        private OpacApi createdApi;

        public CreateApiResult(String libraryIdent, OpacApi createdApi)
        {
            this.libraryIdent = libraryIdent;
            this.createdApi = createdApi;
        }

        public OpacApi getCreatedApi()
        {
            return createdApi;
        }

        public String getLibraryIdent()
        {
            return libraryIdent;
        }
    }
}
