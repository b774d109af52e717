/*
 * Builds the full current schema on an empty database by creating five tables in turn. It creates
 * the tables that the version 2 to 4 upgrades add, plus folders and received messages, which those
 * upgrades leave in place.
 */
package com.ralvalix.apps.messageclient.postman.datastore;

import android.database.sqlite.SQLiteDatabase;

import com.ralvalix.apps.messageclient.postman.datastore.tables.AdvancedSettingsTable;
import com.ralvalix.apps.messageclient.postman.datastore.tables.ApplicationRaterTable;
import com.ralvalix.apps.messageclient.postman.datastore.tables.FoldersTable;
import com.ralvalix.apps.messageclient.postman.datastore.tables.ReceivedMessagesTable;
import com.ralvalix.apps.messageclient.postman.datastore.tables.TrustedSendersTable;

public class PostmanDatabaseCreator
{
	public static void create(SQLiteDatabase postmanDB)
	{
		FoldersTable.create(postmanDB);
		ReceivedMessagesTable.initializeTable(postmanDB);
		TrustedSendersTable.create(postmanDB);
		AdvancedSettingsTable.create(postmanDB);
		ApplicationRaterTable.create(postmanDB);
	}
}
