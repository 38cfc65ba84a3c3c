/*
 * Robolectric tests of the first start and the library list. start() opens the list and runs the
 * main looper until it is idle, answer() clicks a button on the latest dialog, and rows() reads
 * the library names from the list. The tests cover creating an account by picking a library,
 * sorting by a simulated location with and without the location permission, and the app's RxJava
 * error handler dropping network errors while passing bugs to the thread.
 */
package de.ixraren.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.ixraren.generic.frontend.MainActivity;
import de.ixraren.generic.metaSearch.frontend.chooseLibraryList.ChooseLibraryListActivity;
import de.ixraren.rohling.R;
import de.weltevan.opacclient.objects.Account;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's first start from its launcher, the sort by distance of its library list, and the
 * global RxJava error handler that the app installs.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    /**
     * Set in setUp because each test gets a new application.
     */
    private OpacClient app;

    @Before
    public void setUp() throws Exception {
        app = (OpacClient) org.robolectric.RuntimeEnvironment.getApplication();
        AppTests.reset();
    }

    /**
     * setup() runs create, start and resume. The idle call lets posted work run, such as showing
     * the sort-by-distance question.
     */
    private static ChooseLibraryListActivity start() {
        ActivityController<ChooseLibraryListActivity> controller =
                Robolectric.buildActivity(ChooseLibraryListActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Clicks the given button on the most recent alert dialog, then idles so the list is updated
     * for that answer.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts at adapter position 1, so position 0 is not read. With 7 items this gives 6 names, as
     * the size check expects. A layout of 1000x5000 px is needed before any view holder exists.
     */
    private static List<String> rows(ChooseLibraryListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            rows.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.name)).getText().toString());
        }
        return rows;
    }

    @Test
    public void firstStartCreatesAnAccountAtThePickedLibrary() {
        ChooseLibraryListActivity list = start();
        assertEquals("Büchereien Rhein-Neckar", list.getSupportActionBar().getTitle());
        // "No" keeps the default order, which starts with the Frankenthal library.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Stadtbücherei Frankenthal", rows(list).get(0));
        assertEquals(6, rows(list).size());

        RecyclerView recycler = list.findViewById(R.id.recycler_view);
        // Adapter position 2 is rows(list).get(1), which is the Ketsch library here. Picking it
        // creates the account labelled "Mein Konto".
        recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Account account = app.getAccount();
        assertEquals("Ketsch", account.getLibrary());
        assertEquals("Mein Konto", account.getLabel());
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(list.isFinishing());

        // With an account stored, a second start forwards straight to MainActivity.
        ChooseLibraryListActivity again = Robolectric.buildActivity(
                ChooseLibraryListActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sortByDistanceAskedOnceThenToggled() {
        // Grants coarse location, enables GPS and simulates a location in Mannheim, so answering
        // "yes" sorts the nearest library first.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(
                Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location mannheim = new Location(LocationManager.GPS_PROVIDER);
        mannheim.setLatitude(49.4875);
        mannheim.setLongitude(8.466);
        shadowOf(locations).simulateLocation(mannheim);

        ChooseLibraryListActivity list = start();
        answer(DialogInterface.BUTTON_POSITIVE);
        List<String> nearest = rows(list);
        assertEquals("Stadtbibliothek Mannheim", nearest.get(0));
        // Index 5 is the last of the six names, the library farthest from the simulated location.
        assertEquals("Bücherei Wallauern", nearest.get(5));

        // The menu action switches distance sorting off again, which restores the default order.
        shadowOf(list).clickMenuItem(R.id.action_sort_by_distance);
        assertEquals("Stadtbücherei Frankenthal", rows(list).get(0));
        // Clears the dialog record, so a null afterwards shows that the new start asked nothing.
        ShadowAlertDialog.reset();
        start();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sortByDistanceWithoutPermissionIsNotAvailable() {
        ChooseLibraryListActivity list = start();
        answer(DialogInterface.BUTTON_POSITIVE);
        // -1 is PackageManager.PERMISSION_DENIED. The list must then show the "not available"
        // toast and leave distance sorting off.
        list.onRequestPermissionsResult(0, new String[0], new int[]{-1});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.getString(R.string.geolocate_not_available),
                ShadowToast.getTextOfLatestToast());
        assertFalse(de.ixraren.generic.metaSearch.domain.di.DependencyProvider
                .providePreferenceHelper().isSortByDistanceActivated());
    }

    @Test
    public void globalErrorHandlerDropsNetworkErrorsAndPassesBugsOn() {
        AtomicReference<Throwable> uncaught = new AtomicReference<>();
        // The thread's handler is swapped for one that captures the exception and is restored in
        // finally, so later tests keep the original handler.
        Thread.UncaughtExceptionHandler previous = Thread.currentThread()
                .getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> uncaught.set(e));
        try {
            // An IOException and an InterruptedException must both be dropped without reaching the
            // thread.
            RxJavaPlugins.onError(new IOException("offline"));
            RxJavaPlugins.onError(new InterruptedException());
            assertEquals(null, uncaught.get());
            NullPointerException bug = new NullPointerException("bug");
            // A NullPointerException must reach the current thread's uncaught exception handler
            // unchanged.
            RxJavaPlugins.onError(bug);
            assertEquals(bug, uncaught.get());
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(previous);
        }
    }
}
