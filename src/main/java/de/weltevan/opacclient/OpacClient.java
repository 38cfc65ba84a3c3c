/*
 * Keeps the running application in a static field and reads library configurations as JSON,
 * preferring a file in the app's files directory over the bundled asset for the same ident. The
 * selected account is stored as an id in the default shared preferences and looked up in
 * AccountDataSource on every call. Static helpers convert search queries and string maps to and
 * from Bundles. The abstract methods leave the backends, the screens and how a search starts to
 * the flavor subclass.
 */
package de.weltevan.opacclient;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import de.weltevan.opacclient.apis.OpacApi;
import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.objects.Library;
import de.weltevan.opacclient.searchfields.SearchField;
import de.weltevan.opacclient.searchfields.SearchQuery;
import de.weltevan.opacclient.searchfields.TextSearchField;
import de.weltevan.opacclient.storage.AccountDataSource;
import de.weltevan.opacclient.storage.PreferenceDataSource;
import de.weltevan.opacclient.webservice.LibraryConfigUpdateService;
import de.weltevan.opacclient.webservice.UpdateHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app: its accounts, the selected account, the library configurations (bundled in
 * assets/bibs, replaced by updated ones in the app's files) and the backends. The flavor class
 * says how searches are started and which screens open.
 */
public abstract class OpacClient extends Application {

    private static final String PREF_ACCOUNT = "current_account";
    /**
     * Set in the constructor, so it stays null until Android has constructed the Application.
     */
    private static OpacClient instance;

    protected String currentLang;

    /**
     * A library that the app no longer has.
     */
    public static class LibraryRemovedException extends Exception {
        public LibraryRemovedException(String message) {
            super(message);
        }
    }

    public OpacClient() {
        // The constructor runs before onCreate, so getInstance already works inside onCreate.
        instance = this;
    }

    /**
     * Starts the update of the library configurations when the last try is a day old.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // 24 * 60 * 60 * 1000L is one day in milliseconds, 86,400,000. The L makes the product a
        // long.
        if (System.currentTimeMillis() - new PreferenceDataSource(this)
                .getLastLibraryConfigUpdateTry() > 24 * 60 * 60 * 1000L) {
            startService(new Intent(this, LibraryConfigUpdateService.class));
        }
    }

    /**
     * The running app.
     */
    public static OpacClient getInstance() {
        return instance;
    }

    /**
     * The selected account, or null when there is none.
     */
    public Account getAccount() {
        long id = PreferenceManager.getDefaultSharedPreferences(this).getLong(PREF_ACCOUNT, -1);
        // -1 is the default when no id is stored, so any negative id means no account is selected.
        return id < 0 ? null : new AccountDataSource(this).getAccount(id);
    }

    public void setAccount(long accountId) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong(PREF_ACCOUNT, accountId).apply();
    }

    /**
     * The first account at a library, or null.
     */
    public Account getAccountByLibrary(String ident) {
        for (Account account : new AccountDataSource(this).getAllAccounts()) {
            // The idents are compared with equals, so they must match exactly, case included.
            if (account.getLibrary().equals(ident)) {
                return account;
            }
        }
        return null;
    }

    /**
     * The library of the selected account, or null.
     */
    public Library getLibrary() {
        Account account = getAccount();
        return account == null ? null : getLibrary(account.getLibrary());
    }

    /**
     * A library's configuration, the updated one if there is one; null for an unknown ident.
     */
    public Library getLibrary(String ident) {
        // An updated file replaces the bundled asset as a whole; the two are not merged field by
        // field.
        File updated = new File(getFilesDir(), "bibs/" + ident + ".json");
        try (InputStream in = updated.exists() ? new FileInputStream(updated)
                : getAssets().open("bibs/" + ident + ".json")) {
            return Library.fromJSON(ident, new JSONObject(new String(readAll(in),
                    StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            // A missing asset and malformed JSON both give null, so callers cannot tell the two
            // cases apart.
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads up to 8192 bytes at a time and stops once read returns no more bytes.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The libraries of the given idents, or all the app has for null, in ident order.
     */
    public List<Library> getLibraries(List<String> idents) {
        // A TreeSet drops duplicate idents and gives the result its ident order.
        TreeSet<String> all = new TreeSet<>();
        if (idents != null) {
            all.addAll(idents);
        } else {
            try {
                for (String file : getAssets().list("bibs")) {
                    // replace removes ".json" anywhere in the name; for example "abc.json" becomes
                    // "abc".
                    all.add(file.replace(".json", ""));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            String[] updated = new File(getFilesDir(), "bibs").list();
            // list() returns null when the directory does not exist; in that case only the assets
            // count.
            for (String file : updated != null ? updated : new String[0]) {
                all.add(file.replace(".json", ""));
            }
        }
        List<Library> libraries = new ArrayList<>();
        for (String ident : all) {
            Library library = getLibrary(ident);
            // Idents whose configuration cannot be read are left out, so the result can be shorter
            // than idents.
            if (library != null) {
                libraries.add(library);
            }
        }
        return libraries;
    }

    /**
     * The queries as a Bundle: one Bundle per field id, with value, meaning and data.
     */
    public static Bundle queryToBundle(List<SearchQuery> query) {
        Bundle bundle = new Bundle();
        for (SearchQuery q : query) {
            Bundle field = new Bundle();
            field.putString("value", q.getValue());
            SearchField.Meaning meaning = q.getSearchField().getMeaning();
            field.putString("meaning", meaning != null ? meaning.name() : null);
            JSONObject data = q.getSearchField().getData();
            field.putString("data", data != null ? data.toString() : null);
            // Each query's key becomes the bundle key, so for two queries with the same key only
            // the last is kept.
            bundle.putBundle(q.getKey(), field);
        }
        return bundle;
    }

    /**
     * The queries of queryToBundle again.
     */
    public static List<SearchQuery> bundleToQuery(Bundle bundle) {
        List<SearchQuery> query = new ArrayList<>();
        for (String id : bundle.keySet()) {
            Bundle field = bundle.getBundle(id);
            // Every field comes back as a TextSearchField, whatever its type was. Only id,
            // meaning, data and value survive the round trip.
            TextSearchField searchField = new TextSearchField();
            searchField.setId(id);
            if (field.getString("meaning") != null) {
                searchField.setMeaning(SearchField.Meaning.valueOf(field.getString("meaning")));
            }
            try {
                if (field.getString("data") != null) {
                    searchField.setData(new JSONObject(field.getString("data")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            query.add(new SearchQuery(searchField, field.getString("value")));
        }
        return query;
    }

    public static Bundle mapToBundle(Map<String, String> map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    public static Map<String, String> bundleToMap(Bundle bundle) {
        Map<String, String> map = new HashMap<>();
        // A null bundle gives an empty map instead of failing.
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                map.put(key, bundle.getString(key));
            }
        }
        return map;
    }

    public abstract void addFirstAccount(Activity historyActivity);

    /**
     * Stores a new account at the library and returns its id.
     */
    public abstract long createAccountForLibrary(Context context, String libraryIdent);

    public abstract OpacApi getNewApi(Library library);

    public abstract OpacApi getApiFromMetaSearch(String libraryIdent)
            throws LibraryRemovedException;

    public abstract Uri getStarProviderStarUri();

    public abstract void openAccountList(Activity activity);

    public abstract void toPrefs(Activity activity);

    public abstract boolean promotePlusApps();

    public abstract void startSearch(Activity activity, List<SearchQuery> query, Bundle starter);

    public abstract void startVolumeSearch(Activity activity, Map<String, String> query);

    public abstract Class getMainActivity();

    public abstract UpdateHandler getUpdateHandler();
}
