/*
 * Hands out shared objects from static fields. initialize stores the OpacClient, and ApiCreator,
 * MetaSearchController and PreferenceHelper are built lazily on their first request and then
 * cached. The repositories and the search form builder come from their own static instances.
 * initialize must run before the first provideApiCreator or providePreferenceHelper call, because
 * those objects keep whatever client was stored when they were built. resetMetaSearchController
 * drops the cached controller, so the next request builds a fresh one.
 */
package de.ixraren.generic.metaSearch.domain.di;

import de.ixraren.generic.OpacClient;
import de.ixraren.generic.metaSearch.common.helper.PreferenceHelper;
import de.ixraren.generic.metaSearch.domain.api.create.ApiCreator;
import de.ixraren.generic.metaSearch.domain.api.repository.ApiRepository;
import de.ixraren.generic.metaSearch.domain.api.repository.LibraryRepository;
import de.ixraren.generic.metaSearch.domain.searchController.MetaSearchController;
import de.ixraren.generic.metaSearch.domain.searchController.MetaSearchRepository;
import de.ixraren.generic.metaSearch.domain.searchForm.MultiApiSearchFormBuilder;
import de.ixraren.generic.metaSearch.domain.searchForm.SingleApiSearchFormRepository;

public class DependencyProvider {
    private static OpacClient opacClient;
    private static MetaSearchController metaSearchController;
    private static PreferenceHelper preferenceHelper;
    private static ApiCreator apiCreator;

    /**
     * Built once from the client stored at that moment; a later initialize does not rebuild it.
     */
    public static ApiCreator provideApiCreator() {
        if(apiCreator == null) {
            apiCreator = new ApiCreator(opacClient);
        }

        return apiCreator;
    }

    /**
     * The controller's constructor requests the creator, repositories and preference helper, so
     * the first call here also creates the lazily built ones.
     */
    public static MetaSearchController provideMetaSearchController() {
        if(metaSearchController == null) {
            metaSearchController = new MetaSearchController();
        }

        return metaSearchController;
    }
    public static PreferenceHelper providePreferenceHelper() {
        if(preferenceHelper == null) {
            preferenceHelper = new PreferenceHelper(opacClient);
        }

        return preferenceHelper;
    }

    public static void initialize(OpacClient opacClient) {
        // Only stores the client; objects already built keep the client they were given.
        DependencyProvider.opacClient = opacClient;
    }

    public static ApiRepository provideApiRepository() {
        return ApiRepository.instance;
    }

    public static LibraryRepository provideLibraryRepository() {
        return LibraryRepository.instance;
    }

    public static MetaSearchRepository provideMetaSearchRepository() {
        return MetaSearchRepository.instance;
    }

    public static OpacClient provideOpacClient() {
        return opacClient;
    }

    public static MultiApiSearchFormBuilder provideSearchFormCreator() {
        return MultiApiSearchFormBuilder.instance;
    }

    public static SingleApiSearchFormRepository provideSearchFormRepository() {
        return SingleApiSearchFormRepository.instance;
    }

    public static void resetMetaSearchController() {
        // The next provideMetaSearchController call creates a controller with new subjects;
        // holders of the old one keep it.
        metaSearchController = null;
    }
}
