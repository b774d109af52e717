// Stand-in for the phone's contacts store (the content provider behind authority
// "com.android.contacts"), which Robolectric lacks. It answers the phone lookup
// (ContactsContract.PhoneLookup.CONTENT_FILTER_URI/<number>) with the _id, number and display_name
// of every contact whose number matches. insert adds a contact from its display_name and number.
// Tests and the start register it as the phone would; the app's manifest does not name it.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsStore extends ContentProvider {
    private final List<ContentValues> contacts = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues contact = new ContentValues(values);
        contact.put(PhoneLookup._ID, contacts.size() + 1);
        contacts.add(contact);
        return ContentUris.withAppendedId(uri, contacts.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection
                : new String[] { PhoneLookup._ID, PhoneLookup.NUMBER, PhoneLookup.DISPLAY_NAME };
        MatrixCursor cursor = new MatrixCursor(columns);
        String number = uri.getLastPathSegment();
        for (ContentValues contact : contacts) {
            if (PhoneNumberUtils.compare(number, contact.getAsString(PhoneLookup.NUMBER))) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = contact.get(columns[i]);
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
