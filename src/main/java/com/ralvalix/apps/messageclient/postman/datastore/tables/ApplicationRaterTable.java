/*
 * Creates a one-row table that records whether the app was rated and a last-modified time, then
 * seeds it with a not-rated row. The insert runs right after the CREATE, so the single row exists
 * as soon as the table does.
 */
package com.ralvalix.apps.messageclient.postman.datastore.tables;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class ApplicationRaterTable {

    public static final String TABLE_NAME = "application_rater";

    public static final String RATED = "rated";
    public static final String LAST_MODIFIED_TIME = "last_modified_time";


    public static void create(SQLiteDatabase db) {
        //create the table
        final String createTableQuery =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        RATED + " BOOLEAN DEFAULT 0," +
                        LAST_MODIFIED_TIME + " INTEGER NOT NULL" +
                        ");";

        db.execSQL(createTableQuery);

        //insert default value of not rated
        insertDefaultValuesForAppRaterTable(db);
    }

    private static void insertDefaultValuesForAppRaterTable(SQLiteDatabase db) {
        ContentValues values = new ContentValues(2);
        values.put(RATED, false);
        values.put(LAST_MODIFIED_TIME, 1314872794L);

        // RATED is passed as the null-column hack, which SQLiteDatabase.insert uses only when the
        // values are empty; here both columns are set.
        db.insert(TABLE_NAME,
                RATED,
                values);
    }
}
