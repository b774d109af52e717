/*
 * Creates a table with a single required text column of senders; it has no unique constraint, so
 * the same sender can be inserted more than once.
 */
package com.ralvalix.apps.messageclient.postman.datastore.tables;

import android.database.sqlite.SQLiteDatabase;

public class TrustedSendersTable {

    public static final String TABLE_NAME = "trusted_senders";

    public static final String SENDER = "sender";

    public static void create(SQLiteDatabase db) {
        final String queryString = "CREATE TABLE " + TABLE_NAME + "(" +
                SENDER + " TEXT NOT NULL" +
                ");";

        db.execSQL(queryString);
    }
    
}
