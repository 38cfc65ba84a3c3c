/*
 * Screen that runs a meta search over several libraries and lists each library's first-page
 * outcome, split into libraries with results and libraries with no results or errors. Clicks from
 * the list adapter go to the view model, which answers through streams that open the result list
 * for one library or show a toast. View-model LiveData feeds the adapter, the result count in the
 * action bar and the progress indicator. An optional sort by distance asks the user once, keeps
 * the choice in preferences, and passes device locations from a GeoManager to the adapter. Every
 * Rx subscription goes into one CompositeDisposable, which is disposed in onDestroy.
 */
package de.ixraren.generic.metaSearch.frontend.metaSearchLibraryList;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.weltevan.opacclient.OpacClient;
import de.weltevan.opacclient.frontend.OpacActivity;
import de.ixraren.generic.frontend.SearchResultListActivity;
import de.ixraren.generic.frontend.Utils;
import de.ixraren.generic.metaSearch.common.helper.FlavorManager;
import de.ixraren.generic.metaSearch.common.helper.GeoManager;
import de.ixraren.generic.metaSearch.common.helper.PreferenceHelper;
import de.ixraren.generic.metaSearch.common.helper.RxJavaHelper;
import de.ixraren.generic.metaSearch.common.models.ApiFirstPageResult;
import de.ixraren.generic.metaSearch.common.models.MetaSearchSummary;
import de.ixraren.generic.metaSearch.common.views.loadingIndicator.LoadingIndicatorFinalMessage;
import de.ixraren.generic.metaSearch.common.views.loadingIndicator.MetaSearchLoadingIndicator;
import de.ixraren.generic.metaSearch.domain.di.DependencyProvider;
import de.ixraren.rohling.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Setup happens in onCreate and the Rx subscriptions live until onDestroy. The menu item for
 * sorting by distance, the stored preference and the geo manager state have to stay in step.
 */
public class MetaSearchLibraryListActivity extends OpacActivity {

    private RecyclerView recyclerView;
    private MetaSearchLibraryListAdapter adapter;

    /**
     * Query extras from the launching intent. They are passed unchanged to the result list when a
     * library is opened.
     */
    private Bundle queryBundle;
    /**
     * Most recent summary from the view model. The final-message callback reads it when the search
     * finishes, so it has to be set by then.
     */
    private MetaSearchSummary latestSummary;
    /**
     * Collects every Rx subscription made here, including those made again each time the geo
     * manager is rebuilt, so one dispose in onDestroy ends them all.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();
    private MetaSearchLibraryListViewModel model;

    /**
     * Kept so that onDestroy can dismiss the dialog if it is still showing.
     */
    private Dialog askIfShouldSortByDistance;
    private GeoManager geoManager;
    private View distanceLoadingIndicator;
    private MetaSearchLoadingIndicator metaSearchLoadingIndicator;
    /**
     * Stays null until onCreateOptionsMenu runs. Any code that updates its checked state must
     * allow for null.
     */
    private MenuItem sortByDistance;
    private PreferenceHelper preferenceHelper;

