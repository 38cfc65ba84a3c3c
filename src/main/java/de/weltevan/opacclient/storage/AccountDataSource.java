/*
 * Stores accounts as rows of one SQLite table and turns rows back into Account objects. Every
 * write builds its columns through values, and every read goes through query, which makes one
 * Account per row. The helper creates the table the first time the database is opened. Row ids are
 * assigned by SQLite, and update, remove and getAccount all match on them.
 */
package de.weltevan.opacclient.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.weltevan.opacclient.objects.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's accounts, kept in the app's SQLite database "accounts.db".
 */
public class AccountDataSource {

    private static final String TABLE = "accounts";
    private final SQLiteOpenHelper helper;

    public AccountDataSource(Context context) {
        // Version 1 of the database; the helper calls onCreate only when the file has no tables
        // yet.
        helper = new SQLiteOpenHelper(context, "accounts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT keeps ids rising, so a removed account's id is never given to a
                // new one. The NOT NULL library column makes an insert fail for an account without
                // a library.
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "library TEXT NOT NULL, label TEXT, name TEXT, password TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The id is left out, so an insert gets a fresh id from SQLite and an update keeps the row's
     * id.
     */
    private static ContentValues values(Account account) {
        ContentValues values = new ContentValues();
        values.put("library", account.getLibrary());
        values.put("label", account.getLabel());
        values.put("name", account.getName());
        values.put("password", account.getPassword());
        return values;
    }

    /**
     * Stores a new account and returns its id.
     */
    public long addAccount(Account account) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the row could not be inserted,
        // for instance when the library is null.
        return helper.getWritableDatabase().insert(TABLE, null, values(account));
    }

    public void update(Account account) {
        // Matches on the account's id, so an account whose id has no row changes nothing.
        helper.getWritableDatabase().update(TABLE, values(account), "id = ?",
                new String[]{String.valueOf(account.getId())});
    }

    public void remove(Account account) {
        helper.getWritableDatabase().delete(TABLE, "id = ?",
                new String[]{String.valueOf(account.getId())});
    }

    /**
     * The account of this id, or null.
     */
    public Account getAccount(long id) {
        List<Account> accounts = query("id = ?", new String[]{String.valueOf(id)});
        // Ids are unique, so at most one row comes back.
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    public List<Account> getAllAccounts() {
        return query(null, null);
    }

    private List<Account> query(String selection, String[] args) {
        List<Account> accounts = new ArrayList<>();
        // The columns are listed in the order the reads below index them, 0 to 4. Rows are sorted
        // by id, so accounts come back in the order they were added. The try block closes the
        // cursor even when a read throws.
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE,
                new String[]{"id", "library", "label", "name", "password"}, selection, args,
                null, null, "id")) {
            while (cursor.moveToNext()) {
                Account account = new Account();
                account.setId(cursor.getLong(0));
                account.setLibrary(cursor.getString(1));
                account.setLabel(cursor.getString(2));
                account.setName(cursor.getString(3));
                account.setPassword(cursor.getString(4));
                accounts.add(account);
            }
        }
        return accounts;
    }
}
