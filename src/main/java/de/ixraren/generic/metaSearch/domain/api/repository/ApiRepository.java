/*
 * Holds, in one static instance, the created APIs and the map from each API to its library ident,
 * and looks up libraries in the flavor's list. The setters store the references they are given, so
 * later changes to those collections show through. The three lookups are synchronized; the count,
 * getter and setters are not.
 */
package de.ixraren.generic.metaSearch.domain.api.repository;

import com.annimon.stream.Stream;

import de.weltevan.opacclient.apis.OpacApi;
import de.weltevan.opacclient.objects.Library;
import de.ixraren.generic.metaSearch.common.helper.FlavorManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiRepository
{
    private List<OpacApi> apis = new ArrayList<>();
    private Map<OpacApi, String> libraryIdentsForApis = new HashMap<>();

    public static ApiRepository instance = new ApiRepository();

    private ApiRepository() {}

    /**
     * The containsValue check ensures the filtered stream has a match before get() is called. If
     * several APIs share an ident, the first in HashMap iteration order wins.
     */
    public synchronized OpacApi getApiForLibraryIdent(String libraryIdent)
    {
        if(libraryIdentsForApis.containsValue(libraryIdent))
        {
            return Stream.of(libraryIdentsForApis.entrySet())
                .filter(apiIdentEntry -> libraryIdent.equals(apiIdentEntry.getValue()))
                .map(apiIdentEntry -> apiIdentEntry.getKey())
                .findFirst()
                .get();
        }

        return null;
    }

    /**
     * Linear scan of the flavor's libraries; returns null when no ident matches.
     */
    public synchronized Library getLibraryForLibraryIdent(String libraryIdent)
    {
        for(Library library : FlavorManager.get().getLibrariesThisAppIsLimitedTo())
        {
            if(library.getIdent().equals(libraryIdent))
            {
                return library;
            }
        }

        return null;
    }

    public synchronized String getLibraryIdentForApi(OpacApi api)
    {
        if(libraryIdentsForApis.containsKey(api))
        {
            return libraryIdentsForApis.get(api);
        }

        return null;
    }

    public int getApiCount()
    {
        return apis.size();
    }

    public List<OpacApi> getApis()
    {
        return apis;
    }

    public void setApis(List<OpacApi> apis)
    {
        this.apis = apis;
    }

    public void setLibraryIdentsForApis(Map<OpacApi, String> libraryIdentsForApis)
    {
        this.libraryIdentsForApis = libraryIdentsForApis;
    }
}
