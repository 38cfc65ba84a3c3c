package de.weltevan.opacclient.searchfields;

/**
 * A text input. halfWidth puts it beside the field before it, freeSearch marks a search over all
 * fields, number asks for digits.
 */
public class TextSearchField extends SearchField {

    protected String hint;
    protected boolean halfWidth;
    protected boolean freeSearch;
    protected boolean number;

    /**
     * Leaves hint null and halfWidth, freeSearch and number false.
     */
    public TextSearchField() {
    }

    public TextSearchField(String id, String displayName, boolean advanced, boolean halfWidth,
                           String hint, boolean freeSearch, boolean number) {
        super(id, displayName, advanced);
        this.halfWidth = halfWidth;
        this.hint = hint;
        this.freeSearch = freeSearch;
        this.number = number;
    }
}
