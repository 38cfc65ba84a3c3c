package standin;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Part of the stand-in server (see StandIn): its small catalogue, the reader account, and the
 * search over them that every system's pages share.
 */
final class Catalogue {

    record Title(String id, String title, String author, String year, String isbn, String type,
                 String branch, String location, String keyword, String list) {
    }

    static final List<Title> TITLES = List.of(
            new Title("T01", "Die Reise zum Mondsee", "Hanna Berger", "2021", "978-3-7941-0101-7",
                    "Buch", "Hauptstelle", "Kinder", "Abenteuer", "Kinderbücher"),
            new Title("T02", "Pauline und der Zauberhut", "Hanna Berger", "2022",
                    "978-3-7941-0102-4", "Buch", "Zweigstelle Nord", "Kinder", "Zauberei",
                    "Kinderbücher"),
            new Title("T03", "Tim sucht den Sommer", "Jonas Kramer", "2023", "978-3-7941-0103-1",
                    "Hörbuch", "Hauptstelle", "Kinder", "Jahreszeiten", "Kinderbücher"),
            new Title("T04", "Schatten über der Neckarstadt", "Lena Vogt", "2020",
                    "978-3-7941-0104-8", "Buch", "Hauptstelle", "Krimi", "Krimi", "Romane"),
            new Title("T05", "Das stille Haus am Hang", "Lena Vogt", "2023", "978-3-7941-0105-5",
                    "Buch", "Zweigstelle Nord", "Krimi", "Krimi", "Romane"),
            new Title("T06", "Gärten im Wandel der Zeit", "Martin Hofer", "2015",
                    "978-3-7941-0106-2", "Buch", "Hauptstelle", "Sachbuch", "Garten", null),
            new Title("T07", "Brot backen für Einsteiger", "Sabine Roth", "2019",
                    "978-3-7941-0107-9", "Buch", "Zweigstelle Süd", "Sachbuch", "Kochen",
                    "Sachbücher"),
            new Title("T08", "Sterne über der Alb", "Peter Lang", "2018", "978-3-7941-0108-6",
                    "Hörbuch", "Zweigstelle Süd", "Hörbuch", "Roman", null),
            new Title("T09", "Die Kunst des Wartens", "Clara Weiss", "2021", "978-3-7941-0109-3",
                    "eBook", "Onleihe", "digital", "Roman", "Romane"),
            new Title("T10", "Wege durch den Schwarzwald", "Martin Hofer", "2012",
                    "978-3-7941-0110-9", "eBook", "Onleihe", "digital", "Wandern", null),
            new Title("T11", "Der Fuchs im Schnee", "Jonas Kramer", "2024", "978-3-7941-0111-6",
                    "Buch", "Hauptstelle", "Kinder", "Tiere", "Kinderbücher"),
            new Title("T12", "Programmieren mit Java", "Thomas Klein", "2017",
                    "978-3-7941-0112-3", "Buch", "Hauptstelle", "Informatik", "Informatik",
                    null),
            new Title("T13", "Der letzte Sommer am See", "Anna Falk", "2022",
                    "978-3-7941-0113-0", "eBook", "Onleihe", "digital", "Roman", null));

    /**
     * The search form's fields: id and label.
     */
    static final String[][] FIELDS = {{"free", "Freie Suche"}, {"title", "Titel"},
            {"author", "Verfasser"}, {"isbn", "ISBN"}, {"keyword", "Schlagwort"},
            {"yearFrom", "Jahr von"}, {"yearTo", "Jahr bis"}};

    /**
     * A facet of a hit list: its id, its label, and a title's value.
     */
    record Facet(String id, String label, Function<Title, String> of) {
    }

    static final List<Facet> FACETS = List.of(new Facet("mt", "Medienart", Title::type),
            new Facet("branch", "Zweigstelle", Title::branch));

    static final String CARD = "1234567";
    static final String PASSWORD = "geheim";

    /**
     * The Onleihe's media id of an e-book.
     */
    static String onleiheId(Title t) {
        // Onleihe media ids are derived here from the title id, so T09 gives 1009, rather than
        // coming from the Onleihe service.
        return String.valueOf(1000 + Integer.parseInt(t.id().substring(1)));
    }

