/*
 * Shows libraries below one header row and reports taps as library idents through an Rx stream.
 * Row 0 is always the header, so each library sits one position further down than its list index.
 * The given order is kept until a user location arrives, which sorts by distance, or a null
 * location, which sorts by ident. Each re-sort redraws the whole list.
 */
package de.ixraren.generic.metaSearch.frontend.chooseLibraryList;

import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.weltevan.opacclient.frontend.LibraryListActivity;
import de.weltevan.opacclient.objects.Library;
import de.ixraren.generic.metaSearch.common.helper.FlavorManager;
import de.ixraren.generic.metaSearch.common.helper.GeoManager;
import de.ixraren.rohling.R;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChooseLibraryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_LIBRARY = 1;

	/**
	 * Emits the ident of each tapped library. Being a PublishSubject, it delivers only to
	 * observers subscribed at the time of the tap.
	 */
	private PublishSubject<String> getSelectedLibrary = PublishSubject.create();
	private PublishSubject<Boolean> getLocateButtonClicks = PublishSubject.create();

	private List<Library> libraries = new ArrayList<>();
	private Location userLocation;

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
		final RecyclerView.ViewHolder viewHolder;
		if (viewType == TYPE_LIBRARY) {
			final View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.select_library_list_item, parent, false);
			viewHolder = new LibraryViewHolder(view);
		} else if (viewType == TYPE_HEADER) {
			final View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.select_library_list_item_header, parent, false);
			viewHolder = new HeaderViewHolder(view);
		} else {
			viewHolder = null;
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof LibraryViewHolder) {
			// Example: with three libraries getItemCount is 4, and position 2 binds
			// libraries.get(1).
			final Library library = libraries.get(position - 1);	// due to additional header
			((LibraryViewHolder) holder).bind(library.getIdent());
			// The listener is replaced on each bind, so a recycled row reports the library it
			// currently shows.
			holder.itemView.setOnClickListener(v -> getSelectedLibrary.onNext(library.getIdent()));
		} else {
			// bind header
			((HeaderViewHolder) holder).bind();
		}
	}

	@Override
	public int getItemCount() {
		return libraries.size() + 1;	// due to additional header
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return TYPE_HEADER;
		} else {
			return TYPE_LIBRARY;
		}
	}

	public void setLibraries(List<Library> libraries) {
		// The list is kept by reference, so the sorts below reorder the caller's list itself.
		this.libraries = libraries;
		trySortLibrariesByDistanceToUser();
		notifyDataSetChanged();
	}

	public void setUserLocation(Location userLocation) {
		// Null means distance sorting was turned off, so the list is re-sorted by ident.
		if (userLocation == null) {
			this.userLocation = null;
			sortDefault();
		} else {
			this.userLocation = userLocation;
			trySortLibrariesByDistanceToUser();
		}
	}

	private void sortDefault() {
		// String compareTo orders by character codes, so upper-case idents come before lower-case
		// ones.
		final Comparator<Library> comparator = (library, library2) -> library.getIdent()
		                                                                     .compareTo(library2.getIdent());
		Collections.sort(libraries, comparator);
		notifyDataSetChanged();
	}

	private void trySortLibrariesByDistanceToUser() {
		// Without a location nothing is sorted or redrawn, which is always the case for
		// setLibraries on a new adapter.
		if (libraries == null || userLocation == null) return;

		sortLibrariesByDistanceToUser();
		notifyDataSetChanged();
	}

	private void sortLibrariesByDistanceToUser() {
		double latitude = userLocation.getLatitude();
		double longitude = userLocation.getLongitude();

		for (Library library : libraries) {
			// distanceBetween writes the distance in meters into result[0].
			float[] result = new float[1];

			double[] geoInfo = library.getGeo();
			// Libraries without coordinates get the fixed GeoManager value, so the comparator
			// still has a number for them.
			if (geoInfo == null) {
				library.setGeo_distance(GeoManager.DISTANCE_FOR_LIBRARIES_WITHOUT_GEO);
				continue;
			}

			// The geo array is read as latitude at index 0 and longitude at index 1.
			double libraryLatitude = geoInfo[0];
			double libraryLongitude = geoInfo[1];

			Location.distanceBetween(latitude, longitude, libraryLatitude, libraryLongitude, result);
			library.setGeo_distance(result[0]);
		}

		// Orders by the geo_distance just stored on each library, using the comparator from
		// LibraryListActivity.
		Collections.sort(libraries, new LibraryListActivity.DistanceComparator());
	}

	public Observable<String> getSelectedLibrary() {
		return getSelectedLibrary;
	}

	public static class LibraryViewHolder extends RecyclerView.ViewHolder {

		private final TextView nameTextView;

		public LibraryViewHolder(@NonNull View itemView) {
			super(itemView);
			nameTextView = itemView.findViewById(R.id.name);
		}

		/**
		 * Shows the name that getLibraryNameForIdent gives for the ident.
		 */
		public void bind(String ident) {
			nameTextView.setText(FlavorManager.get().getLibraryNameForIdent(ident));
		}
	}

	public static class HeaderViewHolder extends RecyclerView.ViewHolder {

		public HeaderViewHolder(@NonNull View itemView) {
			super(itemView);
		}

		/**
		 * The header layout needs no data, so binding does nothing.
		 */
		public void bind() {
		}
	}
}
