/*
 * Renders a small set of Koha OPAC pages from the shared catalogue and the in-memory reader,
 * chosen by the script name left after the path prefix is removed. Any other script name needs a
 * login and then, unless it is the renew, cancel or reserve script, answers with a bare
 * confirmation page instead of one of the many pages a real Koha serves.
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
 * Part of the stand-in server (see StandIn): the pages of a Koha catalogue. A search is its URL:
 * the fields, a new-acquisition "list", "available", the facet limits "limit_ID", "expand" and
 * "offset" (20 results a page). The session holds only the login.
 */
final class Koha implements StandIn.Site {

    static final int PAGE_SIZE = 20;
    private static final String PATH = "/cgi-bin/koha/";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    @Override
    public String page(StandIn.Lib lib, StandIn.Request request) {
        Map<String, String> params = request.params;
        String page = request.path.replace(PATH.substring(1), "");
        switch (page) {
            case "opac-main.pl":
                StringBuilder lists = new StringBuilder("<h1>Neuerwerbungen</h1>");
                for (String name : Catalogue.listNames(lib.titles)) {
                    lists.append("<div class=\"link-page-entry\"><a href=\"").append(PATH)
                            .append("opac-search.pl?list=")
                            .append(URLEncoder.encode(name, StandardCharsets.UTF_8)).append("\">")
                            .append(esc(name)).append("</a></div>");
                }
                return html(lists.toString());
            case "opac-search.pl":
                if (!params.containsKey("advsearch") && !params.containsKey("list")) {
                    return html("<form id=\"advsearch\" action=\"" + PATH + "opac-search.pl\">"
                            + StandIn.formInputs() + "<label for=\"f_available\">Nur verfügbare"
                            + "</label><input type=\"checkbox\" id=\"f_available\""
                            + " name=\"available\"></form>");
                }
                return results(lib, params);
            case "opac-detail.pl":
                Catalogue.Title title = Catalogue.title(params.get("biblionumber"));
                return title == null || !lib.titles.contains(title)
                        ? alert("Dieser Titel existiert nicht.") : detail(title, lib);
            case "opac-user.pl":
                if (params.containsKey("userid")) {
                    // Credentials are checked only against the fixed card number and password in
                    // Catalogue, whereas a real Koha checks its patron records.
                    request.session.loggedIn = Catalogue.CARD.equals(params.get("userid"))
                            && Catalogue.PASSWORD.equals(params.get("password"));
                }
                return !request.session.loggedIn
                        ? alert("Sie haben einen falschen Benutzernamen oder ein falsches Passwort"
                        + " eingegeben.")
                        : html(StandIn.accountTables(lib, "checkoutst", "holdst",
                        PATH + "opac-renew.pl?item=", PATH + "opac-modrequest.pl?cancel="));
            default:
                if (!request.session.loggedIn) {
                    return alert("Bitte melden Sie sich an.");
                }
                String refusal = switch (page) {
                    case "opac-renew.pl" -> lib.reader.renew(params.get("item"));
                    case "opac-modrequest.pl" -> lib.reader.cancel(params.get("cancel"));
                    case "opac-reserve.pl" -> lib.titles.contains(
                            Catalogue.title(params.get("biblionumber")))
                            ? lib.reader.reserve(Catalogue.title(params.get("biblionumber")))
                            : "Dieser Titel existiert nicht.";
                    default -> null;
                };
                return refusal != null ? alert(refusal) : html("<p>Erledigt.</p>");
        }
    }

    private static String html(String body) {
        return "<html><head><title>Koha</title></head><body>" + body + "</body></html>";
    }

    private static String alert(String message) {
        return html("<div class=\"alert\">" + esc(message) + "</div>");
    }

    private static String url(Map<String, String> params, String key, String value) {
        return StandIn.url(PATH + "opac-search.pl", params, key, value);
    }

