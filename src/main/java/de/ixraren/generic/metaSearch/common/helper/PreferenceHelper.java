/*
 * Keeps three keys in the default shared preferences. The library list is stored as one
 * comma-joined string and split again on read. Writes use apply, which saves in the background.
 */
package de.ixraren.generic.metaSearch.common.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.List;

/**
 * The meta search's settings: the libraries it searches (all by default) and whether lists are
 * sorted by distance, with whether the user was asked that.
 */
public class PreferenceHelper {

    public static final String SORT_BY_DISTANCE = "sort_by_distance";
    private static final String META_SEARCH_IDENTS = "meta_search_idents";
    private static final String ASKED_SORT_BY_DISTANCE = "asked_sort_by_distance";
    private final SharedPreferences prefs;

    public PreferenceHelper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String[] getLibraryIdentsToBeUsedForMetaSearch() {
        // The key's absence, not an empty value, means the default. A key that was never set
        // yields all of the build's libraries, while a stored empty string yields none.
        if (!prefs.contains(META_SEARCH_IDENTS)) {
            List<String> all = FlavorManager.get().getLibraryIdentsThisAppIsLimitedTo();
            return all.toArray(new String[]{});
        }
        String idents = prefs.getString(META_SEARCH_IDENTS, "");
        // The empty case is handled apart because splitting "" would give one empty ident. "A,B"
        // gives two idents.
        return idents.isEmpty() ? new String[0] : idents.split(",");
    }

    public void setLibraryIdentsForMetaSearch(String[] idents) {
        // An empty array is stored as "", which getLibraryIdentsToBeUsedForMetaSearch reads back
        // as no libraries.
        prefs.edit().putString(META_SEARCH_IDENTS, TextUtils.join(",", idents)).apply();
    }

    public boolean isSortByDistanceActivated() {
        // Off until the user turns it on.
        return prefs.getBoolean(SORT_BY_DISTANCE, false);
    }

    /**
     * Also records that the user has answered.
     */
    public void setSortByDistanceActivated(boolean activated) {
        // Both keys go into one edit, so they are saved together and the asked flag is set by any
        // answer.
        prefs.edit().putBoolean(SORT_BY_DISTANCE, activated)
                .putBoolean(ASKED_SORT_BY_DISTANCE, true).apply();
    }

    public boolean wasUserAskedIfSortByDistance() {
        return prefs.getBoolean(ASKED_SORT_BY_DISTANCE, false);
    }
}
