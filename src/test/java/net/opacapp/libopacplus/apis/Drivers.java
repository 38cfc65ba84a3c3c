package net.opacapp.libopacplus.apis;

import de.weltevan.opacclient.apis.OpacApi;
import de.weltevan.opacclient.i18n.DummyStringProvider;
import de.weltevan.opacclient.networking.HttpClientFactory;
import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.objects.Library;
import de.weltevan.opacclient.objects.SearchRequestResult;
import de.weltevan.opacclient.searchfields.SearchField;
import de.weltevan.opacclient.searchfields.SearchQuery;

import java.util.List;

import net.opacapp.libopacplus.OpacApiPlusFactory;

import org.json.JSONObject;

import standin.StandIn;

/**
 * Shared set-up of the driver tests: a driver from the factory against the stand-in.
 */
final class Drivers {

    /**
     * The driver for a library configuration, with the stand-in running.
     */
    static OpacApi create(String ident, JSONObject library) throws Exception {
        // Started on every call, since each test builds its own driver and some build several.
        StandIn.start();
        return OpacApiPlusFactory.create(Library.fromJSON(ident, library),
                new DummyStringProvider(), new HttpClientFactory("test"), "de", false, false,
                false, false);
    }

    /**
     * Throws NoSuchElementException when no field has this id, so a missing field fails the test
     * instead of searching nothing.
     */
    static SearchRequestResult search(OpacApi api, List<SearchField> fields, String fieldId,
                                      String value) throws Exception {
        SearchField field = fields.stream().filter(f -> f.getId().equals(fieldId)).findFirst()
                .get();
        return api.search(List.of(new SearchQuery(field, value)));
    }

    /**
     * The stand-in's reader account, with the given password.
     */
    static Account reader(String password) {
        // Only name and password are set; every driver test logs in with the same reader number.
        Account account = new Account();
        account.setName("1234567");
        account.setPassword(password);
        return account;
    }
}
