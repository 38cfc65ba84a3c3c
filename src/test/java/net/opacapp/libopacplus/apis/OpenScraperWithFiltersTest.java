/*
 * Checks the Open driver's new-acquisition lists in two page layouts, chosen by the new_acq URL in
 * the configuration. It also covers paging, toggling filters, the Onleihe id on e-book details and
 * repeated prolongation. The lists helper creates the driver and fields for a layout and returns
 * the dropdown values. searchList finds a list by its shown value and searches with its key, so
 * lists must run first in every test.
 */
package net.opacapp.libopacplus.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.weltevan.opacclient.apis.OpacApi;
import de.weltevan.opacclient.apis.OpacApi.MultiStepResult.Status;
import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.objects.Detail;
import de.weltevan.opacclient.objects.Filter;
import de.weltevan.opacclient.objects.SearchRequestResult;
import de.weltevan.opacclient.searchfields.DropdownSearchField;
import de.weltevan.opacclient.searchfields.SearchField;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The Open driver through the factory, against the stand-in's Open library, with its list page
 * in either layout.
 */
public class OpenScraperWithFiltersTest {

    private OpacApi api;
    private List<SearchField> fields;

    private List<String> lists(String newAcq) throws Exception {
        // The new_acq entry names the page that the lists are read from; each call replaces the
        // driver and its fields.
        api = Drivers.create("Schwetzingen", new JSONObject().put("api", "open").put("data",
                new JSONObject().put("baseurl", "http://open.schwetzingen.example")
                        .put("urls", new JSONObject().put("new_acq", newAcq))));
        fields = api.getSearchFields();
        // The last search field is taken as the list dropdown, and its shown values, not its keys,
        // are returned.
        return ((DropdownSearchField) fields.get(fields.size() - 1)).getDropdownValues().stream()
                .map(DropdownSearchField.Option::getValue).toList();
    }

    private SearchRequestResult searchList(String name) throws Exception {
        return Drivers.search(api, fields, "_newAcq", ((DropdownSearchField) fields.get(
                fields.size() - 1)).getDropdownValues().stream()
                .filter(o -> o.getValue().equals(name)).findFirst().get().getKey());
    }

    @Test
    public void listsOfServicePackages() throws Exception {
        // In this layout, group headings appear as bold values between the lists, giving five
        // values for three lists.
        assertEquals(List.of("<b>Kinderbibliothek</b>", "Kinderbücher",
                        "<b>Erwachsenenbibliothek</b>", "Romane", "Sachbücher"),
                lists("Neuerwerbungen.aspx"));
        assertEquals(4, searchList("Kinderbücher").getTotal_result_count());
    }

    @Test
    public void listsOfPlainLinks() throws Exception {
        // The plain-link layout yields only the three list names, without headings.
        assertEquals(List.of("Kinderbücher", "Romane", "Sachbücher"), lists("Listen.aspx"));
        assertEquals(2, searchList("Romane").getTotal_result_count());
    }

    @Test
    public void searchPagesAndTogglesFilters() throws Exception {
        lists("Listen.aspx");
        SearchRequestResult all = Drivers.search(api, fields, "yearFrom", "2000");
        assertEquals(12, all.getTotal_result_count());
        assertEquals(5, api.searchGetPage(2).getResults().size());

        Filter mediatype = all.getFilters().get(0);
        Filter.Option audio = mediatype.getOptions().get(2);
        assertEquals("Hörbuch", audio.getLabel());
        assertEquals(2, audio.getResults_expected());
        // Before any filter is applied, option 0 of the media type is already marked applied.
        assertTrue(mediatype.getOptions().get(0).isApplied());
        // Filtering to the audiobook option leaves its predicted 2 hits and marks option 2
        // applied.
        SearchRequestResult audiobooks = api.filterResults(mediatype, audio);
        assertEquals(2, audiobooks.getTotal_result_count());
        assertTrue(audiobooks.getFilters().get(0).getOptions().get(2).isApplied());
        // Applying the same audio option a second time lifts it again and returns all 12 hits, so
        // filterResults toggles.
        assertEquals(12, api.filterResults(mediatype, audio).getTotal_result_count());

        Filter branch = all.getFilters().get(1);
        // The branch filter toggles the same way: 5 hits on the first call with option 0, all 12
        // on the second.
        assertEquals(5, api.filterResults(branch, branch.getOptions().get(0))
                .getTotal_result_count());
        assertEquals(12, api.filterResults(branch, branch.getOptions().get(0))
                .getTotal_result_count());
        Filter.Option more = branch.getOptions().get(2);
        assertTrue(more.getLoadnext());
        // Option 2 of the branch filter is a load-next entry; applying it must return the branch
        // filter with four options.
        assertEquals(4, api.filterResults(branch, more).getFilters().get(1).getOptions().size());
    }

    @Test
    public void ebookDetailCarriesItsOnleiheId() throws Exception {
        lists("Listen.aspx");
        Drivers.search(api, fields, "title", "Kunst des Wartens");
        List<Detail> details = api.getResult(0).getDetails();
        // The e-book's last detail holds its Onleihe id under the description _onleihe_id; a title
        // without an e-book must have no such detail.
        assertEquals("1009", details.get(details.size() - 1).getContent());
        assertEquals("_onleihe_id", details.get(details.size() - 1).getDesc());
        Drivers.search(api, fields, "title", "Mondsee");
        assertFalse(api.getResult(0).getDetails().stream()
                .anyMatch(d -> d.getDesc().equals("_onleihe_id")));
    }

    @Test
    public void accountShowsLoansAndProlongsUpToTwice() throws Exception {
        lists("Listen.aspx");
        Account account = Drivers.reader("geheim");
        // The second loan's prolong data is read once and reused for all three prolong calls.
        String barcode = api.account(account).getLent().get(1).getProlongData();
        assertEquals(Status.OK, api.prolong(barcode, account, 0, null).getStatus());
        assertEquals(Status.OK, api.prolong(barcode, account, 0, null).getStatus());
        // Two prolongations succeed, the third returns ERROR, and the reloaded loan is no longer
        // renewable.
        assertEquals(Status.ERROR, api.prolong(barcode, account, 0, null).getStatus());
        assertFalse(api.account(account).getLent().get(1).isRenewable());
    }
}
