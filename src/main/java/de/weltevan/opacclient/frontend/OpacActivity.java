package de.weltevan.opacclient.frontend;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.weltevan.opacclient.OpacClient;
import de.weltevan.opacclient.objects.Account;

/**
 * Base of the app's screens: shows getContentView() and holds the app.
 */
public abstract class OpacActivity extends AppCompatActivity {

    /**
     * Told when the user picks another account.
     */
    public interface AccountSelectedListener {
        void accountSelected(Account account);
    }

    protected OpacClient app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Works only while the application class is OpacClient.
        app = (OpacClient) getApplication();
        // Done here so that subclasses can look up their views right after super.onCreate().
        setContentView(getContentView());
    }

    protected abstract int getContentView();
}
