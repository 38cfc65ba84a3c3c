/*
 * Exposes an "events" database table through Android's ContentProvider interface. Each operation
 * first sorts the URI with getTypeMime into the whole table (path "event") or one row (path
 * "event/<id>"). The one-row case becomes an "id = ?" selection using the URI's trailing number.
 * Changes that touch rows notify observers of the URI, and query cursors watch that same URI. The
 * CalendarDatabase helper is created in onCreate, which the platform runs before the other
 * provider methods.
 */
package de.ixraren.generic.storage;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

public class CalendarContentProvider extends ContentProvider {

    public static final String EVENT_TYPE = "event";

    /**
     * EVENT_URI is built on this authority, and getTypeMime checks incoming URIs against it.
     */
    public static final String AUTHORITY = "de.ixraren.reutlingen.calendarprovider";
    public static final String BASE_URI = "content://" + AUTHORITY + "/";

    public static final Uri EVENT_URI = Uri.parse(BASE_URI + EVENT_TYPE);
    private static final String MIME_PREFIX = "vnd.android.cursor.";
    /**
     * Both MIME strings are "vnd.android.cursor.dir" or "vnd.android.cursor.item" followed by this
     * suffix.
     */
    private static final String EVENT_MIME_POSTFIX = "/vnd.de.opacapp.type" + EVENT_TYPE;
    private static final String EVENT_DIR_MIME = MIME_PREFIX + "dir" + EVENT_MIME_POSTFIX;
    private static final String EVENT_ITEM_MIME = MIME_PREFIX + "item" + EVENT_MIME_POSTFIX;
    private CalendarDatabase database;


    /**
     * Returns null for a foreign authority, an empty path, a table other than "event", or more
     * than two segments. Example: ".../event" gives EVENT_DIR, ".../event/42" gives EVENT_ITEM,
     * and ".../event/42/x" gives null. The second segment is not checked here.
     */
    private static Mime getTypeMime(Uri uri) {
        CalendarContentProvider.Mime type;

        // Accepts this provider's authority or any authority starting with "de.ixraren.".
        if (!AUTHORITY.equals(uri.getAuthority()) && !uri.getAuthority().startsWith("de.ixraren.")) {
            return null;
        }

        final List<String> segments = uri.getPathSegments();

        // We can not work with root URIs
        if (segments == null || segments.size() == 0) {
            return null;
        }

        final int SEGMENT_TYPE = 0;
        String tableName = segments.get(SEGMENT_TYPE);
        boolean isItem;

        // Check if we handle this type
        if (EVENT_TYPE.equals(tableName)) {
            // The item type is set first, and the return swaps in EVENT_DIR when there is only one
            // segment.
            type = Mime.EVENT_ITEM;
        } else {
            return null;
        }

        switch (segments.size()) {

            // Directory
            case 1:
                isItem = false;
                break;

            // Single item
            case 2:
                isItem = true;
                break;

            default:
                return null;
        }

        return isItem ? type : Mime.EVENT_DIR;
    }

    private long insertIntoDatabase(String table, ContentValues values) {
        // insertOrThrow throws an SQLException when the insert fails instead of returning -1, so
        // insert never builds a URI from a failed id.
        return database.getWritableDatabase().insertOrThrow(table, null, values);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deletedRows = 0;
        Mime mime = getTypeMime(uri);
        if (mime == null) {
            return 0;
        }
        switch (mime) {
            case EVENT_DIR: {
                // The caller's selection is passed through, and a null selection deletes every row
                // in the table.
                deletedRows = deleteInDatabase("events", selection, selectionArgs);
                break;
            }

            case EVENT_ITEM: {
                // The caller's selection is ignored, and only the row whose id matches the URI is
                // deleted.
                deletedRows = deleteInDatabase("events", "id = ?", selectionForUri(uri));
                break;
            }

        }

        // Observers are notified only when rows actually changed.
        if (deletedRows > 0) {
            notifyUri(uri);
        }
        return deletedRows;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri toBeReturned = null;
        Mime mime = getTypeMime(uri);
        if (mime == null) {
            return null;
        }
        // Only a table URI accepts inserts. An item URI returns null and sends no notification.
        switch (mime) {
            case EVENT_DIR: {
                long id = insertIntoDatabase("events", values);
                // Example: a new row id 7 gives ".../event/7".
                toBeReturned = ContentUris.withAppendedId(EVENT_URI, id);
                // Observers of the table URI always hear of the insert, and the request URI is
                // notified below as well.
                notifyUri(EVENT_URI);
                break;
            }
        }

        if (toBeReturned != null) {
            notifyUri(uri);
        }
        return toBeReturned;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        Mime mime = getTypeMime(uri);
        if (mime == null) {
            return null;
        }
        switch (mime) {
            case EVENT_DIR:
                cursor = queryDatabase("events", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case EVENT_ITEM:
                cursor = queryDatabase("events", projection, "id = ?", selectionForUri(uri), null, null, sortOrder);
                break;

            default:
                return null;
        }

        // Registering the request URI lets the cursor learn of later notifyChange calls made for
        // it by delete, insert and update.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updatedRows = 0;
        Mime mime = getTypeMime(uri);
        if (mime == null) {
            return 0;
        }
        switch (mime) {
            case EVENT_DIR: {
                updatedRows = updateInDatabase("events", values, selection, selectionArgs);
                break;
            }

            case EVENT_ITEM: {
                // The update matches only the URI's id, and the caller's selection is ignored.
                updatedRows = updateInDatabase("events", values, "id = ?", selectionForUri(uri));
                break;
            }

        }

        if (updatedRows > 0) {
            notifyUri(uri);
        }
        return updatedRows;
    }

    private int deleteInDatabase(String table, String selection, String[] args) {
        return database.getWritableDatabase().delete(table, selection, args);
    }

    private void notifyUri(Uri uri) {
        final ContentResolver contentResolver = getContext().getContentResolver();
        contentResolver.notifyChange(uri, null);
    }

    private Cursor queryDatabase(String table, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder) {
        return database.getReadableDatabase().query(table, projection, selection, selectionArgs, groupBy, having, sortOrder);
    }

    private String[] selectionForUri(Uri uri) {
        // Example: ".../event/42" becomes {"42"} for the "id = ?" placeholder.
        return new String[]{String.valueOf(ContentUris.parseId(uri))};
    }

    private int updateInDatabase(String table, ContentValues values, String selection, String[] args) {
        return database.getWritableDatabase().update(table, values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        Mime mime = getTypeMime(uri);
        if (mime == null) {
            return null;
        }
        switch (mime) {

            case EVENT_DIR:
                return EVENT_DIR_MIME;

            case EVENT_ITEM:
                return EVENT_ITEM_MIME;

            default:
                return null;
        }
    }

    @Override
    public boolean onCreate() {
        database = new CalendarDatabase(getContext());
        // Returning true reports that the provider loaded.
        return true;
    }

    /**
     * The two URI shapes this provider serves: one row, or the whole table.
     */
    private enum Mime {

        EVENT_ITEM,
        EVENT_DIR;

    }
}
