/*
 * Serves a fixed, in-memory set of sample books as a library backend. init fills four lists
 * through the make helpers before handing on to the base init. After that, search returns every
 * entry of list whatever the query, getResult indexes detailList by the same position, and account
 * hands out lentList and reservedList. The search and detail lists grow in lockstep, so a hit's nr
 * equals its index in detailList. Nothing clears the lists, so a second init call appends
 * duplicates; most other operations return null or do nothing.
 */
package net.opacapp.libopacplus.apis

import de.weltevan.opacclient.apis.OkHttpBaseApi
import de.weltevan.opacclient.apis.OpacApi
import de.weltevan.opacclient.i18n.StringProvider
import de.weltevan.opacclient.networking.HttpClientFactory
import de.weltevan.opacclient.objects.Account
import de.weltevan.opacclient.objects.AccountData
import de.weltevan.opacclient.objects.Copy
import de.weltevan.opacclient.objects.Detail
import de.weltevan.opacclient.objects.DetailedItem
import de.weltevan.opacclient.objects.Filter
import de.weltevan.opacclient.objects.LentItem
import de.weltevan.opacclient.objects.Library
import de.weltevan.opacclient.objects.ReservedItem
import de.weltevan.opacclient.objects.SearchRequestResult
import de.weltevan.opacclient.objects.SearchResult
import de.weltevan.opacclient.searchfields.SearchField
import de.weltevan.opacclient.searchfields.SearchQuery
import de.weltevan.opacclient.searchfields.TextSearchField
import org.joda.time.LocalDate

class DemoApi : OkHttpBaseApi() {
    /**
     * Search hits; each entry sits at the same index as its detail record in detailList, because
     * makeSearchResult always adds to both.
     */
    private val list = ArrayList<SearchResult>()
    private val detailList = ArrayList<DetailedItem>()
    private val lentList = ArrayList<LentItem>()
    private val reservedList = ArrayList<ReservedItem>()

    /**
     * Builds one lent item; only title, author and cover vary, while branch, barcode, due date and
     * media type are the same for every item. isRenewable and prolongData let a client offer
     * renewal, and prolong accepts any media string.
     */
    private fun makeLentItem(name: String, author: String, cover: String) {
        val lent = LentItem()
        lent.apply {
            this.author = author
            title = name
            this.cover = cover
            deadline = LocalDate(2020, 2, 20)
            isRenewable = true
            prolongData = "foo"
            homeBranch = "Hauptstelle"
            lendingBranch = "Nordstadt"
            barcode = "0971443552"
            mediaType = SearchResult.MediaType.BOOK
        }
        lentList.add(lent)
    }

    /**
     * readyDate is taken from the current day at the moment init runs, so the reservation always
     * looks ready now.
     */
    private fun makeReservedItem(name: String, author: String, cover: String) {
        val book = ReservedItem()
        book.apply {
            this.author = author
            title = name
            this.cover = cover
            readyDate = LocalDate.now()
            mediaType = SearchResult.MediaType.BOOK
            cancelData = "bar"
        }
        reservedList.add(book)
    }

    /**
     * Adds a search hit and its detail record in one step. nr is read from list.size before the
     * add, so the first call gets 0 and the tenth gets 9, matching the index getResult later uses
     * on detailList.
     */
    private fun makeSearchResult(name: String, author: String, year: String,
                                 cover: String) {
        val book = SearchResult()
        book.apply {
            nr = list.size
            // Title in bold, then author and year on their own lines, e.g.
            // "<b>T</b><br/>A<br/>1999".
            innerhtml = "<b>$name</b><br/>$author<br/>$year"
            this.cover = cover
            this.type = SearchResult.MediaType.BOOK
        }
        list.add(book)

        // The detail record repeats title and cover from the hit and is marked reservable,
        // although reservation returns null.
        val details = DetailedItem()
        details.apply {
            title = name
            this.cover = cover
            isReservable = true
            reservation_info = "foo"
            addDetail(Detail("Autor", author))
            addDetail(Detail("Jahr", year))
            addDetail(Detail("Verlag", "Berlin, Herzog Verlag"))
            addDetail(Detail("ISBN", "978-201-21500-8"))
            addDetail(Detail("Mediengruppe", "Buch"))
            addDetail(Detail("Beschreibung",
                    "Er hörte leise Schritte hinter sich. Das " +
                            "bedeutete nichts Gutes. Wer würde ihm schon " +
                            "folgen, spät in der Nacht und dazu noch in " +
                            "dieser engen Gasse mitten im übel beleumundeten " +
                            "Hafenviertel? Gerade jetzt, wo er das Ding " +
                            "seines Lebens gedreht hatte und mit der Beute " +
                            "verschwinden wollte!"))

            // Every sample item gets exactly one copy, always shown as lent out with the same
            // return date.
            val copy = Copy()
            copy.apply {
                branch = "Hauptstelle"
                location = "Krimi"
                status = "Entliehen"
                returnDate = LocalDate(2020, 2, 20)
            }
            addCopy(copy)
        }

        // Must run in the same call as list.add so that positions in both lists stay aligned.
        detailList.add(details)

    }

    override fun start() {

    }

    /**
     * No optional feature bits are set.
     */
    override fun getSupportFlags(): Int {
        return 0
    }

