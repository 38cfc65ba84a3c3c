package de.weltevan.opacclient.searchfields;

/**
 * A value given for one search field; its key is the field's id.
 */
public class SearchQuery {

    private final SearchField field;
    private String value;

    public SearchQuery(SearchField field, String value) {
        this.field = field;
        this.value = value;
    }

    public SearchField getSearchField() {
        return field;
    }

    public String getKey() {
        // Read from the field on every call, so a later setId on the field changes the key.
        return field.getId();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
