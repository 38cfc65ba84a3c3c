package standin;

import static standin.StandIn.esc;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Part of the stand-in server (see StandIn): the pages of a NetBiblio catalogue. It keeps each
 * search under a searchResultId; its pages apply a "resultFilter" ("mt:Buch;branch:..."). The
 * start page shows the new-acquisition lists in a carousel or in a menu, and the filter values
 * come with the page or load separately (asyncFieldPostbackUrl), as chosen per library.
 */
final class NetBiblio implements StandIn.Site {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private final boolean carousel;
    private final Map<String, List<Catalogue.Title>> searches = new ConcurrentHashMap<>();
    private final AtomicInteger lastSearch = new AtomicInteger();

    NetBiblio(boolean carousel) {
        this.carousel = carousel;
    }

    @Override
    public String page(StandIn.Lib lib, StandIn.Request request) {
        Map<String, String> params = request.params;
        List<String> lists = Catalogue.listNames(lib.titles);
        switch (request.path) {
            case "":
                if (carousel) {
                    return html("<div id=\"wo-startpage-carousel\"></div>");
                }
                StringBuilder menu = new StringBuilder("<ul class=\"navbar-nav\">");
                for (String name : lists) {
                    menu.append("<li><a class=\"wo-dropdownmenu-medialist-entry\" href=\"")
                            .append(listUrl(name)).append("\">").append(esc(name))
                            .append("</a></li>");
                }
                return html(menu.append("</ul>").toString());
            case "home/carousel":
                StringBuilder tabs = new StringBuilder("<ul class=\"nav-tabs\">");
                StringBuilder panes = new StringBuilder("<div class=\"tab-content\">");
                for (String name : lists) {
                    tabs.append("<li>").append(esc(name)).append("</li>");
                    panes.append("<div class=\"tab-pane\"><a class=\"btn-primary\" href=\"")
                            .append(listUrl(name)).append("\">Alle anzeigen</a></div>");
                }
                return html(tabs.append("</ul>").append(panes).append("</div>").toString());
            case "search/extended":
                if (!params.containsKey("pageSize")) {
                    return html("<form id=\"searchForm\" action=\"/search/extended\">"
                            + StandIn.formInputs() + "</form>");
                }
                return newSearch(Catalogue.search(lib.titles, params), params);
            case "search/list":
                return newSearch(lib.titles.stream()
                        .filter(t -> t.list() != null && t.list().equals(params.get("name")))
                        .toList(), params);
            case "search/shortview":
                return searches.containsKey(params.get("searchResultId"))
                        ? shortview(params) : alert("Die Suche ist abgelaufen.");
            case "search/filtervalues":
                StringBuilder json = new StringBuilder("{\"Fields\":[");
                List<Catalogue.Title> hits = hits(params);
                for (Catalogue.Facet facet : Catalogue.FACETS) {
                    json.append("{\"Name\":\"").append(facet.id()).append("\",\"Result\":\"")
                            .append(values(params, facet, hits).replace("\\", "\\\\")
                                    .replace("\"", "\\\"")).append("\"},");
                }
                return json.substring(0, json.length() - 1) + "]}";
            case "search/notice":
                Catalogue.Title title = Catalogue.title(params.get("noticeId"));
                return title == null || !lib.titles.contains(title)
                        ? alert("Dieser Titel existiert nicht.") : notice(title, lib);
            case "account/login":
                request.session.loggedIn = Catalogue.CARD.equals(params.get("userName"))
                        && Catalogue.PASSWORD.equals(params.get("password"));
                return request.session.loggedIn ? html(StandIn.accountTables(lib, "wo-loans",
                        "wo-reservations", "/account/renew?barcode=", "/account/cancel?id="))
                        : alert("Benutzername oder Passwort ist ungültig.");
            default:
                if (!request.session.loggedIn) {
                    return alert("Bitte melden Sie sich an.");
                }
                String refusal = switch (request.path) {
                    case "account/renew" -> lib.reader.renew(params.get("barcode"));
                    case "account/cancel" -> lib.reader.cancel(params.get("id"));
                    case "account/reserve" -> lib.titles.contains(
                            Catalogue.title(params.get("noticeId")))
                            ? lib.reader.reserve(Catalogue.title(params.get("noticeId")))
                            : "Dieser Titel existiert nicht.";
                    default -> null;
                };
                return refusal != null ? alert(refusal) : html("<p>Erledigt.</p>");
        }
    }

