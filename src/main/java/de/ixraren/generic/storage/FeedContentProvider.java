/*
 * Exposes an "entries" database table through Android's ContentProvider interface. getTypeMime
 * sorts each URI into the whole table (path "feed") or a single row (path "feed/<id>"). delete,
 * insert, query, update and getType branch on that result. Row URIs become an "id = ?" selection
 * built from the URI's trailing number. Writes that change rows notify the URI's observers, and
 * query cursors watch the requested URI so they see those changes. onCreate creates the
 * FeedDatabase helper, and the platform calls it before the other provider methods.
 */
package de.ixraren.generic.storage;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

public class FeedContentProvider extends ContentProvider {

    public static final String FEED_TYPE = "feed";

    /**
     * FEED_URI is built on this authority, and getTypeMime checks incoming URIs against it.
     */
    public static final String AUTHORITY = "de.ixraren.reutlingen.feedprovider";
    public static final String BASE_URI = "content://" + AUTHORITY + "/";

    public static final Uri FEED_URI = Uri.parse(BASE_URI + FEED_TYPE);
    private static final String MIME_PREFIX = "vnd.android.cursor.";
    /**
     * Each MIME type is the "vnd.android.cursor." prefix, then "dir" or "item", then this suffix.
     */
    private static final String FEED_MIME_POSTFIX = "/vnd.de.opacapp.type" + FEED_TYPE;
    private static final String FEED_DIR_MIME = MIME_PREFIX + "dir" + FEED_MIME_POSTFIX;
    private static final String FEED_ITEM_MIME = MIME_PREFIX + "item" + FEED_MIME_POSTFIX;
    private FeedDatabase database;


    /**
     * Returns null for a foreign authority, no path, a first segment other than "feed", or three
     * or more segments. Example: ".../feed" gives FEED_DIR, ".../feed/5" gives FEED_ITEM, and
     * ".../feed/5/y" gives null. The id segment is not checked to be numeric here.
     */
    private static Mime getTypeMime(Uri uri) {
        FeedContentProvider.Mime type;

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
        if (FEED_TYPE.equals(tableName)) {
            // The item type is set first, and the return swaps in FEED_DIR when only the table
            // segment is present.
            type = Mime.FEED_ITEM;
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

        return isItem ? type : Mime.FEED_DIR;
    }

    private long insertIntoDatabase(String table, ContentValues values) {
        // insertOrThrow throws an SQLException when the insert fails rather than returning -1, so
        // a failed insert never produces a row URI.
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
            case FEED_DIR: {
                // The caller's selection and arguments are passed through unchanged, and a null
                // selection removes all rows.
                deletedRows = deleteInDatabase("entries", selection, selectionArgs);
                break;
            }

            case FEED_ITEM: {
                // For a row URI the caller's selection is replaced by the id taken from the URI.
                deletedRows = deleteInDatabase("entries", "id = ?", selectionForUri(uri));
                break;
            }

        }

        // No notification is sent when nothing was deleted.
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
        // Only the table URI supports inserts. A row URI yields null and no notification.
        switch (mime) {
            case FEED_DIR: {
                long id = insertIntoDatabase("entries", values);
                // Example: inserted row id 12 gives ".../feed/12".
                toBeReturned = ContentUris.withAppendedId(FEED_URI, id);
                // The table URI is always notified, and the request URI is notified again below.
                notifyUri(FEED_URI);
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
            case FEED_DIR:
                cursor = queryDatabase("entries", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case FEED_ITEM:
                cursor = queryDatabase("entries", projection, "id = ?", selectionForUri(uri), null, null, sortOrder);
                break;

            default:
                return null;
        }

        // The cursor is told about later changes notified on the requested URI by delete, insert
        // and update.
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
            case FEED_DIR: {
                updatedRows = updateInDatabase("entries", values, selection, selectionArgs);
                break;
            }

            case FEED_ITEM: {
                // Single-row updates match on id alone, and any caller selection is dropped.
                updatedRows = updateInDatabase("entries", values, "id = ?", selectionForUri(uri));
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
        // Example: ".../feed/5" yields {"5"} to fill the "id = ?" placeholder.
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

            case FEED_DIR:
                return FEED_DIR_MIME;

            case FEED_ITEM:
                return FEED_ITEM_MIME;

            default:
                return null;
        }
    }

    @Override
    public boolean onCreate() {
        database = new FeedDatabase(getContext());
        // Returning true tells the platform the provider started.
        return true;
    }

    /**
     * The two URI shapes this provider serves: one row, or the whole table.
     */
    private enum Mime {

        FEED_ITEM,
        FEED_DIR;

    }
}
