package net.opacapp.libopacplus;

import de.weltevan.opacclient.CoverDownloadStrategy;
import de.weltevan.opacclient.apis.OpacApi;
import de.weltevan.opacclient.i18n.StringProvider;
import de.weltevan.opacclient.networking.HttpClientFactory;
import de.weltevan.opacclient.objects.Library;

import net.opacapp.libopacplus.apis.Arena;
import net.opacapp.libopacplus.apis.DemoApi;
import net.opacapp.libopacplus.apis.Koha;
import net.opacapp.libopacplus.apis.NetBiblio;
import net.opacapp.libopacplus.apis.OnleiheWrapper;
import net.opacapp.libopacplus.apis.OpenScraperWithFilters;
import net.opacapp.libopacplus.apis.SISIS;
import net.opacapp.libopacplus.apis.WebOpacNet;

/**
 * Builds the backend for a library: the driver named by the library's "api", wrapped in
 * OnleiheWrapper, with string provider and language set and init called.
 */
public class OpacApiPlusFactory {

    /**
     * The same as the nine-argument form with CoverDownloadStrategy.ASYNCHRONOUS.
     */
    public static OpacApi create(Library library, StringProvider stringProvider,
                                 HttpClientFactory httpClientFactory, String lang,
                                 boolean flag1, boolean flag2, boolean flag3, boolean debug) {
        return create(library, stringProvider, httpClientFactory, lang, flag1, flag2, flag3,
                debug, CoverDownloadStrategy.ASYNCHRONOUS);
    }

    /**
     * flag1 to flag3 are kept for the callers; no backend here uses them. debug is handed to
     * init.
     *
     * @throws IllegalArgumentException when no driver serves the library's "api"
     */
    public static OpacApi create(Library library, StringProvider stringProvider,
                                 HttpClientFactory httpClientFactory, String lang,
                                 boolean flag1, boolean flag2, boolean flag3, boolean debug,
                                 CoverDownloadStrategy coverDownloadStrategy) {
        OpacApi driver;
        // Matching is exact and case-sensitive. A null api fails with a NullPointerException from
        // the String switch.
        switch (library.getApi()) {
            case "arena":
                driver = new Arena();
                break;
            case "demo":
                driver = new DemoApi();
                break;
            case "koha":
                driver = new Koha();
                break;
            case "netbiblio":
                driver = new NetBiblio();
                break;
            case "open":
                // Only the "open" driver receives the cover download strategy.
                driver = new OpenScraperWithFilters(coverDownloadStrategy);
                break;
            case "sisis":
                driver = new SISIS();
                break;
            case "webopac.net":
                driver = new WebOpacNet();
                break;
            default:
                throw new IllegalArgumentException("No driver for api \"" + library.getApi()
                        + "\" of library " + library.getIdent());
        }
        // Every driver, demo included, is wrapped, so callers always get an OnleiheWrapper and
        // never the driver class itself.
        OpacApi api = new OnleiheWrapper(driver);
        // String provider and language are set before init, so both are in place when init runs.
        api.setStringProvider(stringProvider);
        api.setLanguage(lang);
        api.init(library, httpClientFactory, debug);
        return api;
    }
}
