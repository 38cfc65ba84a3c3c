/*
 * Describes a single reservation on an account. On top of the shared item fields, it holds the
 * date it is ready, the branch, a status, and strings a backend uses to cancel or book it. All of
 * these start null.
 */
package de.weltevan.opacclient.objects;

import org.joda.time.LocalDate;

/**
 * A reservation of an account.
 */
public class ReservedItem extends AccountItem {

    /**
     * A date without a time of day; null until set.
     */
    private LocalDate readyDate;
    private String cancelData;
    private String bookingData;
    private String branch;
    private String status;

    public LocalDate getReadyDate() {
        return readyDate;
    }

    public void setReadyDate(LocalDate readyDate) {
        this.readyDate = readyDate;
    }

    /**
     * What cancel needs to name this reservation.
     */
    public String getCancelData() {
        return cancelData;
    }

    public void setCancelData(String cancelData) {
        this.cancelData = cancelData;
    }

    public void setBookingData(String bookingData) {
        this.bookingData = bookingData;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
