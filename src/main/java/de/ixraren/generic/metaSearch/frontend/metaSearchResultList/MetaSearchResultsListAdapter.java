/*
 * Displays search results in a RecyclerView and adds one loading row at the end while more results
 * may follow and at least one result is shown. Clicks and reaching the last row are published
 * through two RxJava PublishSubjects that callers subscribe to. A click also highlights the row
 * and clears the old highlight, but the background only changes on tablets. setSearchResults swaps
 * in a new list and reports only the rows added past the old size, so each new list must extend
 * the previous one. setAllLoaded(true) removes the loading row.
 */
package de.ixraren.generic.metaSearch.frontend.metaSearchResultList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.weltevan.opacclient.frontend.ResultsAdapter;
import de.weltevan.opacclient.objects.SearchResult;
import de.ixraren.generic.frontend.Utils;
import de.ixraren.generic.metaSearch.common.models.MetaSearchResultClick;
import de.ixraren.rohling.R;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public class MetaSearchResultsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SEARCH_RESULT = 0;
    private static final int TYPE_LOAD_MORE = 1;
    /**
     * Marks that no row is highlighted, so highlightItemAt has no old row to refresh.
     */
    private static final int NO_ITEM_SELECTED_POSITION = -1;
    private Context context;
    private boolean isTablet;
    private int currentSelectedPosition;
    private PublishSubject<MetaSearchResultClick> getClickedSearchResult;
    private List<SearchResult> searchResults;
    private PublishSubject<Boolean> getLoadMoreReached;
    /**
     * While false and the list is not empty, an extra loading row sits at index
     * searchResults.size().
     */
    private boolean allLoaded = false;

    public MetaSearchResultsListAdapter(Context context, boolean isTablet) {
        getClickedSearchResult = PublishSubject.create();
        getLoadMoreReached = PublishSubject.create();
        this.context = context;
        this.isTablet = isTablet;
        this.currentSelectedPosition = NO_ITEM_SELECTED_POSITION;
        this.searchResults = new ArrayList<>();
    }

    /**
     * The new index is stored before notifying, so both rebinds read the updated
     * currentSelectedPosition and the old row drops its highlight.
     */
    private void highlightItemAt(int newSelectedItemPosition) {
        int previousSelectedPosition = currentSelectedPosition;
        currentSelectedPosition = newSelectedItemPosition;
        notifyItemChanged(newSelectedItemPosition);
        if (previousSelectedPosition == NO_ITEM_SELECTED_POSITION) {
            return;
        }
        notifyItemChanged(previousSelectedPosition);
    }

    @Override
    public int getItemCount() {
        // Example: 10 results not all loaded gives 11 rows with the loader at 10, 10 results all
        // loaded gives 10, and an empty list gives 0 whatever allLoaded is.
        return atLeastOneItemLoaded() ?
                allLoaded ? searchResults.size() : showLoaderAtTheEnd()
                : doNotShowLoaderWhenNoItems();
    }

    public void notifyUserScrolledToPosition(int firstVisiblePosition) {
        if (allLoaded) return;
        // Emits only when the given position is the last row, e.g. 10 in an 11-row list. Each such
        // call emits again.
        if (firstVisiblePosition == getItemCount() - 1) {
            getLoadMoreReached.onNext(true);
        }
    }

    @Override
    public void onBindViewHolder(final @NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof SearchResultViewHolder) {
            final SearchResult searchResult = searchResults.get(position);
            boolean isItemCurrentlySelected = position == currentSelectedPosition;
            ((SearchResultViewHolder) holder).bind(searchResult, isItemCurrentlySelected);
            holder.itemView.setOnClickListener(v -> {
                // Uses the position captured at bind time and publishes it with the result and row
                // view, then moves the highlight there.
                getClickedSearchResult.onNext(new MetaSearchResultClick(position, searchResult, holder.itemView));
                highlightItemAt(position);
            });
        } else {
            ((LoadMoreViewHolder) holder).bind();
            // The loading row gets no click handling.
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_SEARCH_RESULT) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_searchresult, parent, false);
            return new SearchResultViewHolder(view, context, isTablet);
        } else if (viewType == TYPE_LOAD_MORE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_searchresult_loading, parent, false);
            return new LoadMoreViewHolder(view);
        }
        return null;
    }

    public void setAllLoaded(boolean value) {
        // The loader's presence is read before the flag changes, because only a visible loader can
        // be removed. Example: 10 results with the loader at 10, then setAllLoaded(true), removes
        // row 10.
        boolean loaderShown = !allLoaded && atLeastOneItemLoaded();
        allLoaded = value;
        if (value && loaderShown) {
            notifyItemRemoved(searchResults.size());
        }
    }

    public void setSearchResults(List<SearchResult> searchResults) {
        int oldSize = this.searchResults.size();
        this.searchResults = searchResults;
        int newSize = this.searchResults.size();
        // Example: 10 results growing to 25 inserts 15 rows from index 10, where the loader was.
        // The loader then moves to 25.
        notifyItemRangeInserted(oldSize, newSize - oldSize);
    }

    private boolean atLeastOneItemLoaded() {return searchResults.size() > 0;}

    private int doNotShowLoaderWhenNoItems() {return 0;}

    private int showLoaderAtTheEnd() {return searchResults.size() + 1;}

    public PublishSubject<MetaSearchResultClick> getClickedSearchResult() {
        return getClickedSearchResult;
    }

    @Override
    public int getItemViewType(int position) {
        // The index equal to the result count can only be the trailing loader row.
        return position == searchResults.size() ? TYPE_LOAD_MORE : TYPE_SEARCH_RESULT;
    }

    public PublishSubject<Boolean> getLoadMoreReached() {
        return getLoadMoreReached;
    }

    /**
     * Binds one result row through ResultsAdapter. When created, the row gets 16dp left and right
     * padding, and its top and bottom padding from the layout is kept.
     */
    public static class SearchResultViewHolder extends RecyclerView.ViewHolder {

        private Context context;
        private boolean isTablet;

        public SearchResultViewHolder(View itemView, Context context, boolean isTablet) {
            super(itemView);
            this.context = context;
            this.isTablet = isTablet;
            addPadding();
        }

        private void addPadding() {
            int horizontalPadding = Utils.dpToPixel(16, context);
            itemView.setPadding(horizontalPadding, itemView.getPaddingTop(), horizontalPadding, itemView.getPaddingBottom());
        }

        /**
         * Selected rows get a solid highlight colour, while others get the selector drawable back.
         */
        private void toggleBackground(boolean isSelected) {
            if (isSelected) {
                itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.recyclerview_item_background_highlighted));
            } else {
                itemView.setBackgroundResource(R.drawable.list_selector);
            }
        }

        public void bind(SearchResult searchResult, boolean isItemCurrentlySelected) {
            ResultsAdapter.bindSearchResultToView(searchResult, itemView, context);
            // Phones keep the layout's own background, so selection is only shown on tablets.
            if (isTablet) {
                toggleBackground(isItemCurrentlySelected);
            }
        }
    }

    /**
     * Holds the static loading row, so bind has nothing to set.
     */
    public static class LoadMoreViewHolder extends RecyclerView.ViewHolder {

        public LoadMoreViewHolder(View view) {
            super(view);
        }

        public void bind() {

        }
    }
}
