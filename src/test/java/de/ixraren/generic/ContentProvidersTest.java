/*
 * Tests the app's calendar and feed content providers through the ContentResolver. One helper runs
 * a full cycle on a table: it inserts two rows, queries all of them, updates and reads one by its
 * item URI, checks both MIME types, and then deletes by item and by table. URIs with another
 * table, the root path or extra path segments must be refused with null or 0 by every operation.
 */
package de.ixraren.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The calendar and feed providers through the app's ContentResolver and OpacClient's URIs.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentProvidersTest {

    private final OpacClient app = (OpacClient) RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    private static ContentValues title(String title) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        return values;
    }

    /**
     * The table starts empty in each test's fresh app, so rows are numbered from 1. The second
     * insert therefore returns table/2 and first is table/1.
     */
    private void insertQueryUpdateDelete(Uri table, String type) {
        Uri first = resolver.insert(table, title("Lesung"));
        Uri second = resolver.insert(table, title("Flohmarkt"));
        assertEquals(table + "/2", second.toString());
        // try-with-resources closes each cursor before the next call.
        try (Cursor all = resolver.query(table, null, null, null, "title")) {
            assertEquals(2, all.getCount());
        }
        assertEquals(1, resolver.update(first, title("Autorenlesung"), null, null));
        try (Cursor one = resolver.query(first, new String[]{"title"}, null, null, null)) {
            one.moveToFirst();
            assertEquals("Autorenlesung", one.getString(0));
        }
        // The directory type is for the table URI and the item type is for a URI with a row id;
        // type is "event" or "feed".
        assertEquals("vnd.android.cursor.dir/vnd.de.opacapp.type" + type, resolver.getType(table));
        assertEquals("vnd.android.cursor.item/vnd.de.opacapp.type" + type,
                resolver.getType(first));
        assertEquals(1, resolver.delete(second, null, null));
        // Deleting on the table URI with no selection removes the one remaining row.
        assertEquals(1, resolver.delete(table, null, null));
        try (Cursor none = resolver.query(table, null, null, null, null)) {
            assertEquals(0, none.getCount());
        }
    }

    @Test
    public void calendarEvents() {
        insertQueryUpdateDelete(app.getCalendarProviderEventUri(), "event");
    }

    @Test
    public void feedEntries() {
        insertQueryUpdateDelete(app.getFeedProviderFeedUri(), "feed");
    }

    @Test
    public void otherTablesRootAndDeeperPathsAreRefused() {
        // Covers a feed path under the calendar authority, the feed authority with no path, and a
        // path with a segment after the row id.
        for (Uri uri : new Uri[]{Uri.parse("content://de.ixraren.reutlingen.calendarprovider/feed"),
                Uri.parse("content://de.ixraren.reutlingen.feedprovider/"),
                Uri.withAppendedPath(app.getCalendarProviderEventUri(), "1/x")}) {
            assertNull(resolver.insert(uri, title("x")));
            assertNull(resolver.query(uri, null, null, null, null));
            assertEquals(0, resolver.update(uri, title("x"), null, null));
            assertEquals(0, resolver.delete(uri, null, null));
            assertNull(resolver.getType(uri));
        }
    }
}
