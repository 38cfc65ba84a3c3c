/*
 * Describes one physical copy of a title, and toString joins its fields into a single
 * comma-separated line for display.
 */
package de.weltevan.opacclient.objects;

import org.joda.time.LocalDate;

/**
 * One copy of a title: where it stands and whether it can be had.
 */
public class Copy {

    private String branch;
    private String location;
    private String status;
    private LocalDate returnDate;
    private String reservations;

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The date a lent copy is due back, or null.
     */
    public LocalDate getReturnDate() {
        return returnDate;
    }

    public void setReturnDate(LocalDate returnDate) {
        this.returnDate = returnDate;
    }

    public void setReservations(String reservations) {
        this.reservations = reservations;
    }

    @Override
    public String toString() {
        // Branch, location and status are always printed, as "null" when unset, while the return
        // date and reservation count are added only when set; with reservations "2" and no return
        // date, the line ends in ", 2 Vormerkungen".
        return branch + ", " + location + ", " + status
                + (returnDate != null ? ", " + returnDate : "")
                + (reservations != null ? ", " + reservations + " Vormerkungen" : "");
    }
}
