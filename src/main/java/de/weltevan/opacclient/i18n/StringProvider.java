package de.weltevan.opacclient.i18n;

/**
 * Gives the catalogue backends texts by key, so they need no Android resources themselves.
 */
public interface StringProvider {
    /**
     * Never null; the Android provider falls back to the key itself.
     */
    String getString(String key);
}
