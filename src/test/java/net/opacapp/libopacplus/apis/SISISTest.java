package net.opacapp.libopacplus.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.weltevan.opacclient.apis.OpacApi;
import de.weltevan.opacclient.apis.OpacApi.MultiStepResult.Status;
import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.objects.AccountData;
import de.weltevan.opacclient.objects.DetailedItem;
import de.weltevan.opacclient.objects.Filter;
import de.weltevan.opacclient.objects.SearchRequestResult;
import de.weltevan.opacclient.objects.SearchResult;
import de.weltevan.opacclient.searchfields.DropdownSearchField;
import de.weltevan.opacclient.searchfields.SearchField;
import de.weltevan.opacclient.searchfields.SearchQuery;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import net.opacapp.libopacplus.Main;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The SISIS driver through the factory, against the stand-in's SISIS library of Main.CONFIG.
 */
public class SISISTest {

    private OpacApi api;

    private List<SearchField> fields() throws Exception {
        JSONObject config = new JSONObject(Main.INSTANCE.getCONFIG());
        // The SISIS catalogue alone, without the Onleihe that the account would also log in to
        config.getJSONObject("data").remove("onleihe");
        api = Drivers.create("esslingen", config);
        return api.getSearchFields();
    }

    private SearchRequestResult search(String fieldId, String value) throws Exception {
        List<SearchField> fields = fields();
        return Drivers.search(api, fields, fieldId, value);
    }

    @Test
    public void mainPrintsFirstTitleOfKinderbuecher() {
        // System.out is swapped for a buffer and restored in finally, so a failing main does not
        // leave later tests without console output.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Main's output must begin with the first title, then a newline and the author line.
        assertTrue(printed.toString().startsWith("Die Reise zum Mondsee\nVerfasser: Hanna Berger"));
    }

    @Test
    public void searchPagesAndShowsDetail() throws Exception {
        SearchRequestResult page1 = search("yearFrom", "2018");
        // Eight hits with 5 on page 1, so page 2 holds the remaining 3 (5 + 3 = 8).
        assertEquals(8, page1.getTotal_result_count());
        assertEquals(5, page1.getResults().size());
        SearchRequestResult page2 = api.searchGetPage(2);
        assertEquals(3, page2.getResults().size());
        assertTrue(page2.getResults().get(0).getInnerhtml().contains("Sterne über der Alb"));
        // The first row of page 2 must be typed AUDIOBOOK.
        assertEquals(SearchResult.MediaType.AUDIOBOOK, page2.getResults().get(0).getType());

        // getResult is given the row's own number, not index 0 within page 2.
        DetailedItem detail = api.getResult(page2.getResults().get(0).getNr());
        assertEquals("Sterne über der Alb", detail.getTitle());
        assertEquals("Peter Lang", detail.getDetails().get(0).getContent());
        assertEquals("Zweigstelle Süd", detail.getCopies().get(0).getBranch());
    }

    @Test
    public void searchByAuthorAndWithoutHit() throws Exception {
        // The lower-case "berger" must still find two hits.
        assertEquals(2, search("author", "berger").getTotal_result_count());
        SearchRequestResult none = search("title", "Zauberflöte");
        // A search with no hit gives a count of 0 and an empty list, not an error.
        assertEquals(0, none.getTotal_result_count());
        assertTrue(none.getResults().isEmpty());
    }

    @Test
    public void singleRecordSearchGivesOneResult() throws Exception {
        // An ISBN that matches one record yields a single result, which is opened as index 0.
        SearchRequestResult result = search("isbn", "9783794101123");
        assertEquals(1, result.getResults().size());
        assertEquals("Programmieren mit Java", api.getResult(0).getTitle());
    }

    @Test
    public void newAcquisitionListSearchesItsTitles() throws Exception {
        // Here the list field is found by its id rather than by position.
        DropdownSearchField lists = (DropdownSearchField) fields().stream()
                .filter(f -> f.getId().equals("_newAcq")).findFirst().get();
        assertEquals(List.of("Kinderbücher", "Romane", "Sachbücher"), lists.getDropdownValues()
                .stream().map(DropdownSearchField.Option::getValue).toList());
        SearchRequestResult result = api.search(List.of(
                new SearchQuery(lists, lists.getDropdownValues().get(0).getKey())));
        // The first list gives 4 hits and the second gives 2, so the second search must not keep
        // the first list.
        assertEquals(4, result.getTotal_result_count());
        // A second list with the same driver
        result = api.search(List.of(
                new SearchQuery(lists, lists.getDropdownValues().get(1).getKey())));
        assertEquals(2, result.getTotal_result_count());
    }

    @Test
    public void filtersNarrowResultsAndShowTheAppliedOption() throws Exception {
        // The year search again: option 0 is Buch with 5 expected hits, and option 2 is a
        // load-next entry.
        Filter mediatype = search("yearFrom", "2018").getFilters().get(0);
        assertEquals("Medienart", mediatype.getLabel());
        Filter.Option book = mediatype.getOptions().get(0);
        assertEquals("Buch", book.getLabel());
        assertEquals(5, book.getResults_expected());
        assertTrue(mediatype.getOptions().get(2).getLoadnext());

        SearchRequestResult books = api.filterResults(mediatype, book);
        assertEquals(5, books.getTotal_result_count());
        Filter.Option applied = books.getFilters().get(0).getOptions().get(0);
        assertTrue(applied.isApplied());
        // Applying the applied option taken from the filtered result lifts it, bringing back all 8
        // hits.
        assertEquals(8, api.filterResults(mediatype, applied).getTotal_result_count());
    }

    @Test
    public void accountProlongsCancelsAndReserves() throws Exception {
        fields();
        Account account = Drivers.reader("geheim");
        AccountData data = api.account(account);
        assertEquals(2, data.getLent().size());
        assertEquals("Schatten über der Neckarstadt", data.getReservations().get(0).getTitle());

        String barcode = data.getLent().get(0).getProlongData();
        // The first loan is prolonged; the reloaded account must show its deadline exactly four
        // weeks after the old one.
        assertEquals(Status.OK, api.prolong(barcode, account, 0, null).getStatus());
        assertEquals(data.getLent().get(0).getDeadline().plusWeeks(4),
                api.account(account).getLent().get(0).getDeadline());

        String cancelData = data.getReservations().get(0).getCancelData();
        assertEquals(Status.OK, api.cancel(cancelData, account, 0, null).getStatus());
        assertTrue(api.account(account).getReservations().isEmpty());
        // The reservation's cancel data also works as an id for getResultById, so the cancelled
        // title can be fetched and reserved again; a second reservation of it must return ERROR.
        DetailedItem item = api.getResultById(cancelData, null);
        assertEquals(Status.OK, api.reservation(item, account, 0, null).getStatus());
        assertEquals(Status.ERROR, api.reservation(item, account, 0, null).getStatus());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        fields();
        OpacApi.OpacErrorException e = assertThrows(OpacApi.OpacErrorException.class,
                () -> api.checkAccountData(Drivers.reader("falsch")));
        assertEquals("Benutzernummer oder Passwort ist falsch.", e.getMessage());
    }
}
