package de.ixraren.generic.metaSearch.common.views.loadingIndicator;

/**
 * The text the loading indicator shows when the search has finished.
 */
public interface LoadingIndicatorFinalMessage {
    String getFinalMessage();
}
