/*
 * Checks the app's SQLite datastore, reached through the PostmanDatastore singleton: what a first
 * run seeds, how files built by hand at older versions are upgraded, and how the old-messages
 * clean-up alarm prunes the spam folder. An upgrade test must write its old file before the first
 * getInstance call, because that call opens the database and so runs any upgrade. hasTable reads
 * sqlite_master through getInstance(null), and it is only ever called after the test has opened
 * the datastore with the real app context.
 */
package com.ralvalix.apps.messageclient.postman.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvalix.apps.messageclient.postman.Phone;
import com.ralvalix.apps.messageclient.postman.SpamFilterLevel;
import com.ralvalix.apps.messageclient.postman.alarms.PostmanOldMessagesCleanUpAlarm;
import com.ralvalix.apps.messageclient.postman.messages.PostmanMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** The database's first run and upgrades, and the old spam clean-up alarm. */
@RunWith(RobolectricTestRunner.class)
public class PostmanDatastoreTest {
    /**
     * Long milliseconds per day, 86,400,000. The long type matters for the products below: 40 *
     * DAY is 3,456,000,000, which would overflow an int.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Phone phone = new Phone();

    @Test
    public void aNewDatabaseHoldsTheSpamFolderLevelHighAndANotRatedRow() {
        PostmanDatastore datastore = PostmanDatastore.getInstance(phone.app);

        // A new database comes seeded with the Spam folder, the HIGH level, a rating row marked
        // not rated and no trusted senders.
        assertEquals("Spam", datastore.getSpamFolder().getFolderName());
        assertEquals(SpamFilterLevel.HIGH, datastore.getSpamFilterLevelSetting());
        assertFalse(datastore.getApplicationRatingInformation().isRated());
        assertTrue(datastore.getTrustedSenders().isEmpty());
    }

    /** A database of an older version, with the tables that version had. */
    private void oldDatabase(int version) {
        // The databases directory may not exist yet on a fresh app, and openOrCreateDatabase does
        // not create parent directories, so mkdirs runs first.
        File file = phone.app.getDatabasePath(PostmanDatastore.DB_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE folders (folder_id INTEGER PRIMARY KEY, folder_name TEXT NOT NULL)");
        // This Spam row takes rowid 1, so the message below, with folder_id 1, sits in it and lets
        // the tests check that messages survive an upgrade.
        db.execSQL("INSERT INTO folders (folder_name) VALUES ('Spam')");
        db.execSQL("CREATE TABLE received_messages (message_id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT NOT NULL,"
                + " body TEXT, read BOOLEAN DEFAULT 0, time INTEGER NOT NULL, folder_id INTEGER NOT NULL)");
        db.execSQL("INSERT INTO received_messages (sender, body, time, folder_id) VALUES ('VM-OLD', 'kept', 1, 1)");
        // Only version 1 had the filters table, and the upgrade is expected to drop it.
        if (version == 1) {
            db.execSQL("CREATE TABLE filters (filter_id INTEGER)");
        }
        // Trusted senders exist from version 2 and advanced settings from version 3. The stored
        // level '0' is expected to read back as LOW.
        if (version >= 2) {
            db.execSQL("CREATE TABLE trusted_senders (sender TEXT NOT NULL)");
            db.execSQL("INSERT INTO trusted_senders VALUES ('+15550100')");
        }
        if (version >= 3) {
            db.execSQL("CREATE TABLE advanced_settings (name TEXT NOT NULL, value TEXT NOT NULL)");
            db.execSQL("INSERT INTO advanced_settings VALUES ('spam_filter_level', '0')");
        }
        // This sets SQLite's user_version, which the datastore compares with its own version (4
        // here) to decide which upgrade steps to run.
        db.setVersion(version);
        db.close();
    }

    private static boolean hasTable(String name) {
        Cursor tables = PostmanDatastore.getInstance(null).getReadableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { name });
        try {
            // Table names in sqlite_master are unique, so a count of 1 means the table exists.
            return tables.getCount() == 1;
        } finally {
            tables.close();
        }
    }

    @Test
    public void versionOneUpgradesToFourAndDropsItsOldTables() {
        // The old file must exist before getInstance, or the datastore would create a fresh
        // version 4 database instead of upgrading.
        oldDatabase(1);
        PostmanDatastore datastore = PostmanDatastore.getInstance(phone.app);

        assertEquals(4, datastore.getReadableDatabase().getVersion());
        assertFalse(hasTable("filters"));
        assertTrue(datastore.getTrustedSenders().isEmpty());
        assertEquals(SpamFilterLevel.HIGH, datastore.getSpamFilterLevelSetting());
        assertFalse(datastore.getApplicationRatingInformation().isRated());
        // The message placed in folder 1 by oldDatabase is still there after the upgrade.
        assertEquals(1, datastore.getMessages("VM-OLD", 1).size());
    }

    @Test
    public void versionsTwoAndThreeKeepWhatTheyHadAndGainTheLaterTables() {
        oldDatabase(3);
        PostmanDatastore datastore = PostmanDatastore.getInstance(phone.app);
        assertTrue(datastore.isSenderTrusted("+15550100"));
        assertEquals(SpamFilterLevel.LOW, datastore.getSpamFilterLevelSetting());
        assertFalse(datastore.getApplicationRatingInformation().isRated());

        // The version 3 file is deleted so that oldDatabase(2) starts from nothing. Its CREATE
        // TABLE statements would fail on tables the upgraded file already has.
        phone.app.getDatabasePath(PostmanDatastore.DB_NAME).delete();
        new Phone();
        oldDatabase(2);
        datastore = PostmanDatastore.getInstance(phone.app);
        assertTrue(datastore.isSenderTrusted("+15550100"));
        // A version 2 file has no stored level, so the upgrade falls back to HIGH.
        assertEquals(SpamFilterLevel.HIGH, datastore.getSpamFilterLevelSetting());
        assertTrue(hasTable("application_rater"));
    }

    @Test
    public void theCleanUpAlarmDeletesOldSpamAndAllButTheNewest300() {
        PostmanDatastore datastore = PostmanDatastore.getInstance(phone.app);
        int spam = datastore.getSpamFolder().getFolderID();
        long now = System.currentTimeMillis();
        datastore.putMessage(spam, "VM-OLD", "forty days old", now - 40 * DAY);
        datastore.putMessage(spam, "VM-OLD", "twenty days old", now - 20 * DAY);
        // Retention is stored as a string of days. At 30, the forty-day message is past the limit
        // and the twenty-day one is not.
        phone.preferences().edit().putString("message_duration_pref_key", "30").commit();

        // An explicit intent reaches the alarm receiver directly, and settle lets its work finish
        // before the asserts.
        phone.app.sendBroadcast(new Intent(phone.app, PostmanOldMessagesCleanUpAlarm.class));
        phone.settle();
        List<PostmanMessage> left = datastore.getMessages("VM-OLD", spam);
        assertEquals(1, left.size());
        assertEquals("twenty days old", left.get(0).getEntireMessageBody());

        // Timestamps run from now down to now-299 ms, so all 300 are newer than the twenty-day
        // message. That message becomes the 301st newest and is the one the cap removes.
        for (int i = 0; i < 300; i++) {
            datastore.putMessage(spam, "VM-NEW", "new " + i, now - i);
        }
        phone.app.sendBroadcast(new Intent(phone.app, PostmanOldMessagesCleanUpAlarm.class));
        phone.settle();
        assertTrue(datastore.getMessages("VM-OLD", spam).isEmpty());
        assertEquals(300, datastore.getMessages("VM-NEW", spam).size());
    }
}
