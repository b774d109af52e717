/*
 * Picks one contacts lookup implementation per process by SDK level, loads it by class name
 * through reflection and caches it in a static field. Levels below Eclair get OldContactProvider
 * and the rest get NewContactProvider; a load failure is rethrown as IllegalStateException.
 */
package com.ralvalix.apps.messageclient.postman.contacts;

import android.content.ContentResolver;
import android.os.Build;

public abstract class ContactsProvider {
	private static ContactsProvider sInstance;

	public static ContactsProvider getInstance() {
		if (sInstance == null) {
			int currentschemeversion = Integer.parseInt(Build.VERSION.SDK);
			synchronized (ContactsProvider.class) {
				String className;
				if (currentschemeversion < Build.VERSION_CODES.ECLAIR) {
					className = "com.ralvalix.apps.messageclient.postman.contacts.OldContactProvider";
				} else {
					className = "com.ralvalix.apps.messageclient.postman.contacts.NewContactProvider";
				}
				try {
					Class<? extends ContactsProvider> clazz = Class.forName(
							className).asSubclass(ContactsProvider.class);
					sInstance = clazz.newInstance();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return sInstance;
	}

	public abstract boolean isKnownContact(ContentResolver cr,
			String phoneNumber);

	public String getContactName(ContentResolver cr, String phoneNumber) {
		// Fallback for subclasses that do not look up names; OldContactProvider keeps it, so
		// callers get an empty string there.
		return "";
	}
}
