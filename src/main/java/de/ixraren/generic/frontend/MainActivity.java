/*
 * Hosts the sections of the selected library. onCreate makes sure an account exists and otherwise
 * hands over to the library chooser and finishes. createSection maps navigation ids to fragments
 * for OpacActivity's selectItemById. onResume titles the action bar with the library's display
 * name.
 */
package de.ixraren.generic.frontend;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.weltevan.opacclient.frontend.SearchFragment;
import de.weltevan.opacclient.objects.Library;
import de.ixraren.generic.metaSearch.frontend.chooseLibraryList.ChooseLibraryListActivity;
import de.ixraren.generic.metaSearch.frontend.metaSearchForm.MetaSearchFormFragment;
import de.ixraren.rohling.R;

/**
 * The main screen: the sections of the selected account's library. Without an account the
 * library list opens instead.
 */
public class MainActivity extends OpacActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // addFirstAccount may create an account; the second check opens the chooser only if it did
        // not.
        if (app.getAccount() == null) {
            app.addFirstAccount(this);
        }
        if (app.getAccount() == null) {
            startActivity(new Intent(this, ChooseLibraryListActivity.class));
            finish();
        } else if (savedInstanceState == null) {
            selectItemById(R.id.nav_search);
        }
    }

    @Override
    protected Fragment createSection(int menuItemId) {
        if (menuItemId == R.id.nav_search) {
            return new SearchFragment();
        } else if (menuItemId == R.id.nav_account) {
            return new AccountFragment();
        } else if (menuItemId == R.id.nav_meta_search) {
            return new MetaSearchFormFragment();
        } else if (menuItemId == R.id.nav_map) {
            return new MapFragment();
        }
        // Any other id gives null, which selectItemById ignores, so unknown items change nothing.
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on each resume because the account, and so the library, may have been switched on
        // another screen.
        Library library = app.getLibrary();
        if (library != null) {
            getSupportActionBar().setTitle(library.getDisplayName());
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_main;
    }
}
