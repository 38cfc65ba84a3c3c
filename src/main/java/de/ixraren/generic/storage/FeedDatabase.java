/*
 * Creates and opens feed.db at schema version 1, with one entries table whose columns other than
 * id, date included, are text.
 */
package de.ixraren.generic.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library news that FeedContentProvider serves: table "entries".
 */
public class FeedDatabase extends SQLiteOpenHelper {

    public FeedDatabase(Context context) {
        super(context, "feed.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; onUpgrade does nothing, so this is
        // the only place the table is made.
        db.execSQL("CREATE TABLE entries (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
                + "text TEXT, url TEXT, date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
