/*
 * Creates and opens calendar.db at schema version 1, with a single events table whose columns
 * other than id, dates included, hold text.
 */
package de.ixraren.generic.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library events that CalendarContentProvider serves: table "events".
 */
public class CalendarDatabase extends SQLiteOpenHelper {

    public CalendarDatabase(Context context) {
        super(context, "calendar.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet; ids come from AUTOINCREMENT.
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, "
                + "description TEXT, start TEXT, end TEXT, location TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
