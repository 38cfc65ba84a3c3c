package standin;

import static standin.StandIn.esc;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in server (see StandIn): the Onleihe, the e-lending service. Its pages come
 * in one of three layouts, chosen per host: "2022" (media cards), "2019" (the media client, tab
 * lists) or "alt" (the older pages, the cart and the access.rdr login). It lends the catalogue's
 * e-books by their Onleihe id to the reader (Catalogue's card and password), who must accept the
 * terms once; some copies are lent to others. The older pages tell when a copy lent to others
 * comes back, and give no date for a title that only the reader holds.
 */
final class Onleihe implements StandIn.Site {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * The media id in a page's name, as in "mediaInfo,0-0-1009-0-0-0-0-0-0-0-0.html".
     */
    private static final Pattern ID = Pattern.compile("^frontend/\\w+,\\d+-\\d+-(\\d+)-");
    /**
     * Libraries the Onleihe serves, by libraryId.
     */
    private static final Set<String> LIBRARY_IDS = Set.of("75", "101");
    private final String layout;
    private final Map<Catalogue.Title, Integer> copies = new LinkedHashMap<>();
    /**
     * Copies lent to other readers, and when the first comes back.
     */
    private final Map<Catalogue.Title, Integer> lentToOthers = new LinkedHashMap<>();
    /**
     * Loans, reservations, the cart, the pending checkout and the terms flag are fields of this
     * object, not of request.session, so every session logged in here sees and changes one shared
     * account, unlike the live Onleihe, which keeps them per reader.
     */
    private final Map<Catalogue.Title, LocalDate> loans = new LinkedHashMap<>();
    private final List<Catalogue.Title> reservations = new ArrayList<>();
    private boolean termsAccepted;
    /**
     * A cart checkout that waits for the terms.
     */
    private Catalogue.Title pending;
    private final Set<Catalogue.Title> cart = new LinkedHashSet<>();

    Onleihe(String layout) {
        this.layout = layout;
        // The stock is fixed here rather than taken from a catalogue: twelve copies of T09 with
        // two lent to others (ten free), one copy of T10 already lent to the reader for nine more
        // days, and one copy of T13 lent to someone else, so T10 and T13 start with none free.
        copies.put(Catalogue.title("T09"), 12);
        copies.put(Catalogue.title("T10"), 1);
        copies.put(Catalogue.title("T13"), 1);
        lentToOthers.put(Catalogue.title("T09"), 2);
        lentToOthers.put(Catalogue.title("T13"), 1);
        loans.put(Catalogue.title("T10"), LocalDate.now().plusDays(9));
    }

    private int available(Catalogue.Title t) {
        return copies.get(t) - lentToOthers.getOrDefault(t, 0) - (loans.containsKey(t) ? 1 : 0);
    }

    @Override
    public synchronized String page(StandIn.Lib lib, StandIn.Request request) {
        Map<String, String> params = request.params;
        String base = lib.basePath + "/frontend/";
        Matcher m = ID.matcher(request.path);
        String action = request.path.replaceFirst("^frontend/", "").replaceAll("[,?].*", "");
        Catalogue.Title title = m.find() ? media(m.group(1)) : null;
        switch (action) {
            case "login":
            case "access.rdr":
            case "myBib":
                if (params.containsKey("userName") || params.containsKey("L#AUSW")) {
                    String card = params.getOrDefault("userName", params.get("L#AUSW"));
                    String password = params.getOrDefault("password", params.get("LPASSW"));
                    if (params.containsKey("libraryId")
                            && !LIBRARY_IDS.contains(params.get("libraryId"))) {
                        return html("<div class=\"login\"><div class=\"error\">Ihre Bibliothek "
                                + "nimmt an dieser Onleihe nicht teil.</div></div>");
                    }
                    request.session.loggedIn = Catalogue.CARD.equals(card)
                            && Catalogue.PASSWORD.equals(password);
                    if (!request.session.loggedIn) {
                        return html("<div class=\"login\"><div class=\"error\">Benutzername oder "
                                + "Passwort ist falsch.</div></div>");
                    }
                }
                return request.session.loggedIn ? account(base) : loginForm(base);
            case "mediaInfo":
                return title == null ? null : mediaInfo(title, base);
            case "mediaLend":
                if (!request.session.loggedIn || title == null) {
                    return error("Bitte melden Sie sich an.");
                }
                if (!termsAccepted) {
                    return terms(base);
                }
                if (params.getOrDefault("pLendPeriod", "").isEmpty()
                        || params.getOrDefault("pDownloadFormat", "").isEmpty()) {
                    return error("Bitte wählen Sie Ausleihdauer und Format.");
                }
                return lend(title, Integer.parseInt(params.get("pLendPeriod")));
            case "terms":
                termsAccepted = "TRUE".equals(params.get("acceptPrivacy"))
                        && "TRUE".equals(params.get("acceptTermsAndConditions"));
                if (termsAccepted && pending != null) {
                    Catalogue.Title checkout = pending;
                    pending = null;
                    return lend(checkout, 14);
                }
                return html("<p>Vielen Dank.</p>");
            case "libBasket":
                if (request.path.matches(".*-4\\.html$")) {
                    cart.remove(title);
                } else if (title != null) {
                    cart.add(title);
                }
                return basket(base);
            case "lendCart":
                Catalogue.Title checkout = media(params.get("mediaId"));
                if (checkout == null || !params.containsKey("PDownloadFormat")) {
                    return error("Bitte wählen Sie ein Format.");
                }
                cart.remove(checkout);
                if (!termsAccepted) {
                    pending = checkout;
                    return terms(base);
                }
                return lend(checkout, Integer.parseInt(params.get("pLendPeriodTitle_"
                        + params.get("mediaId"))));
            case "reservation":
                return title == null ? null : html("<form id=\"reserveForm\" action=\""
                        + "reservationSave,0-0-" + Catalogue.onleiheId(title) + "-0-0-0-0-0-0-0-0"
                        + ".html\" method=\"post\"><input type=\"hidden\" name=\"mvId\" value=\""
                        + Catalogue.onleiheId(title) + "\"><input name=\"pRecipient\">"
                        + "<input name=\"pConfirmedRecipient\"></form>");
            case "reservationSave":
                if (!request.session.loggedIn || title == null) {
                    return error("Bitte melden Sie sich an.");
                }
                String mail = params.getOrDefault("pRecipient", "");
                if (!mail.contains("@") || !mail.equals(params.get("pConfirmedRecipient"))) {
                    return error("Bitte geben Sie eine gültige E-Mail-Adresse an.");
                }
                if (available(title) > 0 || reservations.contains(title)) {
                    return error("Dieser Titel kann nicht vorgemerkt werden.");
                }
                reservations.add(title);
                return html("<p>Der Titel wurde vorgemerkt.</p>");
            case "reservationDelete":
                return html("<a title=\"Vormerkung Entfernen\" href=\"reservationRemove,0-0-"
                        + Catalogue.onleiheId(title) + "-0-0-0-0-0-0-0-0.html\">Entfernen</a>");
            case "reservationRemove":
                reservations.remove(title);
                return html("<p>Die Vormerkung wurde entfernt.</p>");
            default:
                return null;
        }
    }

    private Catalogue.Title media(String onleiheId) {
        return copies.keySet().stream().filter(t -> Catalogue.onleiheId(t).equals(onleiheId))
                .findFirst().orElse(null);
    }

    private static String html(String body) {
        return "<html><head><title>Onleihe</title></head><body>" + body + "</body></html>";
    }

    private static String error(String message) {
        return html("<div class=\"error-msg\"><div class=\"m-row\">" + esc(message)
                + "</div></div>");
    }

    private static String terms(String base) {
        return html("<form action=\"" + base + "terms,0-0-0-990-0-0-0-0-0-0-0.html\" method=\""
                + "post\"><input type=\"checkbox\" name=\"acceptPrivacy\" value=\"TRUE\">"
                + "<input type=\"checkbox\" name=\"acceptTermsAndConditions\" value=\"TRUE\">"
                + "</form>");
    }

    private String lend(Catalogue.Title title, int days) {
        if (loans.containsKey(title)) {
            return error("Sie haben diesen Titel bereits ausgeliehen.");
        }
        if (available(title) < 1) {
            return error("Dieser Titel ist zurzeit nicht verfügbar.");
        }
        loans.put(title, LocalDate.now().plusDays(days));
        return html("<p>Der Titel wurde ausgeliehen.</p>");
    }

    private String loginForm(String base) {
        return html(layout.equals("alt")
                ? "<form action=\"" + base + "access.rdr\" method=\"post\"><input type=\"hidden\""
                + " name=\"tid\" value=\"1\"><input name=\"L#AUSW\"><input name=\"LPASSW\"></form>"
                : "<div class=\"user-provider\"><form action=\"" + base + "login,0-0-0-801-0-0-0-"
                + "0-0-0-0.html\" method=\"post\"><input type=\"hidden\" name=\"sid\" value=\""
                + "s1\"><input name=\"userName\"><input name=\"password\"></form></div>");
    }

    private String mediaInfo(Catalogue.Title t, String base) {
        int free = available(t);
        // The reservation count is fixed at two, or three once this reader has reserved the title,
        // where the live service shows how many readers actually wait for it.
        int others = reservations.contains(t) ? 3 : 2;
        // The expected return date is always ten days from today and is not derived from any loan,
        // not even the one in lentToOthers or loans.
        String back = DATE.format(LocalDate.now().plusDays(10));
        String id = Catalogue.onleiheId(t);
        String lendForm = "<form action=\"mediaLend,0-0-" + id + "-0-0-0-0-0-0-0-0.html\" method="
                + "\"post\"><input type=\"hidden\" name=\"mediaId\" value=\"" + id + "\"><select"
                + " name=\"pLendPeriod\"><option value=\"\">Bitte wählen</option><option value="
                + "\"7\">7 Tage</option><option value=\"14\">14 Tage</option></select>"
                + "<div><input type=\"radio\" name=\"pDownloadFormat\" value=\"epub\"><label>"
                + "eBook (EPUB)</label></div>" + (layout.equals("2022") ? "<div><input type=\""
                + "radio\" name=\"pDownloadFormat\" value=\"pdf\"><label>eBook (PDF)</label>"
                + "</div>" : "");
        String reserve = base + "reservation,0-0-" + id + "-0-0-0-0-0-0-0-0.html";
        switch (layout) {
            case "2022":
                return html("<div class=\"horizontalDescription\"><b class=\"format\">Format:</b>"
                        + " eBook</div><div class=\"horizontalDescription\"><b>Ausleihdauer:</b>"
                        + " 7 oder 14 Tage</div>" + (free > 0 ? "" : "<div class=\""
                        + "horizontalDescription\"><b>Voraussichtlich verfügbar ab:</b> " + back
                        + "</div>") + "<span class=\"exemplar-count\">" + copies.get(t)
                        + " Exemplare</span><span class=\"availability-count\">" + free
                        + " verfügbar</span><span class=\"reservation-count\">" + others
                        + " Vormerker</span>" + (free > 0 ? lendForm + "</form>"
                        : "<a class=\"btn\" test-id=\"reserveMediaButton\" href=\"" + reserve
                        + "\">Vormerken</a>"));
            case "2019":
                return html("<div class=\"related-infos metas\"><div class=\"format\"><span class="
                        + "\"label\">Format</span> eBook (EPUB)</div></div><div class=\""
                        + "related-infos license\"><div class=\"exemplar-count\"><span class=\""
                        + "label\">Exemplare</span> " + copies.get(t) + "</div><div class=\""
                        + "availability-count\"><span class=\"label\">Verfügbar</span> " + free
                        + "</div><div class=\"reservation-count\"><span class=\"label\">Vormerker"
                        + "</span> " + others + "</div></div>" + (free > 0 ? lendForm
                        + "<input type=\"submit\" value=\"Jetzt ausleihen\"></form>"
                        : "<div id=\"reserve\"><a href=\"" + reserve + "\">Vorbestellung tätigen"
                        + "</a></div>"));
            default:
                return html("<div class=\"item-info\">" + row("Format:", "Adobe Digital Editions")
                        + row("Exemplare:", "(" + copies.get(t) + ")")
                        + row("Verfügbar:", "(" + free + ")") + row("Vormerker:", "(" + others
                        + ")") + (free > 0 || !lentToOthers.containsKey(t) ? ""
                        : row("Voraussichtlich verfügbar ab:", back))
                        + "</div>" + (free > 0 ? "<a class=\"anchor\" href=\"libBasket,1-2-" + id
                        + "-3.html\">In den Medienkorb</a>" : "<a class=\"anchor\" href=\""
                        + reserve + "\">Vormerker</a>"));
        }
    }

    private static String row(String label, String value) {
        return "<div class=\"m-row\"><div class=\"item-2\">" + label + "</div><div class=\""
                + "item-3\">" + esc(value) + "</div></div>";
    }

    /**
     * The cart: a link that removes each entry, and the checkout form of its first entry.
     */
    private String basket(String base) {
        StringBuilder html = new StringBuilder("<div id=\"content\">");
        for (Catalogue.Title t : cart) {
            html.append("<a title=\"Entfernt aus dem Medienkorb\" href=\"").append(base)
                    .append("libBasket,1-2-").append(Catalogue.onleiheId(t)).append("-4.html\">")
                    .append(esc(t.title())).append("</a>");
        }
        if (!cart.isEmpty()) {
            String id = Catalogue.onleiheId(cart.iterator().next());
            html.append("<form action=\"").append(base).append("lendCart,0-0-0-0.html\" method="
                            + "\"post\"><input type=\"hidden\" name=\"mediaId\" value=\"")
                    .append(id)
                    .append("\"><select name=\"pLendPeriodTitle_").append(id).append("\"><option"
                            + " value=\"7\">7 Tage</option><option value=\"14\">14 Tage</option>"
                            + "</select><label><input type=\"radio\" name=\"PDownloadFormat\""
                            + " value=\"epub\"> eBook (EPUB)</label><label><input type=\"radio\""
                            + " name=\"PDownloadFormat\" value=\"pdf\"> eBook (PDF)</label>"
                            + "</form>");
        }
        return html(html.append("</div>").toString());
    }

    /**
     * The reader's account page: e-book loans and reservations in the layout of this Onleihe.
     */
    private String account(String base) {
        StringBuilder lent = new StringBuilder();
        StringBuilder reserved = new StringBuilder();
        for (Map.Entry<Catalogue.Title, LocalDate> loan : loans.entrySet()) {
            Catalogue.Title t = loan.getKey();
            // Only the day count comes from the due date, one less than the days from today to it,
            // and the text always adds 23 hours 59 minutes; a T10 loan due in nine days shows "8
            // Tage 23 Std. 59 Min.", not the actual time left as the live service gives it.
            long days = ChronoUnit.DAYS.between(LocalDate.now(), loan.getValue()) - 1;
            String download = base + "download," + Catalogue.onleiheId(t) + ".html?URLLink.acsm";
            lent.append(switch (layout) {
                case "2022" -> "<div test-id=\"mediaCard\"><svg class=\"icon ic_ebook\"></svg>"
                        + "<div test-id=\"cardAuthor\"><a>" + esc(t.author()) + "</a></div><div"
                        + " test-id=\"cardTitle\">" + esc(t.title()) + "</div><div test-id=\""
                        + "cardRemainingLendTime\"><span>" + days + " Tage 23 Std. 59 Min.</span>"
                        + "</div><a class=\"btn-primary\" href=\"" + download + "\">Download</a>"
                        + "</div>";
                case "2019" -> "<div class=\"list-item\"><div class=\"article-info-top\"><div"
                        + " class=\"title-name\"><span class=\"label\">Titel</span> "
                        + esc(t.title()) + "</div><div class=\"author\"><span class=\"label\">"
                        + "Autor</span> " + esc(t.author()) + "</div><div class=\""
                        + "lend-rest-time\"><span class=\"label\">Restlaufzeit</span> " + days
                        + " Tage 23 Std. 59 Min.</div></div><div class=\"download-entry\"><div"
                        + " class=\"download-entry-software\"><span class=\"label\">Software"
                        + "</span> Adobe Digital Editions</div></div><a class=\"prime\" href=\""
                        + download + "\">Download</a></div>";
                default -> "<li><h3>" + esc(t.title()) + "</h3><div class=\"content-box\">"
                        + item("Autor:", t.author()) + item("Format:", "Adobe Digital Editions")
                        + item("Gültig bis:", DATE.format(loan.getValue())) + "</div><a class=\""
                        + "anchor\" title=\"Download\" href=\"" + download + "\">Download</a></li>";
            });
        }
        for (Catalogue.Title t : reservations) {
            String cancel = base + "reservationDelete,0-0-" + Catalogue.onleiheId(t)
                    + "-0-0-0-0-0-0-0-0.html";
            reserved.append(switch (layout) {
                case "2022" -> "<div test-id=\"mediaCard\"><div test-id=\"cardAuthor\"><a>"
                        + esc(t.author()) + "</a></div><div test-id=\"cardTitle\">"
                        + esc(t.title()) + "</div><div test-id=\"cardActivationDate\"><span>"
                        + DATE.format(LocalDate.now()) + "</span></div><a test-id=\""
                        + "buttonDeleteReservation\" href=\"" + cancel + "\">Löschen</a></div>";
                case "2019" -> "<div class=\"list-item\"><div class=\"article-info-top\"><div"
                        + " class=\"title-name\"><span class=\"label\">Titel</span> "
                        + esc(t.title()) + "</div><div class=\"reserve-status\"><span class=\""
                        + "label\">Status</span> vorgemerkt</div></div><a class=\"delete\" href=\""
                        + cancel + "\">Löschen</a></div>";
                default -> "<li><h3>" + esc(t.title()) + "</h3><div class=\"content-box\">"
                        + item("Autor:", t.author()) + item("Status:", "vorgemerkt") + "</div>"
                        + "<div class=\"l-row\"><a class=\"anchor\" title=\"Entfernen\" href=\""
                        + cancel + "\">Entfernen</a></div></li>";
            });
        }
        return html(switch (layout) {
            case "2022" -> "<div class=\"mybib\"><div class=\"lendings\">" + lent + "</div><div"
                    + " class=\"reservations\">" + reserved + "</div></div>";
            case "2019" -> "<div class=\"mybib\"><div class=\"tab-content-0\"><div class=\""
                    + "result-list\">" + lent + "</div></div><div class=\"tab-content-1\"><div"
                    + " class=\"result-list\">" + reserved + "</div></div></div>";
            default -> "<div class=\"mylist\"><ul>" + lent + "</ul></div><div class=\""
                    + "reservelist\"><ul>" + reserved + "</ul></div>";
        });
    }

    private static String item(String label, String value) {
        return "<div class=\"m-row\"><div class=\"item-1\">" + label + "</div><div class=\""
                + "item-2\">" + esc(value) + "</div></div>";
    }
}
