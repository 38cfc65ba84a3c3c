/*
 * Keeps two lists of first-page results, the libraries with results and those with no results or
 * an error, and shows them as one RecyclerView list whose rows are rebuilt from both lists
 * whenever they are asked for. Each setter stores its input as a copy, sorts both lists in the
 * current order and notifies the whole data set. setSearchCompleted decides whether the second
 * list is appended at all. A tap on a row is published on one of three subjects, chosen by the
 * row's result state, and callers observe these through the getters.
 */
package de.ixraren.generic.metaSearch.frontend.metaSearchLibraryList;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.weltevan.opacclient.objects.Library;
import de.ixraren.generic.metaSearch.common.helper.FlavorManager;
import de.ixraren.generic.metaSearch.common.helper.GeoManager;
import de.ixraren.generic.metaSearch.common.models.ApiFirstPageResult;
import de.ixraren.rohling.R;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The libraries of a meta search: those with results and their counts, then, once the search is
 * complete, those without results or with an error. Sorted by distance to the user when a
 * location is set, else by ident.
 */
public class MetaSearchLibraryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final PublishSubject<ApiFirstPageResult> clickedResultLibraries =
            PublishSubject.create();
    private final PublishSubject<ApiFirstPageResult> clickedErrorLibraries =
            PublishSubject.create();
    private final PublishSubject<ApiFirstPageResult> clickedNoResultLibraries =
            PublishSubject.create();
    /**
     * Each setter replaces this with a fresh copy, so the caller's list is never sorted or changed
     * here.
     */
    private List<ApiFirstPageResult> successful = new ArrayList<>();
    private List<ApiFirstPageResult> errorOrNoResults = new ArrayList<>();
    /**
     * While this is false, rows() leaves out errorOrNoResults, so no-result and error rows appear
     * only after the search is complete.
     */
    private boolean searchCompleted;
    private Location userLocation;

    public MetaSearchLibraryListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Builds a new list on every call, and getItemCount and onBindViewHolder both rely on it.
     * Positions agree only while neither list nor searchCompleted changes between the two calls.
     * Example: 3 successful and 2 other results give 3 rows before completion and 5 after, with
     * the others at positions 3 and 4.
     */
    private List<ApiFirstPageResult> rows() {
        List<ApiFirstPageResult> rows = new ArrayList<>(successful);
        if (searchCompleted) {
            rows.addAll(errorOrNoResults);
        }
        return rows;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_library_list_item, parent, false);
        // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract; binding
        // only uses itemView.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ApiFirstPageResult result = rows().get(position);
        String name = FlavorManager.get().getLibraryNameForIdent(result.getLibraryIdent());
        TextView text = holder.itemView.findViewById(R.id.name);
        // Any state other than HAS_RESULTS and NO_RESULTS falls to the default branch, so it is
        // shown and reported as an error.
        switch (result.getResultState()) {
            case HAS_RESULTS:
                // The count is passed twice: once to choose the plural form and once as the format
                // argument.
                text.setText(name + " – " + context.getResources().getQuantityString(
                        R.plurals.result_number, result.getResultCount(),
                        result.getResultCount()));
                // The listener is set again on every bind, so a recycled view publishes the result
                // it currently shows and not an earlier one.
                holder.itemView.setOnClickListener(v -> clickedResultLibraries.onNext(result));
                break;
            case NO_RESULTS:
                text.setText(name + " – " + context.getString(R.string.search_list_no_results));
                holder.itemView.setOnClickListener(v -> clickedNoResultLibraries.onNext(result));
                break;
            default:
                text.setText(name + " – " + context.getString(R.string.search_list_error));
                holder.itemView.setOnClickListener(v -> clickedErrorLibraries.onNext(result));
        }
    }

    @Override
    public int getItemCount() {
        return rows().size();
    }

    public Observable<ApiFirstPageResult> getGetClickedResultLibraries() {
        return clickedResultLibraries;
    }

    public Observable<ApiFirstPageResult> getGetClickedErrorLibraries() {
        return clickedErrorLibraries;
    }

    public Observable<ApiFirstPageResult> getGetClickedNoResultLibraries() {
        return clickedNoResultLibraries;
    }

    /**
     * Null restores the order by ident.
     */
    public void setUserLocation(Location userLocation) {
        this.userLocation = userLocation;
        sort();
    }

    public void setFirstPageResultsSuccessful(List<ApiFirstPageResult> results) {
        successful = new ArrayList<>(results);
        sort();
    }

    public void setFirstPageResultsErrorOrNoResults(List<ApiFirstPageResult> results) {
        errorOrNoResults = new ArrayList<>(results);
        sort();
    }

    public void setSearchCompleted(boolean searchCompleted) {
        this.searchCompleted = searchCompleted;
        notifyDataSetChanged();
    }

    /**
     * Only the distance comparator calls this, and sort chooses that comparator only when
     * userLocation is not null. A library without a configuration or coordinates gets GeoManager's
     * fixed distance and sorts as if it were that far away.
     */
    private float distance(ApiFirstPageResult result) {
        Library library = result.getLibrary();
        if (library == null || library.getGeo() == null) {
            return GeoManager.DISTANCE_FOR_LIBRARIES_WITHOUT_GEO;
        }
        // distanceBetween writes the distance in metres into the first element of this array.
        float[] distance = new float[1];
        Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(),
                library.getGeo()[0], library.getGeo()[1], distance);
        return distance[0];
    }

    private void sort() {
        // Both lists share one order. Without a location, String.valueOf turns a null ident into
        // "null", so compareTo cannot fail. Example: idents "b" and "a" sort as "a", "b".
        Comparator<ApiFirstPageResult> order = userLocation != null
                ? (a, b) -> Float.compare(distance(a), distance(b))
                : (a, b) -> String.valueOf(a.getLibraryIdent())
                .compareTo(String.valueOf(b.getLibraryIdent()));
        // Collections.sort is stable, so results with equal distances keep their previous relative
        // order.
        Collections.sort(successful, order);
        Collections.sort(errorOrNoResults, order);
        notifyDataSetChanged();
    }
}
