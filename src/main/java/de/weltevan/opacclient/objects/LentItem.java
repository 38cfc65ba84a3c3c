/*
 * Describes a single loan on an account. On top of the shared author, title, cover and media type,
 * it holds the due date, whether the loan may be renewed, the home and lending branch, a barcode,
 * a format, and two strings a backend uses to prolong or download the item. Every field starts
 * null or false until a backend fills it.
 */
package de.weltevan.opacclient.objects;

import org.joda.time.LocalDate;

/**
 * A loan of an account.
 */
public class LentItem extends AccountItem {

    /**
     * A date without a time of day; null until set.
     */
    private LocalDate deadline;
    /**
     * Starts false, so a loan counts as not renewable unless a backend says so.
     */
    private boolean renewable;
    /**
     * Stored as given and handed back unchanged by getProlongData.
     */
    private String prolongData;
    private String homeBranch;
    private String lendingBranch;
    private String barcode;
    private String downloadData;
    private String format;

    public LocalDate getDeadline() {
        return deadline;
    }

    public void setDeadline(LocalDate deadline) {
        this.deadline = deadline;
    }

    public boolean isRenewable() {
        return renewable;
    }

    public void setRenewable(boolean renewable) {
        this.renewable = renewable;
    }

    /**
     * What prolong needs to name this loan.
     */
    public String getProlongData() {
        return prolongData;
    }

    public void setProlongData(String prolongData) {
        this.prolongData = prolongData;
    }

    public String getHomeBranch() {
        return homeBranch;
    }

    public void setHomeBranch(String homeBranch) {
        this.homeBranch = homeBranch;
    }

    public String getLendingBranch() {
        return lendingBranch;
    }

    public void setLendingBranch(String lendingBranch) {
        this.lendingBranch = lendingBranch;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setDownloadData(String downloadData) {
        this.downloadData = downloadData;
    }

    /**
     * The e-media format, or null when it is not set.
     */
    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
