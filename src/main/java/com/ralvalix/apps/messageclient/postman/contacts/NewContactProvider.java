/*
 * Looks up phone numbers through the ContactsContract phone-lookup filter URI, which matches a
 * number against stored contacts. getContactName returns the first match's display name, or an
 * empty string when there is none. isKnownContact reports whether a first match with a non-null
 * display name exists.
 */
package com.ralvalix.apps.messageclient.postman.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

public class NewContactProvider extends ContactsProvider {

	@Override
	public String getContactName(ContentResolver contentResolver,
			String phoneNumber) {
		final String[] mPhoneNumberProjection = { PhoneLookup._ID, PhoneLookup.NUMBER,
				PhoneLookup.DISPLAY_NAME };
		Cursor cur = null;
		String contactName = "";

		// Uri.encode escapes characters such as '+' and spaces so the number forms a single path
		// segment.
		Uri lookupUri = Uri.withAppendedPath(
				PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		try {
			cur = contentResolver.query(lookupUri, mPhoneNumberProjection,
					null, null, null);
			if (cur != null && cur.moveToFirst()) {
				// Index 2 is DISPLAY_NAME in the projection above.
				contactName = cur.getString(2);
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return contactName;
	}

	private boolean isKnownContactNew(final ContentResolver cr,
			final String phoneNumber) {
		Cursor cursor = null;
		boolean isKnownContact = false;
		String displayName = null;
		// Null or empty numbers return false without a query.
		if (phoneNumber == null || "".equals(phoneNumber))
			return isKnownContact;
		try {
			Uri uri = Uri.withAppendedPath(
					PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(phoneNumber));
			cursor = cr.query(uri, new String[] { PhoneLookup.DISPLAY_NAME },
					null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					displayName = cursor.getString(cursor
							.getColumnIndex(PhoneLookup.DISPLAY_NAME));
				}
			}
		} finally {
			// Closing in finally releases the cursor even when reading it throws.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return displayName != null;
	}

	@Override
	public boolean isKnownContact(ContentResolver contentResolver,
			String phoneNumber) {
		return isKnownContactNew(contentResolver, phoneNumber);
	}

}
