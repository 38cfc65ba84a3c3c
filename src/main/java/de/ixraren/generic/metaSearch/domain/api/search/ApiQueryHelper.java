/*
 * Prepares a generic search query list in place before it is sent. When exactly one YEAR entry has
 * a value, the empty YEAR entry is filled with an open bound, and then every entry with an empty
 * value is removed. optimizeQuery runs these two steps in that order because removing first would
 * discard the empty YEAR entry that the filling step writes to.
 */
package de.ixraren.generic.metaSearch.domain.api.search;

import com.annimon.stream.Stream;

import de.weltevan.opacclient.searchfields.SearchField;
import de.weltevan.opacclient.searchfields.SearchQuery;
import de.ixraren.generic.metaSearch.domain.searchForm.YearSearchFields;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ApiQueryHelper {

    /**
     * Open bounds for a one-sided year range; for example, a query with only year-from 1990 filled
     * ends up as the range 1990 to 3000.
     */
    private static final String YEAR_FROM_MIN = "0";
    private static final String YEAR_TO_MAX = "3000";

    private static void addMissingYearField(List<SearchQuery> genericQuery) {

        SearchQuery yearFieldWithValue = getYearFieldWithValue(genericQuery);
        SearchQuery yearFieldWithoutValue = getYearFieldWithoutValue(genericQuery);

        // A filled year-from means year-to is the missing bound, so the empty field gets the upper
        // limit. A filled YEAR field of any other kind is treated as year-to, and the empty one
        // gets 0.
        if (isYearToMissing(yearFieldWithValue)) {
            yearFieldWithoutValue.setValue(YEAR_TO_MAX);
        } else {
            yearFieldWithoutValue.setValue(YEAR_FROM_MIN);
        }
    }

    private static void addYearFromOrYearToIfOnlyOnePresent(List<SearchQuery> genericQuery) {

        long numberOfYearFieldsWithValue = Stream.of(genericQuery)
            .filter(f -> f.getSearchField().getMeaning() == SearchField.Meaning.YEAR && !f.getValue().isEmpty())
            .count();

        // With 0 or 2 filled YEAR entries the fields are left as they are. The lookups below
        // expect an empty YEAR entry alongside the filled one.
        if (numberOfYearFieldsWithValue == 1) {
            addMissingYearField(genericQuery);
        }
    }

    @NotNull
    private static SearchQuery getYearFieldWithValue(List<SearchQuery> genericQuery) {
        return Stream.of(genericQuery)
            .filter(f -> f.getSearchField().getMeaning() == SearchField.Meaning.YEAR && !f.getValue().isEmpty())
            .findFirst()
            .get();
    }

    @NotNull
    private static SearchQuery getYearFieldWithoutValue(List<SearchQuery> genericQuery) {
        return Stream.of(genericQuery)
            .filter(f -> f.getSearchField().getMeaning() == SearchField.Meaning.YEAR && f.getValue().isEmpty())
            .findFirst()
            .get();
    }

    public static void optimizeQuery(List<SearchQuery> genericQuery) {
        addYearFromOrYearToIfOnlyOnePresent(genericQuery);
        removeEmptyFields(genericQuery);
    }

    private static void removeEmptyFields(List<SearchQuery> genericQuery) {
        // Entries are collected first and removed afterwards because removing them while the
        // for-each loop iterates the same list would fail.
        List<SearchQuery> queriesToRemove = new ArrayList<>();

        for (SearchQuery query : genericQuery) {
            if (query.getValue().isEmpty()) {
                queriesToRemove.add(query);
            }
        }

        genericQuery.removeAll(queriesToRemove);
    }

    private static boolean isYearToMissing(SearchQuery searchQuery) {
        return YearSearchFields.isSearchField_YearFrom(searchQuery.getSearchField());
    }
}
