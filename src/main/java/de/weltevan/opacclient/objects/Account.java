/*
 * Holds one stored account: its id, the ident of the library it belongs to, a display label, and
 * the card number and password used to log in, each read and written through plain getters and
 * setters.
 */
package de.weltevan.opacclient.objects;

/**
 * A reader's account at one library, given by the library's ident.
 */
public class Account {

    /**
     * Storage id; AccountEditActivity looks accounts up by it.
     */
    private long id;
    private String library;
    private String label;
    private String name;
    private String password;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLibrary() {
        return library;
    }

    public void setLibrary(String library) {
        this.library = library;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The card number used to log in.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
