/*
 * Holds one account's state as its library reports it: a list of loans, a list of reservations,
 * and the validity date, pending fees and warning, all three kept as plain strings. Both lists
 * start empty, so a reader that never calls a setter gets an empty list, not null.
 */
package de.weltevan.opacclient.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * What a library reports for an account: loans, reservations, validity, fees and a warning.
 */
public class AccountData {

    /**
     * Fixed at construction; no setter can move the data to another account.
     */
    private final long accountId;
    private List<LentItem> lent = new ArrayList<>();
    private List<ReservedItem> reservations = new ArrayList<>();
    private String validUntil;
    private String pendingFees;
    private String warning;

    public AccountData(long accountId) {
        this.accountId = accountId;
    }

    public List<LentItem> getLent() {
        return lent;
    }

    /**
     * Stores the given list itself, so later changes to that list show here, and passing null
     * makes getLent return null.
     */
    public void setLent(List<LentItem> lent) {
        this.lent = lent;
    }

    public List<ReservedItem> getReservations() {
        return reservations;
    }

    public void setReservations(List<ReservedItem> reservations) {
        this.reservations = reservations;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }

    public String getPendingFees() {
        return pendingFees;
    }

    public void setPendingFees(String pendingFees) {
        this.pendingFees = pendingFees;
    }

    /**
     * A note for the reader, or null.
     */
    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }
}