    static Title title(String id) {
        return TITLES.stream().filter(t -> t.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * The titles that match every given field: free, title, author, isbn, keyword (each word of
     * the value contained, case aside), yearFrom and yearTo (a range). Other fields are ignored.
     */
    static List<Title> search(List<Title> titles, Map<String, String> fields) {
        List<Title> hits = new ArrayList<>();
        for (Title t : titles) {
            boolean match = true;
            for (Map.Entry<String, String> field : fields.entrySet()) {
                String value = field.getValue().trim();
                if (value.isEmpty()) {
                    continue;
                }
                switch (field.getKey()) {
                    case "free" -> match &= words(String.join(" ", t.title(), t.author(),
                            t.keyword(), t.year(), t.isbn()), value);
                    case "title" -> match &= words(t.title(), value);
                    case "author" -> match &= words(t.author(), value);
                    case "keyword" -> match &= words(t.keyword(), value);
                    case "isbn" -> match &= t.isbn().replace("-", "")
                            .equals(value.replace("-", ""));
                    case "yearFrom" -> match &= t.year().compareTo(value) >= 0;
                    case "yearTo" -> match &= t.year().compareTo(value) <= 0;
                    default -> {
                    }
                }
            }
            if (match) {
                hits.add(t);
            }
        }
        return hits;
    }

    /**
     * The hits whose facet values are the given ones (facet id to value).
     */
    static List<Title> filter(List<Title> hits, Map<String, String> values) {
        List<Title> filtered = new ArrayList<>();
        for (Title t : hits) {
            boolean match = true;
            for (Facet facet : FACETS) {
                String value = values.get(facet.id());
                match &= value == null || value.equals(facet.of().apply(t));
            }
            if (match) {
                filtered.add(t);
            }
        }
        return filtered;
    }

    /**
     * The names of the new-acquisition lists among the titles, sorted.
     */
    static List<String> listNames(List<Title> titles) {
        return titles.stream().map(Title::list).filter(l -> l != null).distinct().sorted()
                .toList();
    }

    private static boolean words(String text, String value) {
        String lower = text.toLowerCase(Locale.GERMAN);
        for (String word : value.toLowerCase(Locale.GERMAN).split("\\s+")) {
            if (!lower.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /**
     * How many hits have each value of a facet, in order of first appearance.
     */
    static Map<String, Integer> counts(List<Title> hits, Function<Title, String> facet) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Title t : hits) {
            counts.merge(facet.apply(t), 1, Integer::sum);
        }
        return counts;
    }

    /**
     * The reader account at one library: its loans and reservations change with the reader's
     * actions.
     */
    static final class Reader {

        static final class Loan {
            final Title title;
            final String barcode;
            LocalDate due;
            int renewals;

            Loan(Title title, LocalDate due) {
                this.title = title;
                this.barcode = "B" + title.id();
                this.due = due;
            }
        }

        static final int MAX_RENEWALS = 2;
        final List<Loan> loans = new ArrayList<>();
        final List<Title> reservations = new ArrayList<>();

        Reader(List<Title> lent, List<Title> reserved) {
            for (int i = 0; i < lent.size(); i++) {
                // Due dates are computed from today when the reader is created: the first loan is
                // due in 3 days and each later one 11 days after the one before. They therefore
                // shift with the day the server runs instead of reflecting any real loan.
                loans.add(new Loan(lent.get(i), LocalDate.now().plusDays(3 + 11 * i)));
            }
            reservations.addAll(reserved);
        }

        Loan loan(Title title) {
            return loans.stream().filter(l -> l.title == title).findFirst().orElse(null);
        }

        /**
         * Extends a loan by four weeks from its due date; gives the reason when it can't.
         */
        synchronized String renew(String barcode) {
            Loan loan = loans.stream().filter(l -> l.barcode.equals(barcode)).findFirst()
                    .orElse(null);
            if (loan == null) {
                return "Dieses Medium ist nicht entliehen.";
            }
            if (loan.renewals >= MAX_RENEWALS) {
                return "Das Medium kann nicht mehr verlängert werden.";
            }
            loan.renewals++;
            loan.due = loan.due.plusWeeks(4);
            return null;
        }

        synchronized String cancel(String id) {
            return reservations.removeIf(t -> t.id().equals(id)) ? null
                    : "Diese Vormerkung besteht nicht.";
        }

        synchronized String reserve(Title title) {
            if (title == null || loan(title) != null) {
                return "Dieses Medium kann nicht vorgemerkt werden.";
            }
            if (reservations.contains(title)) {
                return "Sie haben dieses Medium bereits vorgemerkt.";
            }
            reservations.add(title);
            return null;
        }
    }
}
