/*
 * Shows search results in a RecyclerView, with paging and a detail dialog. onCreate sets up the
 * adapter and subscribes to its load-more and click streams, then picks a source. The source is
 * either a meta search session, whose result and all-loaded streams drive the adapter, or a new
 * API for the selected library, searched on an io thread. On the API path, pages collect in
 * results, and loading keeps a second page request from starting while one runs. Every
 * subscription goes into one CompositeDisposable, which onDestroy disposes.
 */
package de.ixraren.generic.frontend;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.weltevan.opacclient.OpacClient;
import de.weltevan.opacclient.OpacClient.LibraryRemovedException;
import de.weltevan.opacclient.apis.OpacApi;
import de.weltevan.opacclient.objects.Copy;
import de.weltevan.opacclient.objects.Detail;
import de.weltevan.opacclient.objects.DetailedItem;
import de.weltevan.opacclient.objects.SearchRequestResult;
import de.weltevan.opacclient.objects.SearchResult;
import de.ixraren.generic.metaSearch.common.models.SearchApiException;
import de.ixraren.generic.metaSearch.domain.api.session.ApiSession;
import de.ixraren.generic.metaSearch.domain.di.DependencyProvider;
import de.ixraren.generic.metaSearch.frontend.metaSearchResultList.MetaSearchResultsListAdapter;
import de.ixraren.rohling.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The results of a search in the selected account's library: "query" (from queryToBundle) or
 * "volumeQuery" (from mapToBundle); or, with "is_meta_search", those of the library
 * "libraryIdent" in the last meta search. The next page loads when the end of the list is reached; a
 * tapped result shows its detail.
 */
public class SearchResultListActivity extends OpacActivity {

