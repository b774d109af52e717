/*
 * Receives the ten-hour cleanup alarm and asks the datastore to trim stored messages by a fixed
 * count limit and by the user's chosen age in days. It then broadcasts a message-added event
 * carrying the spam folder's id.
 */
package com.ralvalix.apps.messageclient.postman.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvalix.apps.messageclient.postman.PostmanEventsBroadcaster;
import com.ralvalix.apps.messageclient.postman.PostmanSharedPreference;
import com.ralvalix.apps.messageclient.postman.StorageSettings;
import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;

import java.util.Calendar;

public class PostmanOldMessagesCleanUpAlarm extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		Log.i("*********PostmanOldMessagesCleanUpAlarm**************", "*********PostmanOldMessagesCleanUpAlarm**************");
		PostmanDatastore datastore = PostmanDatastore.getInstance(context);
		clearOldMessages(datastore,context);		
		PostmanEventsBroadcaster.send_MESSAGE_ADDED_TO_FOLDER(context, datastore.getSpamFolder().getFolderID());
	}
	
	private void clearOldMessages(final PostmanDatastore datastore, final Context context){
		datastore.autoCleanupMessages(StorageSettings.MESSAGE_LIMIT, getMaxAgeInMillisFromToday(StorageSettings.getMessageDurationUserPref(context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE))));
	}
	
	/**
	 * Turns an age in days into an absolute cutoff: with a setting of 7, the result is the current
	 * time minus seven calendar days, in milliseconds since the epoch.
	 */
	private long getMaxAgeInMillisFromToday(int maxAgeInDays){
		Calendar calendarInstance = Calendar.getInstance();
		calendarInstance.add(Calendar.DATE, -maxAgeInDays);
		return calendarInstance.getTimeInMillis();
	}
}
