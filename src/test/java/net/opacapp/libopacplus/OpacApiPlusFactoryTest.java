/*
 * Checks OpacApiPlusFactory.create through create, which builds a Library named Test from JSON
 * with the given api key, city Teststadt and empty data, then passes a DummyStringProvider, an
 * HttpClientFactory, a language and fixed flags. One test drives the demo driver through search,
 * detail, account, prolong and cancel. The other expects an unknown api key to be refused with
 * that key in the message.
 */
package net.opacapp.libopacplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.weltevan.opacclient.apis.OpacApi;
import de.weltevan.opacclient.apis.OpacApi.MultiStepResult.Status;
import de.weltevan.opacclient.i18n.DummyStringProvider;
import de.weltevan.opacclient.networking.HttpClientFactory;
import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.objects.AccountData;
import de.weltevan.opacclient.objects.DetailedItem;
import de.weltevan.opacclient.objects.Library;
import de.weltevan.opacclient.objects.SearchRequestResult;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class OpacApiPlusFactoryTest {

    private static OpacApi create(String api) throws Exception {
        Library library = Library.fromJSON("Test", new JSONObject(
                "{\"api\":\"" + api + "\",\"city\":\"Teststadt\",\"data\":{}}"));
        return OpacApiPlusFactory.create(library, new DummyStringProvider(),
                new HttpClientFactory("test"), "de", false, false, false, true);
    }

    @Test
    public void demoDriverSearchesShowsDetailAndServesAccount() throws Exception {
        OpacApi api = create("demo");

        SearchRequestResult result = api.search(new ArrayList<>());
        assertEquals(10, result.getResults().size());
        assertEquals(10, result.getTotal_result_count());
        assertTrue(result.getResults().get(2).getInnerhtml().contains("Zweifelnde Nabe"));

        // Looks up the detail by the getNr of result 2, the number the search returned, rather
        // than by list index.
        DetailedItem detail = api.getResult(result.getResults().get(2).getNr());
        assertEquals("Zweifelnde Nabe in der Provence", detail.getTitle());
        assertEquals("Stephanie Bohm", detail.getDetails().get(0).getContent());
        assertEquals(1, detail.getCopies().size());

        Account account = new Account();
        AccountData data = api.account(account);
        assertEquals(3, data.getLent().size());
        assertEquals(1, data.getReservations().size());
        // Prolong and cancel reuse the data strings from the account view, with 0 and an empty
        // string as the extra arguments; both must report OK.
        assertEquals(Status.OK, api.prolong(data.getLent().get(0).getProlongData(), account, 0,
                "").getStatus());
        assertEquals(Status.OK, api.cancel(data.getReservations().get(0).getCancelData(),
                account, 0, "").getStatus());
    }

    @Test
    public void unknownApiIsRefusedByName() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> create("nosuchsystem"));
        // The message must contain the rejected key, so a misconfigured library can be traced to
        // its api value.
        assertTrue(e.getMessage().contains("nosuchsystem"));
    }
}
