package de.weltevan.opacclient.objects;

/**
 * One row of a search result page. nr is its position for getResult; id, when set, is the record
 * id for getResultById.
 */
public class SearchResult {

    /**
     * The kind of medium.
     */
    public enum MediaType {
        BOOK, AUDIOBOOK, EBOOK, EAUDIO, EVIDEO, EDOC, UNKNOWN
    }

    /**
     * -1 for a result without a position in its search.
     */
    private int nr = -1;
    /**
     * Null unless the backend gives a record id; then the record can be reached only through nr.
     */
    private String id;
    private String innerhtml;
    private String cover;
    /**
     * Null until setType is called, which is apart from MediaType.UNKNOWN.
     */
    private MediaType type;
    private int page;
    private String libraryIdent;

    public int getNr() {
        return nr;
    }

    public void setNr(int nr) {
        this.nr = nr;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The row's text as HTML.
     */
    public String getInnerhtml() {
        return innerhtml;
    }

    public void setInnerhtml(String innerhtml) {
        this.innerhtml = innerhtml;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public MediaType getType() {
        return type;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setLibraryIdent(String libraryIdent) {
        this.libraryIdent = libraryIdent;
    }
}
