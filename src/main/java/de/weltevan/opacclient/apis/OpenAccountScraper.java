/*
 * Adds the reader's account to the Open search backend: each account call first logs in by posting
 * the name and password to the account page, so no login state is kept in fields here. account
 * reads the loans and reservations tables from the page that the login returns, and
 * checkAccountData passes when the login does. prolong, cancel and reservation log in, then
 * request the account page with an action in the query, and report a refusal as the result's
 * message instead of as an exception.
 */
package de.weltevan.opacclient.apis;

import de.weltevan.opacclient.CoverDownloadStrategy;
import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.objects.AccountData;
import de.weltevan.opacclient.objects.DetailedItem;

import java.io.IOException;

import okhttp3.FormBody;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Backend for "Open" catalogues: their search (OpenSearch) and the reader's account. The login is
 * kept in the session cookie.
 */
public class OpenAccountScraper extends OpenSearch {

    protected final CoverDownloadStrategy coverDownloadStrategy;

    public OpenAccountScraper(CoverDownloadStrategy coverDownloadStrategy) {
        this.coverDownloadStrategy = coverDownloadStrategy;
    }

    /**
     * Logs in and returns the account page; a refused login is an OpacErrorException.
     */
    private Document login(Account account) throws IOException, OpacErrorException {
        // A login before any search still opens the start page first, as search does.
        if (!initialised) {
            start();
        }
        FormBody body = new FormBody.Builder().add("user", account.getName())
                .add("pass", account.getPassword()).build();
        Document doc = Jsoup.parse(httpPost(opac_url + "/Konto.aspx", body, getDefaultEncoding()));
        // A refused login shows the validation summary, which checkError turns into an
        // OpacErrorException with the catalogue's text.
        checkError(doc);
        return doc;
    }

    /**
     * Sends an account action; gives the catalogue's reason when it refuses, else null.
     */
    private String accountAction(Account account, String action) throws IOException {
        try {
            // Logs in again before each action; the returned page is not needed, only that the
            // login passed.
            login(account);
            checkError(Jsoup.parse(httpGet(opac_url + "/Konto.aspx?action=" + action,
                    getDefaultEncoding())));
            return null;
        } catch (OpacErrorException e) {
            // A refused login and a refused action both end here, so the caller gets the message
            // either way; IOExceptions still propagate.
            return e.getMessage();
        }
    }

    @Override
    public AccountData account(Account account)
            throws IOException, JSONException, OpacErrorException {
        Document doc = login(account);
        // Both tables come from the login response itself, with no further request.
        return parseAccountTables(account.getId(), doc.select("#loans tbody tr"),
                doc.select("#reservations tbody tr"), "id");
    }

    @Override
    public void checkAccountData(Account account)
            throws IOException, JSONException, OpacErrorException {
        login(account);
    }

    @Override
    public ProlongResult prolong(String media, Account account, int useraction, String selection)
            throws IOException {
        // error is null on success; useraction and selection are not read, so each call is a
        // single step.
        String error = accountAction(account, "renew&barcode=" + media);
        return new ProlongResult(statusOf(error), error);
    }

    @Override
    public CancelResult cancel(String media, Account account, int useraction, String selection)
            throws IOException, OpacErrorException {
        String error = accountAction(account, "cancel&id=" + media);
        return new CancelResult(statusOf(error), error);
    }

    @Override
    public ReservationResult reservation(DetailedItem item, Account account, int useraction,
                                         String selection) throws IOException {
        // Reservation_info is the record id that parse_result stores when the record page has a
        // reserve link.
        String error = accountAction(account, "reserve&id=" + item.getReservation_info());
        return new ReservationResult(statusOf(error), error);
    }
}
