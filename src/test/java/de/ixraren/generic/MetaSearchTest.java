/*
 * Tests the meta search over several libraries under Robolectric, from the form in MainActivity
 * through MetaSearchLibraryListActivity to SearchResultListActivity, and also exercises
 * ApiQueryHelper, ApiQueryTranslator and ApiSession directly. openMetaSearch resets app state,
 * obtains the meta search controller from DependencyProvider, calls StandIn.start, sets a
 * Frankenthal account, marks the distance-sort question as asked and opens the meta search
 * section. search fills one form field, clicks search and builds the list activity from the intent
 * MainActivity started, and rows lays out the recycler and reads each row's text. Steps that post
 * work are followed by idle, so that work runs before the assertions.
 */
package de.ixraren.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.ixraren.generic.frontend.MainActivity;
import de.ixraren.generic.frontend.SearchResultListActivity;
import de.ixraren.generic.metaSearch.common.models.ApiFirstPageResult;
import de.ixraren.generic.metaSearch.domain.api.search.ApiQueryHelper;
import de.ixraren.generic.metaSearch.domain.api.search.ApiQueryTranslator;
import de.ixraren.generic.metaSearch.domain.api.session.ApiSession;
import de.ixraren.generic.metaSearch.domain.di.DependencyProvider;
import de.ixraren.generic.metaSearch.frontend.metaSearchLibraryList.MetaSearchLibraryListActivity;
import de.ixraren.rohling.R;
import de.weltevan.opacclient.apis.OpacApi;
import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.objects.Library;
import de.weltevan.opacclient.searchfields.SearchField;
import de.weltevan.opacclient.searchfields.SearchQuery;
import de.weltevan.opacclient.searchfields.TextSearchField;
import de.weltevan.opacclient.storage.AccountDataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/**
 * The meta search over the six bundled libraries, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MetaSearchTest {

    private final OpacClient app = (OpacClient) RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void openMetaSearch() throws Exception {
        AppTests.reset();
        DependencyProvider.provideMetaSearchController();
        StandIn.start();
        Account account = new Account();
        account.setLibrary("Frankenthal");
        app.setAccount(new AccountDataSource(app).addAccount(account));
        // Writes asked_sort_by_distance as true into the file named after the package plus
        // _preferences, the name Android uses for default shared preferences, and commits
        // synchronously before the activity is built.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putBoolean("asked_sort_by_distance", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectItemById(R.id.nav_meta_search);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures with zero specs and lays out at 1000 by 10000 pixels so the RecyclerView binds its
     * view holders; without a layout, findViewHolderForAdapterPosition returns null.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        return list;
    }

    /**
     * Searches all libraries for a field's value and shows the library list when done.
     */
    private MetaSearchLibraryListActivity search(String fieldId, String value) {
        LinearLayout form = main.findViewById(R.id.searchForm);
        ((EditText) form.findViewWithTag(fieldId)).setText(value);
        main.findViewById(R.id.btSearch).performClick();
        idle();
        // Robolectric only records started intents, so the intent is replayed into a freshly built
        // MetaSearchLibraryListActivity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        MetaSearchLibraryListActivity list = Robolectric.buildActivity(
                MetaSearchLibraryListActivity.class, intent).setup().get();
        idle();
        return list;
    }

    private static List<String> rows(MetaSearchLibraryListActivity list) {
        RecyclerView recycler = laidOut(list.findViewById(R.id.recycler_view));
        List<String> rows = new ArrayList<>();
        // Reads one row per adapter item. Each itemView must be a TextView and must be bound,
        // which the tall layout from laidOut allows.
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            rows.add(((TextView) recycler.findViewHolderForAdapterPosition(i).itemView)
                    .getText().toString());
        }
        return rows;
    }

    @Test
    public void formChoosesLibraries() {
        LinearLayout form = main.findViewById(R.id.searchForm);
        assertEquals(7, form.getChildCount());
        TextView chosen = main.findViewById(R.id.tvMetaSearchChooseLibrariesCurrentValue);
        assertEquals("Alle Bibliotheken", chosen.getText().toString());
        main.findViewById(R.id.btnMetaSearchChooseLibraries).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks positions 0 and 1 in the multi-choice list and confirms. The label then lists the
        // chosen library names, one per line.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Stadtbücherei Frankenthal\nGemeindebücherei Ketsch",
                chosen.getText().toString());
        main.findViewById(R.id.btnMetaSearchSelectAllLibraries).performClick();
        assertEquals("Alle Bibliotheken", chosen.getText().toString());
    }

    @Test
    public void searchListsLibrariesWithCountsThenTheOthers() {
        MetaSearchLibraryListActivity list = search("Author", "Klein");
        // The subtitle totals the hits of all libraries: four with one hit each give 4 Treffer.
        // Rows with hits come before those without, and the summary line counts all six libraries
        // searched.
        assertEquals("4 Treffer", list.getSupportActionBar().getSubtitle());
        assertEquals(List.of("Stadtbücherei Frankenthal – 1 Treffer",
                "Stadtbibliothek Mannheim – 1 Treffer", "Stadtbibliothek Schwetzingen – 1 Treffer",
                "Bücherei Wallauern – 1 Treffer", "Gemeindebücherei Ketsch – keine Treffer",
                "Gemeindebücherei Laudenbach – keine Treffer"), rows(list));
        assertEquals("Alle 6 Bibliotheken wurden durchsucht.", ((TextView) list.findViewById(
                R.id.loadingIndicatorLabelSearchFinished)).getText().toString());
        // Position 4 is the Ketsch row with no hits, so clicking it shows a toast instead of
        // opening results.
        laidOut(list.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(4)
                .itemView.performClick();
        idle();
        assertEquals("Gemeindebücherei Ketsch hat keine Treffer.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failingLibraryShowsItsError() {
        // A one-letter author makes the Frankenthal search fail because the term is too short. The
        // failed row is expected last, and clicking it toasts the library name together with the
        // error text.
        MetaSearchLibraryListActivity list = search("Author", "K");
        List<String> rows = rows(list);
        assertEquals("Stadtbücherei Frankenthal – Fehler", rows.get(rows.size() - 1));
        laidOut(list.findViewById(R.id.recycler_view))
                .findViewHolderForAdapterPosition(rows.size() - 1).itemView.performClick();
        idle();
        assertEquals("Stadtbücherei Frankenthal: Die Suche war nicht möglich (Der Suchbegriff "
                + "ist zu kurz.).", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchBeforeInitializationLeavesNoProgressDialog() {
        // Leaves for the normal search and returns, then executes pending transactions without
        // idling the looper, so search starts before the meta search section has finished
        // initialising; no dialog may be left showing afterwards.
        main.selectItemById(R.id.nav_search);
        idle();
        main.selectItemById(R.id.nav_meta_search);
        main.getSupportFragmentManager().executePendingTransactions();
        search("Author", "Klein");
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void libraryResultsPageOnAndShowDetails() {
        // Clicking row 0 must start SearchResultListActivity with is_meta_search set; that
        // activity is built by hand from the intent.
        MetaSearchLibraryListActivity list = search("yearFrom", "2000");
        laidOut(list.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0)
                .itemView.performClick();
        idle();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("is_meta_search", false));
        SearchResultListActivity results = Robolectric.buildActivity(
                SearchResultListActivity.class, intent).setup().get();
        idle();
        RecyclerView recycler = laidOut(results.findViewById(R.id.recycler_view));
        int firstPage = recycler.getAdapter().getItemCount();
        // Scrolling ten pixels after layout is expected to load the next page, so the item count
        // after idling must exceed the first page's count.
        recycler.scrollBy(0, 10);
        idle();
        assertTrue(laidOut(recycler).getAdapter().getItemCount() > firstPage);
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(detail.isShowing());
    }

    /**
     * Builds a TextSearchField with only an id and a meaning, wrapped in a SearchQuery with the
     * given value.
     */
    private static SearchQuery query(SearchField.Meaning meaning, String id, String value) {
        TextSearchField field = new TextSearchField();
        field.setId(id);
        field.setMeaning(meaning);
        return new SearchQuery(field, value);
    }

    @Test
    public void yearRangeIsCompletedAndEmptyFieldsDropped() {
        // Copies into an ArrayList because optimizeQuery changes the list in place, which a
        // List.of list would reject.
        List<SearchQuery> from = new ArrayList<>(List.of(
                query(SearchField.Meaning.YEAR, "yearFrom", "1990"),
                query(SearchField.Meaning.YEAR, "yearTo", ""),
                query(SearchField.Meaning.TITLE, "Title", "")));
        // The empty title is dropped and the missing upper year becomes 3000, giving yearFrom 1990
        // and yearTo 3000; with only an upper year of 1990, the lower year becomes 0.
        ApiQueryHelper.optimizeQuery(from);
        assertEquals(2, from.size());
        assertEquals("3000", from.get(1).getValue());
        List<SearchQuery> to = new ArrayList<>(List.of(
                query(SearchField.Meaning.YEAR, "yearFrom", ""),
                query(SearchField.Meaning.YEAR, "yearTo", "1990")));
        ApiQueryHelper.optimizeQuery(to);
        assertEquals("0", to.get(0).getValue());
    }

    @Test
    public void freeAndTitleFallBackOnEachOther() {
        // Saves a form for ident NurTitel that holds only a title field with id ti, so the
        // translator for that ident has no other field to map onto.
        DependencyProvider.provideSearchFormRepository().saveSearchForm("NurTitel",
                List.of(query(SearchField.Meaning.TITLE, "ti", "").getSearchField()));
        ApiQueryTranslator translator = new ApiQueryTranslator("NurTitel");
        List<SearchQuery> free = translator.translateQuery(List.of(
                query(SearchField.Meaning.FREE, "Free", "Fuchs")));
        // A free-text query maps onto ti and counts as fully translated. Title plus author keeps
        // one query and reports a gap. Title plus free also yields one query, since both would
        // land on ti.
        assertEquals("ti", free.get(0).getKey());
        assertTrue(translator.couldTranslateAllFields());
        List<SearchQuery> both = translator.translateQuery(List.of(
                query(SearchField.Meaning.TITLE, "Title", "Fuchs"),
                query(SearchField.Meaning.AUTHOR, "Author", "Kramer")));
        assertEquals(1, both.size());
        assertTrue(!translator.couldTranslateAllFields());
        List<SearchQuery> titleThenFree = translator.translateQuery(List.of(
                query(SearchField.Meaning.TITLE, "Title", "Fuchs"),
                query(SearchField.Meaning.FREE, "Free", "Schnee")));
        assertEquals(1, titleThenFree.size());
        assertTrue(!translator.couldTranslateAllFields());
        // An ident that was never saved returns null.
        assertNull(DependencyProvider.provideSearchFormRepository().getSearchForm("Unbekannt"));
    }

    @Test
    public void eachTranslationPairsOnlyItsOwnYears() {
        // Saves a form with two YEAR fields, jahrVon and jahrBis. A second translate on the same
        // translator must give 2005 and 2010, not values left from the first call's 1990 and 2000.
        DependencyProvider.provideSearchFormRepository().saveSearchForm("Jahre", List.of(
                query(SearchField.Meaning.YEAR, "jahrVon", "").getSearchField(),
                query(SearchField.Meaning.YEAR, "jahrBis", "").getSearchField()));
        ApiQueryTranslator translator = new ApiQueryTranslator("Jahre");
        translator.translateQuery(List.of(query(SearchField.Meaning.YEAR, "yearFrom", "1990"),
                query(SearchField.Meaning.YEAR, "yearTo", "2000")));
        List<SearchQuery> later = translator.translateQuery(List.of(
                query(SearchField.Meaning.YEAR, "yearFrom", "2005"),
                query(SearchField.Meaning.YEAR, "yearTo", "2010")));
        assertEquals(List.of("2005", "2010"), later.stream().map(SearchQuery::getValue).toList());
    }

    @Test
    public void failedNextPageKeepsTheLibrarysResults() throws Exception {
        // Builds a driver for api demo with empty data and registers it under ident Demo in the
        // creator's map, the same ident the session is built with.
        OpacApi demo = app.getNewApi(Library.fromJSON("Demo",
                new JSONObject("{\"api\":\"demo\",\"data\":{}}")));
        DependencyProvider.provideApiCreator().getLibraryIdentsForApis().put(demo, "Demo");
        ApiSession session = new ApiSession("Demo");
        // Seeds the first page from demo.search with an empty query and marks it as having
        // results; the ten first-page results must still be there after searchNextPage, read
        // through blockingFirst.
        session.setApiFirstPageResult(new ApiFirstPageResult.Builder()
                .setSearchRequestResult(demo.search(new ArrayList<>()))
                .setResultState(ApiFirstPageResult.ResultState.HAS_RESULTS).build());
        session.searchNextPage();
        assertEquals(10, session.getSearchResults().blockingFirst().size());
    }
}
