package net.opacapp.libopacplus.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.weltevan.opacclient.apis.EbookServiceApi;
import de.weltevan.opacclient.apis.OpacApi;
import de.weltevan.opacclient.apis.OpacApi.MultiStepResult;
import de.weltevan.opacclient.apis.OpacApi.MultiStepResult.Status;
import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.objects.AccountData;
import de.weltevan.opacclient.objects.Copy;
import de.weltevan.opacclient.objects.DetailedItem;
import de.weltevan.opacclient.objects.LentItem;
import de.weltevan.opacclient.searchfields.SearchField;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.joda.time.LocalDate;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The Onleihe through OnleiheWrapper, on the bundled library Schwetzingen (an Open catalogue),
 * with the stand-in's Onleihe in each of its layouts: onleihe2022, onleihe2019 and the older
 * onleihe.example.
 */
public class OnleiheWrapperTest {

    private OpacApi api;
    private List<SearchField> fields;
    /**
     * The booking and reservation calls pass this same reader object at every step.
     */
    private final Account reader = Drivers.reader("geheim");

    /**
     * The bundled library, with its "onleihe" data set to the given host and keys.
     */
    private EbookServiceApi create(String onleiheHost, Object... data) throws Exception {
        // The path is relative, so the tests must run with the project root as the working
        // directory.
        JSONObject library = new JSONObject(Files.readString(
                Path.of("src/main/assets/bibs/Schwetzingen.json")));
        library.getJSONObject("data").put("onleihe", "http://" + onleiheHost + "/onleihe");
        // The data arguments alternate between key and value, so they must come in pairs; for
        // example, create(host, "onleihe_libraryId", "99") puts a single key.
        for (int i = 0; i < data.length; i += 2) {
            // The pairs are put after the onleihe URL, so passing "onleihe" here overrides the
            // host URL set above, as the "kein-link" case does.
            library.getJSONObject("data").put((String) data[i], data[i + 1]);
        }
        api = Drivers.create("Schwetzingen", library);
        fields = api.getSearchFields();
        return (EbookServiceApi) api;
    }

    /**
     * Only hit 0 is opened, so the title must bring the wanted record to the top of the results.
     */
    private DetailedItem detail(String title) throws Exception {
        Drivers.search(api, fields, "title", title);
        return api.getResult(0);
    }

    /**
     * The status and the action identifier are checked together; the next booking call must pass
     * that identifier back.
     */
    private static void assertStep(MultiStepResult result, Status status, int action) {
        assertEquals(status, result.getStatus());
        assertEquals(action, result.getActionIdentifier());
    }

    @Test
    public void ebookDetailsInEachLayout() throws Exception {
        for (String host : List.of("onleihe2022.example", "onleihe2019.example",
                "onleihe.example")) {
            create(host);
            DetailedItem available = detail("Kunst des Wartens");
            Copy copy = available.getCopies().get(0);
            // The host is used as the assertion message, so a failure names the layout.
            assertEquals(host, "Onleihe (digital, 12 Exemplare)", copy.getBranch());
            assertEquals(host, "verfügbar", copy.getStatus());
            assertTrue(host, available.getBooking_info() != null);
            DetailedItem lent = detail("Sommer am See");
            assertEquals(host, "ausgeliehen", lent.getCopies().get(0).getStatus());
            // The 2019 layout is not checked for a return date; the other two must give today plus
            // ten days.
            if (!host.equals("onleihe2019.example")) {
                assertEquals(host, LocalDate.now().plusDays(10),
                        lent.getCopies().get(0).getReturnDate());
            }
            assertTrue(host, lent.isReservable());
        }
        // This runs on the last host of the loop, onleihe.example, with a lent title that has no
        // return date.
        Copy undated = detail("Schwarzwald").getCopies().get(0);
        assertEquals("ausgeliehen", undated.getStatus());
        assertNull(undated.getReturnDate());
        // The onleihe entry is overridden with a value that is not a link; the detail must then
        // carry an entry whose description is FEHLER, and the call must not throw.
        create("onleihe.example", "onleihe", "kein-link");
        assertTrue(detail("Kunst des Wartens").getDetails().stream()
                .anyMatch(d -> d.getDesc().equals("FEHLER")));
    }

