/*
 * Creates a key/value settings table with two required text columns and seeds it with one row. The
 * create method must run on a database that does not yet have this table: it builds the table
 * first and then inserts the spam filter level key paired with HIGH, so later reads find that key
 * present.
 */
package com.ralvalix.apps.messageclient.postman.datastore.tables;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ralvalix.apps.messageclient.postman.SpamFilterLevel;

public class AdvancedSettingsTable {

    public static final String TABLE_NAME = "advanced_settings";

    public static final String NAME = "name";
    public static final String VALUE = "value";


    public  static final String SPAM_FILTER_LEVEL_KEY = "spam_filter_level";

    public static void create(SQLiteDatabase db) {
        createTable(db);
        initializeWithDefaultValues(db);
    }

    private static void initializeWithDefaultValues(SQLiteDatabase db) {
        ContentValues cv = new ContentValues(2);

        // The level is stored as the enum's toString text, so whoever reads it back must parse
        // that same text form.
        String defaultSpamLevel = SpamFilterLevel.HIGH.toString();
        cv.put(NAME, SPAM_FILTER_LEVEL_KEY);
        cv.put(VALUE, defaultSpamLevel);

        //code to insert the values
        db.insert(TABLE_NAME, null, cv);
    }

    private static void createTable(SQLiteDatabase db) {
        final String createQuery =
                "CREATE TABLE " + TABLE_NAME + "(" +
                        NAME + " TEXT NOT NULL," +
                        VALUE + " TEXT NOT NULL" +
                        ");";

        db.execSQL(createQuery);
    }
}
