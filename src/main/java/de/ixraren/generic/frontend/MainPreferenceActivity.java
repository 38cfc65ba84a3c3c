/*
 * Shows the app settings: the activity fills its whole content with SettingsFragment, which builds
 * its screen from the preferences XML resource.
 */
package de.ixraren.generic.frontend;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import de.ixraren.rohling.R;

/**
 * The app's settings.
 */
public class MainPreferenceActivity extends AppCompatActivity {

    /**
     * The settings of res/xml/preferences.xml.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replacing into android.R.id.content needs no layout of its own. This runs on every
        // onCreate, so after recreation a fresh fragment replaces the restored one.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
