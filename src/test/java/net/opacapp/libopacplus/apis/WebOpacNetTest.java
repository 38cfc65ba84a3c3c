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
import org.junit.Before;
import org.junit.Test;

/**
 * The WebOpac.net driver through the factory, against the stand-in's WebOpac.net library.
 */
public class WebOpacNetTest {

    private OpacApi api;
    private List<SearchField> fields;

    @Before
    public void createApi() throws Exception {
        api = Drivers.create("Laudenbach", new JSONObject("{\"api\":\"webopac.net\",\"data\":"
                + "{\"baseurl\":\"http://webopac.laudenbach.example\"}}"));
        fields = api.getSearchFields();
    }

    @Test
    public void quickListsAreSearchable() throws Exception {
        // The last field is the list dropdown; its values hold the names, and its first key is
        // searched, giving 4 hits.
        DropdownSearchField lists = (DropdownSearchField) fields.get(fields.size() - 1);
        assertEquals(List.of("Kinderbücher", "Romane", "Sachbücher"), lists.getDropdownValues()
                .stream().map(DropdownSearchField.Option::getValue).toList());
        assertEquals(4, Drivers.search(api, fields, "_newAcq",
                lists.getDropdownValues().get(0).getKey()).getTotal_result_count());
    }

    @Test
    public void restrictionsNarrowAndAreRemovedAgain() throws Exception {
        SearchRequestResult all = Drivers.search(api, fields, "yearFrom", "2000");
        // Ten hits in all; the first media-type option predicts 6 of them.
        assertEquals(10, all.getTotal_result_count());
        Filter mediatype = all.getFilters().get(0);
        assertEquals("Medienart", mediatype.getLabel());
        assertEquals(6, mediatype.getOptions().get(0).getResults_expected());

        SearchRequestResult books = api.filterResults(mediatype, mediatype.getOptions().get(0));
        assertEquals(6, books.getTotal_result_count());
        Filter active = books.getFilters().get(0);
        assertTrue(active.getOptions().get(0).isApplied());
        assertEquals("Buch", active.getOptions().get(0).getLabel());
        // With the restriction in force, page 2 holds one hit, the sixth of six, so page 1 holds
        // 5.
        SearchRequestResult page2 = api.searchGetPage(2);
        assertEquals(1, page2.getResults().size());
        // getResult is given the row's own number from page 2, not its index within that page.
        assertEquals("Der Fuchs im Schnee",
                api.getResult(page2.getResults().get(0).getNr()).getTitle());

        // Applying the applied option from the restricted result lifts the restriction, giving all
        // 10 hits back.
        assertEquals(10, api.filterResults(active, active.getOptions().get(0))
                .getTotal_result_count());
    }

    @Test
    public void accountShowsLoansAndProlongs() throws Exception {
        Account account = Drivers.reader("geheim");
        AccountData data = api.account(account);
        assertEquals(2, data.getLent().size());
        assertEquals("Gärten im Wandel der Zeit", data.getReservations().get(0).getTitle());
        // The first loan is prolonged by its prolong data, with action 0 and no selection, and
        // must return OK.
        assertEquals(Status.OK, api.prolong(data.getLent().get(0).getProlongData(), account, 0,
                null).getStatus());
    }
}
