package de.weltevan.opacclient.searchfields;

/**
 * A yes/no restriction of a search.
 */
public class CheckboxSearchField extends SearchField {

    /**
     * Adds no state; SearchFieldDataSource stores it as type "checkbox".
     */
    public CheckboxSearchField(String id, String displayName, boolean advanced) {
        super(id, displayName, advanced);
    }
}
