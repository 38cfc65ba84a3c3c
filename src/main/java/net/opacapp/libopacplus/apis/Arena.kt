/*
 * Extends the Arena catalogue API with a hidden "_newAcq" dropdown of new-acquisition lists, facet
 * filters and a search path that serves that dropdown. getSearchFields scrapes the catalogue pages
 * into dropdown options. Each option key is either a full search URL or a "pageUrl#heading" pair.
 * search() recognises "_newAcq" queries and either parses the URL's page as a result list or
 * collects the records under the named heading. parseSearch attaches Filter objects whose option
 * identifiers are hrefs, which filterResults later fetches directly.
 */
package net.opacapp.libopacplus.apis

import de.weltevan.opacclient.objects.Filter
import de.weltevan.opacclient.objects.SearchRequestResult
import de.weltevan.opacclient.searchfields.DropdownSearchField
import de.weltevan.opacclient.searchfields.SearchField
import de.weltevan.opacclient.searchfields.SearchQuery
import de.weltevan.opacclient.utils.get
import de.weltevan.opacclient.utils.getHtml
import de.weltevan.opacclient.utils.getText
import de.weltevan.opacclient.utils.text
import org.jsoup.nodes.Document

class Arena : de.weltevan.opacclient.apis.Arena() {

    override fun filterResults(filter: Filter, option: Filter.Option): SearchRequestResult {
        // The identifier is the facet href taken in parseSearch. The fetched page is always parsed
        // as page 1.
        val html = httpGet(option.identifier, ENCODING)

        return parseSearch(getHtml(html), 1)
    }

    override fun getSearchFields(): List<SearchField> {
        val fields = super.getSearchFields().toMutableList()

        // Custom search fields
        if (library.data.has("newacq")) {
            val html = httpGet(opacUrl + library.data.getString("newacq"), ENCODING)
            val doc = getHtml(html)

            // The base URI lets absUrl turn relative hrefs into full URLs, which become the option
            // keys.
            doc.setBaseUri("$opacUrl/")

            val neww = mutableListOf<DropdownSearchField.Option>()
            neww.addAll(doc.select(".portlet-msg-info a[href*=suche]")
                    .map { s -> DropdownSearchField.Option(s.absUrl("href"), s.text()) })

            // Each calendar link whose href contains "/neue-" costs one extra HTTP request while
            // the search fields are built. The options from each page are appended in order.
            doc.select(".calendar-list a[href*=/neue-]")
                    .map { s -> httpGet(s.absUrl("href"), ENCODING) }
                    .map { s -> getHtml(s) }
                    .map { d -> d.select(".portlet-content a[href*=suche]").map { s -> DropdownSearchField.Option(s.absUrl("href"), s.text()) } }
                    .forEach { s -> neww.addAll(s) }

            val field = DropdownSearchField("_newAcq", "Neuerwerbungen", false, neww)
            field.isVisible = false
            fields.add(field)
        } else {
            // Without the setting, the menu entries below "Medientipps" and "Neu im Bestand" on
            // the welcome page supply the list pages.
            val html = super.httpGet(opacUrl + "/welcome", ENCODING)
            val doc = getHtml(html)
            doc.setBaseUri("$opacUrl/")

            val urls = doc.select("#navigation > ul > li:has(a:contains(Medientipps)) >  .child-menu > li > a,#navigation > ul > li:has(a:contains(Neu im Bestand)) >  .child-menu > li > a").map { s -> s.absUrl("href") }
            // One option is made per list heading. For a heading "Romane" on page P, the key is
            // "P#Romane" and the label is the bold heading.
            val neww = urls.map { s ->
                super.httpGet(s, ENCODING) to s
            }.map { p ->
                getHtml(p.first).select(".portlet-listRecordSearchResult h2.portlet-title,.portlet-listRecordSearchResult h2.portlet-title-text")
                        .map { e ->
                            DropdownSearchField.Option("${p.second}#${e.text.trim()}", "<b>${e.text.trim()}</b>")
                        }
            }.flatten()

            val field = DropdownSearchField("_newAcq", "Neuerwerbungen", false, neww)
            field.isVisible = false
            fields.add(field)
        }

        return fields
    }

    override fun parseSearch(doc: Document, page: Int): SearchRequestResult {
        val result = super.parseSearch(doc, page)

        // The Filter list built here replaces whatever filters the base parser set.
        val facets = doc.select(".arena-facets-down")
                .map { f ->
                    val facet = Filter()
                    facet.label = f.select(".arena-field-subtitle").text
                    val options = f.select(".arena-facet-details li")
                            .map { i ->
                                val option = facet.Option()
                                option.label = i.select(".arena-field").text
                                if (i.select(".arena-value").text.isNotEmpty()) {
                                    val expected = i.select(".arena-value").text;
                                    // All non-digits are removed from the count, so "(1.234)"
                                    // gives 1234.
                                    option.results_expected = Regex("[^\\d]").replace(expected, "").toInt()
                                }
                                // The href of the facet's link becomes the identifier that
                                // filterResults fetches.
                                option.identifier = i.select(".arena-field").first().get("href")

                                option
                            }
                            .toMutableList()

                    // Facets that are already active are appended after the selectable ones and
                    // marked as applied.
                    options.addAll(f.select(".arena-active-facet-details a")
                            .map { opt ->
                                val option = facet.Option()
                                option.label = opt.text
                                option.identifier = opt.get("href")
                                option.isApplied = true

                                option
                            }
                            .toMutableList())

                    facet.options = options

                    facet
                }

        result.filters = facets

        return result
    }

    override fun getSupportFlags(): Int {
        // Adds bit 4 to the flags the base class reports.
        return super.getSupportFlags().or(4)
    }

    override fun search(query: List<SearchQuery>): SearchRequestResult {

        // The return inside forEach leaves search itself, so only the first "_newAcq" query is
        // handled and any other terms are ignored.
        query.filter { q -> "_newAcq" == q.key }
                .forEach {
                    // The session is started lazily, because these URLs are fetched without going
                    // through the base search.
                    if (!initialised) {
                        start()
                    }

                    if (!it.value.contains("#")) {
                        /* If your search page has regular search results, use this
                       search result parsing method or write your own if the HTML
                       look different.
                     */
                        val html = httpGet(it.value, ENCODING)
                        return parseSearch(getHtml(html), 1)
                    } else {
                        // url[0] is the list page and url[1] is the heading. The heading is
                        // inserted unescaped into the :contains selectors.
                        val url = it.value.split("#");
                        val category = url[1];

                        val html = super.httpGet(url[0], ENCODING)
                        val results = getHtml(html).select(".portlet-listRecordSearchResult:has(h2.portlet-title:contains($category)),.portlet-listRecordSearchResult:has(h2.portlet-title-text:contains($category))").select(".arena-record")
                                .map { r -> parseSearchResult(r, emptyMap()) }
                        // The total equals the number of records found on that page, all on page
                        // 1.
                        return SearchRequestResult(results, results.size, 1)

                    }
                }


        // Queries without a "_newAcq" term use the base Arena search.
        return super.search(query)
    }
}
