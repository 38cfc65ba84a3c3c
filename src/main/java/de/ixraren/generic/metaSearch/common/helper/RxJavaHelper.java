package de.ixraren.generic.metaSearch.common.helper;

import android.util.Log;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Shared handling of RxJava errors and subscriptions.
 */
public class RxJavaHelper {

    /**
     * Logs an error that a stream ended with.
     */
    public static void handleOnError(Throwable throwable, String message) {
        // Error level under the tag "OpacClient", with the stack trace.
        Log.e("OpacClient", message, throwable);
    }

    /**
     * Disposes a subscription that may not have been made.
     */
    public static void safeDispose(Disposable disposable) {
        // Null or already disposed needs nothing, so it may be called more than once.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
