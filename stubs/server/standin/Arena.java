/*
 * Builds each Arena page as an HTML string on every request, from the shared catalogue and the
 * library's in-memory reader account. Only the paths in the switch get a page, and any other path
 * gets null, so none of a real Arena portal's other pages, scripts or styling exist here.
 */
package standin;

import static standin.StandIn.esc;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in server (see StandIn): the pages of an Arena catalogue. A search is its URL:
 * the fields, a new-acquisition "list", the facets "facet_ID" and "page" (10 results a page).
 * Its links are absolute. New acquisitions are found both ways the Arena driver knows: the
 * "Medientipps" and "Neu im Bestand" menus lead to pages of record sections, and the page
 * "/neuerwerbungen" (a library's "newacq") leads to search links. The session holds the login.
 */
final class Arena implements StandIn.Site {

    static final int PAGE_SIZE = 10;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    @Override
    public String page(StandIn.Lib lib, StandIn.Request request) {
        Map<String, String> params = request.params;
        String origin = request.origin;
        switch (request.path) {
            case "welcome":
                return html("<div id=\"navigation\"><ul><li><a href=\"" + origin + "/welcome\">"
                        + "Start</a></li><li><a href=\"#\">Medientipps</a><ul class=\"child-menu\">"
                        + "<li><a href=\"" + origin + "/medientipps\">Tipps</a></li></ul></li>"
                        + "<li><a href=\"#\">Neu im Bestand</a><ul class=\"child-menu\"><li>"
                        + "<a href=\"" + origin + "/neu-im-bestand\">Neuerwerbungen</a></li></ul>"
                        + "</li></ul></div>");
            case "medientipps":
                return html(section("Krimitipps", Catalogue.search(lib.titles,
                        Map.of("keyword", "Krimi")), origin));
            case "neu-im-bestand":
                StringBuilder sections = new StringBuilder();
                for (String name : Catalogue.listNames(lib.titles)) {
                    sections.append(section(name, lib.titles.stream()
                            .filter(t -> name.equals(t.list())).toList(), origin));
                }
                return html(sections.toString());
            case "neuerwerbungen":
                StringBuilder links = new StringBuilder("<div class=\"portlet-msg-info\">");
                for (String name : Catalogue.listNames(lib.titles)) {
                    links.append("<a href=\"suche?list=")
                            .append(URLEncoder.encode(name, StandardCharsets.UTF_8))
                            .append("\">").append(esc(name)).append("</a> ");
                }
                return html(links.append("</div><ul class=\"calendar-list\"><li><a href=\"")
                        .append("/neue-hoerbuecher\">Neue Hörbücher</a></li></ul>").toString());
            case "neue-hoerbuecher":
                return html("<div class=\"portlet-content\"><a href=\"" + origin
                        + "/suche?facet_mt=H%C3%B6rbuch\">Hörbücher</a></div>");
            case "erweiterte-suche":
                return html("<form id=\"searchForm\" action=\"suche\">" + StandIn.formInputs()
                        + "</form>");
            case "suche":
                return results(lib, params, origin);
            case "detail":
                Catalogue.Title title = Catalogue.title(params.get("id"));
                return title == null || !lib.titles.contains(title)
                        ? error("Der Titel wurde nicht gefunden.") : detail(title, lib);
            case "anmelden":
                // Login succeeds only for the one fixed card number and password in Catalogue,
                // sent as plain query parameters; a real Arena portal checks the reader against
                // the library's own records.
                request.session.loggedIn = Catalogue.CARD.equals(params.get("username"))
                        && Catalogue.PASSWORD.equals(params.get("password"));
                return request.session.loggedIn ? account(lib)
                        : error("Anmeldung fehlgeschlagen: Ausweisnummer oder Passwort falsch.");
            case "mein-konto":
                if (!request.session.loggedIn) {
                    return error("Bitte melden Sie sich an.");
                }
                String refusal = switch (params.getOrDefault("action", "")) {
                    case "renew" -> lib.reader.renew(params.get("barcode"));
                    case "cancel" -> lib.reader.cancel(params.get("id"));
                    case "reserve" -> lib.titles.contains(Catalogue.title(params.get("id")))
                            ? lib.reader.reserve(Catalogue.title(params.get("id")))
                            : "Der Titel wurde nicht gefunden.";
                    default -> null;
                };
                return refusal != null ? error(refusal) : account(lib);
            default:
                return null;
        }
    }

    private static String html(String body) {
        return "<html><head><title>Arena</title></head><body>" + body + "</body></html>";
    }

    private static String error(String message) {
        return html("<div class=\"portlet-msg-error\">" + esc(message) + "</div>");
    }

    private static String section(String heading, List<Catalogue.Title> titles, String origin) {
        StringBuilder html = new StringBuilder("<div class=\"portlet-listRecordSearchResult\">"
                + "<h2 class=\"portlet-title\">").append(esc(heading)).append("</h2>");
        for (int i = 0; i < titles.size(); i++) {
            html.append(record(i + 1, titles.get(i), origin));
        }
        return html.append("</div>").toString();
    }

    private static String record(int counter, Catalogue.Title t, String origin) {
        return "<div class=\"arena-record\"><span class=\"arena-record-counter\">" + counter
                + "</span><span class=\"arena-record-id\">" + t.id() + "</span>"
                + "<div class=\"arena-record-title\"><a href=\"" + origin + "/detail?id=" + t.id()
                + "\">" + esc(t.title()) + "</a></div><div class=\"arena-record-author\">"
                + "<span class=\"arena-value\">" + esc(t.author()) + "</span></div>"
                + "<div class=\"arena-record-year\">" + t.year() + "</div><div class=\""
                + "arena-record-media\"><span class=\"arena-value\">" + t.type() + "</span></div>"
                + "</div>";
    }

    private String results(StandIn.Lib lib, Map<String, String> params, String origin) {
        Map<String, String> facets = new LinkedHashMap<>();
        for (Catalogue.Facet facet : Catalogue.FACETS) {
            if (params.containsKey("facet_" + facet.id())) {
                facets.put(facet.id(), params.get("facet_" + facet.id()));
            }
        }
        List<Catalogue.Title> hits = Catalogue.filter(Catalogue.search(lib.titles, params)
                .stream().filter(t -> !params.containsKey("list")
                        || params.get("list").equals(t.list())).toList(), facets);
        String search = origin + "/suche";
        StringBuilder html = new StringBuilder("<p>Treffer: <span class=\"arena-record-count\">")
                .append(hits.size()).append("</span></p>");
        for (Catalogue.Facet facet : Catalogue.FACETS) {
            String key = "facet_" + facet.id();
            html.append("<div class=\"arena-facets-down\"><div class=\"arena-field-subtitle\">")
                    .append(facet.label()).append("</div>");
            if (params.containsKey(key)) {
                html.append("<div class=\"arena-active-facet-details\"><a href=\"")
                        .append(StandIn.url(search, params, key, null)).append("\">")
                        .append(esc(params.get(key))).append("</a></div>");
            } else {
                html.append("<ul class=\"arena-facet-details\">");
                Catalogue.counts(hits, facet.of()).forEach((value, count) -> html
                        .append("<li><a class=\"arena-field\" href=\"")
                        .append(StandIn.url(search, params, key, value)).append("\">")
                        .append(esc(value)).append("</a> <span class=\"arena-value\">(")
                        .append(count).append(")</span></li>"));
                html.append("</ul>");
            }
            html.append("</div>");
        }
        if (hits.size() > PAGE_SIZE) {
            html.append("<div class=\"arena-navigation\">");
            for (int p = 1; p <= (hits.size() + PAGE_SIZE - 1) / PAGE_SIZE; p++) {
                html.append("<a href=\"").append(StandIn.url(search, params, "page", "" + p))
                        .append("\">").append(p).append("</a> ");
            }
            html.append("</div>");
        }
        int page = Integer.parseInt(params.getOrDefault("page", "1"));
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(hits.size(), page * PAGE_SIZE); i++) {
            html.append(record(i + 1, hits.get(i), origin));
        }
        return html(html.toString());
    }

    private String detail(Catalogue.Title t, StandIn.Lib lib) {
        Catalogue.Reader.Loan loan = lib.reader.loan(t);
        StringBuilder html = new StringBuilder("<div class=\"arena-detail\"><span class=\""
                + "arena-detail-id\">").append(t.id()).append("</span><h1 class=\""
                + "arena-detail-title\">").append(esc(t.title())).append("</h1>");
        String[][] fields = {{"Verfasser", t.author()}, {"Jahr", t.year()}, {"ISBN", t.isbn()},
                {"Medienart", t.type()}, {"Schlagwort", t.keyword()}};
        for (String[] field : fields) {
            html.append("<div class=\"arena-detail-field\"><span class=\"arena-field\">")
                    .append(field[0]).append("</span> <span class=\"arena-value\">")
                    .append(esc(field[1])).append("</span></div>");
        }
        html.append("<table class=\"arena-holdings\"><tr><td class=\"arena-branch\">")
                .append(esc(t.branch())).append("</td><td class=\"arena-location\">")
                .append(esc(t.location())).append("</td><td class=\"arena-status\">")
                .append(loan != null ? "Entliehen" : "Verfügbar").append("</td><td class=\""
                        + "arena-due\">").append(loan != null ? DATE.format(loan.due) : "")
                .append("</td></tr></table>");
        if (loan == null) {
            html.append("<a class=\"arena-reserve\" href=\"mein-konto?action=reserve&amp;id=")
                    .append(t.id()).append("\">Vormerken</a>");
        }
        return html(html.append("</div>").toString());
    }

    private static String account(StandIn.Lib lib) {
        return html(StandIn.accountTables(lib, "loans", "reservations",
                "mein-konto?action=renew&amp;barcode=", "mein-konto?action=cancel&amp;id="));
    }
}
