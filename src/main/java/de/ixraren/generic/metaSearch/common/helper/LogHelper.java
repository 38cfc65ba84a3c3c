/*
 * Writes debug messages to the Android log under the tag "OpacClient".
 */
package de.ixraren.generic.metaSearch.common.helper;

import android.util.Log;

/**
 * The app's debug log.
 */
public class LogHelper {
    public static void log(String message) {
        Log.d("OpacClient", message);
    }
}