    /**
     * Provides dialog for asking if user wants to sort libraries by distance.
     * <p>
     * When the user agrees, the locating flow will be requested and starts the
     * process of getting the user location.
     * <p>
     * Preference will be saved to shared preferences.
     */
    private void askIfShouldSortByDistance() {
        // Returns early once the user has answered before, so the dialog appears at most once
        // across launches as far as the helper records it.
        if (preferenceHelper.wasUserAskedIfSortByDistance()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.search_list_dialog_sort_by_distance_title);
        builder.setMessage(R.string.search_list_dialog_sort_by_distance_message);

        // Turns sorting on, syncs the menu checkbox, then tries to start locating. By now the geo
        // manager from initializeSortByDistance exists.
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            // User should be asked only once, always save answers
            preferenceHelper.setSortByDistanceActivated(true);
            refreshOptionsMenuState();

            checkIfShouldRequestUserLocation();
        });

        // Turns sorting off and syncs the menu. Nothing else is needed because locating was only
        // started if the preference was already on.
        builder.setNegativeButton(R.string.no, (dialog, which) -> {
            // User should be asked only once, always save answers
            preferenceHelper.setSortByDistanceActivated(false);
            refreshOptionsMenuState();
        });

        // Without cancel by back press or outside touch, one of the two buttons always runs, so an
        // answer is always stored.
        builder.setCancelable(false);

        askIfShouldSortByDistance = builder.create();
        askIfShouldSortByDistance.show();
    }

    /**
     * Checks if the user activated the option for sort by distance. Only in this case user
     * location will be requested.
     */
    private void checkIfShouldRequestUserLocation() {
        // Locating starts only when sorting is on and no request is already running, which avoids
        // a second flow when this is called again, for example after the dialog's Yes button.
        if (preferenceHelper.isSortByDistanceActivated() && !geoManager.isLocatingRunning()) {
            geoManager.startRequestLocationFlow();
            distanceLoadingIndicator.setVisibility(View.VISIBLE);
        } else {
            /*
            Otherwise hide the loading indicator,
            destroy the geo manager service and set up a new one.
             */
            distanceLoadingIndicator.setVisibility(View.GONE);
            // A destroyed manager is replaced at once, and its streams are subscribed again, so
            // later toggles can start a new flow.
            geoManager.destroy();
            initializeGeoManager();
        }
    }

    /**
     * Checks if sort by distance is currently activated (so the user is about to turn it off)
     * and sets the location on the adapter to null.
     * <p>
     * Otherwise, the location will be set when a new location fix is delivered.
     */
    private void checkIfUserActivelyWantsDefaultSearchOrder() {
        // Reads the preference before the caller flips it. True here means sorting is being
        // switched off, so the adapter drops its location and returns to default order. For
        // example, with the preference true, the location is cleared and the toggle then stores
        // false.
        if (preferenceHelper.isSortByDistanceActivated()) {
            adapter.setUserLocation(null);
        }
    }

    /**
     * Initializes the geo manager, observes locating results and location updates.
     */
    private void initializeGeoManager() {
        // Needs this activity and its adapter to exist, because the observers subscribed next push
        // locations into the adapter.
        geoManager = new GeoManager(this);
        observeLocationUpdates();
        observeLocatingResults();
    }

    /**
     * Initializes the sort by distance with initializing the geo manager, requesting location
     * access and starting observing the location updates.
     */
    private void initializeSortByDistance() {
        // Showing the dialog does not block. The lines below run at once using the stored
        // preference, and a later Yes runs the location check again.
        askIfShouldSortByDistance();

        initializeGeoManager();
        checkIfShouldRequestUserLocation();
    }

    /**
     * Observes the adapter to get simple (click) notifications for libraries with error.
     * <p>
     * Notifies the view model that a library with error was selected.
     */
    private void observeLibraryWithErrorSelected() {
        // onNext runs on the io scheduler, so the view model is called off the main thread. The
        // same threading is used for the no-result and with-results click streams below.
        adapter.getGetClickedErrorLibraries()
                .observeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiFirstPageResult>() {
                    @Override
                    public void onNext(@NonNull ApiFirstPageResult clickedLibrary) {
                        // The view model decides what follows, such as a message through
                        // showMessageErrorLibraryClicked.
                        model.userSelectedErrorLibrary(clickedLibrary);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        RxJavaHelper.handleOnError(
                                e,
                                "Error while observing selected libraries with error. " +
                                        "[SearchLibraryListActivity]"
                        );
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        // Collected so onDestroy can dispose it. The other observers below do the
                        // same.
                        subscriptions.add(d);
                    }
                });
    }

    /**
     * Observes the adapter to get simple (click) notifications for libraries with no result.
     * <p>
     * Notifies the view model that a library with no result was selected.
     */
    private void observeLibraryWithNoResultsSelected() {
        adapter.getGetClickedNoResultLibraries()
                .observeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiFirstPageResult>() {
                    @Override
                    public void onNext(@NonNull ApiFirstPageResult clickedLibrary) {
                        // The matching message comes back through
                        // showMessageNoResultLibraryClicked.
                        model.userSelectedNoResultLibrary(clickedLibrary);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        RxJavaHelper.handleOnError(
                                e,
                                "Error while observing selected libraries with no result. " +
                                        "[SearchLibraryListActivity]"
                        );
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        subscriptions.add(d);
                    }
                });
    }

    /**
     * Observes the adapter to get simple (click) notifications for libraries with result.
     * <p>
     * Notifies the view model that a library with results was selected.
     */
    private void observeLibraryWithResultsSelected() {
        adapter.getGetClickedResultLibraries()
                .observeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiFirstPageResult>() {
                    @Override
                    public void onNext(@NonNull ApiFirstPageResult clickedLibrary) {
                        // Navigation comes back as a library ident through
                        // navigateToSearchResults, handled in redirectWhenSuccessLibrarySelected.
                        model.userSelectedLibraryWithResults(clickedLibrary);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        RxJavaHelper.handleOnError(
                                e,
                                "Error while observing selected libraries with result. " +
                                        "[SearchLibraryListActivity]"
                        );
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        subscriptions.add(d);
                    }
                });
    }

    /**
     * Observes the locating results of the geo manager.
     * <p>
     * This observer is only infoing the user on failed
     * states and the end of locating the device.
     * <p>
     * Preference will be only updated on failed state, otherwise the value set by the user should
     * stay.
     */
    private void observeLocatingResults() {
        // Results are delivered on the main thread because the handler changes views and shows a
        // toast.
        geoManager.getLocatingResults()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<GeoManager.LocatingResult>() {
                    @Override
                    public void onNext(@androidx.annotation.NonNull @org.jetbrains.annotations.NotNull GeoManager.LocatingResult result) {
                        // Only SUCCESS and FAILED are handled. Any other value leaves the views
                        // and the preference as they are.
                        switch (result) {
                            case SUCCESS:
                                distanceLoadingIndicator.setVisibility(View.GONE);
                                break;
                            // On failure the stored choice is switched off and the menu checkbox
                            // is cleared, so the UI does not show sorting that cannot work. The
                            // spinner is hidden in both handled cases.
                            case FAILED:
                                showLocatingFailedMessage();
                                preferenceHelper.setSortByDistanceActivated(false);
                                refreshOptionsMenuState();
                                distanceLoadingIndicator.setVisibility(View.GONE);
                                break;
                        }
                    }

                    @Override
                    public void onError(@androidx.annotation.NonNull @org.jetbrains.annotations.NotNull Throwable e) {
                        RxJavaHelper.handleOnError(
                                e,
                                "Error while observing locating results. " +
                                        "[SearchLibraryListActivity]"
                        );
                    }

                    @Override
                    public void onSubscribe(@androidx.annotation.NonNull @org.jetbrains.annotations.NotNull Disposable d) {
                        subscriptions.add(d);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Observes the location update of the geo manager.
     * <p>
     * Updates the adapter with the new location provided.
     */
    private void observeLocationUpdates() {
        geoManager.getLocationUpdates()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Location>() {
                    @Override
                    public void onNext(@androidx.annotation.NonNull @org.jetbrains.annotations.NotNull Location location) {
                        // Each new fix replaces the adapter's location. The adapter's ordering
                        // uses it, and null gives the default order.
                        adapter.setUserLocation(location);
                    }

                    @Override
                    public void onError(@androidx.annotation.NonNull @org.jetbrains.annotations.NotNull Throwable e) {
                        RxJavaHelper.handleOnError(
                                e,
                                "Error while observing location updates. " +
                                        "[SearchLibraryListActivity]"
                        );
                    }

                    @Override
                    public void onSubscribe(@androidx.annotation.NonNull @org.jetbrains.annotations.NotNull Disposable d) {
                        subscriptions.add(d);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Observes the live data with search results from the model.
     * <p>
     * Successful results and results with no results or errors are passed to the adapter
     * separately.
     */
    private void observeSearchResults() {
        // LiveData calls back only while this activity is at least started and stops on destroy,
        // so these observers need no manual disposal.
        model.getLibrariesWithResults().observe(this, libraries -> {
            adapter.setFirstPageResultsSuccessful(libraries);
        });

        model.getLibrariesNoResultsOrError().observe(this, libraries -> {
            adapter.setFirstPageResultsErrorOrNoResults(libraries);
        });
    }

    /**
     * Opens the result list with results from the selected library ident.
     *
     * @param selectedLibraryIdent the library selected by the user
     */
    private void openSearchResultList(String selectedLibraryIdent) {
        // Uses the application context to build the intent, but starts it from this activity, so
        // no new-task flag is needed.
        Intent intent = new Intent(getApplicationContext(), SearchResultListActivity.class);

        // The result list receives the original query, the chosen library ident and a flag marking
        // a meta search.
        intent.putExtra("query", queryBundle);
        intent.putExtra("libraryIdent", selectedLibraryIdent);
        intent.putExtra("is_meta_search", true);

        // Passes an empty options bundle, which means no special activity options.
        ContextCompat.startActivity(this, intent, new Bundle());
    }

    /**
     * Observes the navigation commands from the view model when
     * user selects a successful library.
     */
    private void redirectWhenSuccessLibrarySelected() {
        // The view model emits the ident of the chosen library. Opening the screen happens on the
        // main thread.
        model.navigateToSearchResults()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onNext(@NonNull String selectedLibraryIdent) {
                        openSearchResultList(selectedLibraryIdent);
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        RxJavaHelper.handleOnError(
                                e,
                                "Error while observing selected success libraries. " +
                                        "[SearchLibraryListActivity]"
                        );
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        subscriptions.add(d);
                    }
                });
    }

    /**
     * Resets the option menu state to the preference value.
     */
    private void refreshOptionsMenuState() {
        // The menu may not be inflated yet when the dialog or the locating callbacks run. In that
        // case onCreateOptionsMenu reads the preference itself later.
        if (sortByDistance != null) {
            sortByDistance.setChecked(preferenceHelper.isSortByDistanceActivated());
        }
    }

    /**
     * Must run before initializeSortByDistance, which shows or hides distanceLoadingIndicator, and
     * before any summary is delivered, since that callback updates metaSearchLoadingIndicator.
     */
    private void setupLoadingIndication() {
        LoadingIndicatorFinalMessage finishedMessage = getSearchFinishedMessage();

        // The progress maximum is the number of libraries the view model will search, and progress
        // is later set to the number already searched. The final message is built lazily when the
        // search ends.
        metaSearchLoadingIndicator = new MetaSearchLoadingIndicator.LoadingIndicatorBuilder(getApplicationContext())
                .setMax(model.getSearchedLibrariesCount())
                .setWrapper(findViewById(R.id.loadingIndicator))
                .setFinalMessage(finishedMessage)
                .build();

        distanceLoadingIndicator = findViewById(R.id.loading_indicator_distance);
    }

    /**
     * Must run before any observe method, because they all subscribe to or write into the adapter.
     */
    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        Utils.addDividerLineToRecyclerView(recyclerView, getApplicationContext());

        // The adapter is built with this activity and is the source of the click streams observed
        // in onCreate.
        adapter = new MetaSearchLibraryListAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    private void setupToolbar() {
        getSupportActionBar().setTitle(R.string.search_list_toolbar_title);

        showBackArrowInToolbar();
    }

    /**
     * Collects messages from the view model and prepares them to be shown on the screen.
     * <p>
     * Start showing them with the individual methods.
     */
    private void showMessages() {
        // Subscribes to both message streams. Each shows a long toast for each clicked library.
        showMessagesNoResultLibraryClicked();
        showMessagesErrorLibraryClicked();
    }

    /**
     * Observes clicked error libraries. Creates a toast for the user.
     */
    private void showMessagesErrorLibraryClicked() {
        model.showMessageErrorLibraryClicked()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiFirstPageResult>() {
                    @Override
                    public void onNext(@NonNull ApiFirstPageResult libraryWithError) {
                        // The visible name is found from the ident through the flavor's library
                        // list. The view model's error text is inserted next to it.
                        String libraryIdent = libraryWithError.getLibraryIdent();
                        String libraryName = FlavorManager.get().getLibraryNameForIdent(
                                libraryIdent
                        );
                        String errorMessage = libraryWithError.getErrorMessage();

                        Toast.makeText(
                                getApplicationContext(),
                                getString(
                                        R.string.search_list_error_library_clicked,
                                        libraryName,
                                        errorMessage
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        RxJavaHelper.handleOnError(
                                e,
                                "Error while observing clicked error libraries. " +
                                        "[SearchLibraryListActivity]"
                        );
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        subscriptions.add(d);
                    }
                });
    }

    /**
     * Observes clicked no result libraries. Creates a toast for the user.
     */
    private void showMessagesNoResultLibraryClicked() {
        model.showMessageNoResultLibraryClicked()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ApiFirstPageResult>() {
                    @Override
                    public void onNext(@NonNull ApiFirstPageResult libraryWithError) {
                        // Only the library name goes into this message. No error text is used for
                        // libraries without results.
                        String libraryIdent = libraryWithError.getLibraryIdent();
                        String libraryName = FlavorManager.get().getLibraryNameForIdent(
                                libraryIdent
                        );

                        Toast
                                .makeText(
                                        getApplicationContext(),
                                        getString(
                                                R.string.search_list_no_result_library_clicked,
                                                libraryName
                                        ),
                                        Toast.LENGTH_LONG
                                )
                                .show();
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        RxJavaHelper.handleOnError(
                                e,
                                "Error while observing messages in SearchLibraryListActivity."
                        );
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        subscriptions.add(d);
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ViewModelProvider returns the same view model across configuration changes, so its state
        // and streams survive recreation.
        model = new ViewModelProvider(this).get(MetaSearchLibraryListViewModel.class);
        preferenceHelper = DependencyProvider.providePreferenceHelper();

        // Stored for the result list. The search start below reads the same extra again.
        queryBundle = getIntent().getBundleExtra("query");

        setupToolbar();
        setupRecyclerView();

        // All observers are registered before the search starts, so no early emission is missed by
        // the stream-based ones.
        observeLibraryWithResultsSelected();
        observeLibraryWithErrorSelected();
        observeLibraryWithNoResultsSelected();
        observeSearchResults();
        observeMetaSearchSummary();
        redirectWhenSuccessLibrarySelected();
        showMessages();
        whenSearchCompletedShowErrorLibraries();

        // LiveData summaries reach their observer only after the activity starts, which is after
        // this line has created the indicator.
        setupLoadingIndication();
        initializeSortByDistance();

        // Starts the search only on first creation. On recreation the existing view model is
        // assumed to carry the running search.
        if (savedInstanceState == null) {
            model.startSearch(
                    de.weltevan.opacclient.OpacClient.bundleToQuery(
                            getIntent().getBundleExtra("query")
                    )
            );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fragment_metasearch, menu);

        // Keeps the menu item for later checkbox updates and syncs it at once with the stored
        // preference.
        sortByDistance = menu.findItem(R.id.action_sort_by_distance);
        refreshOptionsMenuState();

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ends every Rx subscription from this screen, including the adapter, view model and geo
        // manager streams.
        subscriptions.dispose();

        // Checked for null because onDestroy may run before initializeSortByDistance has set it.
        if (geoManager != null) {
            geoManager.destroy();
        }

        if (distanceLoadingIndicator != null) {
            distanceLoadingIndicator.setVisibility(View.GONE);
        }

        if (askIfShouldSortByDistance != null) {
            askIfShouldSortByDistance.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        // Toggling order matters. The adapter check reads the old preference, the preference is
        // flipped, the menu is synced, then locating is started or the manager is reset by the new
        // value. For example, off to on starts locating and shows the spinner. On to off clears
        // the adapter location and rebuilds the geo manager.
        if (item.getItemId() == R.id.action_sort_by_distance) {
            /*
             * First, take care of the adapter reset and custom order. After that, change the preference settings.
             */
            checkIfUserActivelyWantsDefaultSearchOrder();

            preferenceHelper.setSortByDistanceActivated(!preferenceHelper.isSortByDistanceActivated());
            refreshOptionsMenuState();

            checkIfShouldRequestUserLocation();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        // Results with request code 0 go to the geo manager, which decides whether locating can go
        // on. Every other code goes to the default handling.
        if (requestCode == 0) {
            geoManager.handlePermissionResult(grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The plural form is chosen by the count, and the count is also the format argument. For
     * example, 1 selects the singular text.
     */
    private String getResultCountMessage(int resultCount) {
        return getResources().getQuantityString(
                R.plurals.result_number,
                resultCount, resultCount
        );
    }

    /**
     * Collects information about running search from the view model
     * and generates a fitting message for the end of this search.
     *
     * @return callback building the final message from the latest search summary
     */
    @NotNull
    private LoadingIndicatorFinalMessage getSearchFinishedMessage() {
        // The callback runs when the indicator finishes, not when it is created, so it reads the
        // summary as it is at the end. For example, 5 searched and 5 successful gives the
        // all-success text with 5. 5 searched and 3 successful gives the some-errors text with 5
        // and 3.
        return () -> {
            int searchedLibrariesCount = latestSummary.getLibrariesToSearchCount();
            int librariesWithResultCount = latestSummary.getSuccessLibraryCount();

            if (librariesWithResultCount == searchedLibrariesCount) {
                return getString(
                        R.string.search_list_search_done_all_success,
                        librariesWithResultCount
                );
            } else {
                return getString(
                        R.string.search_list_search_done_some_errors,
                        searchedLibrariesCount,
                        librariesWithResultCount
                );
            }
        };
    }

    private void observeMetaSearchSummary() {
        // Each summary updates the stored snapshot for the final message, the action bar result
        // count and the indicator progress, in that order.
        model.getMetaSearchSummary().observe(this, metaSearchSummary -> {
            latestSummary = metaSearchSummary;
            showSearchResultCountInActionbar(metaSearchSummary.getOverallResultCount());
            metaSearchLoadingIndicator.setProgress(metaSearchSummary.getAlreadySearchedLibrariesCount());
        });
    }

    private void showBackArrowInToolbar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void showLocatingFailedMessage() {
        Toast.makeText(
                this,
                R.string.geolocate_not_available,
                Toast.LENGTH_LONG
        ).show();
    }

    private void whenSearchCompletedShowErrorLibraries() {
        model.isSearchCompleted().observe(this, isSearchCompleted -> {
            // Only a true value acts. False or later false values leave the adapter and the
            // indicator unchanged.
            if (isSearchCompleted) {
                // Tells the adapter the search is over, then marks the indicator finished, which
                // calls the final-message callback.
                adapter.setSearchCompleted(true);
                metaSearchLoadingIndicator.setSearchFinished();
            }
        });
    }

    @Override
    protected int getContentView() {
        // Layout used by the base activity. It must contain the recycler view and both loading
        // indicator ids looked up here.
        return R.layout.activity_search_library_list;
    }

    /**
     * Show a result count in the actionbar
     */
    protected void showSearchResultCountInActionbar(int resultCount) {
        // Negative totals are shown as zero. For example, -1 becomes 0 and shows the zero form of
        // the plural.
        if (resultCount < 0) {
            resultCount = 0;
        }
        getSupportActionBar().setSubtitle(getResultCountMessage(resultCount));
    }
}
