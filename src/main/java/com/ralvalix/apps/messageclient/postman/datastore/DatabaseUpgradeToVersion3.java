/*
 * Moves the schema from version 2 to 3 by adding the advanced settings table.
 */
package com.ralvalix.apps.messageclient.postman.datastore;

import android.database.sqlite.SQLiteDatabase;

import com.ralvalix.apps.messageclient.postman.datastore.tables.AdvancedSettingsTable;

public class DatabaseUpgradeToVersion3
{
	public static void upgrade(SQLiteDatabase database)
	{
		AdvancedSettingsTable.create(database);
	}
}
