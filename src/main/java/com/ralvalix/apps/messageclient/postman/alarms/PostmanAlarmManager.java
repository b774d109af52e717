/*
 * Keeps up to three repeating wake-up alarms registered with the system alarm service, each
 * sending a broadcast to its own receiver class. Each alarm has a shared-preference flag that
 * forces re-registration: a missing flag counts as set, cancelling sets it, and registering clears
 * it. The ensure methods register an alarm only when no matching pending broadcast exists or the
 * flag is set, so repeated calls leave a running alarm untouched.
 */
package com.ralvalix.apps.messageclient.postman.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvalix.apps.messageclient.postman.AndroidVersionDetector;
import com.ralvalix.apps.messageclient.postman.PostmanSharedPreference;
import com.ralvalix.apps.messageclient.postman.notifications.SmartNotifications;

import java.util.Calendar;

public class PostmanAlarmManager {

	/**
	 * 1000 * 60 * 30 = 1,800,000 ms; TEN_HOURS below is 36,000,000 ms.
	 */
	private static final long THIRTY_MINUTES = 1000 * 60 * 30;
	private static final long TEN_HOURS = 1000 * 60 * 60 * 10;

	private static void cancelAlarm(final Context context,
			final Class<?> alarmToCancel, final String pref_key) {
		Log.i("*********CANCELLING ALARM**************",
				"*********CANCELLING ALARM**************");

		// The receiver class and request code 0 match those used when registering, so the cancel
		// targets the same pending broadcast.
		Intent serviceIntent = new Intent(context, alarmToCancel);
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0,
				serviceIntent, 0);

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(contentIntent);
		// Cancelling the pending intent itself, not just the alarm, lets isAlarmRegistered report
		// false afterwards.
		contentIntent.cancel();
		// Setting the flag forces the next ensure call to register again, even if a matching
		// pending intent still exists.
		setAlarmResetFlagOn(context, pref_key);
	}

	public static void cancelNotificationAlarm(final Context context) {
		cancelAlarm(context, PostmanNotificationAlarm.class,
				PostmanSharedPreference.FORCE_RESET_POSTMAN_NOTIFICATION_ALARM);
	}

	public static void ensureNotificationAlarmIsRunning(final Context context,
			final int durationHours) {

		// Hours become milliseconds in int arithmetic; 2 hours gives 2 * 60 * 60 * 1000 =
		// 7,200,000 ms.
		PostmanAlarmManager.ensureAlarmIsRunning(context,
				PostmanNotificationAlarm.class, durationHours * 60 * 60 * 1000,
				shouldResetAlarm(context,
						PostmanSharedPreference.FORCE_RESET_POSTMAN_NOTIFICATION_ALARM),
				PostmanSharedPreference.FORCE_RESET_POSTMAN_NOTIFICATION_ALARM);
	}

	private static boolean shouldResetAlarm(final Context context,
			final String pref_key) {
		// Defaults to true when the key was never written, so on a fresh install each alarm is
		// registered on first use.
		return context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE,
				Context.MODE_PRIVATE).getBoolean(pref_key, true);
	}

	private static void setAlarmResetFlagOff(final Context context,
			final String pref_key) {
		context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE,
				Context.MODE_PRIVATE).edit().putBoolean(pref_key, false)
				.commit();
	}

	private static void setAlarmResetFlagOn(final Context context,
			final String pref_key) {
		context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE,
				Context.MODE_PRIVATE).edit().putBoolean(pref_key, true)
				.commit();
	}

	public static void ensurePostmanAlarmsAreRunning(final Context context) {
		PostmanAlarmManager.ensureNotificationAlarmIsRunning(context);
		PostmanAlarmManager.ensureOldMessageCleanUpAlarmIsRunning(context);
		// The default-app check alarm is registered only on KitKat and later.
		if (AndroidVersionDetector.isGreaterThanOrEqual_KITKAT())
			PostmanAlarmManager.ensureDefaultAppCheckerAlarmIsRunning(context);
	}

	private static void ensureAlarmIsRunning(final Context context,
			final Class<?> alarmToStart, final long intervalBetweenEachAlarm,
			final boolean forceResetAlarm, final String pref_key) {
		if (!isAlarmRegistered(context, alarmToStart) || forceResetAlarm) {
			Log.i("*********STARTING ** " + alarmToStart.getName()
					+ "**ALARM**************", "*********STARTING ** "
					+ alarmToStart.getName() + "**ALARM**************");
			Intent serviceIntent = new Intent(context, alarmToStart);
			// FLAG_UPDATE_CURRENT reuses an existing matching pending broadcast instead of
			// creating a second one.
			PendingIntent contentIntent = PendingIntent.getBroadcast(context,
					0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// The first firing comes five seconds from now; later ones repeat every
			// intervalBetweenEachAlarm ms and wake the device.
			calendar.add(Calendar.SECOND, 5);

			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					calendar.getTimeInMillis(), intervalBetweenEachAlarm,
					contentIntent);
			setAlarmResetFlagOff(context, pref_key);

		}
	}

	private static boolean isAlarmRegistered(final Context context,
			final Class<?> alarmToStart) {
		// FLAG_NO_CREATE returns null, rather than creating one, when no pending broadcast for
		// this receiver with request code 0 exists.
		return PendingIntent.getBroadcast(
				context,
				0,
				new Intent(context, alarmToStart),
				PendingIntent.FLAG_NO_CREATE) != null;
	}

	public static void ensureOldMessageCleanUpAlarmIsRunning(
			final Context context) {
		PostmanAlarmManager.ensureAlarmIsRunning(context,
				PostmanOldMessagesCleanUpAlarm.class, TEN_HOURS, shouldResetAlarm(
						context,
						PostmanSharedPreference.FORCE_RESET_POSTMAN_OLD_MESSAGE_CLEANUP_ALARM),
				PostmanSharedPreference.FORCE_RESET_POSTMAN_OLD_MESSAGE_CLEANUP_ALARM);
	}

	public static void ensureDefaultAppCheckerAlarmIsRunning(
			final Context context) {
		PostmanAlarmManager.ensureAlarmIsRunning(context,
				PostmanDefaultAppAlarm.class, THIRTY_MINUTES, shouldResetAlarm(
						context,
						PostmanSharedPreference.FORCE_RESET_POSTMAN_DEFAULT_APP_CHECK_ALARM),
				PostmanSharedPreference.FORCE_RESET_POSTMAN_DEFAULT_APP_CHECK_ALARM);
	}

	public static void resetPostmanNotificationAlarm(Context context,
			SmartNotifications smartNotification) {
		// Cancelling first sets the reset flag, so the ensure call below re-registers with the new
		// interval. When the new setting needs no alarm, the alarm stays cancelled.
		PostmanAlarmManager.cancelNotificationAlarm(context);
		if (smartNotification.requiresNotificationAlarm()) {
			ensureNotificationAlarmIsRunning(context,
					smartNotification.getValue());
		}

	}

	public static void ensureNotificationAlarmIsRunning(Context context) {
		
		// Uses the saved setting; nothing is registered when that setting needs no alarm.
		SmartNotifications smartNotification = SmartNotifications
				.getUserPref(context);

		if (smartNotification.requiresNotificationAlarm()) {
			ensureNotificationAlarmIsRunning(context,
					smartNotification.getValue());
		}
	}
}
