package de.ixraren.generic.metaSearch.common.models;

/**
 * A library's search could not be run or continued.
 */
public class SearchApiException extends Exception {
    /**
     * Only a message is carried and there is no cause.
     */
    public SearchApiException(String message) {
        super(message);
    }
}
