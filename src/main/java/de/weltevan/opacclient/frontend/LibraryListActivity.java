package de.weltevan.opacclient.frontend;

import de.weltevan.opacclient.objects.Library;

import java.util.Comparator;

/**
 * A screen that lists libraries; its comparator orders them by their distance to the user.
 */
public abstract class LibraryListActivity extends OpacActivity {

    /**
     * Nearest first, by the distance that Library.setGeo_distance stored.
     */
    public static class DistanceComparator implements Comparator<Library> {
        @Override
        public int compare(Library a, Library b) {
            // Float.compare puts a NaN distance after every other library.
            return Float.compare(a.getGeo_distance(), b.getGeo_distance());
        }
    }
}
