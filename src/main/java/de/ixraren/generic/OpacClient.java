package de.ixraren.generic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import de.weltevan.opacclient.CoverDownloadStrategy;
import de.weltevan.opacclient.apis.OpacApi;
import de.weltevan.opacclient.frontend.AccountEditActivity;
import de.weltevan.opacclient.i18n.AndroidStringProvider;
import de.weltevan.opacclient.networking.AndroidHttpClientFactory;
import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.objects.Library;
import de.weltevan.opacclient.searchfields.SearchQuery;
import de.weltevan.opacclient.storage.AccountDataSource;
import de.weltevan.opacclient.webservice.UpdateHandler;
import de.ixraren.generic.frontend.AccountListActivity;
import de.ixraren.generic.frontend.MainActivity;
import de.ixraren.generic.frontend.MainPreferenceActivity;
import de.ixraren.generic.frontend.SearchResultListActivity;
import de.ixraren.generic.metaSearch.common.helper.FlavorManager;
import de.ixraren.generic.metaSearch.common.helper.LogHelper;
import de.ixraren.generic.metaSearch.common.helper.RxJavaHelper;
import de.ixraren.generic.metaSearch.domain.di.DependencyProvider;
import de.ixraren.generic.metaSearch.frontend.metaSearchLibraryList.MetaSearchLibraryListActivity;
import de.ixraren.rohling.R;

import io.reactivex.rxjava3.exceptions.UndeliverableException;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.io.IOException;
import java.net.SocketException;
import java.util.List;
import java.util.Map;

import net.opacapp.libopacplus.OpacApiPlusFactory;

public class OpacClient extends de.weltevan.opacclient.OpacClient {

    public OpacClient() {
        super();

        // The global RxJava error handler is installed once for each application instance, before
        // any other setup.
        addGlobalRxJavaErrorHandler();

        // Meta-search dependencies are set up only for flavors that are not limited to a single
        // library.
        if (!FlavorManager.get().isLimitedToSingleLibrary()) {
            DependencyProvider.initialize(this);
        }
    }

    /**
     * Returns true when the winterthur accounts have already been removed
     */
    private boolean alreadyCleanedAccountsFromWinterthur() {
        // Only the presence of the flag counts, not its stored value.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.contains("_winterthur_cleaned");
    }

    /**
     * In single-library apps, removes all winterthur accounts other than the app's own library
     */
    private void cleanAccountsFromWinterthur() {
        // Only single-library flavors write the flag. In other flavors this check repeats on every
        // getAccount() call and does nothing.
        if (FlavorManager.get().isLimitedToSingleLibrary()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (!prefs.contains("_winterthur_cleaned")) {
                AccountDataSource db = new AccountDataSource(this);
                List<Account> allAccounts = db.getAllAccounts();
                for (Account account : allAccounts) {
                    // Removes only accounts whose library ident starts with "Winterthur" and is
                    // not this app's own library.
                    if (!account.getLibrary().equals(FlavorManager.get().getSingleLibraryIdent())) {
                        if (account.getLibrary().startsWith("Winterthur")) {
                            db.remove(account);
                        }
                    }
                }
                // commit() writes synchronously, so the cleanup is recorded before any later check
                // and runs once per install.
                prefs.edit().putBoolean("_winterthur_cleaned", true).commit();
            }
        }
    }

    /**
     * Adds the first account for single-library apps
     */
    @Override
    public void addFirstAccount(Activity historyActivity) {

        // Returning here keeps the screen where the user is adding an account from also getting an
        // automatic one.
        if (historyActivity instanceof AccountEditActivity) {
            // Special case: Do not create accounts if the user explicitely wants to add an
            // account.
            return;
        }

        if (FlavorManager.get().isLimitedToSingleLibrary()) {
            addFirstAccountForSingleLibraryApp(historyActivity);
        }
    }

    /**
     * Creates an account for the app's single library and selects it.
     */
    public void addFirstAccountForSingleLibraryApp(Context context) {
        setAccount(createAccountForLibrary(context, FlavorManager.get().getSingleLibraryIdent()));
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed after super.attachBaseContext() because MultiDex needs the attached base
        // context.
        MultiDex.install(this);
    }

    @Override
    public long createAccountForLibrary(Context context, String libraryIdent) {
        AccountDataSource dataSource = new AccountDataSource(context);
        Account account = new Account();
        account.setLibrary(libraryIdent);
        account.setLabel(getString(R.string.default_account_name));
        // Returns the id that AccountDataSource.addAccount gives the new account, which
        // setAccount() then selects.
        return dataSource.addAccount(account);
    }

    @Override
    public Account getAccount() {
        // With no account, single-library flavors create and select one, then read it back through
        // super. Other flavors return null. The Winterthur cleanup only runs when an account
        // already exists.
        if (!existsAccount()) {
            if (FlavorManager.get().isLimitedToSingleLibrary()) {
                addFirstAccountForSingleLibraryApp(getApplicationContext());
                return super.getAccount();
            }
            return null;
        } else {
            if (!alreadyCleanedAccountsFromWinterthur()) {
                cleanAccountsFromWinterthur();
            }

            return super.getAccount();
        }
    }

