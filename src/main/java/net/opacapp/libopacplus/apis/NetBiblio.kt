/*
 * Extends the inherited NetBiblio client with a hidden "_newAcq" dropdown of listing URLs, filter
 * parsing and filtered paging. getSearchFields scrapes those listing URLs from the start page.
 * When a query carries one of them, search loads that page directly instead of running the
 * inherited search. parseSearch runs on every result page: it keeps the resultFilter token from
 * the next-page link, optionally pulls in filter values that load separately, and builds the
 * Filter list. searchGetPage appends the stored resultFilter, so paging depends on the last page
 * that was parsed.
 */
package net.opacapp.libopacplus.apis

import de.weltevan.opacclient.apis.BaseApi
import de.weltevan.opacclient.networking.HttpClientFactory
import de.weltevan.opacclient.objects.Filter
import de.weltevan.opacclient.objects.Library
import de.weltevan.opacclient.objects.SearchRequestResult
import de.weltevan.opacclient.searchfields.DropdownSearchField
import de.weltevan.opacclient.searchfields.SearchField
import de.weltevan.opacclient.searchfields.SearchQuery
import de.weltevan.opacclient.utils.get
import de.weltevan.opacclient.utils.getHtml
import de.weltevan.opacclient.utils.getText
import org.json.JSONException
import org.json.JSONObject
import org.jsoup.nodes.Document
import java.net.URL

/**
 * @see de.weltevan.opacclient.apis.NetBiblio
 */
class NetBiblio : de.weltevan.opacclient.apis.NetBiblio() {

    /**
     * Token taken from the last parsed page's next-page link. search resets it to null, and a page
     * without a next link leaves the previous value in place.
     */
    var resultFilter: String? = null
    /**
     * Read from the library's "asyncFilters" data key in init, defaulting to true when the key is
     * absent.
     */
    private var asyncFilters = true

    /**
     * option.identifier is an absolute URL built in parseSearch, so applying a filter just loads
     * that URL and parses it as page 1.
     */
    override fun filterResults(filter: Filter, option: Filter.Option): SearchRequestResult? {
        val doc = getHtml(httpGet(option.identifier, ENCODING))
        return parseSearch(doc, 1)
    }

    override fun getSearchFields(): MutableList<SearchField> {
        var fields = super.getSearchFields()

        // Newest additions
        val dr = getHtml(httpGet(opacUrl, ENCODING))
        dr.setBaseUri(opacUrl)
        var opts = ArrayList<DropdownSearchField.Option>()
        // Two page layouts are handled: a start-page carousel whose tab panes each hold a button
        // link, or a navbar media-list menu whose entries link directly.
        if (dr.select("#wo-startpage-carousel").size > 0) {
            val nav = getHtml(httpGet("$opacUrl/home/carousel", ENCODING))
            nav.setBaseUri(opacUrl)
            val tabTitles = ArrayList<String>()

            for (nei in nav.select(".nav-tabs li")) {
                tabTitles.add(nei.text().trim())
            }

            var i = 0
            for (ne in nav.select(".tab-pane")) {
                if (ne.select("a.btn-primary").size > 0) {
                    val url = ne.select("a.btn-primary").first().absUrl("href")
                    // Tab titles and panes are paired by position, so i advances even for panes
                    // without a button; a pane with no matching title makes tabTitles[i] throw.
                    opts.add(DropdownSearchField.Option(url, tabTitles[i]))
                }
                i++
            }
        } else {
            for (ne in dr.select(".navbar-nav .wo-dropdownmenu-medialist-entry")) {
                val url = ne.absUrl("href")
                opts.add(DropdownSearchField.Option(url, getText(ne)))
            }
        }

        // Hidden from the search form; each option's key is its listing URL, which search loads
        // when it sees the "_newAcq" key.
        val dropdown = DropdownSearchField("_newAcq", "Neuerwerbungen", false, opts)
        dropdown.isVisible = false
        fields.add(dropdown)

        return fields
    }

    override fun init(library: Library, http_client_factory: HttpClientFactory?, debug: Boolean) {
        super.init(library, http_client_factory, debug)

        try {
            asyncFilters = library.data.optBoolean("asyncFilters", true)
        } catch (jsonException: JSONException) {
            throw RuntimeException(jsonException)
        }
    }

