/*
 * Declares what a catalogue backend adds to handle e-media. isEbook tells an e-medium apart,
 * booking lends one to an account, and downloadItem turns a loan into a DownloadResult. Both
 * result types reuse the multi-step status of OpacApi.
 */
package de.weltevan.opacclient.apis;

import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.objects.DetailedItem;

import java.io.IOException;

/**
 * A backend that also lends e-media: booking lends an e-medium, downloadItem gives a loan's
 * download.
 */
public interface EbookServiceApi {

    boolean isEbook(DetailedItem item);

    BookingResult booking(DetailedItem item, Account account, int useraction, String selection)
            throws IOException;

    DownloadResult downloadItem(Account account, String media, int useraction, String meta);

    class BookingResult extends OpacApi.MultiStepResult {
        public BookingResult(Status status) {
            super(status);
        }

        public BookingResult(Status status, String message) {
            super(status, message);
        }
    }

    /**
     * A finished download step, with the URL to open.
     */
    class DownloadResult extends OpacApi.MultiStepResult {

        /**
         * Stays null unless the result was built by successFromUrl.
         */
        private String url;

        public DownloadResult(Status status) {
            super(status);
        }

        /**
         * This is the only place the URL is set, and the result it builds always has status OK.
         */
        public static DownloadResult successFromUrl(String url) {
            DownloadResult result = new DownloadResult(Status.OK);
            result.url = url;
            return result;
        }

        public String getUrl() {
            return url;
        }
    }
}
