// Stand-in for the phone's SMS store (the content provider behind authority "sms"), which
// Robolectric lacks. It keeps one table of messages on SQLite: content://sms/inbox and
// content://sms/sent are the boxes of type 1 and 2, content://sms/ is every message. A message
// joins the thread of an earlier message from the same address. Tests and the start register it
// as the phone would; the app's manifest does not name it.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps SMS messages in one table and narrows every query, update and delete to the box the URI
 * names, joined by AND to the caller's selection.
 */
public class SmsStore extends ContentProvider {
    public static final int INBOX = 1;
    public static final int SENT = 2;

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        // The table lives only in memory, so messages are lost when the provider is created again,
        // unlike the phone's store, which keeps them on disk.
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                + " address TEXT, person INTEGER, body TEXT, date INTEGER, date_sent INTEGER DEFAULT 0,"
                + " type INTEGER, read INTEGER DEFAULT 0)");
        return true;
    }

    /** The box a URI names: 1 for inbox, 2 for sent, 0 for all messages. */
    private static int box(Uri uri) {
        String box = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        return "inbox".equals(box) ? INBOX : "sent".equals(box) ? SENT : 0;
    }

    private static String where(Uri uri, String selection) {
        String where = box(uri) == 0 ? "1" : "type = ?";
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    private static String[] arguments(Uri uri, String[] selectionArgs) {
        List<String> arguments = new ArrayList<String>();
        if (box(uri) != 0) {
            arguments.add(String.valueOf(box(uri)));
        }
        if (selectionArgs != null) {
            arguments.addAll(Arrays.asList(selectionArgs));
        }
        return arguments.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String columns = projection == null ? "*" : TextUtils.join(",", projection);
        return database.rawQuery("SELECT " + columns + " FROM sms WHERE " + where(uri, selection)
                + (sortOrder == null ? "" : " ORDER BY " + sortOrder), arguments(uri, selectionArgs));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues message = new ContentValues(values);
        if (!message.containsKey("type")) {
            message.put("type", box(uri) == 0 ? INBOX : box(uri));
        }
        if (!message.containsKey("date")) {
            message.put("date", System.currentTimeMillis());
        }
        message.put("thread_id", threadOf(message.getAsString("address")));
        long id = database.insert("sms", null, message);
        return ContentUris.withAppendedId(Uri.parse("content://sms"), id);
    }

    /** The thread of an earlier message with the same address, or a new thread. */
    private long threadOf(String address) {
        long newThread = 1;
        Cursor threads = database.rawQuery("SELECT DISTINCT thread_id, address FROM sms", null);
        try {
            while (threads.moveToNext()) {
                if (PhoneNumberUtils.compare(address, threads.getString(1))) {
                    return threads.getLong(0);
                }
                newThread = Math.max(newThread, threads.getLong(0) + 1);
            }
        } finally {
            threads.close();
        }
        return newThread;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.delete("sms", where(uri, selection), arguments(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.update("sms", values, where(uri, selection), arguments(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives no MIME type for any URI, unlike the phone's SMS provider, which returns
        // an SMS content type.
        return null;
    }
}
