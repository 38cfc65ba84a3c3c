package standin;

import static standin.StandIn.esc;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in server (see StandIn): the pages of an "Open" catalogue, ASP.NET-like pages
 * of one form each. A result page keeps its search in the hidden __VIEWSTATE and its filters in
 * its inputs (a radio group for the media type, check boxes for the branches, 5 results a page);
 * a postback names in __EVENTTARGET what fired: "pager" (page in __EVENTARGUMENT), "more_branch",
 * or a filter input. Two pages list the new-acquisition lists, in the two layouts of the Open
 * driver. The session holds the login.
 */
final class Open implements StandIn.Site {

    static final int PAGE_SIZE = 5;
    private static final String BRANCH = "facet_branch$";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    @Override
    public String page(StandIn.Lib lib, StandIn.Request request) {
        Map<String, String> params = request.params;
        List<String> lists = Catalogue.listNames(lib.titles);
        switch (request.path) {
            case "Default.aspx":
                return html("<p>Willkommen</p>");
            case "Mediensuche/Erweiterte-Suche.aspx":
                return html("<form method=\"post\" action=\"Ergebnis.aspx\">" + StandIn.formInputs()
                        + "<input type=\"submit\" name=\"search\" value=\"Suchen\"></form>");
            case "Mediensuche/Ergebnis.aspx":
                String viewstate;
                if (params.containsKey("searchhash")) {
                    viewstate = "list=" + URLEncoder.encode(params.get("searchhash"),
                            StandardCharsets.UTF_8);
                } else if (params.containsKey("search")) {
                    StringBuilder fields = new StringBuilder();
                    for (String[] field : Catalogue.FIELDS) {
                        fields.append(field[0]).append('=').append(URLEncoder.encode(
                                params.getOrDefault(field[0], ""), StandardCharsets.UTF_8))
                                .append('&');
                    }
                    viewstate = fields.toString();
                } else {
                    viewstate = params.getOrDefault("__VIEWSTATE", "");
                }
                return results(lib, viewstate, params);
            case "Permalink.aspx":
                Catalogue.Title title = Catalogue.title(params.get("id"));
                return title == null || !lib.titles.contains(title)
                        ? error("Der Titel wurde nicht gefunden.") : detail(title, lib);
            case "Neuerwerbungen.aspx":
                StringBuilder packages = new StringBuilder();
                for (String group : List.of("Kinderbibliothek", "Erwachsenenbibliothek")) {
                    packages.append("<div class=\"Container-7\"><span class=\"dnntitle\">")
                            .append(group).append("</span><span id=\"dnn_").append(group)
                            .append("_titleLabel\">").append(group).append("</span>");
                    for (String name : lists) {
                        if (name.startsWith("Kinder") == group.startsWith("Kinder")) {
                            packages.append(listLink(name, name)).append(' ');
                        }
                    }
                    packages.append("</div>");
                }
                return html(packages.toString());
            case "Listen.aspx":
                StringBuilder links = new StringBuilder();
                for (String name : lists) {
                    links.append(name.length() <= 8 ? listLink(name, name)
                            : "<div class=\"Container-9\"><span class=\"dnntitle\">" + esc(name)
                            + "</span><div><div>" + listLink(name, name.substring(0, 8) + "...")
                            + "</div></div></div>");
                }
                return html(links.toString());
            case "Konto.aspx":
                if (params.containsKey("user")) {
                    request.session.loggedIn = Catalogue.CARD.equals(params.get("user"))
                            && Catalogue.PASSWORD.equals(params.get("pass"));
                }
                if (!request.session.loggedIn) {
                    return error("Anmeldung fehlgeschlagen. Bitte prüfen Sie Ausweisnummer und "
                            + "Passwort.");
                }
                String refusal = switch (params.getOrDefault("action", "")) {
                    case "renew" -> lib.reader.renew(params.get("barcode"));
                    case "cancel" -> lib.reader.cancel(params.get("id"));
                    case "reserve" -> lib.titles.contains(Catalogue.title(params.get("id")))
                            ? lib.reader.reserve(Catalogue.title(params.get("id")))
                            : "Der Titel wurde nicht gefunden.";
                    default -> null;
                };
                return refusal != null ? error(refusal) : html(StandIn.accountTables(lib,
                        "loans", "reservations", "Konto.aspx?action=renew&amp;barcode=",
                        "Konto.aspx?action=cancel&amp;id="));
            default:
                return null;
        }
    }

    private static String html(String body) {
        return "<html><head><title>Open</title></head><body>" + body + "</body></html>";
    }

    private static String error(String message) {
        return html("<div class=\"dnnFormMessage dnnFormValidationSummary\">" + esc(message)
                + "</div>");
    }

    private static String listLink(String name, String text) {
        return "<a href=\"Mediensuche/Ergebnis.aspx?searchhash="
                + URLEncoder.encode(name, StandardCharsets.UTF_8) + "\">" + esc(text) + "</a>";
    }

    private static String checkboxName(String branch) {
        return BRANCH + branch.replace(' ', '_');
    }

