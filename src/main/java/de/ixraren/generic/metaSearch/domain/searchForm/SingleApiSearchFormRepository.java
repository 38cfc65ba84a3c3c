package de.ixraren.generic.metaSearch.domain.searchForm;

import de.weltevan.opacclient.searchfields.SearchField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each library's search form, indexed by meaning, by library ident.
 */
public class SingleApiSearchFormRepository {

    public static SingleApiSearchFormRepository instance = new SingleApiSearchFormRepository();
    private final Map<String, SingleApiSearchForm> forms = new HashMap<>();

    private SingleApiSearchFormRepository() {
    }

    public synchronized void saveSearchForm(String libraryIdent, List<SearchField> fields) {
        SingleApiSearchForm form = new SingleApiSearchForm();
        // The fields are indexed once, when they are saved. Later changes to the list are not read
        // again.
        form.read(fields);
        // A second save for the same ident replaces the earlier form. The two sets of fields are
        // not merged.
        forms.put(libraryIdent, form);
    }

    /**
     * May yield null, for a library whose backend was not made.
     */
    public synchronized SingleApiSearchForm getSearchForm(String libraryIdent) {
        return forms.get(libraryIdent);
    }
}
