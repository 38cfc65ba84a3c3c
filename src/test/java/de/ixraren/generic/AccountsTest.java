/*
 * Robolectric tests for account handling. Each test resets DependencyProvider's cached services,
 * starts StandIn, and marks the sort-by-distance question as already answered. The tests then
 * build activities, run the main looper until it is idle and read the resulting views or the app's
 * state. The account helper stores an account and makes it current, so the account added last is
 * the active one at the start of each test.
 */
package de.ixraren.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import de.ixraren.generic.frontend.AccountListActivity;
import de.ixraren.generic.frontend.MainActivity;
import de.ixraren.generic.frontend.MainPreferenceActivity;
import de.ixraren.generic.frontend.WebViewActivity;
import de.ixraren.generic.metaSearch.domain.di.DependencyProvider;
import de.ixraren.generic.metaSearch.frontend.chooseLibraryList.ChooseLibraryListActivity;
import de.ixraren.rohling.R;
import de.weltevan.opacclient.frontend.AccountEditActivity;
import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.storage.AccountDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/**
 * Accounts: another account from the library list, the account list, the account section
 * against the stand-in, the settings and the web view.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Read when the test object is built. Robolectric creates a fresh application for each test,
     * so nothing carries over between tests.
     */
    private final OpacClient app = (OpacClient) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTests.reset();
        StandIn.start();
        // packageName + "_preferences" is the default SharedPreferences file. FirstStartTest shows
        // the question is not asked again once answered, so this lets the library list open
        // without a dialog. commit writes synchronously before any activity reads the value.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit()
                .putBoolean("asked_sort_by_distance", true).commit();
    }

    /**
     * Uses the library ident as the label and accepts a null name or password. Returns the id that
     * addAccount assigns after selecting that account on the app.
     */
    private long account(String library, String name, String password) {
        Account account = new Account();
        account.setLibrary(library);
        account.setLabel(library);
        account.setName(name);
        account.setPassword(password);
        long id = new AccountDataSource(app).addAccount(account);
        app.setAccount(id);
        return id;
    }

    /**
     * Runs everything posted to the main looper so far, such as results posted back by the
     * activities.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void additionalAccountOpensItsEditorAndIsListed() {
        account("Ketsch", null, null);
        Intent intent = new Intent(app, ChooseLibraryListActivity.class).putExtra(
                ChooseLibraryListActivity.REQUEST_CODE_KEY,
                ChooseLibraryListActivity.RequestCode.CREATE_ADDITIONAL_ACCOUNT);
        ChooseLibraryListActivity list = Robolectric.buildActivity(ChooseLibraryListActivity.class,
                intent).setup().get();
        idle();
        // onCreateOptionsMenu is called on a fresh MenuBuilder to check that the sort action is
        // also offered when adding another account.
        Menu menu = new MenuBuilder(list);
        list.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_sort_by_distance));
        RecyclerView recycler = list.findViewById(R.id.recycler_view);
        // A RecyclerView creates view holders only after it is measured and laid out. The
        // 1000x5000 px area keeps position 4 on screen; otherwise findViewHolderForAdapterPosition
        // would return null.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 5000);
        // Position 4 is the Mannheim library, as the row label checked at the end confirms.
        recycler.findViewHolderForAdapterPosition(4).itemView.performClick();
        idle();
        // Robolectric records the started intent without launching it, so the test builds
        // AccountEditActivity from that intent itself.
        Intent editor = shadowOf(list).getNextStartedActivity();
        assertEquals(AccountEditActivity.class.getName(), editor.getComponent().getClassName());

        AccountEditActivity edit = Robolectric.buildActivity(AccountEditActivity.class, editor)
                .setup().get();
        ((EditText) edit.findViewById(R.id.etLabel)).setText("Mannheim privat");
        edit.findViewById(R.id.btSave).performClick();
        AccountListActivity accounts = Robolectric.buildActivity(AccountListActivity.class)
                .setup().get();
        ListView rows = accounts.findViewById(R.id.list);
        // Row 0 holds the Ketsch account added first, as accountListSelectsTheOtherAccount also
        // relies on. The new account comes next, shown as label and library name.
        assertEquals("Mannheim privat – Stadtbibliothek Mannheim",
                rows.getAdapter().getItem(1).toString());
    }

    @Test
    public void accountListSelectsTheOtherAccount() {
        account("Ketsch", null, null);
        account("Laudenbach", null, null);
        AccountListActivity accounts = Robolectric.buildActivity(AccountListActivity.class)
                .setup().get();
        ListView rows = accounts.findViewById(R.id.list);
        // Laudenbach is current because it was added last. Clicking row 0, the Ketsch account,
        // must switch the app's library and open MainActivity.
        rows.performItemClick(null, 0, 0);
        assertEquals("Ketsch", app.getLibrary().getIdent());
        assertEquals(MainActivity.class.getName(),
                shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Opens the account section for a Frankenthal account with the given password and returns the
     * message text followed by each list row, one per line. When the list has no adapter, only the
     * message is returned. That is why the error case below can compare the whole string.
     */
    private String accountSection(String password) {
        account("Frankenthal", "1234567", password);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectItemById(R.id.nav_account);
        idle();
        ListView rows = main.findViewById(R.id.list);
        StringBuilder shown = new StringBuilder(((TextView) main.findViewById(R.id.message))
                .getText());
        // The adapter is checked on every pass because the section may have put no list on screen.
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            shown.append('\n').append(rows.getAdapter().getItem(i));
        }
        return shown.toString();
    }

    @Test
    public void accountSectionShowsLoansAndReservations() {
        // With this password the section lists both a loan and a reservation. The wrong password
        // in the next test yields only the library's message.
        String shown = accountSection("geheim");
        assertTrue(shown, shown.contains("Ausgeliehen: Das stille Haus am Hang – Lena Vogt"));
        assertTrue(shown, shown.contains("Vorgemerkt: Tim sucht den Sommer – Jonas Kramer"));
    }

    @Test
    public void accountSectionShowsTheLibrarysError() {
        assertEquals("Benutzernummer oder Passwort ist falsch.", accountSection("falsch"));
    }

    @Test
    public void settingsAndWebView() {
        // Fragment 0 is the preference screen. After the click, the sort-by-distance setting must
        // read as on through DependencyProvider's preference helper.
        MainPreferenceActivity settings = Robolectric.buildActivity(MainPreferenceActivity.class)
                .setup().get();
        idle();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0))
                .findPreference("sort_by_distance").performClick();
        assertTrue(DependencyProvider.providePreferenceHelper().isSortByDistanceActivated());

        // The url and title extras must become the activity title and the first WebView load. The
        // WebView is the first child of the content view, and its shadow records the last URL it
        // loaded.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent(app,
                WebViewActivity.class).putExtra("url", "http://koha.ketsch.example/")
                .putExtra("title", "Gemeindebücherei Ketsch")).setup().get();
        assertEquals("Gemeindebücherei Ketsch", web.getTitle());
        WebView view = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content))
                .getChildAt(0);
        assertEquals("http://koha.ketsch.example/", shadowOf(view).getLastLoadedUrl());
    }
}
