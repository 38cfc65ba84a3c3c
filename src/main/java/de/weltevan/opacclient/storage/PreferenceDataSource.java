package de.weltevan.opacclient.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.joda.time.DateTime;

/**
 * The app's settings about the library configuration updates.
 */
public class PreferenceDataSource {

    private final SharedPreferences prefs;

    public PreferenceDataSource(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * When the last update ran, by the server's clock; null before the first.
     */
    public DateTime getLastLibraryConfigUpdate() {
        String time = prefs.getString("library_config_update", null);
        // Parses the ISO text the setter writes with DateTime.toString; a malformed stored value
        // throws IllegalArgumentException.
        return time == null ? null : new DateTime(time);
    }

    public void setLastLibraryConfigUpdate(DateTime time) {
        // time must not be null. apply writes to disk in the background, but reads through these
        // preferences see the value at once.
        prefs.edit().putString("library_config_update", time.toString()).apply();
    }

    public int getLastLibraryConfigUpdateVersion() {
        // 0 means no update has run yet.
        return prefs.getInt("library_config_update_version", 0);
    }

    public void setLastLibraryConfigUpdateVersion(int version) {
        prefs.edit().putInt("library_config_update_version", version).apply();
    }

    /**
     * When an update was last tried, in milliseconds; 0 before the first.
     */
    public long getLastLibraryConfigUpdateTry() {
        return prefs.getLong("library_config_update_try", 0);
    }

    public void setLastLibraryConfigUpdateTry(long millis) {
        prefs.edit().putLong("library_config_update_try", millis).apply();
    }

    /**
     * When the bundled configurations were made.
     */
    public DateTime getBundledConfigUpdateTime() {
        // A fixed point in the default time zone, never read from storage.
        return new DateTime(2026, 12, 1, 0, 0);
    }
}