    @Test
    public void bookingAsksPeriodFormatAndTermsOnce() throws Exception {
        EbookServiceApi ebooks = create("onleihe2022.example");
        DetailedItem item = detail("Kunst des Wartens");
        // Each call answers the identifier returned by the previous one: 0 starts, 102 is answered
        // with "14", and 103 with "epub", after which confirmation is required.
        assertStep(ebooks.booking(item, reader, 0, null), Status.SELECTION_NEEDED, 102);
        assertStep(ebooks.booking(item, reader, 102, "14"), Status.SELECTION_NEEDED, 103);
        assertStep(ebooks.booking(item, reader, 103, "epub"), Status.CONFIRMATION_NEEDED, 0);
        // Confirming with action 2 leads back through the same two selections; this second pass
        // must end in OK without asking for confirmation again.
        assertStep(ebooks.booking(item, reader, 2, null), Status.SELECTION_NEEDED, 102);
        assertStep(ebooks.booking(item, reader, 102, "14"), Status.SELECTION_NEEDED, 103);
        assertEquals(Status.OK, ebooks.booking(item, reader, 103, "epub").getStatus());
        assertTrue(api.account(reader).getLent().stream()
                .anyMatch(l -> "Die Kunst des Wartens".equals(l.getTitle())));
        ebooks.booking(item, reader, 0, null);
        ebooks.booking(item, reader, 102, "7");
        MultiStepResult again = ebooks.booking(item, reader, 103, "pdf");
        assertEquals(Status.ERROR, again.getStatus());
        assertEquals("Sie haben diesen Titel bereits ausgeliehen.", again.getMessage());

        // On the 2019 layout the flow has no 103 step: answering 102 leads straight to
        // confirmation.
        EbookServiceApi oneFormat = create("onleihe2019.example");
        DetailedItem item2019 = detail("Kunst des Wartens");
        oneFormat.booking(item2019, reader, 0, null);
        assertEquals(Status.CONFIRMATION_NEEDED,
                oneFormat.booking(item2019, reader, 102, "7").getStatus());
    }

    @Test
    public void cartBookingGoesThroughItsSteps() throws Exception {
        EbookServiceApi ebooks = create("onleihe.example");
        DetailedItem item = detail("Kunst des Wartens");
        // The older layout's booking info contains libBasket, and its flow asks step 101 after 102
        // instead of 103.
        assertTrue(item.getBooking_info().contains("libBasket"));
        assertStep(ebooks.booking(item, reader, 0, null), Status.SELECTION_NEEDED, 102);
        MultiStepResult formats = ebooks.booking(item, reader, 102, "14");
        assertStep(formats, Status.SELECTION_NEEDED, 101);
        // The key of the first offered choice is sent back unchanged as the answer to step 101.
        assertEquals(Status.CONFIRMATION_NEEDED, ebooks.booking(item, reader, 101,
                formats.getSelection().get(0).get("key")).getStatus());
        assertEquals(Status.OK, ebooks.booking(item, reader, 2, null).getStatus());
        assertTrue(api.account(reader).getLent().stream()
                .anyMatch(l -> "Die Kunst des Wartens".equals(l.getTitle())));
    }

    @Test
    public void reservationAndCancelOfOnleiheAndCatalogue() throws Exception {
        create("onleihe2019.example");
        DetailedItem ebook = detail("Sommer am See");
        // An e-book reservation without an email returns EMAIL_NEEDED; the address is then passed
        // as the selection, again with action 0.
        assertEquals(Status.EMAIL_NEEDED, api.reservation(ebook, reader, 0, null).getStatus());
        assertEquals(Status.OK, api.reservation(ebook, reader, 0, "leser@example.org")
                .getStatus());
        // The e-book reservation is cancelled by the cancel data read from the account, not by the
        // item id.
        String cancelData = api.account(reader).getReservations().stream()
                .filter(r -> "Der letzte Sommer am See".equals(r.getTitle())).findFirst().get()
                .getCancelData();
        assertEquals(Status.OK, api.cancel(cancelData, reader, 0, null).getStatus());
        assertEquals(1, api.account(reader).getReservations().size());

        DetailedItem print = detail("Gärten im Wandel");
        // A printed catalogue title is reserved and then cancelled by its item id instead.
        assertEquals(Status.OK, api.reservation(print, reader, 0, null).getStatus());
        assertEquals(Status.OK, api.cancel(print.getId(), reader, 0, null).getStatus());
    }

    @Test
    public void accountAddsOnleiheLoansInEachLayout() throws Exception {
        for (String host : List.of("onleihe2022.example", "onleihe2019.example",
                "onleihe.example")) {
            create(host);
            // The Onleihe loan is found by its title among all loans; it must carry the branch
            // "Onleihe" and a deadline after today.
            LentItem ebook = api.account(reader).getLent().stream()
                    .filter(l -> "Wege durch den Schwarzwald".equals(l.getTitle())).findFirst()
                    .get();
            assertEquals(host, "Onleihe", ebook.getLendingBranch());
            assertTrue(host, ebook.getDeadline().isAfter(LocalDate.now()));
        }
        // An unknown library id makes the Onleihe part fail; the account still returns its two
        // catalogue loans plus a warning that mentions Onleihe.
        create("onleihe2022.example", "onleihe_libraryId", "99");
        AccountData failed = api.account(reader);
        assertEquals(2, failed.getLent().size());
        assertTrue(failed.getWarning().contains("Onleihe"));
        // With onleihe_failSilently set, the same failure must produce no warning.
        create("onleihe2022.example", "onleihe_libraryId", "99", "onleihe_failSilently", true);
        assertNull(api.account(reader).getWarning());

        String url = "http://onleihe2022.example/onleihe/frontend/download,1010.html";
        // downloadItem must return the given download URL unchanged.
        assertEquals(url, ((EbookServiceApi) api).downloadItem(reader, url, 0, null).getUrl());
    }
}
