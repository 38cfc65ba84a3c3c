package net.opacapp.libopacplus.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.weltevan.opacclient.apis.OpacApi;
import de.weltevan.opacclient.apis.OpacApi.MultiStepResult.Status;
import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.objects.AccountData;
import de.weltevan.opacclient.objects.Filter;
import de.weltevan.opacclient.objects.SearchRequestResult;
import de.weltevan.opacclient.searchfields.DropdownSearchField;
import de.weltevan.opacclient.searchfields.SearchField;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The NetBiblio driver through the factory, against the stand-in's NetBiblio libraries: one with
 * a carousel start page and filter values loaded separately, one with a menu and inline values.
 */
public class NetBiblioTest {

    private OpacApi api;
    private List<SearchField> fields;

    /**
     * The configuration is built with put calls rather than a JSON string, so the host and the
     * asyncFilters flag can vary; this replaces both api and fields.
     */
    private void create(String host, boolean asyncFilters) throws Exception {
        api = Drivers.create("Wallauern", new JSONObject().put("api", "netbiblio").put("data",
                new JSONObject().put("baseurl", "http://" + host)
                        .put("asyncFilters", asyncFilters)));
        fields = api.getSearchFields();
    }

    private void assertListsAndFilters() throws Exception {
        // Here the list names are the option values, and the search passes the first option's key,
        // so the check holds whatever keys the driver makes.
        DropdownSearchField lists = (DropdownSearchField) fields.get(fields.size() - 1);
        assertEquals(List.of("Kinderbücher", "Romane", "Sachbücher"), lists.getDropdownValues()
                .stream().map(DropdownSearchField.Option::getValue).toList());
        assertEquals(4, Drivers.search(api, fields, "_newAcq",
                lists.getDropdownValues().get(0).getKey()).getTotal_result_count());

        // Both hosts must report the same media-type filter: the first option is Buch, with 8
        // expected hits.
        Filter mediatype = Drivers.search(api, fields, "yearFrom", "2000").getFilters().get(0);
        assertEquals("Medienart", mediatype.getLabel());
        assertEquals("Buch", mediatype.getOptions().get(0).getLabel());
        assertEquals(8, mediatype.getOptions().get(0).getResults_expected());
    }

    @Test
    public void carouselListsAndFiltersLoadedSeparately() throws Exception {
        create("netbiblio.wallauern.example", true);
        assertListsAndFilters();
    }

    @Test
    public void menuListsAndFiltersInThePage() throws Exception {
        create("katalog.wallauern.example", false);
        assertListsAndFilters();
    }

    @Test
    public void searchPagesAlsoWithAFilter() throws Exception {
        create("netbiblio.wallauern.example", true);
        // Nine hits, of which page 2 holds 4, so page 1 holds 5 (5 + 4 = 9).
        SearchRequestResult result = Drivers.search(api, fields, "yearFrom", "2000");
        assertEquals(9, result.getTotal_result_count());
        assertEquals(4, api.searchGetPage(2).getResults().size());

        Filter mediatype = result.getFilters().get(0);
        // Filtering to the first media-type option leaves 8 hits. Paging afterwards must keep the
        // filter, so page 2 holds 3 (5 + 3 = 8) instead of the unfiltered 4.
        SearchRequestResult books = api.filterResults(mediatype, mediatype.getOptions().get(0));
        assertEquals(8, books.getTotal_result_count());
        Filter applied = books.getFilters().get(0);
        assertEquals("Medienart", applied.getLabel());
        assertTrue(applied.getOptions().get(0).getApplied());
        SearchRequestResult page2 = api.searchGetPage(2);
        assertEquals(3, page2.getResults().size());
        // getResult is given the result's number from the row, the third row of page 2, not its
        // position within that page.
        assertEquals("Programmieren mit Java",
                api.getResult(page2.getResults().get(2).getNr()).getTitle());
    }

    @Test
    public void accountShowsLoansAndReserves() throws Exception {
        create("netbiblio.wallauern.example", true);
        Account account = Drivers.reader("geheim");
        AccountData data = api.account(account);
        assertEquals("Schatten über der Neckarstadt", data.getLent().get(0).getTitle());
        assertEquals(1, data.getReservations().size());
        // The title is reserved through getResultById and cancelled with the same id string "T07";
        // both steps must return OK.
        assertEquals(Status.OK, api.reservation(api.getResultById("T07", null), account, 0,
                null).getStatus());
        assertEquals(Status.OK, api.cancel("T07", account, 0, null).getStatus());
    }
}
