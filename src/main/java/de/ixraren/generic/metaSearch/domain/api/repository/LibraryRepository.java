package de.ixraren.generic.metaSearch.domain.api.repository;

import de.weltevan.opacclient.objects.Library;

import java.util.HashMap;
import java.util.Map;

/**
 * The library configurations read while the meta search's backends were made.
 */
public class LibraryRepository {

    public static LibraryRepository instance = new LibraryRepository();
    private final Map<String, Library> libraries = new HashMap<>();

    private LibraryRepository() {
    }

    /**
     * Keeps a library; null, for an ident the app does not have, is ignored.
     */
    public synchronized void saveLibrary(Library library) {
        if (library != null) {
            // The map is keyed by ident, so saving a library again replaces the configuration kept
            // before.
            libraries.put(library.getIdent(), library);
        }
    }
}
