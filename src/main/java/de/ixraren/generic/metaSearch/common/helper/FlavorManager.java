package de.ixraren.generic.metaSearch.common.helper;

import de.weltevan.opacclient.OpacClient;
import de.weltevan.opacclient.objects.Library;

import java.util.Arrays;
import java.util.List;

/**
 * Describes this build of the app: a group of libraries of the region.
 */
public class FlavorManager {

    /**
     * One shared instance, made when the class loads.
     */
    private static final FlavorManager INSTANCE = new FlavorManager();
    private static final String LIBRARY_GROUP_NAME = "Büchereien Rhein-Neckar";
    /**
     * The libraries of this build; without a stored choice the meta search uses all of them in
     * this order.
     */
    private static final List<String> LIBRARY_IDENTS = Arrays.asList("Frankenthal", "Ketsch",
            "Mannheim", "Wallauern", "Laudenbach", "Schwetzingen");

    public static FlavorManager get() {
        return INSTANCE;
    }

    public boolean isLimitedToSingleLibrary() {
        // True only with exactly one ident; this list has six.
        return LIBRARY_IDENTS.size() == 1;
    }

    public String getSingleLibraryIdent() {
        // The first ident, meaningful as the single library only when isLimitedToSingleLibrary is
        // true.
        return LIBRARY_IDENTS.get(0);
    }

    public List<String> getLibraryIdentsThisAppIsLimitedTo() {
        return LIBRARY_IDENTS;
    }

    public List<Library> getLibrariesThisAppIsLimitedTo() {
        return OpacClient.getInstance().getLibraries(LIBRARY_IDENTS);
    }

    public CharSequence getLibraryGroupName() {
        return LIBRARY_GROUP_NAME;
    }

    /**
     * The display name of the library of this ident; any other text is given back unchanged.
     */
    public String getLibraryNameForIdent(String ident) {
        // Idents outside this build are not looked up, so they come back unchanged too.
        Library library = LIBRARY_IDENTS.contains(ident) ? OpacClient.getInstance()
                .getLibrary(ident) : null;
        return library != null ? library.getDisplayName() : ident;
    }
}
