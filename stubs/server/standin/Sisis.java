package standin;

import static standin.StandIn.esc;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in server (see StandIn): the pages of a SISIS catalogue. The session holds
 * the hit list, its filters and the login, as the SISIS driver expects.
 */
final class Sisis implements StandIn.Site {

    static final int PAGE_SIZE = 5;
    /**
     * Options of a facet shown before its "more" link.
     */
    private static final int FACET_OPTIONS = 2;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * The library's base path; each library has its own Sisis.
     */
    private String base;

    @Override
    public String page(StandIn.Lib lib, StandIn.Request request) {
        base = lib.basePath;
        StandIn.Session session = request.session;
        Map<String, String> params = request.params;
        String method = params.getOrDefault("methodToCall", "");
        switch (request.path) {
            case "start.do":
                request.session.hits = new ArrayList<>();
                return searchForm();
            case "search.do":
                if (!method.equals("submit")) {
                    return searchForm();
                }
                params.remove("methodToCall");
                for (String field : List.of("free", "title", "author", "isbn", "keyword")) {
                    if (params.containsKey(field) && params.get(field).trim().length() < 2) {
                        return error("Der Suchbegriff ist zu kurz.");
                    }
                }
                return newHits(session, Catalogue.search(lib.titles, params), lib);
            case "hitList.do":
                return hitList(session, Integer.parseInt(params.getOrDefault("page", "1")));
            case "refineSearch.do":
                String facet = params.get("facet");
                switch (method) {
                    case "addFilter" -> session.filters.put(facet, params.get("value"));
                    case "removeFilter" -> session.filters.remove(facet);
                    case "showNext" -> session.expanded.add(facet);
                    case "close" -> session.expanded.remove(params.get("id"));
                    default -> {
                        return null;
                    }
                }
                return hitList(session, 1);
            case "singleHit.do":
                List<Catalogue.Title> hits = filtered(session);
                int pos = Integer.parseInt(params.getOrDefault("curPos", "0"));
                Catalogue.Title title = params.containsKey("id")
                        ? lib.titles.stream().filter(t -> t.id().equals(params.get("id")))
                        .findFirst().orElse(null)
                        : pos >= 1 && pos <= hits.size() ? hits.get(pos - 1) : null;
                return title == null ? error("Der Titel wurde nicht gefunden.")
                        : detail(title, lib);
            case "actual.do":
                StringBuilder lists = new StringBuilder("<h1>Neuerwerbungen</h1><ul>");
                List<String> names = Catalogue.listNames(lib.titles);
                for (int i = 0; i < names.size(); i++) {
                    lists.append("<li><a href=\"").append(base)
                            .append("/showList.do?methodToCall=showAcqList&amp;listId=").append(i)
                            .append("\">").append(esc(names.get(i))).append("</a></li>");
                }
                return html(lists.append("</ul>").toString());
            case "showList.do":
                String name = Catalogue.listNames(lib.titles)
                        .get(Integer.parseInt(params.get("listId")));
                return newHits(session, lib.titles.stream()
                        .filter(t -> name.equals(t.list())).toList(), lib);
            case "login.do":
                // Only the one card number and password from Catalogue open an account here, while
                // a real catalogue checks the credentials of any registered reader.
                session.loggedIn = Catalogue.CARD.equals(params.get("username"))
                        && Catalogue.PASSWORD.equals(params.get("password"));
                return session.loggedIn ? account(lib)
                        : error("Benutzernummer oder Passwort ist falsch.");
            case "userAccount.do":
                if (!session.loggedIn) {
                    return error("Bitte melden Sie sich zuerst an.");
                }
                String refusal;
                switch (method) {
                    case "show" -> {
                        return account(lib);
                    }
                    case "renewal" -> refusal = lib.reader.renew(params.get("barcode"));
                    case "cancel" -> refusal = lib.reader.cancel(params.get("id"));
                    case "reserve" -> refusal = lib.reader.reserve(lib.titles.stream()
                            .filter(t -> t.id().equals(params.get("id"))).findFirst()
                            .orElse(null));
                    default -> {
                        return null;
                    }
                }
                return refusal != null ? error(refusal)
                        : html("<p class=\"message\">Erledigt.</p>");
            default:
                return null;
        }
    }

    private String html(String body) {
        return "<html><head><title>SISIS OPAC</title></head><body>" + body + "</body></html>";
    }

    private String error(String message) {
        return html("<div class=\"error\">" + esc(message) + "</div>");
    }

    private String searchForm() {
        return html("<form id=\"searchForm\" action=\"" + base + "/search.do\">"
                + "<input type=\"hidden\" name=\"methodToCall\" value=\"submit\">"
                + StandIn.formInputs() + "<input type=\"submit\" value=\"Suchen\"></form>");
    }

    /**
     * A new hit list without filters; a single hit shows its record instead.
     */
    private String newHits(StandIn.Session session, List<Catalogue.Title> hits, StandIn.Lib lib) {
        session.hits = hits;
        session.filters.clear();
        session.expanded.clear();
        return hits.size() == 1 ? detail(hits.get(0), lib) : hitList(session, 1);
    }

    private static List<Catalogue.Title> filtered(StandIn.Session session) {
        return Catalogue.filter(session.hits, session.filters);
    }

