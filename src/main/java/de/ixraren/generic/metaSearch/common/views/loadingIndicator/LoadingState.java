package de.ixraren.generic.metaSearch.common.views.loadingIndicator;

/**
 * The states of the meta search's loading indicator.
 */
public enum LoadingState {
    LOADING,
    FINISHED
}
