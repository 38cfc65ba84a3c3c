package net.opacapp.libopacplus.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.weltevan.opacclient.apis.OpacApi;
import de.weltevan.opacclient.apis.OpacApi.MultiStepResult.Status;
import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.objects.AccountData;
import de.weltevan.opacclient.objects.DetailedItem;
import de.weltevan.opacclient.objects.Filter;
import de.weltevan.opacclient.objects.SearchRequestResult;
import de.weltevan.opacclient.searchfields.DropdownSearchField;
import de.weltevan.opacclient.searchfields.SearchField;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * The Koha driver through the factory, against the stand-in's Koha library.
 */
public class KohaTest {

    private OpacApi api;
    private List<SearchField> fields;

    @Before
    public void createApi() throws Exception {
        api = Drivers.create("Ketsch", new JSONObject(
                "{\"api\":\"koha\",\"data\":{\"baseurl\":\"http://koha.ketsch.example\"}}"));
        // Both the search helper and the list dropdown look their fields up in this list, so it
        // must be loaded after the driver is created.
        fields = api.getSearchFields();
    }

    private SearchRequestResult search(String fieldId, String value) throws Exception {
        return Drivers.search(api, fields, fieldId, value);
    }

    @Test
    public void newAcquisitionListsReplaceTheAvailableCheckbox() throws Exception {
        // No field with id "available" may appear, and the last field is taken to be the list
        // dropdown that stands in its place.
        assertFalse(fields.stream().anyMatch(f -> f.getId().equals("available")));
        DropdownSearchField lists = (DropdownSearchField) fields.get(fields.size() - 1);
        assertFalse(lists.isVisible());
        // The option keys are compared, not the values; here the keys are the list names, which is
        // why the search below passes a plain name.
        assertEquals(List.of("Kinderbücher", "Romane", "Sachbücher"), lists.getDropdownValues()
                .stream().map(DropdownSearchField.Option::getKey).toList());

        SearchRequestResult children = search("_newAcq", "Kinderbücher");
        // Four hits are counted and all four come back on the first page, so asking for page 2
        // yields an empty list rather than more titles.
        assertEquals(4, children.getTotal_result_count());
        assertEquals(4, children.getResults().size());
        assertTrue(api.searchGetPage(2).getResults().isEmpty());
    }

    @Test
    public void searchShowsResultsAndDetail() throws Exception {
        // The first row's HTML is the bold title, a line break, then the author.
        SearchRequestResult result = search("author", "Kramer");
        assertEquals(2, result.getTotal_result_count());
        assertEquals("<b>Tim sucht den Sommer</b><br>Jonas Kramer",
                result.getResults().get(0).getInnerhtml());
        // Index 1 is the second hit of this author search, a different title from row 0.
        DetailedItem detail = api.getResult(1);
        assertEquals("Der Fuchs im Schnee", detail.getTitle());
        assertEquals("Jonas Kramer", detail.getDetails().get(0).getContent());
        assertEquals("Ausgeliehen", detail.getCopies().get(0).getStatus());
    }

    @Test
    public void filtersNarrowResultsDownToOneRecord() throws Exception {
        // The first filter of a year search is the media type: option 0 predicts 5 hits, and
        // option 2 is a load-next entry rather than a value.
        Filter mediatype = search("yearFrom", "2000").getFilters().get(0);
        assertEquals("Medienart", mediatype.getLabel());
        assertEquals(5, mediatype.getOptions().get(0).getResults_expected());
        assertTrue(mediatype.getOptions().get(2).getLoadnext());

        // Applying option 0 yields exactly the predicted 5 hits and marks that option applied in
        // the returned filters.
        SearchRequestResult books = api.filterResults(mediatype, mediatype.getOptions().get(0));
        assertEquals(5, books.getTotal_result_count());
        assertTrue(books.getFilters().get(0).getOptions().get(0).getApplied());

        // Option 1 is taken from the filter of the first, unfiltered search, and applying it must
        // give exactly one record.
        SearchRequestResult one = api.filterResults(mediatype, mediatype.getOptions().get(1));
        assertEquals(1, one.getResults().size());
        assertEquals("<b>Tim sucht den Sommer</b><br>Jonas Kramer",
                one.getResults().get(0).getInnerhtml());
    }

    @Test
    public void accountShowsLoansAndProlongs() throws Exception {
        Account account = Drivers.reader("geheim");
        AccountData data = api.account(account);
        assertEquals(2, data.getLent().size());
        assertEquals("Pauline und der Zauberhut", data.getReservations().get(0).getTitle());
        // The second loan is prolonged by its prolong data, with action 0 and no selection.
        assertEquals(Status.OK, api.prolong(data.getLent().get(1).getProlongData(), account, 0,
                null).getStatus());
        // The reloaded account must show that loan's deadline exactly four weeks after the one
        // read before prolonging; for example, a deadline on the 1st of a 30-day month becomes the
        // 29th.
        assertEquals(data.getLent().get(1).getDeadline().plusWeeks(4),
                api.account(account).getLent().get(1).getDeadline());
    }
}
