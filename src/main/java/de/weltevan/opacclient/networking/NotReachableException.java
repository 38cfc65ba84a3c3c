package de.weltevan.opacclient.networking;

import java.io.IOException;

/**
 * The catalogue server could not be reached or did not answer with a page.
 */
public class NotReachableException extends IOException {
    /**
     * An IOException, so callers that catch IOException handle it as well.
     */
    public NotReachableException(String message) {
        super(message);
    }
}
