/*
 * Builds the search form of the app's current library. A background task takes the fields from
 * SearchFieldDataSource or, when none are stored, from the library's API, stores them, and passes
 * them on the main thread to buildSearchForm. Each visible field gets a checkbox, spinner or text
 * input, kept in inputs in field order. saveSearchQuery reads those inputs back as queries, for
 * both the search button and onSaveInstanceState. Values saved in the bundle refill the form once
 * the fields arrive.
 */
package de.weltevan.opacclient.frontend;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.weltevan.opacclient.OpacClient;
import de.weltevan.opacclient.objects.Library;
import de.weltevan.opacclient.searchfields.CheckboxSearchField;
import de.weltevan.opacclient.searchfields.DropdownSearchField;
import de.weltevan.opacclient.searchfields.SearchField;
import de.weltevan.opacclient.searchfields.SearchQuery;
import de.weltevan.opacclient.storage.SearchFieldDataSource;
import de.ixraren.rohling.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The search form of the selected library: its visible search fields, read from the catalogue
 * once and kept in SearchFieldDataSource; go() starts the search.
 */
public class SearchFragment extends Fragment {

    /**
     * Null until the loading task delivers the fields.
     */
    protected List<SearchField> fields;
    /**
     * The bundle the view was created with. It is kept because the fields arrive later, and only
     * then can saved values be put back.
     */
    protected Bundle savedState;
    protected View view;
    protected OpacClient app;
    /**
     * Input view per shown field. LinkedHashMap keeps display order, so queries come out in the
     * order the fields appear.
     */
    private final Map<SearchField, View> inputs = new LinkedHashMap<>();
    /**
     * The running field load, disposed in onDestroy so a late answer is not delivered to this
     * fragment.
     */
    private Disposable loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        app = (OpacClient) requireActivity().getApplication();
        savedState = savedInstanceState;
        view = inflater.inflate(getLayoutId(), container, false);
        View go = view.findViewById(R.id.btSearch);
        // A layout from an overriding getLayoutId may lack the search button.
        if (go != null) {
            go.setOnClickListener(v -> go());
        }
        executeNewLoadSearchFieldsTask();
        return view;
    }

    protected int getLayoutId() {
        return R.layout.fragment_search;
    }

    /**
     * The fields of the selected library, from storage or else from its catalogue.
     */
    protected void executeNewLoadSearchFieldsTask() {
        // Library and storage are fetched on the calling thread; only the callable runs on the io
        // scheduler. On failure, the error's message is shown in the message view instead of a
        // form.
        Library library = app.getLibrary();
        SearchFieldDataSource storage = new SearchFieldDataSource(app);
        loading = Single.fromCallable(() -> {
            // Stored fields win, so the catalogue is asked only when nothing is stored for this
            // library ident.
            if (storage.hasSearchFields(library.getIdent())) {
                return storage.getSearchFields(library.getIdent());
            }
            List<SearchField> loaded = app.getNewApi(library).getSearchFields();
            storage.saveSearchFields(library.getIdent(), loaded);
            return loaded;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setSearchFields, e -> ((TextView) view.findViewById(
                        R.id.message)).setText(e.getMessage()));
    }

    protected void setSearchFields(List<SearchField> fields) {
        this.fields = fields;
        // bundleToMap turns the saved bundle into field id to value; without a bundle the form
        // starts empty.
        buildSearchForm(savedState != null ? OpacClient.bundleToMap(savedState) : null);
    }

    /**
     * One input per visible field, filled from savedValues (field id to value) when given.
     */
    protected void buildSearchForm(Map<String, String> savedValues) {
        LinearLayout form = view.findViewById(R.id.searchForm);
        // Old views and inputs are cleared so a repeated call does not duplicate the form.
        form.removeAllViews();
        inputs.clear();
        for (SearchField field : fields) {
            if (!field.isVisible()) {
                continue;
            }
            String saved = savedValues != null ? savedValues.get(field.getId()) : null;
            View input;
            if (field instanceof CheckboxSearchField) {
                CheckBox box = new CheckBox(getContext());
                box.setText(field.getDisplayName());
                // Only the saved string "true" checks a box, which matches what saveSearchQuery
                // writes for a checked box.
                box.setChecked("true".equals(saved));
                input = box;
            } else if (field instanceof DropdownSearchField) {
                List<String> labels = new ArrayList<>();
                for (DropdownSearchField.Option option
                        : ((DropdownSearchField) field).getDropdownValues()) {
                    // The spinner lists each option's value text; saveSearchQuery maps the
                    // selected position back to the option's key.
                    labels.add(option.getValue());
                }
                Spinner spinner = new Spinner(getContext());
                spinner.setAdapter(new ArrayAdapter<>(requireContext(),
                        android.R.layout.simple_spinner_item, labels));
                input = spinner;
            } else {
                EditText text = new EditText(getContext());
                text.setHint(field.getDisplayName());
                text.setText(saved);
                input = text;
            }
            // The tag holds the field id of the input.
            input.setTag(field.getId());
            inputs.put(field, input);
            form.addView(input);
        }
    }

    /**
     * The form's values as queries, empty ones included; the drivers leave those out.
     */
    public List<SearchQuery> saveSearchQuery() {
        List<SearchQuery> query = new ArrayList<>();
        for (Map.Entry<SearchField, View> input : inputs.entrySet()) {
            String value;
            if (input.getValue() instanceof CheckBox) {
                // An unchecked box yields "" and so is dropped by the drivers; a checked one
                // yields "true".
                value = ((CheckBox) input.getValue()).isChecked() ? "true" : "";
            } else if (input.getValue() instanceof Spinner) {
                // The selected position indexes the same option list the spinner was built from.
                // The option's key, not its shown text, becomes the query value.
                value = ((DropdownSearchField) input.getKey()).getDropdownValues()
                        .get(((Spinner) input.getValue()).getSelectedItemPosition()).getKey();
            } else {
                // Trimmed, so input made only of spaces counts as empty.
                value = ((EditText) input.getValue()).getText().toString().trim();
            }
            query.add(new SearchQuery(input.getKey(), value));
        }
        return query;
    }

    public void go() {
        go(null);
    }

    /**
     * Starts the search; starter holds the activity options.
     */
    public void go(Bundle starter) {
        // starter is handed on to startSearch unchanged; go() without arguments passes null.
        app.startSearch(getLifecycleActivity(), saveSearchQuery(), starter);
    }

    public Activity getLifecycleActivity() {
        return getActivity();
    }

    /**
     * Keeps the form's values under their field ids.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (SearchQuery query : saveSearchQuery()) {
            // Empty values are left out, so fields left blank stay blank after a restore.
            if (!query.getValue().isEmpty()) {
                outState.putString(query.getKey(), query.getValue());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // loading is null if the view was never created.
        if (loading != null) {
            loading.dispose();
        }
    }
}