    private String results(StandIn.Lib lib, Map<String, String> params) {
        List<Catalogue.Title> hits = Catalogue.search(lib.titles, params).stream()
                .filter(t -> !params.containsKey("list") || params.get("list").equals(t.list()))
                .filter(t -> !params.containsKey("available") || lib.reader.loan(t) == null)
                .toList();
        Map<String, String> limits = new LinkedHashMap<>();
        for (Catalogue.Facet facet : Catalogue.FACETS) {
            if (params.containsKey("limit_" + facet.id())) {
                limits.put(facet.id(), params.get("limit_" + facet.id()));
            }
        }
        hits = Catalogue.filter(hits, limits);
        if (hits.size() == 1 && !limits.isEmpty()) {
            return detail(hits.get(0), lib);
        }
        StringBuilder html = new StringBuilder("<div id=\"numresults\">Ihre Suche ergab ")
                .append(hits.size()).append(" Treffer.</div><div id=\"search-facets\"><ul>"
                        + "<li id=\"availability_facet\"><h5>Verfügbarkeit</h5><ul><li><a href=\"")
                .append(url(params, "available", "1"))
                .append("\">Nur verfügbare Exemplare</a></li></ul></li>");
        for (Catalogue.Facet facet : Catalogue.FACETS) {
            String limit = "limit_" + facet.id();
            html.append("<li id=\"").append(facet.id()).append("_id\"><h5>").append(facet.label())
                    .append("</h5><ul>");
            int shown = 0;
            for (Map.Entry<String, Integer> option : Catalogue.counts(hits, facet.of())
                    .entrySet()) {
                if (shown == 2 && !params.containsKey(limit)
                        && !facet.id().equals(params.get("expand"))) {
                    html.append("<li class=\"showmore\"><a href=\"")
                            .append(url(params, "expand", facet.id()))
                            .append("\">Mehr anzeigen</a></li>");
                    break;
                }
                String count = "<span class=\"facet-count\">(" + option.getValue() + ")</span>";
                html.append("<li>").append(params.containsKey(limit)
                        ? "<span class=\"facet-label\">" + esc(option.getKey()) + "</span> " + count
                        + " <a href=\"" + url(params, limit, null) + "\">x</a>"
                        : "<span class=\"facet-label\"><a href=\"" + url(params, limit,
                        option.getKey()) + "\">" + esc(option.getKey()) + "</a></span> " + count)
                        .append("</li>");
                shown++;
            }
            html.append("</ul></li>");
        }
        html.append("</ul></div><table class=\"searchresults\">");
        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        for (Catalogue.Title t : hits.subList(Math.min(offset, hits.size()),
                Math.min(offset + PAGE_SIZE, hits.size()))) {
            html.append("<tr><td><input type=\"checkbox\" class=\"cb\" value=\"").append(t.id())
                    .append("\"><a class=\"title\" href=\"").append(PATH)
                    .append("opac-detail.pl?biblionumber=").append(t.id()).append("\">")
                    .append(esc(t.title())).append("</a> <span class=\"author\">")
                    .append(esc(t.author())).append("</span> <span class=\"type\">")
                    .append(t.type()).append("</span></td></tr>");
        }
        return html(html.append("</table>").toString());
    }

    private String detail(Catalogue.Title t, StandIn.Lib lib) {
        Catalogue.Reader.Loan loan = lib.reader.loan(t);
        StringBuilder html = new StringBuilder("<div id=\"catalogue_detail_biblio\">"
                + "<span class=\"unapi-id\" title=\"koha:biblionumber:").append(t.id())
                .append("\"></span><h1 class=\"title\">").append(esc(t.title())).append("</h1>");
        String[][] lines = {{"Von", t.author()}, {"Jahr", t.year()}, {"ISBN", t.isbn()},
                {"Medienart", t.type()}, {"Schlagwort", t.keyword()}};
        for (String[] line : lines) {
            html.append("<span class=\"results_summary\"><span class=\"label\">").append(line[0])
                    .append(":</span> ").append(esc(line[1])).append("</span>");
        }
        html.append("<table id=\"holdingst\"><thead><tr><th>Bibliothek</th><th>Signatur</th>"
                        + "<th>Status</th><th>Fällig am</th></tr></thead><tbody><tr>"
                        + "<td class=\"location\">").append(esc(t.branch()))
                .append("</td><td class=\"call_no\">").append(esc(t.location()))
                .append("</td><td class=\"status\">")
                .append(loan != null ? "Ausgeliehen" : "Verfügbar")
                .append("</td><td class=\"date_due\">")
                .append(loan != null ? DATE.format(loan.due) : "")
                .append("</td></tr></tbody></table>");
        if (loan == null) {
            html.append("<a class=\"reserve\" href=\"").append(PATH)
                    .append("opac-reserve.pl?biblionumber=").append(t.id())
                    .append("\">Vormerken</a>");
        }
        return html(html.append("</div>").toString());
    }
}
