/*
 * Tests the library configuration update, both run directly through the app's update handler and
 * run through LibraryConfigUpdateService. The fields share one app, preference store and bibs
 * folder within each test. The tests check the stored version and times, the written and removed
 * files, and the number that updateConfig returns. For example, 2 means the two configuration
 * files found in bibs after a full update.
 */
package de.ixraren.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import de.weltevan.opacclient.objects.Library;
import de.weltevan.opacclient.storage.PreferenceDataSource;
import de.weltevan.opacclient.storage.SearchFieldDataSource;
import de.weltevan.opacclient.webservice.LibraryConfigUpdateService;
import de.weltevan.opacclient.webservice.LibraryConfigUpdateService.FolderOutput;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/**
 * The library configuration update through the app's service, against the stand-in's config
 * web service.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigUpdateTest {

    private final OpacClient app = (OpacClient) RuntimeEnvironment.getApplication();
    private final PreferenceDataSource preferences = new PreferenceDataSource(app);
    private final File bibs = new File(app.getFilesDir(), "bibs");

    @Before
    public void setUp() throws Exception {
        AppTests.reset();
        StandIn.start();
    }

    /**
     * Runs the same call the service makes, but on the test thread, so its return value and
     * exceptions reach the test.
     */
    private int update(String url) throws Exception {
        return app.getUpdateHandler().updateConfig(LibraryConfigUpdateService.createWebService(
                url), preferences, new FolderOutput(bibs), new SearchFieldDataSource(app));
    }

    @Test
    public void updateWritesChangedLibrariesAndAsksOnlyForNewerOnes() throws Exception {
        // Saved search fields for Ketsch must be gone after the update (see hasSearchFields
        // below).
        new SearchFieldDataSource(app).saveSearchFields("Ketsch", List.of());
        // Robolectric only records the start of LibraryConfigUpdateService, so the service is run
        // by hand next.
        assertEquals(LibraryConfigUpdateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Calls onStartCommand with flags 0 and startId 1. Because AppTests.reset runs io work in
        // place, the update has finished when this returns.
        Robolectric.buildService(LibraryConfigUpdateService.class).create().startCommand(0, 1);

        // 245 is the version stored by the update. The time of the try comes from the service's
        // doFinally.
        assertEquals(245, preferences.getLastLibraryConfigUpdateVersion());
        assertTrue(preferences.getLastLibraryConfigUpdateTry() > 0);
        assertTrue(preferences.getLastLibraryConfigUpdate().getYear() >= 2026);
        assertFalse(new SearchFieldDataSource(app).hasSearchFields("Ketsch"));
        List<Library> libraries = app.getLibraries(null);
        assertEquals(7, libraries.size());
        assertEquals("Gemeindebibliothek Ketsch", app.getLibrary("Ketsch").getDisplayName());
        assertEquals("Stadtbibliothek Hockenheim", app.getLibrary("Hockenheim").getDisplayName());

        // A second call asks only for configurations newer than the stored time and gets none, so
        // 0.
        assertEquals(0, update(LibraryConfigUpdateService.WEB_SERVICE_URL));
    }

    @Test
    public void failingAnswerLeavesTheFiles() throws Exception {
        update(LibraryConfigUpdateService.WEB_SERVICE_URL);
        IOException e = assertThrows(IOException.class,
                () -> update("http://config.opac.example/kaputt/"));
        assertEquals("404", e.getMessage());
        assertEquals(2, bibs.list().length);
    }

    @Test
    public void anotherVersionClearsOldFilesAndStartsFromTheBundledTime() throws Exception {
        bibs.mkdirs();
        Files.writeString(new File(bibs, "Alt.json").toPath(), "{}");
        // Version 244 differs from the stored 245, so the folder is cleared and the stored time is
        // ignored. That still gives 2 even though the last update is set to now.
        preferences.setLastLibraryConfigUpdateVersion(244);
        preferences.setLastLibraryConfigUpdate(org.joda.time.DateTime.now());
        assertEquals(2, update(LibraryConfigUpdateService.WEB_SERVICE_URL));
        assertFalse(new File(bibs, "Alt.json").exists());
    }
}
