/*
 * Tests the driver created for api arena through Drivers.create for library Mannheim, with a base
 * url and optionally a newacq path. create stores the api and its search fields. The last field is
 * a dropdown of new-acquisition lists, which list picks by label and search passes, through
 * Drivers.search, to the _newAcq field. Tests cover these lists with and without newacq, paging,
 * detail, filters, and an account's loans, reservations, cancel and reservation.
 */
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
 * The Arena driver through the factory, against the stand-in's Arena library, configured with
 * and without a "newacq" page.
 */
public class ArenaTest {

    private OpacApi api;
    private List<SearchField> fields;

    private void create(String newacq) throws Exception {
        // newacq is added to data only when non-null, so create(null) yields a config without that
        // key.
        JSONObject data = new JSONObject().put("baseurl", "http://arena.mannheim.example");
        if (newacq != null) {
            data.put("newacq", newacq);
        }
        api = Drivers.create("Mannheim", new JSONObject().put("api", "arena").put("data", data));
        fields = api.getSearchFields();
    }

    private SearchRequestResult search(String fieldId, String value) throws Exception {
        return Drivers.search(api, fields, fieldId, value);
    }

    private DropdownSearchField.Option list(String label) {
        // Assumes the last search field is a DropdownSearchField and matches an option on its
        // value, which holds the display label; get() throws if no label matches.
        return ((DropdownSearchField) fields.get(fields.size() - 1)).getDropdownValues().stream()
                .filter(o -> o.getValue().equals(label)).findFirst().get();
    }

    @Test
    public void menuListsGiveTheRecordsOfTheirSection() throws Exception {
        create(null);
        assertEquals(4, ((DropdownSearchField) fields.get(fields.size() - 1))
                .getDropdownValues().size());
        // Without newacq the options come from menu sections: labels are bold markup, and keys end
        // with the page path and a fragment naming the section. The children's section yields four
        // records, the fourth titled Der Fuchs im Schnee.
        DropdownSearchField.Option children = list("<b>Kinderbücher</b>");
        assertTrue(children.getKey().endsWith("/neu-im-bestand#Kinderbücher"));
        SearchRequestResult result = search("_newAcq", children.getKey());
        assertEquals(4, result.getTotal_result_count());
        assertEquals("Der Fuchs im Schnee",
                api.getResult(result.getResults().get(3).getNr()).getTitle());
        assertEquals(2, search("_newAcq", list("<b>Krimitipps</b>").getKey()).getResults().size());
    }

    @Test
    public void newacqPageListsSearchLinks() throws Exception {
        create("/neuerwerbungen");
        assertEquals(4, ((DropdownSearchField) fields.get(fields.size() - 1))
                .getDropdownValues().size());
        // With /neuerwerbungen there are still four options, now with plain labels, and each key
        // searches its own list.
        assertEquals(2, search("_newAcq", list("Hörbücher").getKey()).getTotal_result_count());
        assertEquals(1, search("_newAcq", list("Sachbücher").getKey()).getTotal_result_count());
    }

    @Test
    public void searchPagesAndShowsDetail() throws Exception {
        create(null);
        assertEquals(2, search("author", "Hofer").getTotal_result_count());
        SearchRequestResult page1 = search("yearFrom", "2000");
        // Eleven hits from 2000 on split into a first page of ten and a second page of one,
        // fetched with searchGetPage(2).
        assertEquals(11, page1.getTotal_result_count());
        assertEquals(10, page1.getResults().size());
        SearchRequestResult page2 = api.searchGetPage(2);
        assertEquals(1, page2.getResults().size());
        assertEquals("Programmieren mit Java",
                api.getResult(page2.getResults().get(0).getNr()).getTitle());
        assertEquals("Entliehen", api.getResult(0).getCopies().get(0).getStatus());
    }

    @Test
    public void filtersNarrowResults() throws Exception {
        create(null);
        Filter mediatype = search("yearFrom", "2000").getFilters().get(0);
        assertEquals("Medienart", mediatype.getLabel());
        // Option 1 of the first filter is Hörbuch with 2 expected results. Applying it gives 2
        // hits, and passing the now applied option again removes the filter, back to all 11.
        Filter.Option audio = mediatype.getOptions().get(1);
        assertEquals("Hörbuch", audio.getLabel());
        assertEquals(2, audio.getResults_expected());
        SearchRequestResult audiobooks = api.filterResults(mediatype, audio);
        assertEquals(2, audiobooks.getTotal_result_count());
        Filter.Option applied = audiobooks.getFilters().get(0).getOptions().get(0);
        assertTrue(applied.isApplied());
        assertEquals(11, api.filterResults(mediatype, applied).getTotal_result_count());
    }

    @Test
    public void accountShowsLoansAndCancels() throws Exception {
        create(null);
        // Cancelling the only reservation must leave the list empty. Reserving again then succeeds
        // with the record looked up by getResultById, using the cancel data as its id.
        Account account = Drivers.reader("geheim");
        AccountData data = api.account(account);
        assertEquals(2, data.getLent().size());
        String reserved = data.getReservations().get(0).getCancelData();
        assertEquals(Status.OK, api.cancel(reserved, account, 0, null).getStatus());
        assertTrue(api.account(account).getReservations().isEmpty());
        assertEquals(Status.OK, api.reservation(api.getResultById(reserved, null), account, 0,
                null).getStatus());
    }
}