    override fun parseSearch(doc: Document, page: Int): SearchRequestResult {
        val result = super.parseSearch(doc, page)

        // Only the first next-page link is read; its resultFilter query parameter is what
        // searchGetPage later appends.
        val next = doc.select(".next-page a").first()
        if (next != null) {
            val nqp = BaseApi.getQueryParamsFirst(next.attr("href"))
            resultFilter = nqp["resultFilter"]
        }

        if (asyncFilters) {
            // Filter values are loaded separately and inserted into the page
            val regex = "asyncFieldPostbackUrl: '([^']+)'".toRegex()
            // The captured postback URL is resolved against opacUrl, so both relative and absolute
            // values work.
            val match = regex.find(doc.html(), 0)
            if (match != null) {
                val url = URL(URL(opacUrl), match.groups[1]!!.value).toString()
                val json = JSONObject(httpGet(url, ENCODING))
                val fields = json.optJSONArray("Fields")
                if (fields != null) {
                    for (i in 0 until fields.length()) {
                        val obj = fields.getJSONObject(i)
                        val key = obj.getString("Name")
                        val value = obj.getString("Result")
                        // Each field's Result HTML replaces the contents of its placeholder's
                        // parent, so the filter parsing below sees the loaded values. Fields
                        // without a matching placeholder are skipped.
                        val cont = doc.select("#wo-resultfilter-values-$key").first()
                        if (cont != null) {
                            cont.parent().html(value)
                        }
                    }
                }
            }
        }

        // Filter
        val filters = ArrayList<Filter>()
        for (ic in doc.select(".wo-resultfilter .wo-resultfilter-field")) {
            // A field with a heading becomes one Filter with many options. Without a heading, each
            // list-group item becomes its own Filter with a single applied option.
            if (ic.select(".wo-resultfilter-heading").size > 0) {
                // NetBiblio Complex
                // Normale Filter
                val filter = Filter()
                filter.label = getText(ic.select(".wo-resultfilter-heading"))

                val filter_opts = ArrayList<Filter.Option>()
                for (ie in ic.select(".wo-resultfilter-value:not(.wo-resultfilter-showmore)" +
                        ":not(.wo-resultfilter-showall):not(.wo-resultfilter-showless)")) {
                    val option = filter.Option()
                    option.label = ie.ownText()
                    // Only the digits are kept, so "(1,234)" becomes 1234. A count with no digits
                    // leaves an empty string, and toInt throws.
                    option.results_expected = getText(ie.select(".wo-resultfilter-value-count"))
                                        .replace("[^0-9]".toRegex(), "").trim().toInt()
                    option.identifier = URL(URL(opacUrl), get(ie, "href")).toString()
                    filter_opts.add(option)
                }
                filter.options = filter_opts

                filters.add(filter)
            } else {
                // NetBiblio Simple
                val filter_opts = ArrayList<Filter>()
                for (fi in ic.select(".list-group-item")) {
                    // Activated Filters
                    val filter = Filter()
                    // Drops the last character of the item's own text, so "Author:" becomes
                    // "Author".
                    filter.label = fi.ownText().dropLast(1)

                    val option = filter.Option()
                    val firstel = fi.select("a").first()
                    option.label = getText(firstel)
                    option.identifier = URL(URL(opacUrl), get(firstel, "href")).toString()
                    option.applied = true
                    filter.options = listOf(option)

                    filter_opts.add(filter)
                }
                filters.addAll(filter_opts)
            }
        }
        result.filters = filters

        return result
    }

    override fun search(query: List<SearchQuery>): SearchRequestResult {
        resultFilter = null
        // Only a query keyed "_newAcq" is handled here. Any other list goes to the inherited
        // search unchanged.
        for (query2 in query) {
            if (query2.key != "_newAcq") {
                continue
            }

            if (!initialised) start()

            val url = query2.value
            val doc = getHtml(httpGet(url, ENCODING))
            // The base URI is set so that relative links in the listing page resolve against its
            // own URL.
            doc.setBaseUri(url)
            return parseSearch(doc, 1)
        }

        return super.search(query)
    }

    override fun searchGetPage(page: Int): SearchRequestResult? {
        // Reuses the inherited searchResultId and PAGE_SIZE. The stored resultFilter is appended
        // only when it is non-null, so later pages stay filtered.
        val doc = getHtml(httpGet("$opacUrl/search/shortview?searchType=Extended&searchResultId=$searchResultId&page=$page&pageSize=$PAGE_SIZE" + (if (resultFilter != null) "&resultFilter=" + resultFilter else ""), ENCODING))
        return parseSearch(doc, page)
    }

    /**
     * Adds the bit value 4 to the inherited support flags.
     */
    override fun getSupportFlags() = 4 or super.getSupportFlags()
}
