/*
 * Defines the received messages table: an autoincrementing message id, a required sender, an
 * optional body, a read flag that defaults to 0, a required time and a required folder id. The
 * folder id is declared as a foreign key into the folders table. The public initializeTable entry
 * point only delegates to the private create.
 */
package com.ralvalix.apps.messageclient.postman.datastore.tables;

import android.database.sqlite.SQLiteDatabase;

public class ReceivedMessagesTable {

    public static final String TABLE_NAME = "received_messages";

    public static final String MESSAGE_ID = "message_id";
    public static final String SENDER = "sender";
    public static final String BODY = "body";

    public static final String READ = "read";

    public static final String FOLDER_ID = "folder_id";

    public static final String TIME = "time";


    public static void initializeTable(SQLiteDatabase db) {
        create(db);
    }

    private static void create(SQLiteDatabase db) {
        // AUTOINCREMENT stops SQLite from reusing the ids of deleted rows, which a plain INTEGER
        // PRIMARY KEY may do.
        final String queryString = "CREATE TABLE " + TABLE_NAME + "(" +
                MESSAGE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                SENDER + " TEXT NOT NULL," +
                BODY + " TEXT," +
                READ + " BOOLEAN DEFAULT 0," +
                TIME + " INTEGER NOT NULL ," +
                FOLDER_ID + " INTEGER NOT NULL ," +
                //Foreign key to connect this table with folders table
                "FOREIGN KEY(" + FOLDER_ID + ") REFERENCES " + FoldersTable.TABLE_NAME + "(" + FoldersTable.FOLDER_ID + ")" +
                ");";

        db.execSQL(queryString);
    }

}
