/*
 * Keeps the app's SQLite data: folders, received messages, trusted senders, the spam filter level
 * and rating state. getInstance builds one shared instance. Its constructor first probes the
 * database file read-only and deletes it if that fails. It then lets SQLiteOpenHelper run onCreate
 * or onUpgrade through getWritableDatabase. Last, it opens its own read-write connection with
 * foreign keys on and stores it in a static field that every query and update method uses.
 */
package com.ralvalix.apps.messageclient.postman.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ralvalix.apps.messageclient.postman.PostmanRatingInformation;
import com.ralvalix.apps.messageclient.postman.SpamFilterLevel;
import com.ralvalix.apps.messageclient.postman.WelcomeScreenHelper;
import com.ralvalix.apps.messageclient.postman.folders.PostmanFolder;
import com.ralvalix.apps.messageclient.postman.messages.PostmanMessage;
import com.ralvalix.apps.messageclient.postman.views.folders.SpamFolderRow;
import com.ralvalix.apps.messageclient.postman.views.trustedsenders.TrustedSender;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PostmanDatastore extends SQLiteOpenHelper
{
	/**
	 * Static, so all callers share one helper and one open connection.
	 */
	private static PostmanDatastore mPostmanDataStore = null;
	private static SQLiteDatabase postmanDB = null;
	private final File databaseFile;
	public static final String DB_NAME = "postman.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each new
	 * version needs a matching step there.
	 */
	public static final int DB_VERSION = 4;

	/**
	 * The outer check skips the lock once the instance exists. The inner check stops two threads
	 * that both saw null from each building an instance.
	 */
	public static PostmanDatastore getInstance(Context applicationContext)
	{
		if (mPostmanDataStore == null)
		{
			synchronized (PostmanDatastore.class)
			{
				if (mPostmanDataStore == null)
				{
					Log.i("", "**************************DATASTORE GETTING CREATED****************");
					mPostmanDataStore = new PostmanDatastore(applicationContext);
				}
			}
		}

		return mPostmanDataStore;
	}

	private PostmanDatastore(Context applicationContext)
	{
		super(applicationContext, DB_NAME, null, DB_VERSION);
		// Used by the raw open and delete calls below, which work on the file directly rather than
		// through the helper.
		databaseFile = applicationContext.getDatabasePath(DB_NAME);
		// True when the file was missing or could not be opened and was rebuilt, which is when the
		// welcome screen flag is set.
		if (createDatabaseIfNecessary())
		{
			WelcomeScreenHelper.setAppPrefFlag(applicationContext, true);
		}
		// Opened only after the helper has created or upgraded the schema, so this connection sees
		// the current tables.
		postmanDB = openDatabase(SQLiteDatabase.OPEN_READWRITE);
	}

	private boolean createDatabaseIfNecessary()
	{
		boolean isDbCreationRequired = false;

		// In either branch, getWritableDatabase makes the helper run onCreate on an empty file or
		// onUpgrade on an older version. The connection it returns is not kept.
		if (databaseNeedsToBeReCreated())
		{
			isDbCreationRequired = true;
			deleteDatabase();
			getWritableDatabase();
		}
		else
		{
			getWritableDatabase();
		}
		return isDbCreationRequired;
	}

	/**
	 * Returns true when the read-only open throws, as for a missing or unreadable file. Returns
	 * false once the open succeeds and the probe is closed.
	 */
	private boolean databaseNeedsToBeReCreated()
	{
		boolean databaseNeedsToBeReCreated = true;
		SQLiteDatabase database = null;

		try
		{
			database = openDatabase(SQLiteDatabase.OPEN_READONLY);
		}
		catch (SQLiteException sqlException)
		{
			return databaseNeedsToBeReCreated;
		}

		if (database != null)
		{
			database.close();
		}

		if (database != null)
		{
			databaseNeedsToBeReCreated = false;
		}

		return databaseNeedsToBeReCreated;
	}

	private SQLiteDatabase openDatabase(int openType)
	{
		SQLiteDatabase database = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, openType);
		if (openType == SQLiteDatabase.OPEN_READWRITE)
		{
			setForeignKeyConstraint(database, true);
		}

		return database;
	}

	private void setForeignKeyConstraint(SQLiteDatabase database, boolean enable)
	{
		if (enable)
		{
			database.execSQL("PRAGMA foreign_keys=ON;");
		}
		else
		{
			database.execSQL("PRAGMA foreign_keys=OFF;");
		}
	}

	private void deleteDatabase()
	{
		databaseFile.delete();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// SQLite turns on foreign key enforcement per connection, so the helper's connection gets
		// it here as well as in openDatabase.
		setForeignKeyConstraint(db, true);
		PostmanDatabaseCreator.create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// The steps chain with no else: a version 1 database runs all three, 2 runs the last two,
		// 3 only the last. For example, oldVersion 2 fails the first test and passes both 2 <= 2
		// and 2 <= 3.
		if (oldVersion == 1)
		{
			DatabaseUpgradeToVersion2.upgrade(db);
		}

		if (oldVersion <= 2)
		{
			DatabaseUpgradeToVersion3.upgrade(db);
		}

		if (oldVersion <= 3)
		{
			DatabaseUpgradeToVersion4.upgrade(db);
		}
	}

	public PostmanFolder getPostmanFolder(String folderName)
	{
		// If several rows share the name, the loop keeps the last id. It returns null when none
		// match.
		Cursor cursor = postmanDB.query("folders", new String[] { "folder_id" }, "folder_name=?", new String[] { folderName }, null, null, null, null);
		cursor.moveToFirst();
		PostmanFolder folder = null;
		while (!cursor.isAfterLast())
		{
			folder = new PostmanFolder(folderName, cursor.getInt(0));
			cursor.moveToNext();
		}

		cursor.close();
		return folder;
	}

	public PostmanFolder getSpamFolder()
	{
		PostmanFolder spamFolder = null;
		// All columns are fetched, so index 0 is read as the id and 1 as the name, by the column
		// order of the folders table.
		Cursor spamFolderCursor = postmanDB.query("folders", null, "folder_name=?", new String[] { "Spam" }, null, null, null);
		spamFolderCursor.moveToFirst();

		while (!spamFolderCursor.isAfterLast())
		{
			spamFolder = new PostmanFolder(spamFolderCursor.getString(1), spamFolderCursor.getInt(0));
			spamFolderCursor.moveToNext();
		}

		spamFolderCursor.close();
		return spamFolder;
	}

	public List<PostmanFolder> getPostmanFolders()
	{
		List<PostmanFolder> foldersList = new ArrayList<PostmanFolder>();
		// Same column positions as getSpamFolder. There is no ORDER BY, so rows come in whatever
		// order SQLite returns.
		Cursor folderCursor = postmanDB.query("folders", null, null, null, null, null, null);
		folderCursor.moveToFirst();

		while (!folderCursor.isAfterLast())
		{
			foldersList.add(new PostmanFolder(folderCursor.getString(1), folderCursor.getInt(0)));
			folderCursor.moveToNext();
		}

		folderCursor.close();
		return foldersList;
	}

	/**
	 * The read column is not set here, so it takes whatever default the table defines.
	 */
	public void putMessage(int folderId, String senderName, String messageBody, long timeInMilliSeconds)
	{
		ContentValues contentValues = new ContentValues(4);

		contentValues.put("folder_id", folderId);
		contentValues.put("sender", senderName);
		contentValues.put("body", messageBody);
		contentValues.put("time", timeInMilliSeconds);

		postmanDB.insert("received_messages", null, contentValues);
	}

	public List<SpamFolderRow> getFolderSummary(int folderId)
	{
		List<SpamFolderRow> folderSummaryRows = new ArrayList<SpamFolderRow>();

		// The inner query groups this folder's messages by sender. It gets the newest message_id,
		// the latest time T, the count C and min(read) R, so R is 0 when any message is unread.
		// Joining on mid brings in that newest message's body. For example, rows (id 5, read 1)
		// and (id 9, read 0) give mid 9, C 2, R 0. Threads are ordered newest first.
		String query = "SELECT r2.sender,\n"
				+ "       body,"
				+ "       r2.T,"
				+ "       r2.C,"
				+ "       r2.R"
				+ " FROM received_messages r1"
				+ " INNER JOIN "
				+ "  (SELECT max(message_id) AS mid,"
				+ "           sender,"
				+ "           max(time) AS T,"
				+ "           count(message_id) AS C ,"
				+ "           min(READ) AS R "
				+ "   FROM received_messages "
				+ "   WHERE folder_id= " + folderId + "  "
				+ " GROUP BY sender) AS r2 ON r2.mid=r1.message_id "
				+ " GROUP BY r1.sender "
				+ " ORDER BY T DESC;";

		Cursor spamCursor = postmanDB.rawQuery(query, null);

		spamCursor.moveToFirst();

		while (!spamCursor.isAfterLast())
		{
			// Columns are read by position: 2 time, 1 body, 3 count, 0 sender. The last argument
			// is true when R is 0, that is, when the thread holds an unread message.
			folderSummaryRows.add(new SpamFolderRow(spamCursor.getLong(2), spamCursor.getString(1), spamCursor.getInt(3), spamCursor.getString(0),
					spamCursor.getInt(4) == 0));

			spamCursor.moveToNext();
		}

		spamCursor.close();

		return folderSummaryRows;
	}

	public void deleteMessageThread(String senderName, int folderId)
	{
		// Deletes this sender's messages in this folder only; the same sender's messages in other
		// folders stay.
		postmanDB.delete("received_messages", "sender=? and folder_id=" + folderId, new String[] { senderName });
	}

	public List<PostmanMessage> getMessages(String senderName, int folderId)
	{
		List<PostmanMessage> messages = new ArrayList<PostmanMessage>();
		// Sorted by time ascending, so the oldest message comes first.
		Cursor messageCursor = postmanDB.query("received_messages", new String[] { "body", "time" }, "sender=? and folder_id=" + folderId,
				new String[] { senderName }, null, null, "time");

		messageCursor.moveToFirst();
		while (!messageCursor.isAfterLast())
		{
			messages.add(new PostmanMessage(senderName, messageCursor.getString(0), messageCursor.getLong(1)));
			messageCursor.moveToNext();
		}

		messageCursor.close();

		return messages;
	}

	public void markMessageThreadAsRead(String senderName)
	{
		ContentValues contentValues = new ContentValues(1);

		contentValues.put("read", true);

		// Matches on sender only, so this sender's messages in every folder are marked read,
		// unlike the folder-scoped calls.
		postmanDB.update("received_messages", contentValues, "sender=?", new String[] { senderName });
	}

	public void deleteAllMessageThreads(int folderId)
	{
		postmanDB.delete("received_messages", "folder_id=" + folderId, null);
	}

	public String getFolderName(int folderId)
	{
		Cursor cursor = postmanDB.query("folders", new String[] { "folder_name" }, "folder_id=" + folderId, null, null, null, null);
		cursor.moveToFirst();
		String folderName = null;
		while (!cursor.isAfterLast())
		{
			folderName = cursor.getString(0);
			cursor.moveToNext();
		}

		cursor.close();
		return folderName;
	}

	public void markAllMessageThreadsAsRead(int folderId)
	{
		ContentValues contentValues = new ContentValues(1);
		contentValues.put("read", true);

		// Marks every thread in the folder read in one statement, whatever the sender.
		postmanDB.update("received_messages", contentValues, "folder_id='" + folderId + "'", null);
	}

	public List<TrustedSender> getTrustedSenders()
	{
		List<TrustedSender> whitelistedSenders = new ArrayList<TrustedSender>();
		// Sorted by sender name.
		Cursor trustedSendersCursor = postmanDB.query("trusted_senders",
				new String[] { "sender" }, null, null,
				null, null, "sender");
		trustedSendersCursor.moveToFirst();

		while (!trustedSendersCursor.isAfterLast())
		{
			whitelistedSenders.add(new TrustedSender(trustedSendersCursor.getString(0)));
			trustedSendersCursor.moveToNext();
		}

		trustedSendersCursor.close();

		return whitelistedSenders;
	}

	public void addTrustedSenders(List<TrustedSender> whitelistedSenders)
	{
		// One insert per sender, with no transaction around them. insert returns -1 rather than
		// throwing when a row is refused, so a failed row does not stop the rest.
		for (TrustedSender sender : whitelistedSenders)
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("sender", sender.getSendersName());
			postmanDB.insert("trusted_senders", null, contentValues);
		}
	}

	public boolean isSenderTrusted(String senderName)
	{
		boolean senderIsTrusted = false;
		Cursor trustedSendersCursor = postmanDB.query("trusted_senders",
				new String[] { "sender" }, "sender=?", new String[] { senderName },
				null, null, null,
				null);

		trustedSendersCursor.moveToFirst();
		// Any row that matches makes the sender trusted; the match is exact on the stored name.
		while (!trustedSendersCursor.isAfterLast())
		{
			senderIsTrusted = true;
			trustedSendersCursor.moveToNext();
		}
		trustedSendersCursor.close();
		return senderIsTrusted;
	}

	public void removeTrustedSender(String sender)
	{
		postmanDB.delete("trusted_senders","sender=?", new String[] {sender});
	}

	public void removeAllTrustedSenders()
	{
		postmanDB.delete("trusted_senders", null, null);
	}

	public void saveSpamFilterLevelSetting(SpamFilterLevel spamFilterLevel)
	{
		ContentValues contentValues = new ContentValues(1);
		contentValues.put("value", spamFilterLevel.toString());
		// Changes only the existing spam_filter_level row; update never inserts, so if that row is
		// absent nothing is saved.
		postmanDB.update("advanced_settings", contentValues, "name='spam_filter_level'", null);
	}

	public SpamFilterLevel getSpamFilterLevelSetting()
	{
		SpamFilterLevel level = null;

		Cursor spamFilterSettingCursor = postmanDB.query("advanced_settings",
				new String[] { "value" },
				"name=?",
				new String[] { "spam_filter_level"},
				null, null, null);

		spamFilterSettingCursor.moveToFirst();

		while (!spamFilterSettingCursor.isAfterLast())
		{
			// The value is stored as text and parsed with Integer.valueOf, so the saved string
			// must be numeric or this throws NumberFormatException. The method returns null when
			// the row is absent.
			level = SpamFilterLevel.getLevel(Integer.valueOf(spamFilterSettingCursor.getString(0)));
			spamFilterSettingCursor.moveToNext();
		}
		
		spamFilterSettingCursor.close();

		return level;
	}

	public void setTheApplicationAsRated()
	{
		ContentValues contentValues = new ContentValues(2);
		contentValues.put("rated", true);
		contentValues.put("last_modified_time", System.currentTimeMillis());
		// No where clause, so every row in the table is updated; getApplicationRatingInformation
		// treats the table as a single record.
		postmanDB.update("application_rater", contentValues, null, null);
	}

	public PostmanRatingInformation getApplicationRatingInformation()
	{
		PostmanRatingInformation raterInformation = null;
		Cursor ratingInformationCursor = postmanDB.query("application_rater", null, null, null, null, null, null);

		ratingInformationCursor.moveToFirst();

		while (!ratingInformationCursor.isAfterLast())
		{
			// Column 0 is the rated flag, stored as 1 for true, and column 1 the last-modified
			// time. With several rows the last one wins; with none the result is null.
			raterInformation = new PostmanRatingInformation(ratingInformationCursor.getInt(0) == 1, ratingInformationCursor.getLong(1));
			ratingInformationCursor.moveToNext();
		}

		ratingInformationCursor.close();

		return raterInformation;
	}

	public void updateLastModifiedTimeOfTheApplicationRater()
	{
		ContentValues contentValues = new ContentValues(1);
		contentValues.put("last_modified_time", System.currentTimeMillis());
		postmanDB.update("application_rater", contentValues, null, null);
	}

	public void autoCleanupMessages(int acceptableMessageCount, long receiveTimeLimit)
	{
		// A message is deleted if it is older than receiveTimeLimit or lies beyond the newest
		// acceptableMessageCount messages across all folders. LIMIT -1 OFFSET n selects every row
		// after the first n. For example, 100 messages and a count of 80 remove the 20 oldest,
		// plus any newer ones older than the time limit.
		String timeLimit = "time < "+receiveTimeLimit;

		String messageCountLimit =  "message_id in (select message_id from received_messages order by time desc limit -1 offset "
				+ acceptableMessageCount+")";

		String whereClause = messageCountLimit+" OR "+timeLimit+";";
		postmanDB.delete("received_messages",whereClause,null);
	}
}
