/*
 * Lets the user pick a library, then creates an account for it. On first start it then opens the
 * main screen; when adding another account it opens account editing. The intent's request code
 * picks between the two flows. On first start, if an account exists or the flavor has a single
 * library, the screen forwards to the main screen at once and skips all setup. Otherwise the
 * adapter's selection stream, the GeoManager location and result streams and a one-time dialog
 * work together to sort the list by distance. The preference helper holds the on/off state, and
 * the menu checkbox mirrors it.
 */
package de.ixraren.generic.metaSearch.frontend.chooseLibraryList;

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

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.ixraren.generic.frontend.MainActivity;
import de.ixraren.generic.frontend.OpacActivity;
import de.ixraren.generic.frontend.Utils;
import de.ixraren.generic.metaSearch.common.helper.FlavorManager;
import de.ixraren.generic.metaSearch.common.helper.GeoManager;
import de.ixraren.generic.metaSearch.common.helper.LogHelper;
import de.ixraren.generic.metaSearch.common.helper.PreferenceHelper;
import de.ixraren.generic.metaSearch.common.helper.RxJavaHelper;
import de.ixraren.generic.metaSearch.domain.di.DependencyProvider;
import de.ixraren.rohling.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class ChooseLibraryListActivity extends OpacActivity {

	/**
	 * Intent extra key whose value must be a RequestCode. Without the extra the screen keeps its
	 * FIRST_START default.
	 */
	public static String REQUEST_CODE_KEY = "requestCode";
	private PreferenceHelper preferenceHelper;
	/**
	 * Collects every Rx subscription of this screen. Clearing it on a selection also ends the
	 * location streams, and onDestroy disposes it.
	 */
	private CompositeDisposable subscriptions = new CompositeDisposable();
	/**
	 * Null until onCreateOptionsMenu runs, which is why refreshOptionsMenuState checks it.
	 */
	private MenuItem sortByDistance;
	private ChooseLibraryListViewModel model;
	private RecyclerView recyclerView;
	private ChooseLibraryListAdapter adapter;
	private Dialog askIfShouldSortByDistance;
	private GeoManager geoManager;

	private View loadingIndicator;

	public enum RequestCode {
		FIRST_START,
		CREATE_ADDITIONAL_ACCOUNT
	}
	/**
	 * Set during field initialization; onCreate may overwrite it from the intent.
	 */
	private RequestCode requestCode = getDefaultRequestCode();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		saveRequestCodeIfAvailable();

		// The skip check runs before any setup, so the helper, model, GeoManager and dialog stay
		// null on this path. onCreateOptionsMenu and onDestroy both guard against that.
		if (requestCode == RequestCode.FIRST_START &&
				shouldSkipLibrarySelection() ) {
			launchMainActivity();
			finish();
			return;
		}

		preferenceHelper = DependencyProvider.providePreferenceHelper();
		model = new ViewModelProvider(this).get(ChooseLibraryListViewModel.class);

		setTitle();
		setupLoadingIndicator();

		// The adapter must exist before this screen subscribes to its selections and before
		// location updates are forwarded to it.
		setupRecyclerView();
		subscribeToLibrarySelected();
		initializeSortByDistance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Same condition as the early exit in onCreate. Inflating the menu here would reach
		// refreshOptionsMenuState with a null preference helper.
		if (requestCode == RequestCode.FIRST_START && shouldSkipLibrarySelection()) return true;

		getMenuInflater().inflate(R.menu.fragment_metasearch, menu);
		sortByDistance = menu.findItem(R.id.action_sort_by_distance);
		// Syncs the new checkbox with the stored preference, which the dialog may already have
		// changed.
		refreshOptionsMenuState();

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the selection and location callbacks so none of them reaches the views of this
		// destroyed screen.
		subscriptions.dispose();
		// Each of these may be null when onCreate took the early exit.
		if (loadingIndicator != null) {
			loadingIndicator.setVisibility(View.GONE);
		}
		if (geoManager != null) {
			geoManager.destroy();
		}
		if (askIfShouldSortByDistance != null) {
			askIfShouldSortByDistance.dismiss();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home ){
			finish();
			return true;
		} else if (item.getItemId() == R.id.action_sort_by_distance){

			// Runs before the toggle, so it sees the old value. If sorting was on and is now being
			// turned off, the adapter drops the location and sorts by ident.
			checkIfUserActivelyWantsDefaultSearchOrder();

			preferenceHelper.setSortByDistanceActivated(!preferenceHelper.isSortByDistanceActivated());
			refreshOptionsMenuState();
			// After turning sorting on, this starts locating unless a run is already going. After
			// turning it off, it does nothing.
			checkIfShouldRequestUserLocation();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_choose_library;
	}

	private void launchMainActivity() {
		Intent launchMainActivity = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(launchMainActivity);
	}

	private void setTitle() {
		getSupportActionBar().setTitle(FlavorManager.get().getLibraryGroupName());
	}

	private boolean shouldSkipLibrarySelection() {
		return existsAccount() || FlavorManager.get().isLimitedToSingleLibrary();
	}

	private boolean existsAccount() {
		return app.getAccount() != null;
	}

	private void setupLoadingIndicator() {
		loadingIndicator = findViewById(R.id.loading_indicator);
	}

	private void setupRecyclerView() {
		recyclerView = findViewById(R.id.recycler_view);

		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		Utils.addDividerLineToRecyclerView(recyclerView, getApplicationContext());

		adapter = new ChooseLibraryListAdapter();
		// setLibraries sorts by distance only when a location is known, which a new adapter never
		// has, so the libraries keep the view model's order for now.
		adapter.setLibraries(model.getLibraries());

		recyclerView.setAdapter(adapter);
	}

	private void subscribeToLibrarySelected() {
		adapter.getSelectedLibrary()
		       .subscribeOn(Schedulers.io())
		       .observeOn(AndroidSchedulers.mainThread())
		       .subscribe(new Observer<String>() {
			       @Override
			       public void onSubscribe(@NonNull Disposable d) {
				       subscriptions.add(d);
			       }

			       @Override
			       public void onNext(@NonNull String library) {
				       // clear disposes every subscription in the composite, including this one
				       // and the location observers. So only the first tap is handled, and no
				       // location update reaches the adapter afterwards.
				       subscriptions.clear();
					   handleLibrarySelection(library);
			       }

			       @Override
			       public void onError(@NonNull Throwable e) {
				       RxJavaHelper.handleOnError(e, "Error while observing selected library. [SelectLibraryListActivity]");
			       }

			       @Override
			       public void onComplete() {
			       }
		       });
	}

	private void handleLibrarySelection(String library) {
		// Both enum values lead to an account being created and the screen finishing.
		switch (requestCode) {
			case FIRST_START:
				continueFirstLaunchFlowAfterLibrarySelection(library);
				break;
			case CREATE_ADDITIONAL_ACCOUNT:
				continueCreateAdditionalAccountFlow(library);
				break;
		}
	}

	private void continueFirstLaunchFlowAfterLibrarySelection(String library) {
		createAccountAtSelectedLibraryAndReturnId(library);
		startMainActivity();
		finish();
	}

	private void continueCreateAdditionalAccountFlow(String library) {
		// The new account becomes the current one before its edit screen opens.
		long accountId = createAccountAtSelectedLibraryAndReturnId(library);
		startAccountEditActivityFor(accountId, true);
		finish();
	}

	private long createAccountAtSelectedLibraryAndReturnId(String library) {
		// createAccountForLibrary makes the account, and setAccount makes it the app's current
		// account. existsAccount checks exactly that on the next first start.
		long accountId = app.createAccountForLibrary(this, library);
		app.setAccount(accountId);
		return accountId;
	}

	private void initializeSortByDistance() {
		// The dialog is only shown here. Its buttons fire later, after initializeGeoManager has
		// run, so their call to checkIfShouldRequestUserLocation finds a GeoManager.
		// initializeGeoManager must also come before the final check, which uses geoManager.
		askIfShouldSortByDistance();
		initializeGeoManager();
		checkIfShouldRequestUserLocation();
	}

	private void askIfShouldSortByDistance() {
		// Skipped when the preference helper reports that the user was already asked.
		if (preferenceHelper.wasUserAskedIfSortByDistance()) return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.search_list_dialog_sort_by_distance_title);
		builder.setMessage(R.string.search_list_dialog_sort_by_distance_message);
		builder.setPositiveButton(R.string.yes, (dialog, which) -> {
			preferenceHelper.setSortByDistanceActivated(true);
			refreshOptionsMenuState();
			checkIfShouldRequestUserLocation();
		});
		// No only stores the choice; no locating is started.
		builder.setNegativeButton(R.string.no, (dialog, which) -> {
					preferenceHelper.setSortByDistanceActivated(false);
					refreshOptionsMenuState();
				}
		);
		// Not cancelable, so the user must answer yes or no.
		builder.setCancelable(false);

		askIfShouldSortByDistance = builder.create();
		askIfShouldSortByDistance.show();
	}

	private void initializeGeoManager() {
		geoManager = new GeoManager(this);
		observeLocationUpdates();
		observeLocatingResults();
	}

	private void observeLocationUpdates() {
		geoManager.getLocationUpdates()
		          .subscribeOn(Schedulers.io())
		          .observeOn(AndroidSchedulers.mainThread())
		          .subscribe(new Observer<Location>() {
			          @Override
			          public void onSubscribe(@NonNull Disposable d) {
				          subscriptions.add(d);
			          }

			          @Override
			          public void onNext(@NonNull Location location) {
				          LogHelper.log("Received coordinates. Latitude: " + location.getLatitude()
						                        + " - "
						                        + "Longitude: " + location.getLongitude());
				          // Each new location makes the adapter recompute every distance and
				          // re-sort the whole list.
				          adapter.setUserLocation(location);
			          }

			          @Override
			          public void onError(@NonNull Throwable e) {
				          RxJavaHelper.handleOnError(e, "Error while observing location updates. [SelectLibraryListActivity]");
			          }

			          @Override
			          public void onComplete() {

			          }
		          });
	}

	private void observeLocatingResults() {
		geoManager.getLocatingResults()
		          .subscribeOn(Schedulers.io())
		          .observeOn(AndroidSchedulers.mainThread())
		          .subscribe(new Observer<GeoManager.LocatingResult>() {
			          @Override
			          public void onSubscribe(@NonNull Disposable d) {
				          subscriptions.add(d);
			          }

			          @Override
			          public void onNext(@NonNull GeoManager.LocatingResult locatingResult) {
				          switch (locatingResult) {
					          case SUCCESS:
						          loadingIndicator.setVisibility(View.GONE);
						          break;
					          // On failure, sorting is switched off and the checkbox cleared, so
					          // the next toggle starts a fresh attempt.
					          case FAILED:
						          showLocatingFailedMessage();
						          loadingIndicator.setVisibility(View.GONE);
						          preferenceHelper.setSortByDistanceActivated(false);
						          refreshOptionsMenuState();
						          break;
				          }
			          }

			          @Override
			          public void onError(@NonNull Throwable e) {
				          RxJavaHelper.handleOnError(e, "Error while observing locating results. [SelectLibraryListActivity]");
			          }

			          @Override
			          public void onComplete() {

			          }
		          });
	}

	private void showLocatingFailedMessage() {
		Toast.makeText(this, R.string.geolocate_not_available, Toast.LENGTH_LONG).show();
	}

	private void checkIfShouldRequestUserLocation() {
		// Starts only when sorting is on and no run is active. This keeps the dialog, the menu
		// toggle and onCreate from starting overlapping location flows.
		if (!preferenceHelper.isSortByDistanceActivated() || geoManager.isLocatingRunning()) return;

		geoManager.startRequestLocationFlow();
		loadingIndicator.setVisibility(View.VISIBLE);
	}

	private void checkIfUserActivelyWantsDefaultSearchOrder() {
		if (preferenceHelper.isSortByDistanceActivated()) {
			// A null location tells the adapter to sort by ident again.
			adapter.setUserLocation(null);
		}
	}

	private void refreshOptionsMenuState() {
		if (sortByDistance != null) {
			sortByDistance.setChecked(preferenceHelper.isSortByDistanceActivated());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String permissions[],
	                                       @NonNull int[] grantResults) {
		// Here requestCode is the int parameter, which hides the RequestCode field. Code 0 passes
		// the grant results to GeoManager; other codes go to the superclass.
		if (requestCode == 0) {
			geoManager.handlePermissionResult(grantResults);
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private void saveRequestCodeIfAvailable() {
		if (getIntent() != null) {
			// The extra must hold a RequestCode, or the cast below throws.
			if (getIntent().hasExtra(REQUEST_CODE_KEY)) {
				requestCode =
						(RequestCode) getIntent().getSerializableExtra(REQUEST_CODE_KEY);
			}
		}
	}

	private RequestCode getDefaultRequestCode() {
		return RequestCode.FIRST_START;
	}

	private void startMainActivity() {
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		startActivity(intent);
		finish();
	}
}
