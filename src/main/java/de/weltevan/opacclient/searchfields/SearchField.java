package de.weltevan.opacclient.searchfields;

import org.json.JSONObject;

/**
 * A field of a catalogue's search form. The id is what the backend sends; the meaning says what
 * the field searches, so that one query can be put to several catalogues. A hidden field is left
 * off the form, but a search still accepts it.
 */
public abstract class SearchField {

    /**
     * What a field searches.
     */
    public enum Meaning {
        FREE, TITLE, AUTHOR, ISBN, KEYWORD, YEAR
    }

    protected String id;
    protected String displayName;
    protected boolean advanced;
    /**
     * May stay null; a null meaning is left out of the JSON that SearchFieldDataSource stores.
     */
    protected Meaning meaning;
    protected JSONObject data;
    /**
     * Fields start visible; only setVisible hides one.
     */
    protected boolean visible = true;

    /**
     * Leaves id, displayName and meaning null, so SearchQuery.getKey gives null until setId is
     * called.
     */
    public SearchField() {
    }

    public SearchField(String id, String displayName, boolean advanced) {
        this.id = id;
        this.displayName = displayName;
        this.advanced = advanced;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Meaning getMeaning() {
        return meaning;
    }

    public void setMeaning(Meaning meaning) {
        this.meaning = meaning;
    }

    /**
     * Backend-specific settings of the field, or null.
     */
    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