    public Uri getCalendarProviderEventUri() {
        // The authority is built from the package name, so it must match the authority the
        // provider is registered under for each flavor.
        return Uri.parse("content://" + getApplicationContext().getPackageName()
                + ".calendarprovider/event");
    }

    public Uri getFeedProviderFeedUri() {
        return Uri.parse("content://" + getApplicationContext().getPackageName()
                + ".feedprovider/feed");
    }

    @Override
    public OpacApi getNewApi(Library lib) {
        // Refreshes currentLang from the current locale as a side effect of each call.
        currentLang = getResources().getConfiguration().locale.getLanguage();
        return OpacApiPlusFactory.create(lib, new AndroidStringProvider(),
                new AndroidHttpClientFactory(), currentLang, true, false, false, false,
                CoverDownloadStrategy.ASYNCHRONOUS);
    }

    @Override
    public Uri getStarProviderStarUri() {
        return Uri.parse("content://" + getApplicationContext().getPackageName()
                + ".starprovider/star");
    }

    @Override
    public void openAccountList(Activity activity) {
        Intent intent = new Intent(activity, AccountListActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public boolean promotePlusApps() {
        return false;
    }

    /**
     * Start a concurrent search over multiple libraries.
     *
     * @param activity The Activity that started the search
     * @param query    The search query that is to be used.
     */
    public void startMetaSearch(Activity activity, List<SearchQuery> query, Bundle starter) {
        Intent intent = new Intent(activity, MetaSearchLibraryListActivity.class);
        intent.putExtra("query", queryToBundle(query));
        // ContextCompat passes the starter options bundle on to startActivity.
        ContextCompat.startActivity(activity, intent, starter);
    }

    /**
     * Start a search over an library.
     *
     * @param activity The Activity that started the search
     * @param query    The search query that is to be used.
     */
    @Override
    public void startSearch(Activity activity, List<SearchQuery> query, Bundle starter) {
        Intent intent = new Intent(activity, SearchResultListActivity.class);
        intent.putExtra("query", queryToBundle(query));
        ContextCompat.startActivity(activity, intent, starter);
    }

    /**
     * Start a search over an library.
     *
     * @param activity The Activity that started the search
     * @param query    The search query that is to be used.
     */
    @Override
    public void startVolumeSearch(Activity activity, Map<String, String> query) {
        Intent intent = new Intent(activity, SearchResultListActivity.class);
        // Uses the "volumeQuery" extra key, unlike the "query" key used by the other search
        // methods.
        intent.putExtra("volumeQuery", mapToBundle(query));
        activity.startActivity(intent);
    }

    @Override
    public void toPrefs(Activity activity) {
        Intent intent = new Intent(activity, MainPreferenceActivity.class);
        activity.startActivity(intent);
    }

    /**
     * This method sets a global error handler for exceptions that are thrown inside a observables.
     * If this handler gets triggered it means that there was a serious fault in the code, i.e.
     * an exception was missed.
     */
    private void addGlobalRxJavaErrorHandler() {
        RxJavaPlugins.setErrorHandler(throwable -> {
            LogHelper.log(
                    "########## Global RxJava Error Handler caught an unhandled exception! ##########");
            // Unwrapped one level only, so the checks below apply to the original cause.
            if (throwable instanceof UndeliverableException) {
                throwable = throwable.getCause();
            }
            // Network errors and interrupts caused by dispose are dropped silently.
            if (throwable instanceof IOException || throwable instanceof SocketException) {
                // fine, irrelevant network problem or API fault
                return;
            } else if (throwable instanceof InterruptedException) {
                // fine, some blocking code was interrupted by a dispose call
                return;
            } else if ((throwable instanceof NullPointerException)
                    || (throwable instanceof IllegalArgumentException)) {
                // that's likely a bug in the application
                Thread.currentThread()
                      .getUncaughtExceptionHandler()
                      .uncaughtException(Thread.currentThread(), throwable);
                return;
            } else if (throwable instanceof IllegalStateException) {
                // that's a bug in RxJava or in a custom operator
                Thread.currentThread()
                      .getUncaughtExceptionHandler()
                      .uncaughtException(Thread.currentThread(), throwable);
                return;
            }
            // Any other exception type goes to the shared helper.
            RxJavaHelper.handleOnError(throwable,
                    "Undeliverable exception received, not sure what to do");
        });
    }

    private boolean existsAccount() {
        // Calls super directly, because the overridden getAccount() calls this method and would
        // recurse.
        return super.getAccount() != null;
    }

    @Override
    public OpacApi getApiFromMetaSearch(String libraryIdent) throws LibraryRemovedException {
        return DependencyProvider
                .provideApiRepository()
                .getApiForLibraryIdent(libraryIdent);
    }

    @Override
    public Class getMainActivity() {
        return MainActivity.class;
    }

    @Override
    public UpdateHandler getUpdateHandler() {
        // Returns a new instance of the flavor's own UpdateHandler subclass on each call.
        return new de.ixraren.generic.webservice.UpdateHandler();
    }

}
