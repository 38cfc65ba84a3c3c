/*
 * Runs one search against a library catalogue from the command line and prints a result. It builds
 * an API object from the embedded JSON configuration and finds the hidden "_newAcq" dropdown
 * field. It picks the option labelled "Kinderbücher" and searches with that option's key. The
 * search has to run before getResult(0) so that there is a result list to read from.
 */
package net.opacapp.libopacplus

import de.weltevan.opacclient.i18n.DummyStringProvider
import de.weltevan.opacclient.networking.HttpClientFactory
import de.weltevan.opacclient.objects.Library
import de.weltevan.opacclient.searchfields.DropdownSearchField
import de.weltevan.opacclient.searchfields.SearchQuery
import org.json.JSONObject
import java.util.ArrayList

object Main {
    @JvmStatic
    fun main(args: Array<String>) {

        try {
            // Get the API
            val api = OpacApiPlusFactory.create(Library.fromJSON("esslingen", JSONObject(Main.CONFIG)),
                    DummyStringProvider(), HttpClientFactory("OA"), "de", false, false, false, true)

            // Only the field with id "_newAcq" is used; the Arena subclass adds this field in its
            // getSearchFields.
            val field = api.searchFields.stream().filter { f -> "_newAcq" == f.id }.findFirst()
            // If the configured API has no such field, the program ends without output.
            if (!field.isPresent) return

            // The cast throws if the field is not a dropdown, and the catch block below reports
            // it.
            val searchfield = field.get() as DropdownSearchField

            val query = ArrayList<SearchQuery>()
            // The option is matched by its visible label. Its key, not the label, goes into the
            // query, and for the Arena API that key is a URL or a "page#heading" pair.
            val search = searchfield.dropdownValues.stream().filter { kv -> "Kinderbücher" == kv.value }.findFirst()
            if (!search.isPresent) return

            query.add(SearchQuery(searchfield, search.get().key))

            api.search(query)

            val res = api.getResult(0)

            println(res)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This JSON is parsed into a Library at the start of main, so any change must be made before
     * the API is created.
     */
    var CONFIG = "{\"country\":\"Deutschland\",\"_version_required\":0,\"data\":{\"calendar\":\"https://mm.kdrs.de/MobileMiddleware/rest/v3/events\",\"baseurl\":\"https://opac.library.example/webOPACClient\",\"onleihe\":\"http://www1.onleihe.de/247online-bibliothek\",\"customssl\":false,\"libopacplus\":true,\"calendarheaders\":{\"MM-INSTANZ\":\"buecherei\",\"MM-MANDANT\":\"esslingen\",\"MM-API-KEY\":\"YOUR_API_KEY\"},\"calendarparser\":\"iteosjson\",\"onleihe_libraryId\":\"75\",\"mediatypes\":{\"3.gif\":\"AUDIOBOOK\"}},\"city\":\"Esslingen\",\"_plus_required\":true,\"account_supported\":true,\"_plus_store_url\":\"https://play.google.com/store/apps/details?id=com.example.library\",\"title\":\"Stadtbücherei\",\"_notice_text\":\"\",\"geo\":[48.7424616,9.3089767],\"_support_contract\":true,\"library_id\":8662,\"displayname\":\"Stadtbücherei Esslingen\",\"_active\":true,\"information\":\"https://info.example/library.html\",\"_id\":\"Esslingen\",\"api\":\"sisis\",\"state\":\"Baden-Württemberg\"}";
}
