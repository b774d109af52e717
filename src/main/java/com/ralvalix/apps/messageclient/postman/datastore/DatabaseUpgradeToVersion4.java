/*
 * Moves the schema from version 3 to 4 by adding the application rater table.
 */
package com.ralvalix.apps.messageclient.postman.datastore;

import android.database.sqlite.SQLiteDatabase;

import com.ralvalix.apps.messageclient.postman.datastore.tables.ApplicationRaterTable;

public class DatabaseUpgradeToVersion4
{
	public static void upgrade(SQLiteDatabase database)
	{
		ApplicationRaterTable.create(database);
	}
}
