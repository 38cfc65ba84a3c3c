/*
 * Loads one stored account by the id passed in the intent and shows its label, card number and
 * password in three fields. The save button writes the edited values back through
 * AccountDataSource and closes the screen.
 */
package de.weltevan.opacclient.frontend;

import android.os.Bundle;
import android.widget.EditText;

import de.weltevan.opacclient.objects.Account;
import de.weltevan.opacclient.storage.AccountDataSource;
import de.ixraren.rohling.R;

/**
 * Edits the label, card number and password of one account and saves them.
 */
public class AccountEditActivity extends OpacActivity {

    public static final String EXTRA_ACCOUNT_ID = "id";
    public static final String EXTRA_NEW_ACCOUNT = "adding";
    private Account account;
    private EditText label;
    private EditText name;
    private EditText password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent without the id looks up -1. If no account comes back, the screen closes before
        // any view is touched.
        account = new AccountDataSource(this).getAccount(
                getIntent().getLongExtra(EXTRA_ACCOUNT_ID, -1));
        if (account == null) {
            finish();
            return;
        }
        label = findViewById(R.id.etLabel);
        name = findViewById(R.id.etName);
        password = findViewById(R.id.etPassword);
        label.setText(account.getLabel());
        name.setText(account.getName());
        password.setText(account.getPassword());
        findViewById(R.id.btSave).setOnClickListener(v -> save());
    }

    /**
     * Changes the same Account object loaded in onCreate, so its id is kept for update().
     */
    private void save() {
        account.setLabel(label.getText().toString());
        account.setName(name.getText().toString());
        account.setPassword(password.getText().toString());
        new AccountDataSource(this).update(account);
        finish();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_account_edit;
    }
}
