/*
 * Sends the app's event broadcasts and, on KitKat and later, refreshes the sticky notification
 * after each one. The folder-added event carries the folder ID under the extra key folder_id; the
 * moved-to-inbox event has no extras.
 */
package com.ralvalix.apps.messageclient.postman;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.ralvalix.apps.messageclient.postman.notifications.PostmanStickyNotification;
import com.ralvalix.apps.messageclient.postman.service.PostmanService;

public class PostmanEventsBroadcaster {

	public static void send_MESSAGE_ADDED_TO_FOLDER(final Context context, int folderID) {
		Intent intent = new Intent();
		intent.setAction(PostmanEvents.MESSAGE_ADDED_TO_FOLDER.toString());
		intent.putExtra("folder_id", folderID);
		context.sendBroadcast(intent);
		if(AndroidVersionDetector.isGreaterThanOrEqual_KITKAT()) {
			showPostmanStickyNotification(context);
		}
	}

	private static void showPostmanStickyNotification(final Context context) {
		// When the service's handler exists, the notification update is delayed by 4000 ms on it;
		// otherwise it runs at once on the calling thread.
		Handler handler = PostmanService.getHandler();
		if(handler != null) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					PostmanStickyNotification.showStickyNotification(context);
				}
			}, 4000);
		}else {
			PostmanStickyNotification.showStickyNotification(context);
		}
	}

	public static void send_MESSAGE_MOVED_TO_INBOX(Context context) {
		Intent intent = new Intent();
		intent.setAction(PostmanEvents.MESSAGE_MOVED_TO_INBOX.toString());
		context.sendBroadcast(intent);
		if(AndroidVersionDetector.isGreaterThanOrEqual_KITKAT()) {
			showPostmanStickyNotification(context);
		}
	}
}
