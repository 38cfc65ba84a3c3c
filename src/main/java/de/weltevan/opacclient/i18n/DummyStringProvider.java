package de.weltevan.opacclient.i18n;

/**
 * StringProvider for plain JVM runs without resources: every text is its own key.
 */
public class DummyStringProvider implements StringProvider {
    @Override
    public String getString(String key) {
        // getString("internal_error") gives "internal_error".
        return key;
    }
}
