package de.ixraren.generic.metaSearch.common.models;

/**
 * Progress of a meta search: one answer is expected per library searched.
 */
public class MetaSearchSummary {

    /**
     * alreadySearchedLibrariesCount counts every answer, failed or not, so the search finishes
     * even when some libraries fail. Only successful answers add to the other two counters.
     */
    private final int librariesToSearchCount;
    private int alreadySearchedLibrariesCount;
    private int successLibraryCount;
    private int overallResultCount;
    private boolean forceFinished;

    public MetaSearchSummary(int librariesToSearchCount) {
        this.librariesToSearchCount = librariesToSearchCount;
    }

    /**
     * Counts a library's answer; a search that worked counts as success.
     */
    public synchronized void process(ApiResultWrapper wrapper) {
        // This is counted before the success check, so a library that errors still moves the
        // search toward isFinished.
        alreadySearchedLibrariesCount++;
        if (wrapper.wasSearchSuccessful()) {
            successLibraryCount++;
            overallResultCount += wrapper.getSearchRequestResult().getTotal_result_count();
        }
    }

    /**
     * Marks the search finished even if answers are missing.
     */
    public void setForceFinished(boolean forceFinished) {
        this.forceFinished = forceFinished;
    }

    public boolean isFinished() {
        // ">=" keeps the search finished even if more answers arrive than libraries were counted.
        // forceFinished ends it with answers still missing.
        return forceFinished || alreadySearchedLibrariesCount >= librariesToSearchCount;
    }

    public int getLibrariesToSearchCount() {
        return librariesToSearchCount;
    }

    public int getSuccessLibraryCount() {
        return successLibraryCount;
    }

    public int getOverallResultCount() {
        return overallResultCount;
    }

    public int getAlreadySearchedLibrariesCount() {
        return alreadySearchedLibrariesCount;
    }
}
