package de.weltevan.opacclient.searchfields;

/**
 * A text input for a code such as an ISBN, which may also be scanned.
 */
public class BarcodeSearchField extends SearchField {

    protected String hint;
    protected boolean halfWidth;

    /**
     * Takes the same halfWidth and hint as TextSearchField, but no freeSearch or number.
     */
    public BarcodeSearchField(String id, String displayName, boolean advanced, boolean halfWidth,
                              String hint) {
        super(id, displayName, advanced);
        this.halfWidth = halfWidth;
        this.hint = hint;
    }
}
