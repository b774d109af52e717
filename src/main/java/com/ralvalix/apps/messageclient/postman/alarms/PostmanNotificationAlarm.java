/*
 * Receives the repeating notification alarm. When the shared-preference counter of messages moved
 * to spam is positive, it shows the spam-folder notification at once; a missing counter counts as
 * zero, so nothing is shown.
 */
package com.ralvalix.apps.messageclient.postman.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import com.ralvalix.apps.messageclient.postman.PostmanSharedPreference;

import com.ralvalix.apps.messageclient.postman.actions.MoveToFolder;
import com.ralvalix.apps.messageclient.postman.datastore.PostmanDatastore;
import com.ralvalix.apps.messageclient.postman.notifications.Notification;
import com.ralvalix.apps.messageclient.postman.notifications.NotificationHelper;

public class PostmanNotificationAlarm extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		Log.i("*********PostmanNotificationAlarm**************", "*********PostmanNotificationAlarm**************");
		SharedPreferences preferences = context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE);
		int unreadBlockedMessage = preferences.getInt(MoveToFolder.NUMBER_NEW_MESSAGE_MOVED_TO_SPAM, 0);
        
    	 if (unreadBlockedMessage > 0){
    		 //if we are here then new messages were moved to spam
    		 Notification notification = MoveToFolder.getNotification(context, PostmanDatastore.getInstance(context).getSpamFolder().getFolderID());
    		 // The counter is only read here, not changed.
    		 NotificationHelper.displayNotificationImmediately(context, notification);
    	 }
	}
}
