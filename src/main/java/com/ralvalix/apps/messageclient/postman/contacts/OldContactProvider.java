/*
 * Checks whether a number matches a contact through the pre-Eclair Contacts.Phones filter URL; the
 * number counts as known when the query returns at least one row. Names are not looked up, so
 * getContactName keeps the base class's empty string.
 */
package com.ralvalix.apps.messageclient.postman.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

public class OldContactProvider extends ContactsProvider {

	@Override
	public boolean isKnownContact(ContentResolver contentResolver,
			final String phoneNumber) {

		Cursor cur = null;
		boolean isKnownContact = false;

		final String[] mPhoneNumberProjection = {
				Contacts.PeopleColumns.DISPLAY_NAME, Contacts.Phones.NUMBER };

		Uri lookupUri = Uri.withAppendedPath(
				Contacts.Phones.CONTENT_FILTER_URL,
				Uri.encode(phoneNumber));
		try {
			cur = contentResolver.query(lookupUri, mPhoneNumberProjection,
					null, null, null);
			if (cur.moveToFirst()) {
				isKnownContact = true;
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return isKnownContact;
	}
}
