package de.weltevan.opacclient.objects;

import java.util.List;
import java.util.Objects;

/**
 * A result filter (facet) of a search result page, with its options. Two filters of the same
 * identifier are the same category.
 */
public class Filter {

    private String label;
    private String identifier;
    /**
     * Null until setOptions is called, so getOptions can return null.
     */
    private List<Option> options;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public List<Option> getOptions() {
        return options;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }

    @Override
    public boolean equals(Object o) {
        // Only identifier counts, so label and options are ignored and two filters with null
        // identifiers are equal. Changing identifier while a filter sits in a HashSet or HashMap
        // makes it unfindable there.
        return o instanceof Filter && Objects.equals(identifier, ((Filter) o).identifier);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(identifier);
    }

    /**
     * One value of the filter. The identifier is what the backend's filterResults needs to apply
     * it; loadnext marks an option that loads more options.
     */
    public class Option {

        private String label;
        private String identifier;
        /**
         * 0 until set.
         */
        private int results_expected;
        private boolean loadnext;
        private boolean applied;

        /**
         * Option is not static, so creating one needs an enclosing Filter, as in filter.new
         * Option().
         */
        public Option() {
        }

        public Option(String label, String identifier) {
            this.label = label;
            this.identifier = identifier;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getIdentifier() {
            return identifier;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public int getResults_expected() {
            return results_expected;
        }

        public void setResults_expected(int results_expected) {
            this.results_expected = results_expected;
        }

        public boolean getLoadnext() {
            return loadnext;
        }

        public void setLoadnext(boolean loadnext) {
            this.loadnext = loadnext;
        }

        public boolean isApplied() {
            return applied;
        }

        /**
         * The same as isApplied, for the Kotlin property "applied".
         */
        public boolean getApplied() {
            return applied;
        }

        public void setApplied(boolean applied) {
            this.applied = applied;
        }
    }
}
