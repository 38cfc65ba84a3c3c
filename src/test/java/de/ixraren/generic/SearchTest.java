/*
 * Runs searches of the Frankenthal account's library from MainActivity under Robolectric, after
 * AppTests.reset and StandIn.start in setUp. search builds a fresh MainActivity, fills form fields
 * given as id and value pairs, clicks search and hands the started intent to show. show builds
 * SearchResultListActivity from that intent and idles the looper. results lays out the list so
 * view holders exist, and message reads the status text.
 */
package de.ixraren.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.ixraren.generic.frontend.MainActivity;
import de.ixraren.generic.frontend.SearchResultListActivity;
import de.ixraren.rohling.R;
import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.storage.AccountDataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIn;

/**
 * Searching the selected library (Frankenthal, SISIS) from the main screen, against the
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private final OpacClient app = (OpacClient) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTests.reset();
        StandIn.start();
        Account account = new Account();
        account.setLibrary("Frankenthal");
        app.setAccount(new AccountDataSource(app).addAccount(account));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills the search form's fields of the given ids, starts the search and shows its list.
     */
    private SearchResultListActivity search(String... idsAndValues) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        LinearLayout form = main.findViewById(R.id.searchForm);
        // The form must have seven fields before any is filled. Arguments are read in pairs, so an
        // odd count throws ArrayIndexOutOfBoundsException.
        assertEquals(7, form.getChildCount());
        for (int i = 0; i < idsAndValues.length; i += 2) {
            ((EditText) form.findViewWithTag(idsAndValues[i])).setText(idsAndValues[i + 1]);
        }
        main.findViewById(R.id.btSearch).performClick();
        // Robolectric records the started intent without running it, so show builds the list
        // activity from it.
        return show(shadowOf(main).getNextStartedActivity());
    }

    private static SearchResultListActivity show(Intent intent) {
        SearchResultListActivity list = Robolectric.buildActivity(
                SearchResultListActivity.class, intent).setup().get();
        idle();
        return list;
    }

    private static RecyclerView results(SearchResultListActivity list) {
        RecyclerView recycler = list.findViewById(R.id.recycler_view);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 10000);
        return recycler;
    }

    private static String message(SearchResultListActivity list) {
        return ((TextView) list.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void searchListsResultsAndLoadsTheNextPage() {
        // Also sets title to empty. With year from 2000 the status shows 9 hits and the first page
        // binds 6 rows; scrolling ten pixels loads the rest, so all 9 are listed.
        SearchResultListActivity list = search("yearFrom", "2000", "title", "");
        assertEquals("9 Treffer", message(list));
        RecyclerView recycler = results(list);
        assertEquals(6, recycler.getAdapter().getItemCount());
        recycler.scrollBy(0, 10);
        idle();
        assertEquals(9, results(list).getAdapter().getItemCount());
    }

    @Test
    public void searchWithoutHitOrReachableCatalogue() throws Exception {
        assertEquals("Keine Treffer", message(search("title", "Zauberflöte")));
        // Writes bibs/Frankenthal.json into the files directory with a base url on an unreachable
        // host. A search with an empty query bundle must then show an error naming that host.
        File updated = new File(app.getFilesDir(), "bibs/Frankenthal.json");
        updated.getParentFile().mkdirs();
        Files.writeString(updated.toPath(), "{\"api\":\"sisis\",\"data\":{\"baseurl\":"
                + "\"http://nicht-erreichbar.example\"}}");
        String error = message(show(new Intent(app, SearchResultListActivity.class).putExtra(
                "query", OpacClient.mapToBundle(Map.of()))));
        assertTrue(error, error.contains("nicht-erreichbar.example"));
    }

    @Test
    public void volumeSearchListsTheDriversResults() {
        // startVolumeSearch starts its activity through the application, so the intent is taken
        // from the application's shadow rather than the activity's.
        app.startVolumeSearch(Robolectric.buildActivity(MainActivity.class).setup().get(),
                Map.of("author", "Vogt"));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("2 Treffer", message(show(intent)));
    }

    @Test
    public void tappedResultShowsItsDetail() {
        SearchResultListActivity list = search("title", "Fuchs");
        results(list).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // The detail dialog's title and message must carry the record title, the author line and
        // the copy's branch and status.
        AlertDialog detail = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Der Fuchs im Schnee", shadowOf(detail).getTitle());
        assertTrue(shadowOf(detail).getMessage().toString().contains("Verfasser: Jonas Kramer"));
        assertTrue(shadowOf(detail).getMessage().toString().contains("Hauptstelle, entliehen"));
    }
}
