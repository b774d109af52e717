/*
 * Creates the folders table, with an integer primary key id and a required name, and then inserts
 * the Spam folder. The table is empty at that moment and folder_id is an INTEGER PRIMARY KEY, so
 * SQLite gives that first row id 1, which received messages can point to through their folder_id.
 */
package com.ralvalix.apps.messageclient.postman.datastore.tables;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class FoldersTable {

    public static final String TABLE_NAME = "folders";

    public static final String FOLDER_ID = "folder_id";
    public static final String FOLDER_NAME = "folder_name";

    public static void create(SQLiteDatabase db) {
        final String createTable =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        FOLDER_ID + " INTEGER PRIMARY KEY," +
                        FOLDER_NAME + " TEXT NOT NULL" +
                        ");";

        db.execSQL(createTable);

        //build up the default folder values for the user
        insertDefaultValuesForFoldersTable(db);
    }

    private static void insertDefaultValuesForFoldersTable(SQLiteDatabase db) {
        //Building up the default folder list

        //Spam -> Folder ID = 1
        ContentValues cv = new ContentValues(1);
        cv.put(FOLDER_NAME, "Spam");

        // FOLDER_NAME is the null-column hack, which takes effect only if the values were empty.
        db.insert(TABLE_NAME, FOLDER_NAME, cv);
    }
}
