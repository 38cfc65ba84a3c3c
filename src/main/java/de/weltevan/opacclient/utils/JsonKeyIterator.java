/*
 * Wraps a JSONObject's untyped key iterator as an Iterator of String, checking and casting each
 * key as it is handed out.
 */
package de.weltevan.opacclient.utils;

import java.util.Iterator;

import org.json.JSONObject;

public class JsonKeyIterator implements Iterator<String> {

    private Iterator jsonIter;

    public JsonKeyIterator(JSONObject object) {
        jsonIter = object.keys();
    }

    @Override
    public String next() {
        Object o = jsonIter.next();
        // A non-String key fails here with IllegalArgumentException rather than as a
        // ClassCastException in the caller.
        if (!(o instanceof String)) {
            throw new IllegalArgumentException(
                    "A non-String key was found inside the JSONObject");
        }
        return (String) o;
    }

    @Override
    public boolean hasNext() {
        return jsonIter.hasNext();
    }

    @Override
    public void remove() {
        jsonIter.remove();
    }
}