    /**
     * Disposing it in onDestroy ends all streams and pending calls together, so no callback
     * touches a finished activity.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    /**
     * All pages fetched so far on the API path. On the meta search path the session keeps the list
     * and this stays empty.
     */
    private final List<SearchResult> results = new ArrayList<>();
    private MetaSearchResultsListAdapter adapter;
    private OpacApi api;
    /**
     * Set only on the meta search path. loadNextPage checks it for null to choose between session
     * paging and API paging.
     */
    private ApiSession session;
    /**
     * The first search counts as page 1.
     */
    private int page = 1;
    /**
     * True while an API request runs. showResults and showError both clear it, so a failure does
     * not block later loads.
     */
    private boolean loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = findViewById(R.id.recycler_view);
        LinearLayoutManager layout = new LinearLayoutManager(this);
        list.setLayoutManager(layout);
        adapter = new MetaSearchResultsListAdapter(this, false);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                // Hands the adapter the last visible position on every scroll. The adapter's
                // load-more stream, subscribed below, then calls loadNextPage.
                adapter.notifyUserScrolledToPosition(layout.findLastVisibleItemPosition());
            }
        });
        subscriptions.add(adapter.getLoadMoreReached().subscribe(end -> loadNextPage()));
        subscriptions.add(adapter.getClickedSearchResult().subscribe(click -> showDetail(
                click.getSearchResult())));

        // Meta search results come from the session's stored data, so no API search is started for
        // them.
        if (getIntent().getBooleanExtra("is_meta_search", false)) {
            showMetaSearchResults(getIntent().getStringExtra("libraryIdent"));
            return;
        }
        api = app.getNewApi(app.getLibrary());
        Bundle query = getIntent().getBundleExtra("query");
        Bundle volumeQuery = getIntent().getBundleExtra("volumeQuery");
        // query wins when both extras are present; volumeQuery is used only when query is missing.
        // The search runs through load on an io thread.
        load(() -> query != null ? api.search(OpacClient.bundleToQuery(query))
                : api.volumeSearch(OpacClient.bundleToMap(volumeQuery)));
    }

    /**
     * The results of one library of the last meta search, page by page from its session.
     */
    private void showMetaSearchResults(String libraryIdent) {
        // Either lookup can fail. A failure is shown as a message and leaves the list empty, with
        // paging switched off by showError.
        try {
            session = DependencyProvider.provideMetaSearchController()
                    .getLibrarySessionData(libraryIdent);
            api = app.getApiFromMetaSearch(libraryIdent);
        } catch (SearchApiException | LibraryRemovedException e) {
            showError(e);
            return;
        }
        // The count comes from the first page the meta search already loaded. total is passed
        // twice: once to pick the plural form, once as the format argument.
        int total = session.getApiFirstPageResult().getResultCount();
        ((TextView) findViewById(R.id.message)).setText(getResources().getQuantityString(
                R.plurals.result_number, total, total));
        // observeOn moves the session's emissions to the main thread before the adapter updates
        // its views. Each list is copied before the adapter gets it.
        subscriptions.add(session.getSearchResults().observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> adapter.setSearchResults(new ArrayList<>(list)),
                        this::showError));
        subscriptions.add(session.getAllResultsLoaded().observeOn(AndroidSchedulers.mainThread())
                .subscribe(adapter::setAllLoaded, this::showError));
    }

    /**
     * Sets loading before subscribing, so a scroll during the request cannot start another one
     * through loadNextPage.
     */
    private void load(Callable<SearchRequestResult> search) {
        loading = true;
        subscriptions.add(Single.fromCallable(search).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showResults, this::showError));
    }

    /**
     * The session does its own paging. On the API path, a new page is requested only when no
     * request is running.
     */
    private void loadNextPage() {
        if (session != null) {
            session.searchNextPage();
        } else if (!loading) {
            load(() -> api.searchGetPage(page + 1));
            page++;
        }
    }

    /**
     * Appends the page and clears loading, so the next load-more can start another request.
     */
    private void showResults(SearchRequestResult result) {
        loading = false;
        results.addAll(result.getResults());
        // Paging stops when a page comes back empty or the total is reached. For example, with a
        // total of 45 and pages of 20, results holds 20, then 40, then 45; at 45 ≥ 45 everything
        // counts as loaded.
        adapter.setAllLoaded(result.getResults().isEmpty()
                || results.size() >= result.getTotal_result_count());
        // The adapter gets a copy, so later addAll calls do not change the list it holds.
        adapter.setSearchResults(new ArrayList<>(results));
        ((TextView) findViewById(R.id.message)).setText(results.isEmpty()
                ? getString(R.string.no_results) : getResources().getQuantityString(
                R.plurals.result_number, result.getTotal_result_count(),
                result.getTotal_result_count()));
    }

    /**
     * Marking all as loaded after a failure stops further load-more requests. Clearing loading
     * keeps the flag consistent.
     */
    private void showError(Throwable error) {
        loading = false;
        adapter.setAllLoaded(true);
        ((TextView) findViewById(R.id.message)).setText(error.getMessage());
    }

    /**
     * The detail of a result: by its position in the search, or by its id when it has one and
     * no position.
     */
    private void showDetail(SearchResult result) {
        // A result with an id and a negative number is fetched by its id. Otherwise it is fetched
        // by its position number in the current search; for example, nr 3 calls getResult(3). On
        // the meta search path, api is the one given for that library.
        subscriptions.add(Single.fromCallable(() -> result.getId() != null && result.getNr() < 0
                        ? api.getResultById(result.getId(), null) : api.getResult(result.getNr()))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showDetail, this::showError));
    }

    /**
     * Builds the dialog text as one "description: content" line per detail. Then come a line break
     * and "branch, status" for each copy, with the return date added only when one is set.
     */
    private void showDetail(DetailedItem item) {
        StringBuilder text = new StringBuilder();
        for (Detail detail : item.getDetails()) {
            text.append(detail.getDesc()).append(": ").append(detail.getContent()).append('\n');
        }
        for (Copy copy : item.getCopies()) {
            text.append('\n').append(copy.getBranch()).append(", ").append(copy.getStatus());
            if (copy.getReturnDate() != null) {
                text.append(", ").append(getString(R.string.copy_until, copy.getReturnDate()));
            }
        }
        new AlertDialog.Builder(this).setTitle(item.getTitle()).setMessage(text).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing after super ends the pending loads, the detail fetches and the adapter and
        // session subscriptions in one step.
        subscriptions.dispose();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_search_result_list;
    }
}
