/*
 * Moves the schema from version 1 to 2: it adds the trusted senders table, then drops each table
 * of the earlier filter and action design by name.
 */
package com.ralvalix.apps.messageclient.postman.datastore;

import android.database.sqlite.SQLiteDatabase;

import com.ralvalix.apps.messageclient.postman.datastore.tables.TrustedSendersTable;

public class DatabaseUpgradeToVersion2
{
	public static void upgrade(SQLiteDatabase database)
	{
		TrustedSendersTable.create(database);
		dropAllOtherTables(database);
	}

	private static void dropAllOtherTables(SQLiteDatabase db)
	{
		dropTable("filter_log", db);

		dropTable("http_message_sender_settings", db);
		dropTable("move_to_folder_action", db);

		dropTable("filter_actions", db);

		dropTable("filter_pattern_advanced_settings", db);
		dropTable("filter_pattern", db);
		dropTable("actions", db);
		dropTable("action_type", db);

		dropTable("pattern_advanced_settings", db);
		dropTable("patterns", db);
		dropTable("filters", db);
	}

	private static void dropTable(String tableName, SQLiteDatabase db)
	{
		try
		{
			// Each drop runs alone and any exception is swallowed, so a table that is already
			// missing does not stop the other drops or the upgrade.
			db.execSQL("DROP TABLE " + tableName + ";");
		}
		catch (Exception ignored)
		{
			// Do Nothing
		}
	}
}
