/*
 * Receives the repeating default-app check alarm, which PostmanAlarmManager schedules every thirty
 * minutes, and hands the work to PostmanService.defaultAppNotify with the receiving context.
 */
package com.ralvalix.apps.messageclient.postman.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvalix.apps.messageclient.postman.service.PostmanService;

public class PostmanDefaultAppAlarm extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		Log.i("*********PostmanDefaultAppAlarm**************", "*********PostmanDefaultAppAlarm**************");
		PostmanService.defaultAppNotify(context);
	}
}
