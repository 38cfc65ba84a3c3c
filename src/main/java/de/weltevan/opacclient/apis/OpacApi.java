package de.weltevan.opacclient.apis;

import de.weltevan.opacclient.i18n.StringProvider;
import de.weltevan.opacclient.networking.HttpClientFactory;
import de.weltevan.opacclient.networking.NotReachableException;
import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.objects.AccountData;
import de.weltevan.opacclient.objects.DetailedItem;
import de.weltevan.opacclient.objects.Filter;
import de.weltevan.opacclient.objects.Library;
import de.weltevan.opacclient.objects.SearchRequestResult;
import de.weltevan.opacclient.searchfields.SearchField;
import de.weltevan.opacclient.searchfields.SearchQuery;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * A library catalogue and its accounts. init comes first; search comes before searchGetPage,
 * getResult and filterResults, which work on the last search. Account operations are multi-step:
 * a result may ask for a selection or confirmation, and the call is repeated with the user's
 * answer as useraction and selection. It is a class, not an interface, so that Kotlin backends
 * see its nested result types by their simple names.
 */
public abstract class OpacApi {

    /**
     * Comes before every other call. It hands over the library data and the factory for HTTP
     * clients.
     */
    public abstract void init(Library library, HttpClientFactory httpClientFactory, boolean debug);

    /**
     * OpenSearch and SISIS call it themselves before their first request if it has not run yet.
     */
    public abstract void start() throws IOException, NotReachableException;

    public abstract List<SearchField> getSearchFields()
            throws IOException, NotReachableException, OpacErrorException, JSONException;

    /**
     * Starts a new search. Its result becomes the last search that searchGetPage, getResult and
     * filterResults work on.
     */
    public abstract SearchRequestResult search(List<SearchQuery> query)
            throws IOException, NotReachableException, OpacErrorException, JSONException;

    /**
     * A page of the last search; the first page is 1.
     */
    public abstract SearchRequestResult searchGetPage(int page)
            throws IOException, NotReachableException, OpacErrorException, JSONException;

    public abstract SearchRequestResult filterResults(Filter filter, Filter.Option option)
            throws IOException, NotReachableException, OpacErrorException;

    /**
     * A search given directly as form field names and values.
     */
    public abstract SearchRequestResult volumeSearch(Map<String, String> query)
            throws IOException, OpacErrorException;

    /**
     * The detail of the result at this position of the last search (SearchResult.getNr()).
     */
    public abstract DetailedItem getResult(int position) throws IOException, OpacErrorException;

    /**
     * Needs no earlier search. OpenSearch and SISIS ignore homebranch and pass null themselves.
     */
    public abstract DetailedItem getResultById(String id, String homebranch)
            throws IOException, NotReachableException, OpacErrorException;

    /**
     * useraction is the actionIdentifier of the previous step's result, and selection is the
     * user's choice among its getSelection().
     */
    public abstract ReservationResult reservation(DetailedItem item, Account account,
                                                  int useraction, String selection)
            throws IOException;

    public abstract ProlongResult prolong(String media, Account account, int useraction,
                                          String selection) throws IOException;

    public abstract ProlongAllResult prolongAll(Account account, int useraction, String selection)
            throws IOException;

    /**
     * Like prolongAll, but only for the given media.
     */
    public abstract ProlongAllResult prolongMultiple(List<String> media, Account account,
                                                     int useraction, String selection)
            throws IOException;

    public abstract CancelResult cancel(String media, Account account, int useraction,
                                        String selection) throws IOException, OpacErrorException;

    /**
     * The account's loans and reservations, or null.
     */
    public abstract AccountData account(Account account)
            throws IOException, JSONException, OpacErrorException;

    /**
     * Throws an OpacErrorException when the library refuses the account's name or password.
     */
    public abstract void checkAccountData(Account account)
            throws IOException, JSONException, OpacErrorException;

    /**
     * OpenSearch and SISIS build the link from id alone and ignore title.
     */
    public abstract String getShareUrl(String id, String title);

    /**
     * Bits of the optional features the backend offers.
     */
    public abstract int getSupportFlags();

    public abstract Set<String> getSupportedLanguages() throws IOException;

    public abstract void setLanguage(String language);

    public abstract void setStringProvider(StringProvider stringProvider);

    /**
     * An error that the library reports, with a message for the user.
     */
    public static class OpacErrorException extends Exception {
        public OpacErrorException(String message) {
            super(message);
        }
    }

    /**
     * The answer of one step of a multi-step operation.
     */
    public static class MultiStepResult {

        /**
         * How the step ended.
         */
        public enum Status {
            /**
             * SELECTION_NEEDED comes with getSelection(). The step is then repeated as the class
             * comment describes. OK and ERROR end the operation.
             */
            OK, ERROR, EMAIL_NEEDED, SELECTION_NEEDED, CONFIRMATION_NEEDED
        }

        protected Status status;
        protected String message;
        /**
         * Stays 0 unless set.
         */
        protected int actionIdentifier;
        /**
         * Stays null unless set, as it is for results that need no selection.
         */
        protected List<Map<String, String>> selection;
        /**
         * Has no getter here; subclasses read it as a protected field.
         */
        protected List<String[]> details;

        /**
         * The message stays null.
         */
        public MultiStepResult(Status status) {
            this.status = status;
        }

        public MultiStepResult(Status status, String message) {
            this.status = status;
            this.message = message;
        }

        public Status getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * The useraction with which the next step is to be called.
         */
        public int getActionIdentifier() {
            return actionIdentifier;
        }

        public void setActionIdentifier(int actionIdentifier) {
            this.actionIdentifier = actionIdentifier;
        }

        /**
         * The choices, each a map with "key" and "value".
         */
        public List<Map<String, String>> getSelection() {
            return selection;
        }

        public void setSelection(List<Map<String, String>> selection) {
            this.selection = selection;
        }

        public void setDetails(List<String[]> details) {
            this.details = details;
        }
    }

    /**
     * The four result types differ only in their type, so each operation's signature says which
     * one it returns.
     */
    public static class ReservationResult extends MultiStepResult {
        public ReservationResult(Status status) {
            super(status);
        }

        public ReservationResult(Status status, String message) {
            super(status, message);
        }
    }

    public static class ProlongResult extends MultiStepResult {
        public ProlongResult(Status status) {
            super(status);
        }

        public ProlongResult(Status status, String message) {
            super(status, message);
        }
    }

    public static class ProlongAllResult extends MultiStepResult {
        public ProlongAllResult(Status status) {
            super(status);
        }

        public ProlongAllResult(Status status, String message) {
            super(status, message);
        }
    }

    public static class CancelResult extends MultiStepResult {
        public CancelResult(Status status) {
            super(status);
        }

        public CancelResult(Status status, String message) {
            super(status, message);
        }
    }
}
