/*
 * Keeps one ApiSession per library ident for the current meta search, built from the APIs that
 * ApiRepository holds. A reset destroys every old session and creates a new set. Lookups,
 * first-page saves, listing and reset all lock on the single shared instance, because the
 * controller reaches them both from its io callback thread and from the thread that starts a
 * search. First-page results are routed to their session by library ident; an ident without a
 * session is logged and its result dropped.
 */
package de.ixraren.generic.metaSearch.domain.searchController;

import de.weltevan.opacclient.apis.OpacApi;
import de.ixraren.generic.metaSearch.common.helper.LogHelper;
import de.ixraren.generic.metaSearch.common.models.ApiFirstPageResult;
import de.ixraren.generic.metaSearch.common.models.SearchApiException;
import de.ixraren.generic.metaSearch.domain.api.repository.ApiRepository;
import de.ixraren.generic.metaSearch.domain.api.session.ApiSession;
import de.ixraren.generic.metaSearch.domain.di.DependencyProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** This repository is responsible for organizing the data obtained during the meta search. */
public class MetaSearchRepository {
    /**
     * Created eagerly when the class loads; its constructor obtains ApiRepository through
     * DependencyProvider.
     */
    public static MetaSearchRepository instance = new MetaSearchRepository();
    private Map<String, ApiSession> sessionDataForLibraries;
    private ApiRepository apiRepository;

    private MetaSearchRepository() {
        sessionDataForLibraries = new HashMap<>();
        apiRepository = DependencyProvider.provideApiRepository();
    }

    private void clearOldSessions() {
        // destroy disposes each session's pending next-page request before the map is emptied.
        for(ApiSession librarySessionData : sessionDataForLibraries.values()) {
            librarySessionData.destroy();
        }

        sessionDataForLibraries.clear();
    }

    private void createNewSessions() {
        for(OpacApi api : apiRepository.getApis()) {
            String libraryIdent = apiRepository.getLibraryIdentForApi(api);
            ApiSession librarySessionData = new ApiSession(libraryIdent);
            // If two APIs map to the same ident, HashMap.put keeps only the later session.
            sessionDataForLibraries.put(libraryIdent, librarySessionData);
        }
    }

    public synchronized ApiSession getLibrarySessionDataFor(String libraryIdent) throws SearchApiException {
        // A missing ident throws instead of returning null.
        if(!sessionDataForLibraries.containsKey(libraryIdent)) {
            throw new SearchApiException("Could not find session data for " + libraryIdent);
        }

        return sessionDataForLibraries.get(libraryIdent);
    }

    /**
     * Synchronized like the lookups; the map is cleared and refilled in place.
     */
    public synchronized void resetLibrarySessions() {
        clearOldSessions();
        createNewSessions();
    }

    public synchronized void saveFirstPageResult(ApiFirstPageResult apiFirstPageResult) {
        try {
            // Runs while this object's lock is held (getLibrarySessionDataFor re-enters it), so
            // the session's subjects also emit under the lock.
            getLibrarySessionDataFor(apiFirstPageResult.getLibraryIdent()).setApiFirstPageResult(apiFirstPageResult);
        } catch (SearchApiException e) {
            // The result is dropped, and nothing is published for it from the session.
            LogHelper.log(apiFirstPageResult.getLibraryIdent() + ": Could not find an ApiSession [saveFirstPageResult].");
        }
    }

    /**
     * A copy of the sessions, which a reset does not change.
     */
    public synchronized Collection<ApiSession> getLibrarySessions() {
        return new ArrayList<>(sessionDataForLibraries.values());
    }
}
