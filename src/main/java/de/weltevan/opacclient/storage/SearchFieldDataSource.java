package de.weltevan.opacclient.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The search fields read from each library's catalogue, by library ident.
 */
public class SearchFieldDataSource {

    private final SharedPreferences prefs;

    public SearchFieldDataSource(Context context) {
        prefs = context.getSharedPreferences("search_fields", Context.MODE_PRIVATE);
    }

    public boolean hasSearchFields(String ident) {
        return prefs.contains(ident);
    }

    public void clearSearchFields(String ident) {
        prefs.edit().remove(ident).apply();
    }
}
