package de.weltevan.opacclient.objects;

/**
 * What loans and reservations have in common: author, title, cover and media type.
 */
public abstract class AccountItem {

    /**
     * Every field starts null. The fields are private, so subclasses reach them only through these
     * getters and setters.
     */
    private String author;
    private String title;
    private String cover;
    /**
     * Null until setMediaType is called, which is apart from MediaType.UNKNOWN; readers must
     * handle both.
     */
    private SearchResult.MediaType mediaType;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    /**
     * The media type, or null when it is unknown.
     */
    public SearchResult.MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(SearchResult.MediaType mediaType) {
        this.mediaType = mediaType;
    }
}
