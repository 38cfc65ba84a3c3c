package de.ixraren.generic.metaSearch.frontend.metaSearchForm;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.annimon.stream.Stream;

import de.weltevan.opacclient.OpacClient;
import de.weltevan.opacclient.frontend.SearchFragment;
import de.weltevan.opacclient.searchfields.SearchField;
import de.weltevan.opacclient.ui.AppCompatProgressDialog;
import de.ixraren.generic.frontend.OpacActivity;
import de.ixraren.generic.metaSearch.common.helper.FlavorManager;
import de.ixraren.generic.metaSearch.common.helper.PreferenceHelper;
import de.ixraren.generic.metaSearch.common.helper.RxJavaHelper;
import de.ixraren.generic.metaSearch.domain.api.create.ApiCreator;
import de.ixraren.generic.metaSearch.domain.di.DependencyProvider;
import de.ixraren.generic.metaSearch.domain.searchController.MetaSearchController;
import de.ixraren.generic.metaSearch.domain.searchController.MetaSearchController.InitializationState;
import de.ixraren.generic.metaSearch.domain.searchForm.MultiApiSearchFormBuilder;
import de.ixraren.rohling.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MetaSearchFormFragment extends SearchFragment {
    private MetaSearchController metaSearchController;
    private CompositeDisposable subscriptions;
    private Disposable goWhenAllApisInitializedDisposable;
    private AppCompatProgressDialog initializeMetaSearchDialog;
    private Bundle pendingSearchBundle;
    private int lastApiInitializationProgress;
    private PreferenceHelper preferenceHelper;
    private MultiApiSearchFormBuilder multiApiSearchFormBuilder;

    // UI elements
    private TextView chooseLibrariesCurrentValueTextView;
    private View chooseLibrariesSelectAllButton;

    /**
     * Dependencies come from DependencyProvider at construction. onDestroy resets the shared
     * controller, so a later fragment gets a fresh one.
     */
    public MetaSearchFormFragment() {
        subscriptions = new CompositeDisposable();

        // set (and init) necessary non-UI fields
        metaSearchController = DependencyProvider.provideMetaSearchController();
        pendingSearchBundle = null; // set this if search was requested already before all APIs were initialized
        lastApiInitializationProgress = 0;
        preferenceHelper = DependencyProvider.providePreferenceHelper();
        multiApiSearchFormBuilder = DependencyProvider.provideSearchFormCreator();
    }

    private void checkIfPendingSearch() {
        if (pendingSearchBundle != null) {
            goWhenAllApisInitialized();
        }
    }

    private Pair<String[], boolean[]> getChooseLibrariesDialogItemsAndCheckedState() {
        FlavorManager flavorManager = FlavorManager.get();

        String[] libraryIdentsThisAppIsLimitedTo = toArray(flavorManager.getLibraryIdentsThisAppIsLimitedTo());
        String[] prevSelectedLibraryIdents = preferenceHelper.getLibraryIdentsToBeUsedForMetaSearch();

        boolean[] isChecked = new boolean[libraryIdentsThisAppIsLimitedTo.length];

        // check if "Select all" is the current value. Only if it isn't check the "previous" value
        if (libraryIdentsThisAppIsLimitedTo.length != prevSelectedLibraryIdents.length) {
            // current value != "Select all" value. Check all items that are in our "previous" value
            for (int i = 0; i < libraryIdentsThisAppIsLimitedTo.length; i++) {
                String libraryIdent = libraryIdentsThisAppIsLimitedTo[i];

                // check all libraries that were previously selected to search in
                isChecked[i] = Stream.of(prevSelectedLibraryIdents)
                        .anyMatch(libraryIdent::equals);
            }
        }

        return new Pair<>(libraryIdentsThisAppIsLimitedTo, isChecked);
    }

    /**
     * Creates a string containing a line-delimited list of the selected libraries to be displayed in the UI's current
     * value text view.
     */
    private String getChosenLibrariesCurrentValueString(String[] libraryIdents) {
        FlavorManager flavorManager = FlavorManager.get();

        StringWriter stringWriter = new StringWriter();

        for (String libraryIdent : libraryIdents) {
            String libraryName = flavorManager.getLibraryNameForIdent(libraryIdent);
            stringWriter.append(libraryName + "\n");
        }

        // Trimming drops the final newline; an empty selection gives an empty string.
        return stringWriter.toString().trim();
    }

    /**
     * Returns the library names to be displayed for their idents passed in.
     */
    private String[] getDisplayNamesFor(String[] libraryIdents) {
        FlavorManager flavorManager = FlavorManager.get();

        return Stream.of(libraryIdents)
                .map(flavorManager::getLibraryNameForIdent)
                .toArray(String[]::new);
    }

    /**
     * If the meta search initialization state value is <code>INITIALIZED</code>, calls
     * <code>startMetaSearch()</code>.
     * <p/>
     * Otherwise shows the "initializing" progress dialog and observes the count of initialized APIs to update the
     * progress in the progress dialog, until the state becomes <code>INITIALIZED</code> and the meta search is started.
     */
    private void goWhenAllApisInitialized() {
        // Dispose any earlier observer first, so that repeated go() calls or resumes never leave
        // two subscriptions starting the same search.
        RxJavaHelper.safeDispose(goWhenAllApisInitializedDisposable);

        metaSearchController.getInitializationState()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<InitializationState>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        // Kept outside the composite so onPause, onDestroy and the next call can
                        // dispose this observer separately.
                        goWhenAllApisInitializedDisposable = d;
                    }

                    @Override
                    public void onNext(@NonNull InitializationState initializationState) {
                        // The state stream may emit INITIALIZED again later. pendingSearchBundle
                        // is cleared right after starting the search, but a later emission would
                        // start another search with a null bundle, because this observer stays
                        // subscribed.
                        if (initializationState == InitializationState.INITIALIZED) {
                            hideMetaSearchInitializingDialog();
                            getPlusApp().startMetaSearch(getLifecycleActivity(), saveSearchQuery(), pendingSearchBundle);
                            pendingSearchBundle = null; // set back to null so that we don't trigger a new search every time
                        } else {
                            // Each non-initialized emission replaces the dialog with a fresh one
                            // and adds another count subscription to the composite.
                            showMetaSearchInitializingDialog();
                            updateProgressForInitializedApis();
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        handleApiInitializationError(e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * The user is sent back to the regular search form, and the dialog is hidden after navigating.
     * The error is logged last.
     */
    private void handleApiInitializationError(@NonNull Throwable e) {
        showMessageInitializingApisFailed();

        // go back to the regular search form
        ((OpacActivity) getLifecycleActivity()).goToSearchFragment();

        hideMetaSearchInitializingDialog();

        // at least log error
        RxJavaHelper.handleOnError(e, "Error while observing if all APIs initialized.");
    }

    private void hideMetaSearchInitializingDialog() {
        if (initializeMetaSearchDialog != null) {
            initializeMetaSearchDialog.dismiss();
        }
    }

    /**
     * Starts initialization of the APIs in the background if their initialization state is
     * <code>NOT_INITIALIZED</code>.
     */
    private void maybeStartApiInitialization() {
        // take(1) reads the current state only. Initialization is started just from
        // NOT_INITIALIZED, so an initialization that is already running or finished is never
        // started twice.
        metaSearchController.getInitializationState()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .take(1) // read initialization state once
                .subscribe(new Observer<InitializationState>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable disposable) {
                        // Added to the composite so onPause clears it and onDestroy disposes it.
                        subscriptions.add(disposable);
                    }

                    @Override
                    public void onNext(@NonNull InitializationState initializationState) {
                        if (initializationState == InitializationState.NOT_INITIALIZED) {
                            // do start initialization
                            initializeMetaSearchInBackground();
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        handleApiInitializationError(e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Saves the checked state to the app's preferences and refreshes the UI state.
     */
    private void persistCheckedStateAndRefreshUIState(Pair<String[], boolean[]> checkedLibraries) {
        String[] libraryIdentsThisAppIsLimitedTo = checkedLibraries.first;
        boolean[] isChecked = checkedLibraries.second;

        saveChosenLibraries(libraryIdentsThisAppIsLimitedTo, isChecked);

        refreshChooseLibrariesCurrentValue();
    }

    /**
     * Refresh current value based on the current state of preferences + regenerating UI state (e.g. showing "Select
     * all" button only when not all libraries are selected.
     */
    private void refreshChooseLibrariesCurrentValue() {
        FlavorManager flavorManager = FlavorManager.get();

        String[] libraryIdentsThisAppIsLimitedTo = toArray(flavorManager.getLibraryIdentsThisAppIsLimitedTo());
        String[] prevSelectedLibraryIdents = preferenceHelper.getLibraryIdentsToBeUsedForMetaSearch();

        // Selection counts as "all" only by length: a stored list of the same size as the app's
        // libraries means every library is chosen, even if it holds idents that are no longer in
        // the app's list.
        boolean allLibrariesAreSelected = (libraryIdentsThisAppIsLimitedTo.length == prevSelectedLibraryIdents.length);
        Arrays.sort(prevSelectedLibraryIdents); // only needed for aesthetic reasons, not for checking

        if (allLibrariesAreSelected) {
            chooseLibrariesCurrentValueTextView.setText(R.string.meta_search_library_selection_all_selected);
            chooseLibrariesSelectAllButton.setVisibility(View.GONE); // already all selected, hide button
        } else {
            chooseLibrariesCurrentValueTextView.setText(getChosenLibrariesCurrentValueString(prevSelectedLibraryIdents));
            chooseLibrariesSelectAllButton.setVisibility(View.VISIBLE); // possibility that not all libraries are selected, show button
        }
    }

    /**
     * Keeps the idents in the order of the app's library list, not in click order. Saving with
     * nothing checked stores an empty array.
     */
    private void saveChosenLibraries(String[] libraryIdentsThisAppIsLimitedTo, boolean[] isChecked) {
        ArrayList<String> updatedPrevSelectedLibraryIdents = new ArrayList<>();
        for (int i = 0; i < libraryIdentsThisAppIsLimitedTo.length; i++) {
            if (isChecked[i]) {
                updatedPrevSelectedLibraryIdents.add(libraryIdentsThisAppIsLimitedTo[i]);
            }
        }

        String[] updatedPrevSelectedLibraryIdentsArray = toArray(updatedPrevSelectedLibraryIdents);
        preferenceHelper.setLibraryIdentsForMetaSearch(updatedPrevSelectedLibraryIdentsArray);
    }

    private void selectAllLibraries() {
        Pair<String[], boolean[]> libraryIdentsAndCheckedState = getChooseLibrariesDialogItemsAndCheckedState();

        // simply mark all items as checked
        for (int i = 0; i < libraryIdentsAndCheckedState.second.length; i++) {
            libraryIdentsAndCheckedState.second[i] = true;
        }

        // save to preferences + update UI (data) accordingly
        persistCheckedStateAndRefreshUIState(libraryIdentsAndCheckedState);
    }

    private void setupChooseLibrariesSection() {
        chooseLibrariesCurrentValueTextView = view.findViewById(R.id.tvMetaSearchChooseLibrariesCurrentValue);
        chooseLibrariesCurrentValueTextView.setOnClickListener(v -> showChooseLibrariesDialog());

        chooseLibrariesSelectAllButton = view.findViewById(R.id.btnMetaSearchSelectAllLibraries);
        chooseLibrariesSelectAllButton.setOnClickListener(v -> selectAllLibraries());

        View chooseLibrariesButton = view.findViewById(R.id.btnMetaSearchChooseLibraries);
        chooseLibrariesButton.setOnClickListener(v -> showChooseLibrariesDialog());

        refreshChooseLibrariesCurrentValue();
    }

    private void showChooseLibrariesDialog() {
        Pair<String[], boolean[]> libraryIdentsAndCheckedState = getChooseLibrariesDialogItemsAndCheckedState();
        final String[] libraryIdentsThisAppIsLimitedTo = libraryIdentsAndCheckedState.first;
        final boolean[] isChecked = libraryIdentsAndCheckedState.second;

        // use display names of libraries for the list displayed to the user
        String[] checkboxListItems = getDisplayNamesFor(libraryIdentsThisAppIsLimitedTo);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getLifecycleActivity());
        alertDialogBuilder.setTitle(R.string.meta_search_library_selection_label)
                .setMultiChoiceItems(checkboxListItems, isChecked, (dialog, which, isChecked1) -> isChecked[which] = isChecked1)
                .setPositiveButton(R.string.meta_search_library_selection_dialog_save, (dialog, which) -> persistCheckedStateAndRefreshUIState(libraryIdentsAndCheckedState))
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    // close and don't do anything
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void showMessageInitializingApisFailed() {
        Toast.makeText(getLifecycleActivity(), getString(R.string.search_mask_connect_to_libraries_error), Toast.LENGTH_LONG)
                .show();
    }

    private void showMetaSearchForm() {
        // Both the search-field loading hooks lead here, so the form is always the combined meta
        // search form built from all APIs.
        fields = multiApiSearchFormBuilder.getMetaSearchForm(getLifecycleActivity().getApplicationContext());

        // Earlier form input is restored from the saved instance state when there is one;
        // otherwise the form is built empty.
        Map<String, String> save = null;
        if (savedState != null) {
            save = OpacClient.bundleToMap(savedState);
        }
        buildSearchForm(save);

        setupChooseLibrariesSection();
    }

    private void showMetaSearchInitializingDialog() {
        // Max excludes libraries that ApiCreator skips, so the bar reaches its end once every
        // created API is ready. If the skipped set were larger than the app's list, the max would
        // go negative.
        final int totalCountOfApisToCreate = FlavorManager.get().getLibraryIdentsThisAppIsLimitedTo().size() - ApiCreator.LIBRARIES_TO_SKIP_FOR_NOW.size();

        hideMetaSearchInitializingDialog();
        initializeMetaSearchDialog = new AppCompatProgressDialog(getLifecycleActivity());
        initializeMetaSearchDialog.setIndeterminate(false);
        initializeMetaSearchDialog.setCancelable(false);
        initializeMetaSearchDialog.setMessage(getString(R.string.main_creating_apis_message));
        initializeMetaSearchDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        initializeMetaSearchDialog.setMax(totalCountOfApisToCreate);

        // re-set the progress to the last we had
        initializeMetaSearchDialog.setProgress(lastApiInitializationProgress);

        initializeMetaSearchDialog.show();
    }

    /**
     * Updates the progress count in the initializing dialog if currently being shown.
     */
    private void updateProgressCountInDialog() {
        if (initializeMetaSearchDialog != null) {
            initializeMetaSearchDialog.setProgress(lastApiInitializationProgress);
        }
    }

    /**
     * Observe how many APIs were already initialized and update the progress accordingly while API initialization
     * is/was running.
     */
    private void updateProgressForInitializedApis() {
        metaSearchController.getInitializedApiCount()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable disposable) {
                        // These count subscriptions are cleared on pause. Progress shown after
                        // resume comes from lastApiInitializationProgress until the next emission.
                        subscriptions.add(disposable);
                    }

                    @Override
                    public void onNext(@NonNull Integer initializedApisCount) {
                        // Stored even when no dialog is showing, so a dialog created later starts
                        // from this value.
                        lastApiInitializationProgress = initializedApisCount;
                        updateProgressCountInDialog();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        RxJavaHelper.handleOnError(e, "Error while updating progress of initialized APIs.");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    //--------------------------------------------------------------------------------
    // overridden methods
    //--------------------------------------------------------------------------------
    @Override
    public void go() {
        go(null);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // dispose() makes the composite reject later additions; this is fine here because the
        // fragment is finished.
        subscriptions.dispose();

        RxJavaHelper.safeDispose(goWhenAllApisInitializedDisposable);
        hideMetaSearchInitializingDialog();

        // reset controller (remove all APIs)
        DependencyProvider.provideMetaSearchController().clear();
        DependencyProvider.resetMetaSearchController();
    }

    @Override
    public void onPause() {
        super.onPause();

        // clear() rather than dispose() keeps the composite usable for subscriptions added after
        // onResume.
        subscriptions.clear();

        RxJavaHelper.safeDispose(goWhenAllApisInitializedDisposable);
        // Hiding the dialog on pause matters because it is not cancelable. The pending bundle is
        // kept, so onResume can re-subscribe and still run the search.
        hideMetaSearchInitializingDialog();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Initialization is triggered on resume, not on creation, so returning to the fragment
        // after an earlier failure retries it.
        maybeStartApiInitialization();

        // Resumes a search that was requested before pausing. When nothing is pending, no state
        // observer is attached.
        checkIfPendingSearch();

        // check menu item
        OpacActivity opacActivity = (OpacActivity) getLifecycleActivity();
        opacActivity.setCheckedMetaSearchFragment();
    }

    //--------------------------------------------------------------------------------
    // public API
    //--------------------------------------------------------------------------------

    /**
     * Stores the given search bundle and starts the meta search as soon as all APIs are initialized.
     */
    @Override
    public void go(Bundle pendingSearchBundle) {
        // A null bundle is allowed; go() passes null and the search still starts once
        // initialization finishes.
        this.pendingSearchBundle = pendingSearchBundle;

        goWhenAllApisInitialized();
    }



    //--------------------------------------------------------------------------------
    // internal API
    //--------------------------------------------------------------------------------

    private de.ixraren.generic.OpacClient getPlusApp() {
        return (de.ixraren.generic.OpacClient) this.app;
    }

    private void initializeMetaSearchInBackground() {
        metaSearchController.initialize();
    }

    /**
     * Zero-length array argument: toArray allocates a correctly sized array.
     */
    private String[] toArray(List<String> libraryIdents) {
        return libraryIdents.toArray(new String[]{});
    }

    //--------------------------------------------------------------------------------
    // base-extending methods
    //--------------------------------------------------------------------------------

    /**
     * Shows the meta search form instead of loading search fields.
     */
    @Override
    protected void executeNewLoadSearchFieldsTask() {
        showMetaSearchForm();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_metasearch;
    }

    @Override
    protected void setSearchFields(List<SearchField> searchFields) {
        showMetaSearchForm();
    }

}