    private static String html(String body) {
        return "<html><head><title>NetBiblio</title></head><body>" + body + "</body></html>";
    }

    private static String alert(String message) {
        return html("<div class=\"alert alert-danger\">" + esc(message) + "</div>");
    }

    private static String listUrl(String name) {
        return "/search/list?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8);
    }

    private String newSearch(List<Catalogue.Title> hits, Map<String, String> params) {
        String id = String.valueOf(lastSearch.incrementAndGet());
        // Entries are never removed from searches, so every searchResultId this object has issued
        // stays valid for as long as the object lives, whereas a live catalogue's searches expire;
        // here only an id that was never issued gets the expired-search alert.
        searches.put(id, hits);
        Map<String, String> page = new LinkedHashMap<>();
        page.put("searchResultId", id);
        page.put("pageSize", params.getOrDefault("pageSize", "5"));
        return shortview(page);
    }

    /**
     * The applied filters of a resultFilter, facet id to value.
     */
    private static Map<String, String> filters(String resultFilter) {
        Map<String, String> filters = new LinkedHashMap<>();
        for (String filter : resultFilter == null ? new String[0] : resultFilter.split(";")) {
            String[] parts = filter.split(":", 2);
            if (parts.length == 2) {
                filters.put(parts[0], parts[1]);
            }
        }
        return filters;
    }

    private List<Catalogue.Title> hits(Map<String, String> params) {
        return Catalogue.filter(searches.get(params.get("searchResultId")),
                filters(params.get("resultFilter")));
    }

    /**
     * The link to a page of the search, with the given filters.
     */
    private static String shortviewUrl(Map<String, String> params, int page,
                                       Map<String, String> filters) {
        StringBuilder url = new StringBuilder("/search/shortview?searchType=Extended&amp;"
                + "searchResultId=").append(params.get("searchResultId")).append("&amp;page=")
                .append(page).append("&amp;pageSize=").append(params.getOrDefault("pageSize", "5"));
        if (!filters.isEmpty()) {
            StringBuilder value = new StringBuilder();
            filters.forEach((k, v) -> value.append(k).append(':').append(v).append(';'));
            url.append("&amp;resultFilter=").append(URLEncoder.encode(
                    value.substring(0, value.length() - 1), StandardCharsets.UTF_8));
        }
        return url.toString();
    }

    private static String values(Map<String, String> params, Catalogue.Facet facet,
                          List<Catalogue.Title> hits) {
        StringBuilder html = new StringBuilder();
        Catalogue.counts(hits, facet.of()).forEach((value, count) -> {
            Map<String, String> filters = filters(params.get("resultFilter"));
            filters.put(facet.id(), value);
            html.append("<a class=\"wo-resultfilter-value\" href=\"")
                    .append(shortviewUrl(params, 1, filters)).append("\">").append(esc(value))
                    .append(" <span class=\"wo-resultfilter-value-count\">(").append(count)
                    .append(")</span></a>");
        });
        return html.toString();
    }