    override fun checkAccountData(account: Account) {

    }

    override fun getSupportedLanguages(): Set<String>? {
        return null
    }

    override fun reservation(item: DetailedItem, account: Account, useraction: Int, selection: String): ReservationResult? {
        return null
    }

    /**
     * Offers a single free-text field; search ignores its value anyway.
     */
    override fun parseSearchFields(): MutableList<SearchField> {
        val fields: MutableList<SearchField> = java.util.ArrayList()
        fields.add(TextSearchField("free", "Freie Suche", false, false, "Freie Suche", true, false))
        return fields
    }

    override fun prolongAll(account: Account, useraction: Int, selection: String): ProlongAllResult? {
        return null
    }

    override fun prolongMultiple(media: MutableList<String>?, account: Account?, useraction: Int, selection: String?): ProlongAllResult? {
        return null
    }

    /**
     * Sleeps half a second to mimic a server round trip, then reports OK for any media string. An
     * interrupt only prints the stack trace and still returns OK.
     */
    override fun cancel(media: String, account: Account, useraction: Int, selection: String): CancelResult {

        try {
            Thread.sleep(500)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        return OpacApi.CancelResult(OpacApi.MultiStepResult.Status.OK)
    }

    /**
     * Same pattern as cancel: a half-second pause, then OK regardless of media or action.
     */
    override fun prolong(media: String, account: Account, useraction: Int, selection: String): OpacApi.ProlongResult {

        try {
            Thread.sleep(500)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        return OpacApi.ProlongResult(OpacApi.MultiStepResult.Status.OK)
    }

    /**
     * Hands over the lists filled by init; before init they are empty. Validity and fees are fixed
     * strings.
     */
    override fun account(account: Account): AccountData {
        val res = AccountData(account.id)
        res.lent = lentList
        res.reservations = reservedList
        res.validUntil = "25.02.2025"
        res.pendingFees = "0,00 €"
        return res
    }

    override fun volumeSearch(query: MutableMap<String, String>): SearchRequestResult? {
        return null
    }

    override fun getResultById(id: String, homebranch: String): DetailedItem? {
        return null
    }

    /**
     * Ignores the query and returns all entries at once, with list.size as the result count.
     */
    override fun search(query: List<SearchQuery>): SearchRequestResult {
        return SearchRequestResult(list, list.size, 1, 0)
    }

    override fun getShareUrl(id: String, title: String): String? {
        return null
    }

    override fun searchGetPage(page: Int): SearchRequestResult? {
        return null
    }

    /**
     * position is used directly as an index; anything outside 0 until detailList.size throws
     * IndexOutOfBoundsException.
     */
    override fun getResult(position: Int): DetailedItem {
        return detailList[position]
    }

    override fun filterResults(filter: Filter, option: Filter.Option): SearchRequestResult? {
        return null
    }

    /**
     * Cover numbers run on across the calls: 1 to 10 for search hits, 11 to 13 for lent items, 14
     * for the reservation. The sample data is built before super.init.
     */
    override fun init(library: Library, httpClientFactory: HttpClientFactory, debug: Boolean) {
        makeSearchResult("Windschiefe Berufe", "Ulrich Feierabend",
                "2008", coverUrl(1))
        makeSearchResult("Schnarchende Mühlen und die Knete",
                "Melanie Wexler", "1992", coverUrl(2))
        makeSearchResult("Zweifelnde Nabe in der Provence",
                "Stephanie Bohm", "2019", coverUrl(3))
        makeSearchResult("Vertagtes Geheimnis am Strand", "Sven Faber",
                "2013", coverUrl(4))
        makeSearchResult("Unsere Nonnen", "Sophia Reinhard", "1999",
                coverUrl(5))
        makeSearchResult("Arabischer Knoten der Tante", "Jens Glockner",
                "2003", coverUrl(6))
        makeSearchResult("Ländliche Salben und kein Gemisch", "Petra Winkel",
                "1991", coverUrl(7))
        makeSearchResult("Feste mit Frösten", "Monika Brauer", "1956",
                coverUrl(8))
        makeSearchResult("Die Flossen der plakativen Nummern", "Ralf Schreiber",
                "1949", coverUrl(9))
        makeSearchResult("Flaggenzeichen", "Jennifer Abt", "1964",
                coverUrl(10))
        makeLentItem("Spuren der Helden", "Frank Farber", coverUrl(11))
        makeLentItem("Fenster zum Dessert", "Silke Eggers", coverUrl(12))
        makeLentItem("Das fromme Summen zum Schluß", "Ulrike Meister", coverUrl(13))
        makeReservedItem("Sohn der Zahlen", "Mike Brauer", coverUrl(14));
        super.init(library, httpClientFactory, debug)
    }

    override fun setLanguage(language: String) {

    }

    override fun setStringProvider(stringProvider: StringProvider) {

    }

    override fun shouldUseMeaningDetector(): Boolean {
        return false
    }

    /**
     * Pads i to two digits, so 1 yields "01" and 14 stays "14" in the file name.
     */
    private fun coverUrl(i: Int) = String.format("https://code.example/sample-org/sample-images/blob/master/%02d.png?raw=true", i)
}
