package de.weltevan.opacclient.searchfields;

import java.util.List;

/**
 * A choice among fixed options; the chosen option's key is the query value.
 */
public class DropdownSearchField extends SearchField {

    /**
     * One option: the key is sent, the value is shown.
     */
    public static class Option {

        /**
         * Both are final. SearchFieldDataSource stores each option as a two-element array, key
         * first.
         */
        private final String key;
        private final String value;

        public Option(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    protected List<Option> dropdownValues;

    public DropdownSearchField(String id, String displayName, boolean advanced,
                               List<Option> dropdownValues) {
        super(id, displayName, advanced);
        // The list is kept as given, so later changes to it change this field's options.
        this.dropdownValues = dropdownValues;
    }

    public List<Option> getDropdownValues() {
        return dropdownValues;
    }
}
