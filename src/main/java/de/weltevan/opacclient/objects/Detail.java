package de.weltevan.opacclient.objects;

/**
 * One line of a title's detail: its description and content.
 */
public class Detail {

    /**
     * Both parts are fixed once built; either may be null and then prints as "null".
     */
    private final String desc;
    private final String content;

    public Detail(String desc, String content) {
        this.desc = desc;
        this.content = content;
    }

    public String getDesc() {
        return desc;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return desc + ": " + content;
    }
}
