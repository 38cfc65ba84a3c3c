/*
 * Reports results through two PublishSubjects. locationUpdates receives the found location first,
 * then locatingResults receives the final state, so a subscriber to both sees the location before
 * SUCCESS. startRequestLocationFlow sets the running flag and either locates at once or asks for
 * the permission. The host activity must pass the permission answer to handlePermissionResult,
 * which then locates or fails. finish clears the flag, and destroy completes both subjects.
 */
package de.ixraren.generic.metaSearch.common.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

/**
 * Finds the user's location: asks for the location permission (request code 0, answered through
 * handlePermissionResult), then takes the newest location the platform knows. Each run ends with
 * SUCCESS, after the location, or FAILED.
 */
public class GeoManager {

    /**
     * Sorts libraries without coordinates last.
     */
    public static final float DISTANCE_FOR_LIBRARIES_WITHOUT_GEO = Float.MAX_VALUE;

    public enum LocatingResult {
        SUCCESS,
        FAILED
    }

    /**
     * Coarse location is the only permission checked and requested.
     */
    private static final String PERMISSION = Manifest.permission.ACCESS_COARSE_LOCATION;
    private final Activity activity;
    /**
     * PublishSubject does not replay, so observers must subscribe before the flow starts or they
     * miss its emissions.
     */
    private final PublishSubject<Location> locationUpdates = PublishSubject.create();
    private final PublishSubject<LocatingResult> locatingResults = PublishSubject.create();
    /**
     * True from startRequestLocationFlow until finish or destroy.
     */
    private boolean locatingRunning;

    public GeoManager(Activity activity) {
        this.activity = activity;
    }

    public Observable<Location> getLocationUpdates() {
        return locationUpdates;
    }

    public Observable<LocatingResult> getLocatingResults() {
        return locatingResults;
    }

    public boolean isLocatingRunning() {
        return locatingRunning;
    }

    public void startRequestLocationFlow() {
        locatingRunning = true;
        if (ContextCompat.checkSelfPermission(activity, PERMISSION)
                == PackageManager.PERMISSION_GRANTED) {
            locate();
        } else {
            // handlePermissionResult does not check this request code, so the activity must pass
            // it only the results of this request.
            ActivityCompat.requestPermissions(activity, new String[]{PERMISSION}, 0);
        }
    }

    public void handlePermissionResult(int[] grantResults) {
        // An empty array, as happens when the request is interrupted, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locate();
        } else {
            finish(LocatingResult.FAILED);
        }
    }

    private void locate() {
        LocationManager manager = (LocationManager) activity.getSystemService(
                Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            // getProviders(true) lists only enabled providers. Among their last known fixes, the
            // latest time wins; for example, fixes at times 1000 and 5000 give the one at 5000.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            // A SecurityException, thrown when the permission is missing by then, counts as no
            // location found.
            newest = null;
        }
        if (newest != null) {
            locationUpdates.onNext(newest);
        }
        // Without any known fix the run ends with FAILED and nothing is sent on locationUpdates.
        finish(newest != null ? LocatingResult.SUCCESS : LocatingResult.FAILED);
    }

    private void finish(LocatingResult result) {
        locatingRunning = false;
        locatingResults.onNext(result);
    }

    public void destroy() {
        // After onComplete, both subjects ignore later events, so this manager cannot run again.
        locatingRunning = false;
        locationUpdates.onComplete();
        locatingResults.onComplete();
    }
}
