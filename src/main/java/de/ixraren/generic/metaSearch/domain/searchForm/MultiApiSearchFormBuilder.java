/*
 * Builds the search form shared by the meta search across several library backends: one field each
 * for free text, title, author, ISBN and keyword, then a year-from and a year-to field. Callers
 * reach it through the static instance and getMetaSearchForm, which builds the list on the first
 * call and caches it. SingleApiSearchForm reads supportedFields to decide which fields of one
 * backend's form to keep, so adding a meaning there widens that filter too. YEAR fields skip that
 * filter and go to YearSearchFields instead.
 */
package de.ixraren.generic.metaSearch.domain.searchForm;

import android.content.Context;

import de.weltevan.opacclient.searchfields.BarcodeSearchField;
import de.weltevan.opacclient.searchfields.SearchField;
import de.weltevan.opacclient.searchfields.TextSearchField;
import de.ixraren.rohling.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiApiSearchFormBuilder {

    /**
     * Meanings a backend field needs for SingleApiSearchForm.read to keep it. YEAR is absent
     * because year fields are routed to YearSearchFields before this check. Arrays.asList returns
     * a fixed-size list, so add or remove on it throws.
     */
    public static final List<SearchField.Meaning> supportedFields = Arrays.asList(
            SearchField.Meaning.FREE, SearchField.Meaning.TITLE, SearchField.Meaning.AUTHOR, SearchField.Meaning.ISBN,
            SearchField.Meaning.KEYWORD
    );

    /**
     * The single shared instance. The private constructor stops other code from creating more, so
     * all callers share one cached field list.
     */
    public static MultiApiSearchFormBuilder instance = new MultiApiSearchFormBuilder();

    private List<SearchField> searchFields;

    private Context context;

    private MultiApiSearchFormBuilder() {

    }

    /**
     * The context is stored first because every builder below reads its labels from it. Only the
     * first call builds the list, so the labels come from that call's context. Later callers get
     * the same list object, including any changes made to it.
     */
    public List<SearchField> getMetaSearchForm(Context c) {
        this.context = c;
        if (searchFields == null) {
            searchFields = createMetaSearchForm();
        }

        return searchFields;
    }

    private List<SearchField> createMetaSearchForm() {
        List<SearchField> searchFields = new ArrayList<>();

        // The returned list keeps this order: the five meaning-based fields, then yearFrom before
        // yearTo.
        searchFields.add(buildSearchField(SearchField.Meaning.FREE));
        searchFields.add(buildSearchField(SearchField.Meaning.TITLE));
        searchFields.add(buildSearchField(SearchField.Meaning.AUTHOR));
        searchFields.add(buildSearchField(SearchField.Meaning.ISBN));
        searchFields.add(buildSearchField(SearchField.Meaning.KEYWORD));

        searchFields.add(buildYearFromSearchField());
        searchFields.add(buildYearToSearchField());

        return searchFields;
    }

    private SearchField buildSearchField(SearchField.Meaning meaning) {
        // Maps a meaning to its builder. Any meaning not listed, for example YEAR, falls to the
        // default branch and yields a keyword field whose meaning is KEYWORD, not the one passed
        // in.
        switch(meaning) {
            case FREE:
                return buildFreeSearchField();
            case TITLE:
                return buildTitleSearchField();
            case AUTHOR:
                return buildAuthorSearchField();
            case ISBN:
                return buildIsbnSearchField();
            case KEYWORD:
                return buildKeywordSearchField();
            default:
                return buildDefaultSearchField();
        }
    }

    private SearchField buildDefaultSearchField() {
        return buildKeywordSearchField();
    }

    private SearchField buildFreeSearchField() {
        final TextSearchField searchField = new TextSearchField(
                "Free",
                context.getString(R.string.search_mask_free),
                false, false,
                context.getString(R.string.search_mask_free),
                true,
                false
        );

        // The meaning is set after construction. SingleApiSearchForm and YearSearchFields group
        // fields by it, and both year fields below get YEAR.
        searchField.setMeaning(SearchField.Meaning.FREE);

        return searchField;
    }

    private SearchField buildTitleSearchField() {
        final TextSearchField searchField = new TextSearchField(
                "Title",
                context.getString(R.string.search_mask_title),
                false, false, "",
                false,
                false
        );

        searchField.setMeaning(SearchField.Meaning.TITLE);

        return searchField;
    }

    private SearchField buildAuthorSearchField() {
        SearchField searchField = new TextSearchField(
                "Author",
                context.getString(R.string.search_mask_author),
                false, false, "",
                false,
                false
        );

        searchField.setMeaning(SearchField.Meaning.AUTHOR);

        return searchField;
    }

    private SearchField buildIsbnSearchField() {
        // A barcode field rather than a text field, with the id ISBNandISSN and the meaning ISBN.
        SearchField searchField = new BarcodeSearchField(
                "ISBNandISSN",
                context.getString(R.string.search_mask_isbn),
                false,
                false,
                ""
        );

        searchField.setMeaning(SearchField.Meaning.ISBN);

        return searchField;
    }

    private SearchField buildKeywordSearchField() {
        // Differs from the title and author fields only in the third constructor argument. This
        // builder also serves as the default for unmatched meanings.
        SearchField searchField = new TextSearchField(
                "Keyword",
                context.getString(R.string.search_mask_keyword),
                true, false, "",
                false,
                false
        );

        searchField.setMeaning(SearchField.Meaning.KEYWORD);

        return searchField;
    }

    private SearchField buildYearFromSearchField() {
        // The id yearFrom lowercases to yearfrom, which contains from, so YearSearchFields puts
        // this field in its from slot. It shares the search_mask_year label with yearTo and
        // differs in the second string and the fourth flag.
        final SearchField searchField = new TextSearchField(
                "yearFrom",
                context.getString(R.string.search_mask_year),
                false, false,
                context.getString(R.string.search_mask_year_from),
                false,
                true
        );

        searchField.setMeaning(SearchField.Meaning.YEAR);

        return searchField;
    }

    private SearchField buildYearToSearchField() {
        // The id yearTo contains neither from nor von, so YearSearchFields stores it in its to
        // slot.
        final SearchField searchField = new TextSearchField(
                "yearTo",
                context.getString(R.string.search_mask_year),
                false, true,
                context.getString(R.string.search_mask_year_to),
                false,
                true
        );

        searchField.setMeaning(SearchField.Meaning.YEAR);

        return searchField;
    }
}
