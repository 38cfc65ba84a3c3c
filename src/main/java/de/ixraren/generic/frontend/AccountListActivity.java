/*
 * Lists every stored account as "label – library name" and switches to one on tap. onResume
 * reloads the accounts each time the screen comes back, so an account added through the library
 * chooser appears. The click listener set in onCreate reads the same accounts field by position,
 * which keeps taps and rows in step. Choosing records the account through accountSelected, brings
 * the main activity to the top and finishes this screen.
 */
package de.ixraren.generic.frontend;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.storage.AccountDataSource;
import de.ixraren.generic.metaSearch.common.helper.FlavorManager;
import de.ixraren.generic.metaSearch.frontend.chooseLibraryList.ChooseLibraryListActivity;
import de.ixraren.rohling.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts with their libraries: tapping one selects it and opens the main screen; "add"
 * lets the user choose the library of another account.
 */
public class AccountListActivity extends OpacActivity {

    /**
     * Filled in onResume, which runs after onCreate and before any tap, so it is set when a row is
     * clicked. Its indices match the adapter rows.
     */
    private List<Account> accounts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = findViewById(R.id.list);
        list.setOnItemClickListener((parent, view, position, id) -> {
            accountSelected(accounts.get(position));
            // CLEAR_TOP closes any activities above an existing main activity in the task, so the
            // main screen comes back showing the newly selected account.
            startActivity(new Intent(this, app.getMainActivity())
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume rather than once, so accounts created or removed on other
        // screens are reflected.
        accounts = new AccountDataSource(this).getAllAccounts();
        List<String> rows = new ArrayList<>();
        for (Account account : accounts) {
            // getLibraryNameForIdent falls back to the ident itself for a library outside this
            // build's group, so every row has a name part.
            rows.add(account.getLabel() + " – "
                    + FlavorManager.get().getLibraryNameForIdent(account.getLibrary()));
        }
        ((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // super is not called, so this screen shows only the add action in the action bar, not the
        // navigation menu of OpacActivity.
        menu.add(Menu.NONE, R.id.action_add_account, Menu.NONE, R.string.add_account)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_account) {
            startActivity(new Intent(this, ChooseLibraryListActivity.class).putExtra(
                    ChooseLibraryListActivity.REQUEST_CODE_KEY,
                    ChooseLibraryListActivity.RequestCode.CREATE_ADDITIONAL_ACCOUNT));
            return true;
        }
        // Any other item goes to the base class handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_account_list;
    }
}
