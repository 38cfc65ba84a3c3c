package de.weltevan.opacclient.networking;

import java.io.IOException;

/**
 * The catalogue server's secure connection could not be trusted.
 */
public class SSLSecurityException extends IOException {
    /**
     * An IOException, so it reaches the same handlers as other network failures.
     */
    public SSLSecurityException(String message) {
        super(message);
    }
}
