package de.ixraren.generic.metaSearch.frontend.chooseLibraryList;

import androidx.lifecycle.ViewModel;

import de.weltevan.opacclient.objects.Library;
import de.ixraren.generic.metaSearch.common.helper.FlavorManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The libraries of the flavor, read once; the list may be reordered in place.
 */
public class ChooseLibraryListViewModel extends ViewModel {

    /**
     * This copies the flavor's list once, when the view model is made, so reordering in place
     * leaves the flavor's list as it was.
     */
    private final List<Library> libraries =
            new ArrayList<>(FlavorManager.get().getLibrariesThisAppIsLimitedTo());

    public List<Library> getLibraries() {
        // The list is returned without a copy, so a caller's reordering changes this very list.
        return libraries;
    }
}