    private String results(StandIn.Lib lib, String viewstate, Map<String, String> params) {
        Map<String, String> search = new LinkedHashMap<>();
        StandIn.parse(viewstate, search);
        List<Catalogue.Title> found = Catalogue.search(lib.titles, search).stream()
                .filter(t -> !search.containsKey("list") || search.get("list").equals(t.list()))
                .toList();
        String event = params.getOrDefault("__EVENTTARGET", "");
        String mediatype = params.getOrDefault("facet_mt", "alle");
        List<Catalogue.Title> ofType = found.stream()
                .filter(t -> mediatype.equals("alle") || mediatype.equals(t.type())).toList();
        boolean anyBranch = found.stream().noneMatch(t -> params.containsKey(
                checkboxName(t.branch())));
        List<Catalogue.Title> hits = ofType.stream()
                .filter(t -> anyBranch || params.containsKey(checkboxName(t.branch()))).toList();
        boolean expanded = params.containsKey("expanded") || event.equals("more_branch");
        int page = event.equals("pager") ? Integer.parseInt(params.get("__EVENTARGUMENT")) : 1;

        StringBuilder html = new StringBuilder("<form method=\"post\" action=\"Ergebnis.aspx\">"
                + "<input type=\"hidden\" name=\"__VIEWSTATE\" value=\"").append(esc(viewstate))
                .append("\">").append(expanded ? "<input type=\"hidden\" name=\"expanded\""
                        + " value=\"1\">" : "").append("<p>Treffer: <span id=\"dnn_resultCount\">")
                .append(hits.size()).append("</span></p>");
        int panel = html.length();
        html.append("<div id=\"dnn_facetPanel\"><span class=\"FacetFloatLeftHeader\">Medienart"
                + "</span><div>");
        Map<String, Integer> types = new LinkedHashMap<>();
        types.put("alle", hits.size());
        types.putAll(Catalogue.counts(found.stream().filter(t -> anyBranch
                || params.containsKey(checkboxName(t.branch()))).toList(), Catalogue.Title::type));
        types.forEach((type, count) -> html.append("<input type=\"radio\" name=\"facet_mt\""
                        + " value=\"").append(esc(type)).append('"')
                .append(type.equals(mediatype) ? " checked" : "").append("><label>")
                .append(type.equals("alle") ? "Alle" : esc(type)).append("</label><span>(")
                .append(count).append(")</span><br>"));
        html.append("</div><span class=\"FacetFloatLeftHeader\">Zweigstelle</span>");
        int shown = 0;
        for (Map.Entry<String, Integer> branch : Catalogue.counts(ofType,
                Catalogue.Title::branch).entrySet()) {
            if (shown++ == 2 && !expanded) {
                html.append("<input type=\"image\" name=\"more_branch\" alt=\"Mehr\""
                        + " src=\"mehr.png\">");
                break;
            }
            String name = checkboxName(branch.getKey());
            html.append("<span><input type=\"checkbox\" name=\"").append(esc(name)).append('"')
                    .append(params.containsKey(name) ? " checked" : "").append("><label>")
                    .append(esc(branch.getKey())).append(" (").append(branch.getValue())
                    .append(")</label></span>");
        }
        html.append("</div>");
        if (search.containsKey("list")) {
            // A list's page has no filters.
            html.setLength(panel);
        }
        html.append("<table class=\"resultlist\">");
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(hits.size(), page * PAGE_SIZE); i++) {
            Catalogue.Title t = hits.get(i);
            html.append("<tr class=\"result\" data-position=\"").append(i + 1)
                    .append("\"><td><a class=\"title\" href=\"../Permalink.aspx?id=")
                    .append(t.id()).append("\">").append(esc(t.title()))
                    .append("</a> <span class=\"author\">").append(esc(t.author()))
                    .append("</span> <span class=\"year\">").append(t.year())
                    .append("</span> <span class=\"mediatype\">").append(t.type())
                    .append("</span></td></tr>");
        }
        return html(html.append("</table></form>").toString());
    }

    private String detail(Catalogue.Title t, StandIn.Lib lib) {
        Catalogue.Reader.Loan loan = lib.reader.loan(t);
        StringBuilder html = new StringBuilder("<form><span id=\"dnn_recordId\">").append(t.id())
                .append("</span><h1 id=\"dnn_title\">").append(esc(t.title()))
                .append("</h1><table id=\"dnn_details\">");
        String[][] rows = {{"Verfasser", t.author()}, {"Jahr", t.year()}, {"ISBN", t.isbn()},
                {"Medienart", t.type()}, {"Schlagwort", t.keyword()}};
        for (String[] row : rows) {
            html.append("<tr><td class=\"label\">").append(row[0]).append("</td><td class=\""
                    + "value\">").append(esc(row[1])).append("</td></tr>");
        }
        // Each title gets exactly one copy row here, with the branch, location and loan state
        // coming straight from the title, whereas a real catalogue's detail page lists every copy
        // it holds.
        html.append("</table><table id=\"dnn_copies\"><tr><td class=\"branch\">")
                .append(esc(t.branch())).append("</td><td class=\"location\">")
                .append(esc(t.location())).append("</td><td class=\"status\">")
                .append(loan != null ? "entliehen" : "verfügbar").append("</td><td class=\"due\">")
                .append(loan != null ? DATE.format(loan.due) : "").append("</td></tr></table>");
        if (t.type().equals("eBook")) {
            html.append("<input type=\"hidden\" id=\"dnn_ekzid\" value=\"")
                    .append(Catalogue.onleiheId(t)).append("\">");
        }
        if (loan == null) {
            html.append("<a id=\"dnn_reserve\" href=\"Konto.aspx?action=reserve&amp;id=")
                    .append(t.id()).append("\">Vormerken</a>");
        }
        return html(html.append("</form>").toString());
    }
}
