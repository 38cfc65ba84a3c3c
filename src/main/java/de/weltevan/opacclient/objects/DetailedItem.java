package de.weltevan.opacclient.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * The detail of one title: its details, copies, and whether and how it can be reserved or, for
 * e-media, booked.
 */
public class DetailedItem {

    private String id;
    private String title;
    private String cover;
    private SearchResult.MediaType mediaType;
    /**
     * Final and only ever added to, unlike copies, which setCopies can replace. A list got earlier
     * from getCopies may then no longer be the item's list.
     */
    private final List<Detail> details = new ArrayList<>();
    private List<Copy> copies = new ArrayList<>();
    private boolean reservable;
    private String reservation_info;
    private boolean bookable;
    private String booking_info;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public SearchResult.MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(SearchResult.MediaType mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * The live list: changes to it change the item.
     */
    public List<Detail> getDetails() {
        return details;
    }

    public void addDetail(Detail detail) {
        details.add(detail);
    }

    public List<Copy> getCopies() {
        return copies;
    }

    public void addCopy(Copy copy) {
        copies.add(copy);
    }

    public void setCopies(List<Copy> copies) {
        this.copies = copies;
    }

    public boolean isReservable() {
        return reservable;
    }

    public void setReservable(boolean reservable) {
        this.reservable = reservable;
    }

    /**
     * What reservation needs to name this title, or null.
     */
    public String getReservation_info() {
        return reservation_info;
    }

    public void setReservation_info(String reservation_info) {
        this.reservation_info = reservation_info;
    }

    public void setBookable(boolean bookable) {
        this.bookable = bookable;
    }

    /**
     * What booking needs to lend this e-medium.
     */
    public String getBooking_info() {
        return booking_info;
    }

    public void setBooking_info(String booking_info) {
        this.booking_info = booking_info;
    }

    /**
     * The title, then one line per detail and per copy.
     */
    @Override
    public String toString() {
        // String.valueOf turns a null title into "null" rather than failing, so a half-filled item
        // still prints.
        StringBuilder text = new StringBuilder(String.valueOf(title));
        for (Detail detail : details) {
            text.append("\n").append(detail);
        }
        for (Copy copy : copies) {
            // Details come before copies, each in list order, and every copy line starts with
            // "Exemplar: ".
            text.append("\nExemplar: ").append(copy);
        }
        return text.toString();
    }
}