    private String shortview(Map<String, String> params) {
        List<Catalogue.Title> hits = hits(params);
        Map<String, String> filters = filters(params.get("resultFilter"));
        int page = Integer.parseInt(params.getOrDefault("page", "1"));
        int size = Integer.parseInt(params.getOrDefault("pageSize", "5"));
        StringBuilder html = new StringBuilder("<input type=\"hidden\" name=\"searchResultId\""
                + " value=\"").append(params.get("searchResultId")).append("\"><p>Treffer: <span"
                + " class=\"wo-resultcount\">").append(hits.size())
                .append("</span></p><div class=\"wo-resultfilter\">");
        for (Catalogue.Facet facet : Catalogue.FACETS) {
            if (filters.containsKey(facet.id())) {
                Map<String, String> others = new LinkedHashMap<>(filters);
                others.remove(facet.id());
                html.append("<div class=\"wo-resultfilter-field\"><ul><li class=\""
                                + "list-group-item\">").append(facet.label()).append(": <a href=\"")
                        .append(shortviewUrl(params, 1, others)).append("\">")
                        .append(esc(filters.get(facet.id()))).append("</a></li></ul></div>");
            } else {
                html.append("<div class=\"wo-resultfilter-field\"><div class=\""
                                + "wo-resultfilter-heading\">").append(facet.label())
                        .append("</div><div>").append(carousel ? "<div id=\""
                                + "wo-resultfilter-values-" + facet.id() + "\"></div>"
                                : values(params, facet, hits)).append("</div></div>");
            }
        }
        html.append("</div>");
        if (carousel) {
            html.append("<script>var settings = { asyncFieldPostbackUrl: '/search/filtervalues"
                    + "?searchResultId=").append(params.get("searchResultId"))
                    .append("&resultFilter=").append(URLEncoder.encode(
                            params.getOrDefault("resultFilter", ""), StandardCharsets.UTF_8))
                    .append("' };</script>");
        }
        html.append("<div class=\"wo-resultlist\">");
        for (int i = (page - 1) * size; i < Math.min(hits.size(), page * size); i++) {
            Catalogue.Title t = hits.get(i);
            html.append("<div class=\"wo-result\"><a class=\"wo-result-title\" href=\""
                            + "/search/notice?noticeId=").append(t.id()).append("\">")
                    .append(esc(t.title())).append("</a><div class=\"wo-result-author\">")
                    .append(esc(t.author())).append("</div><div class=\"wo-result-year\">")
                    .append(t.year()).append("</div><span class=\"wo-result-mediatype\">")
                    .append(t.type()).append("</span></div>");
        }
        html.append("</div>");
        if (page * size < hits.size()) {
            html.append("<div class=\"next-page\"><a href=\"")
                    .append(shortviewUrl(params, page + 1, filters)).append("\">Weiter</a></div>");
        }
        return html(html.toString());
    }

    private String notice(Catalogue.Title t, StandIn.Lib lib) {
        Catalogue.Reader.Loan loan = lib.reader.loan(t);
        StringBuilder html = new StringBuilder("<div class=\"wo-notice\" data-id=\"")
                .append(t.id()).append("\"><h1 class=\"wo-notice-title\">").append(esc(t.title()))
                .append("</h1><dl class=\"wo-notice-details\">");
        String[][] fields = {{"Verfasser", t.author()}, {"Jahr", t.year()}, {"ISBN", t.isbn()},
                {"Medienart", t.type()}, {"Schlagwort", t.keyword()}};
        for (String[] field : fields) {
            html.append("<dt>").append(field[0]).append("</dt><dd>").append(esc(field[1]))
                    .append("</dd>");
        }
        html.append("</dl><table class=\"wo-copies\"><tr><td class=\"wo-branch\">")
                .append(esc(t.branch())).append("</td><td class=\"wo-location\">")
                .append(esc(t.location())).append("</td><td class=\"wo-status\">")
                .append(loan != null ? "ausgeliehen" : "verfügbar").append("</td><td class=\""
                        + "wo-due\">").append(loan != null ? DATE.format(loan.due) : "")
                .append("</td></tr></table>");
        if (loan == null) {
            html.append("<a class=\"wo-reserve\" href=\"/account/reserve?noticeId=")
                    .append(t.id()).append("\">Reservieren</a>");
        }
        return html(html.append("</div>").toString());
    }
}