    private String hitList(StandIn.Session session, int page) {
        List<Catalogue.Title> hits = filtered(session);
        StringBuilder html = new StringBuilder("<h1>Trefferliste</h1><p>Treffer: ")
                .append("<span id=\"hitCount\">").append(hits.size())
                .append("</span></p><div class=\"box1\"><ul>");
        for (Catalogue.Facet facet : Catalogue.FACETS) {
            String id = facet.id();
            html.append("<li class=\"c11\"><a href=\"").append(base)
                    .append("/refineSearch.do?methodToCall=close&amp;id=").append(id)
                    .append("\"></a><strong>").append(facet.label()).append("</strong><ul>");
            String applied = session.filters.get(id);
            int shown = 0;
            Map<String, Integer> counts = Catalogue.counts(hits, facet.of());
            for (Map.Entry<String, Integer> option : counts.entrySet()) {
                if (applied == null && shown == FACET_OPTIONS && !session.expanded.contains(id)) {
                    html.append("<li><a href=\"").append(base)
                            .append("/refineSearch.do?methodToCall=showNext&amp;facet=")
                            .append(id).append("\">mehr</a></li>");
                    break;
                }
                String link = applied != null ? "removeFilter&amp;facet=" + id
                        : "addFilter&amp;facet=" + id + "&amp;value=" + esc(option.getKey());
                html.append("<li><a href=\"").append(base).append("/refineSearch.do?methodToCall=")
                        .append(link).append("\">").append(esc(option.getKey()))
                        .append("</a> (").append(option.getValue()).append(")</li>");
                shown++;
            }
            // Each option list ends in a link to the help page, which is no option.
            html.append("<li><a href=\"").append(base).append("/hilfe.html\">Hilfe</a></li>")
                    .append("</ul></li>");
        }
        html.append("</ul></div><table class=\"hitlist\">");
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(hits.size(), page * PAGE_SIZE); i++) {
            Catalogue.Title t = hits.get(i);
            html.append("<tr class=\"hit\"><td class=\"nr\">").append(i + 1)
                    .append("</td><td class=\"text\"><a href=\"").append(base)
                    .append("/singleHit.do?methodToCall=showHit&amp;curPos=").append(i + 1)
                    .append("&amp;id=").append(t.id()).append("\"><b>").append(esc(t.title()))
                    .append("</b></a><br>").append(esc(t.author())).append("<br>")
                    .append(t.year()).append("</td><td class=\"mediatype\">").append(icon(t))
                    .append("</td></tr>");
        }
        return html(html.append("</table>").toString());
    }

    private String icon(Catalogue.Title t) {
        String file = switch (t.type()) {
            case "Hörbuch" -> "3.gif";
            case "eBook" -> "7.gif";
            default -> "1.gif";
        };
        return "<img class=\"mediatype\" src=\"" + base + "/images/" + file + "\" alt=\""
                + t.type() + "\">";
    }

    private String detail(Catalogue.Title t, StandIn.Lib lib) {
        Catalogue.Reader.Loan loan = lib.reader.loan(t);
        StringBuilder html = new StringBuilder("<div id=\"detail\" data-id=\"").append(t.id())
                .append("\"><h1>").append(esc(t.title())).append("</h1>").append(icon(t))
                .append("<table id=\"details\">");
        String[][] rows = {{"Verfasser", t.author()}, {"Titel", t.title()}, {"Jahr", t.year()},
                {"ISBN", t.isbn()}, {"Medienart", t.type()}, {"Schlagwort", t.keyword()}};
        for (String[] row : rows) {
            html.append("<tr><th>").append(row[0]).append("</th><td>").append(esc(row[1]))
                    .append("</td></tr>");
        }
        // Each title shows exactly one copy row here, taken from the title itself, whereas a real
        // catalogue lists all of its copies with their own states.
        html.append("</table><table id=\"copies\"><tr><th>Zweigstelle</th><th>Standort</th>"
                + "<th>Status</th><th>Rückgabe</th></tr><tr><td>").append(esc(t.branch()))
                .append("</td><td>").append(esc(t.location())).append("</td><td>")
                .append(loan != null ? "entliehen" : "verfügbar").append("</td><td>")
                .append(loan != null ? DATE.format(loan.due) : "").append("</td></tr></table>");
        if (loan == null) {
            html.append("<a class=\"reserve\" href=\"").append(base)
                    .append("/userAccount.do?methodToCall=reserve&amp;id=").append(t.id())
                    .append("\">Vormerken</a>");
        }
        return html(html.append("</div>").toString());
    }

    private String account(StandIn.Lib lib) {
        // The validity date and the fees are the same fixed text for every login in this stub,
        // while a real account page shows the reader's own validity and fees.
        return html("<div id=\"account\"><p>Gültig bis: <span id=\"validUntil\">31.12.2027"
                + "</span></p><p>Gebühren: <span id=\"fees\">0,00 €</span></p>"
                + StandIn.accountTables(lib, "loans", "reservations",
                base + "/userAccount.do?methodToCall=renewal&amp;barcode=",
                base + "/userAccount.do?methodToCall=cancel&amp;id=") + "</div>");
    }
}
