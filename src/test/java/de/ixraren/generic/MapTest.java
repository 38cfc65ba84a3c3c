/*
 * Drives the map section of MainActivity under Robolectric and checks the library markers and the
 * dialog each marker opens. showMap resets app state with AppTests.reset, stores one account for
 * library Frankenthal as the current account, builds MainActivity and calls openMap. openMap
 * switches to the map, drains the main looper and collects the Marker overlays into markers. tap
 * finds a marker by latitude, fires its click listener, clicks one dialog item and advances the
 * looper, while section reports which fragment fills the content frame, so tests can assert where
 * a tap led.
 */
package de.ixraren.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import de.ixraren.generic.frontend.AccountFragment;
import de.ixraren.generic.frontend.MapFragment;
import de.ixraren.generic.frontend.MainActivity;
import de.ixraren.generic.frontend.WebViewActivity;
import de.ixraren.rohling.R;
import de.weltevan.opacclient.frontend.SearchFragment;
import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.storage.AccountDataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The map section: a marker per library with coordinates, and its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * Application under test, cast to OpacClient so tests can set and read its current account and
     * library.
     */
    private final OpacClient app = (OpacClient) RuntimeEnvironment.getApplication();
    private MainActivity main;
    /**
     * Rebuilt on each openMap call, so once a tap has moved to another section a test must call
     * openMap again before tapping.
     */
    private List<Marker> markers;

    @Before
    public void showMap() throws Exception {
        AppTests.reset();
        Account account = new Account();
        account.setLibrary("Frankenthal");
        app.setAccount(new AccountDataSource(app).addAccount(account));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openMap();
    }

    private void openMap() {
        main.selectItemById(R.id.nav_map);
        // Runs the work posted by the selection so the map view exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        markers = new ArrayList<>();
        MapView map = main.findViewById(R.id.map);
        // Keeps only overlays that are Marker instances and skips all other overlay types.
        map.getOverlays().stream().filter(o -> o instanceof Marker)
                .forEach(o -> markers.add((Marker) o));
    }

    /**
     * Taps the marker at the given latitude and then an item of its dialog.
     */
    private void tap(double latitude, int item) throws Exception {
        // Compares the latitude with exact double equality, so it must be written exactly as the
        // marker holds it; get() throws NoSuchElementException if no marker matches.
        Marker marker = markers.stream().filter(m -> m.getPosition().getLatitude() == latitude)
                .findFirst().get();
        // Reads the private listener field by reflection and calls it directly with a null map
        // view, instead of simulating a touch on the map.
        Field listener = Marker.class.getDeclaredField("mOnMarkerClickListener");
        listener.setAccessible(true);
        ((Marker.OnMarkerClickListener) listener.get(marker)).onMarkerClick(marker, null);
        // The marker click is expected to have shown a dialog; the latest dialog is taken and the
        // view with the given id inside it is clicked.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(item).performClick();
        // Advances the looper clock by two seconds, so work posted with a delay after the click
        // also runs, not only work that is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private Object section() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void oneMarkerPerLibraryWithCoordinates() {
        // Expects five markers in total, one of them at latitude 49.4875 and longitude 8.466, both
        // compared exactly.
        assertEquals(5, markers.size());
        assertTrue(markers.stream().anyMatch(m -> m.getPosition().getLatitude() == 49.4875
                && m.getPosition().getLongitude() == 8.466));
    }

    @Test
    public void grantedPermissionsAreNotAskedForAgain() {
        // Reports every permission from the last request as granted under code 1337; the grants
        // array has two entries, so the request is expected to ask for two permissions. Afterwards
        // the last request must carry a different code, meaning no new request with 1337 was made.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        ((MapFragment) section()).onRequestPermissionsResult(1337, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNotEquals(1337, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void accountItemSwitchesToTheLibrarysNewAccount() throws Exception {
        // The first tap at 49.5333 must leave the single account from setup as the only one. The
        // second tap, after openMap recollects the markers, must switch to Ketsch and add an
        // account, for a total of two.
        tap(49.5333, R.id.llAccount);
        assertEquals(1, new AccountDataSource(app).getAllAccounts().size());
        assertTrue(section() instanceof AccountFragment);

        // The first tap left the account section showing, so the map is reopened and its markers
        // collected again.
        openMap();
        tap(49.3667, R.id.llAccount);
        assertEquals("Ketsch", app.getLibrary().getIdent());
        assertEquals(2, new AccountDataSource(app).getAllAccounts().size());
        assertTrue(section() instanceof AccountFragment);
    }

    @Test
    public void searchItemSwitchesAndShowsTheSearch() throws Exception {
        tap(49.6133, R.id.llSearch);
        assertEquals("Laudenbach", app.getLibrary().getIdent());
        assertTrue(section() instanceof SearchFragment);
    }

    @Test
    public void infoItemOpensTheLibrarysPage() throws Exception {
        // Expects WebViewActivity to be started with url and title extras taken from the tapped
        // library.
        tap(49.4875, R.id.llInfo);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://arena.mannheim.example", page.getStringExtra("url"));
        assertEquals("Stadtbibliothek Mannheim", page.getStringExtra("title"));
    }
}
