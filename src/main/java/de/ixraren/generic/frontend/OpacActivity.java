package de.ixraren.generic.frontend;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import de.weltevan.opacclient.frontend.AccountEditActivity;
import de.weltevan.opacclient.objects.Account;
import de.ixraren.rohling.R;

/**
 * The flavor's screens: the main navigation among the sections (search, meta search, account,
 * map) in the action bar's menu, and the account switches.
 */
public abstract class OpacActivity extends de.weltevan.opacclient.frontend.OpacActivity
        implements de.weltevan.opacclient.frontend.OpacActivity.AccountSelectedListener {

    /**
     * Id of the item whose section is shown; the menu checks it when built. Before any selection
     * it is 0, and no item is checked.
     */
    protected int selectedItemId;

    /**
     * The section of a navigation item, or null when there is none.
     */
    protected Fragment createSection(int menuItemId) {
        // No sections here; subclasses map their navigation items.
        return null;
    }

    /**
     * Shows the section of a navigation item.
     */
    public void selectItemById(int menuItemId) {
        Fragment section = createSection(menuItemId);
        if (section != null) {
            // replace drops the previous section from content_frame.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, section)
                    .commit();
            selectedItemId = menuItemId;
            // Rebuilds the menu so that onCreateOptionsMenu checks the new item.
            invalidateOptionsMenu();
        }
    }

    /**
     * Marks the shown section's item again.
     */
    public void fixNavigationSelection() {
        invalidateOptionsMenu();
    }

    /**
     * Back to the search form of the selected library.
     */
    public void goToSearchFragment() {
        selectItemById(R.id.nav_search);
    }

    public void setCheckedMetaSearchFragment() {
        // Only marks the meta search item; the shown section is not changed.
        selectedItemId = R.id.nav_meta_search;
        invalidateOptionsMenu();
    }

    /**
     * Opens the account editor; newAccount tells it that the account was just made.
     */
    public void startAccountEditActivityFor(long accountId, boolean newAccount) {
        Intent intent = new Intent(this, AccountEditActivity.class);
        intent.putExtra(AccountEditActivity.EXTRA_ACCOUNT_ID, accountId);
        intent.putExtra(AccountEditActivity.EXTRA_NEW_ACCOUNT, newAccount);
        startActivity(intent);
    }

    @Override
    public void accountSelected(Account account) {
        app.setAccount(account.getId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.navigation, menu);
        MenuItem selected = menu.findItem(selectedItemId);
        if (selected != null) {
            selected.setChecked(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nav_accounts) {
            app.openAccountList(this);
            return true;
        } else if (item.getItemId() == R.id.nav_settings) {
            app.toPrefs(this);
            return true;
        } else if (item.getGroupId() == R.id.nav_sections) {
            // Any other item of the nav_sections group is a section, selected by its item id.
            selectItemById(item.getItemId());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
