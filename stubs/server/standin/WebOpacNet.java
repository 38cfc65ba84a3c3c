package standin;

import static standin.StandIn.esc;

import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in server (see StandIn): a WebOpac.net catalogue's mobile JSON interface and
 * its account pages. A search is its query: the fields, "restr" ("QS:quicklist;mt:Buch", the
 * quick list by its id and facets by their querytyp) and "page" (5 results a page). The session
 * holds the login.
 */
final class WebOpacNet implements StandIn.Site {

    static final int PAGE_SIZE = 5;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    @Override
    public String page(StandIn.Lib lib, StandIn.Request request) {
        Map<String, String> params = request.params;
        List<String> lists = Catalogue.listNames(lib.titles);
        switch (request.path) {
            case "de/mobile/Start.ashx":
                return "{}";
            case "de/mobile/GetSearchFields.ashx":
                StringBuilder fields = new StringBuilder("{\"fields\":[");
                for (String[] field : Catalogue.FIELDS) {
                    fields.append("{\"id\":").append(q(field[0])).append(",\"name\":")
                            .append(q(field[1])).append("},");
                }
                return fields.substring(0, fields.length() - 1) + "]}";
            case "de/mobile/Lists.ashx":
                StringBuilder json = new StringBuilder("{\"quicklists\":[");
                for (int i = 0; i < lists.size(); i++) {
                    json.append(i > 0 ? "," : "").append("{\"id\":\"").append(i + 1)
                            .append("\",\"name\":").append(q(lists.get(i))).append("}");
                }
                return json.append("]}").toString();
            case "de/mobile/GetMedien.ashx":
                List<Catalogue.Title> hits = hits(lib, params);
                int page = Integer.parseInt(params.getOrDefault("page", "1"));
                StringBuilder media = new StringBuilder("{\"meta\":{\"hits\":")
                        .append(hits.size()).append("},\"mdat\":[");
                for (int i = (page - 1) * PAGE_SIZE; i < Math.min(hits.size(), page * PAGE_SIZE);
                     i++) {
                    Catalogue.Title t = hits.get(i);
                    media.append(i > (page - 1) * PAGE_SIZE ? "," : "").append("{\"id\":")
                            .append(q(t.id())).append(",\"titel\":").append(q(t.title()))
                            .append(",\"autor\":").append(q(t.author())).append(",\"jahr\":")
                            .append(q(t.year())).append(",\"medienart\":").append(q(t.type()))
                            .append("}");
                }
                return media.append("]}").toString();
            case "de/mobile/GetRestrictions.ashx":
                List<Catalogue.Title> current = hits(lib, params);
                StringBuilder containers = new StringBuilder("{\"restrcontainers\":[");
                for (Catalogue.Facet facet : Catalogue.FACETS) {
                    containers.append("{\"querytyp\":").append(q(facet.id())).append(",\"kopf\":")
                            .append(q(facet.label())).append(",\"restrictions\":[");
                    Catalogue.counts(current, facet.of()).forEach((value, count) -> containers
                            .append("{\"bez\":").append(q(value)).append(",\"id\":")
                            .append(q(value)).append(",\"anzahl\":\"").append(count)
                            .append("\"},"));
                    containers.setLength(containers.length()
                            - (containers.charAt(containers.length() - 1) == ',' ? 1 : 0));
                    containers.append("]},");
                }
                return containers.substring(0, containers.length() - 1) + "]}";
            case "de/mobile/GetDetail.ashx":
                Catalogue.Title t = Catalogue.title(params.get("id"));
                if (t == null || !lib.titles.contains(t)) {
                    return "{\"error\":\"Medium nicht gefunden\"}";
                }
                Catalogue.Reader.Loan loan = lib.reader.loan(t);
                return "{\"id\":" + q(t.id()) + ",\"titel\":" + q(t.title()) + ",\"medienart\":"
                        + q(t.type()) + ",\"details\":[{\"name\":\"Verfasser\",\"value\":"
                        + q(t.author()) + "},{\"name\":\"Jahr\",\"value\":" + q(t.year())
                        + "},{\"name\":\"ISBN\",\"value\":" + q(t.isbn()) + "}],\"exemplare\":["
                        + "{\"zweigstelle\":" + q(t.branch()) + ",\"standort\":" + q(t.location())
                        + ",\"status\":" + q(loan != null ? "entliehen" : "verfügbar")
                        + ",\"rueckgabe\":" + q(loan != null ? DATE.format(loan.due) : "")
                        + "}],\"reservable\":" + (loan == null) + "}";
            case "de/mobile/Login.aspx":
                request.session.loggedIn = Catalogue.CARD.equals(params.get("user"))
                        && Catalogue.PASSWORD.equals(params.get("pass"));
                return request.session.loggedIn ? account(lib)
                        : error("Ausweisnummer oder Passwort ist nicht korrekt.");
            case "de/mobile/Konto.aspx":
                if (!request.session.loggedIn) {
                    return error("Bitte melden Sie sich an.");
                }
                String refusal = switch (params.getOrDefault("action", "")) {
                    case "renew" -> lib.reader.renew(params.get("barcode"));
                    case "cancel" -> lib.reader.cancel(params.get("id"));
                    case "reserve" -> lib.titles.contains(Catalogue.title(params.get("id")))
                            ? lib.reader.reserve(Catalogue.title(params.get("id")))
                            : "Medium nicht gefunden";
                    default -> null;
                };
                return refusal != null ? error(refusal) : account(lib);
            default:
                return null;
        }
    }

    /**
     * A JSON string.
     */
    private static String q(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * The hits of a search: its fields, then its restrictions (quick list and facets).
     */
    private static List<Catalogue.Title> hits(StandIn.Lib lib, Map<String, String> params) {
        Map<String, String> facets = new LinkedHashMap<>();
        String list = null;
        for (String restriction : params.getOrDefault("restr", "").split(";")) {
            String[] parts = restriction.split(":", 2);
            if (parts.length == 2 && parts[0].equals("QS")) {
                list = Catalogue.listNames(lib.titles).get(Integer.parseInt(parts[1]) - 1);
            } else if (parts.length == 2) {
                facets.put(parts[0], parts[1]);
            }
        }
        String quicklist = list;
        return Catalogue.filter(Catalogue.search(lib.titles, params).stream()
                .filter(t -> quicklist == null || quicklist.equals(t.list())).toList(), facets);
    }

    private static String html(String body) {
        return "<html><head><title>WebOpac.net</title></head><body>" + body + "</body></html>";
    }

    private static String error(String message) {
        return html("<p class=\"error\">" + esc(message) + "</p>");
    }

    private static String account(StandIn.Lib lib) {
        return html(StandIn.accountTables(lib, "ausleihen", "vormerkungen",
                "Konto.aspx?action=renew&amp;barcode=", "Konto.aspx?action=cancel&amp;id="));
    }
}
