/*
 * Extends the base Koha backend with facet filters read from the search page and a hidden
 * "_newAcq" dropdown whose options are the link texts of the catalog start page. When a query list
 * holds that key, search and searchGetPage fetch the matching link and run it through the same
 * parseSearch instead of the normal search. Filter options carry absolute URLs, so filterResults
 * just fetches the chosen option's identifier. If that URL leads to a single record, the detail
 * page is turned into a one-item result.
 */
package net.opacapp.libopacplus.apis

import de.weltevan.opacclient.apis.OpacApi
import de.weltevan.opacclient.objects.Filter
import de.weltevan.opacclient.objects.SearchRequestResult
import de.weltevan.opacclient.objects.SearchResult
import de.weltevan.opacclient.searchfields.CheckboxSearchField
import de.weltevan.opacclient.searchfields.DropdownSearchField
import de.weltevan.opacclient.searchfields.SearchField
import de.weltevan.opacclient.searchfields.SearchQuery
import de.weltevan.opacclient.utils.get
import de.weltevan.opacclient.utils.html
import de.weltevan.opacclient.utils.text
import org.jsoup.nodes.Document

@Suppress("unused", "UNUSED_PARAMETER")
class Koha : de.weltevan.opacclient.apis.Koha() {
    /**
     * Every read performs a fresh HTTP GET, so getSearchFields and each new-acquisition search
     * fetch the start page again.
     */
    private val newAcquisitionsPage: Document
        get() {
            val url = "$baseurl/cgi-bin/koha/opac-main.pl"
            val html = httpGet(url, ENCODING)
            val doc = html.html
            // Setting the base URI lets "abs:href" resolve relative links against this page.
            doc.setBaseUri(url)
            return doc
        }

    /**
     * Compares trimmed link text exactly with the stored option value; null when nothing matches,
     * which both search paths turn into an internal error.
     */
    private fun getNewAcquisitionsUrl(category: String): String? = newAcquisitionsPage.select(".link-page-entry a")
            ?.firstOrNull { it.text().trim() == category }
            ?.attr("abs:href")

    override fun filterResults(filter: Filter, option: Filter.Option): SearchRequestResult {
        val html = httpGet(option.identifier, ENCODING)
        var doc = html.html
        doc.setBaseUri(option.identifier)
        // Exactly one .unapi-id with no .searchresults block is treated as a detail page.
        if (doc.select(".searchresults").size == 0 && doc.select(".unapi-id").size == 1) {
            // We got a detail view
            val detaildoc = parseDetail(doc)
            val sr = SearchResult()
            sr.cover = detaildoc.cover
            sr.id = detaildoc.id
            sr.type = detaildoc.mediaType
            // Author comes from the detail labelled "Von"; without one, nothing follows the line
            // break.
            val author = detaildoc.details.firstOrNull { d -> d.desc == "Von" }?.content
            sr.innerhtml = "<b>${detaildoc.title}</b><br>${author ?: ""}"
            return SearchRequestResult(listOf(sr), 1, 1)
        }
        return parseSearch(doc, 1)
    }

    override fun getSearchFields(): MutableList<SearchField>? {
        val fields = super.getSearchFields().toMutableList()

        // Remove the "available only" checkbox
        val available = fields.filterIsInstance<CheckboxSearchField>().lastOrNull { it.id == "available" }
        if (available != null) fields.remove(available)

        val newAcquisitionLinks = newAcquisitionsPage.select(".link-page-entry a")
        val newAcquisitionOptions = ArrayList<DropdownSearchField.Option>(newAcquisitionLinks.size)
        for (element in newAcquisitionLinks) {
            // Trimmed link text serves as key and, in bold, as display value, e.g. " Novels "
            // gives "Novels" and "<b>Novels</b>".
            newAcquisitionOptions.add(DropdownSearchField.Option(element.text.trim(),
                    "<b>" + element.text.trim() + "</b>"))
        }
        val newAcquisitionField = DropdownSearchField("_newAcq", "Neuerwerbungen", false, newAcquisitionOptions)
        // Hidden from the form; queries reach it only through the "_newAcq" key.
        newAcquisitionField.isVisible = false
        fields.add(newAcquisitionField)
        return fields
    }

    override fun parseSearch(doc: Document, page: Int): SearchRequestResult {
        val result = super.parseSearch(doc, page)
        var newFilters = ArrayList<Filter>()
        // The availability facet is skipped, in line with removing the "available" checkbox.
        doc.select("#search-facets > ul > li:not(#availability_facet)")
                .forEach { filtergroup ->
                    val filter = Filter()
                    filter.label = (filtergroup.ownText() + filtergroup.select("h3, h5").text)
                    val options = ArrayList<Filter.Option>()
                    filtergroup.select("> ul > li").forEach { filteroption ->
                        val option = filter.Option()
                        if (filteroption.select(".facet-label").size > 0) {
                            option.label = filteroption.select(".facet-label").text
                        } else {
                            option.label = filteroption.text
                        }
                        // The fragment after "#" is stripped so the identifier can be fetched
                        // directly by filterResults.
                        option.identifier = filteroption.select("a").first()["abs:href"]
                                .replace(Regex("#.*$"), "")
                        // An option whose link text is exactly "x" counts as already applied.
                        option.applied = filteroption.select("a").first().text == "x"
                        option.loadnext = filteroption.hasClass("showmore")
                        // Keeps digits only, so "(1.234)" becomes 1234; without a count element it
                        // is 0.
                        option.results_expected = filteroption.select(".facet-count").first()?.text
                                ?.replace(Regex("[^\\d]"), "")?.toInt() ?: 0
                        options.add(option)
                    }
                    filter.options = options
                    filter.identifier = filtergroup.id()
                    newFilters.add(filter)
                }
        result.filters = newFilters
        return result
    }

    override fun search(query: List<SearchQuery>): SearchRequestResult {
        // Stored first so that searchGetPage can find the "_newAcq" key on later pages.
        setSearchQuery(query)
        for (query in query) {
            if (query.key == "_newAcq") {
                if (!initialised) {
                    start()
                }
                val url = getNewAcquisitionsUrl(query.value)
                        ?: throw OpacApi.OpacErrorException(stringProvider.getString("internal_error"))
                val html = httpGet(url, ENCODING)
                val doc = html.html
                doc.setBaseUri(url)
                return parseSearch(doc, 1)
            }
        }
        return super.search(query)
    }

    override fun searchGetPage(page: Int): SearchRequestResult {
        searchQuery ?: throw OpacApi.OpacErrorException(stringProvider.getString("internal_error"))
        for (query in searchQuery!!) {
            if (query.key == "_newAcq") {
                if (!initialised) {
                    start()
                }
                val url = getNewAcquisitionsUrl(query.value)
                        ?: throw OpacApi.OpacErrorException(stringProvider.getString("internal_error"))
                // Appends an offset of (page - 1) * PAGE_SIZE, so page 1 gives 0 and page 3 gives
                // twice PAGE_SIZE; the "&" relies on the link already carrying a query string.
                val nextUrl = url + "&offset=" + (page - 1) * PAGE_SIZE
                val html = httpGet(nextUrl, ENCODING)
                val doc = html.html
                doc.setBaseUri(nextUrl)
                return parseSearch(doc, page)
            }
        }
        return super.searchGetPage(page)
    }

    /**
     * Adds bit value 4 to whatever flags the base class reports, keeping the base bits.
     */
    override fun getSupportFlags(): Int = super.getSupportFlags() or 4
}
