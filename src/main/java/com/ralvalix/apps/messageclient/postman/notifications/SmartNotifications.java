/*
 * Maps the incoming-message notification setting to fixed pause durations in hours, with -1 for
 * never notifying and 0 for always notifying. getUserPref reads the stored duration string from
 * the shared preferences file and resolves it through get, which matches it against each
 * constant's getValue. Only the timed pauses report that they need a notification pause alarm.
 */
package com.ralvalix.apps.messageclient.postman.notifications;

import android.content.Context;
import com.ralvalix.apps.messageclient.postman.PostmanSharedPreference;

/**
 * Used to enable/disable Incoming Messages Notification.
 * And manage the pause durations
 */
public enum SmartNotifications{
	/**
	 * Both NEVER and ALWAYS override requiresNotificationAlarm to false because neither is a pause
	 * that ends.
	 */
	NEVER{
		@Override
		public int getValue(){
			return -1;
		}
		@Override
		public boolean requiresNotificationAlarm(){
			return false;
		}
	},
	ALWAYS{
		@Override
		public int getValue(){
			return 0;
		}
		@Override
		public boolean requiresNotificationAlarm(){
			return false;
		}
	},
	/**
	 * The timed constants keep the default requiresNotificationAlarm result of true.
	 */
	ONE_HOUR{
		@Override
		public int getValue(){
			return 1;
		}
	},
	TWO_HOUR{
		@Override
		public int getValue(){
			return 2;
		}
	},
	FOUR_HOUR{
		@Override
		public int getValue(){
			return 4;
		}
	},
	SIX_HOUR{
		@Override
		public int getValue(){
			return 6;
		}
	},
	TWELVE_HOUR{
		@Override
		public int getValue(){
			return 12;
		}
	};

	/**
	 * Gets the user preference for showing notifications.
	 * Falls back to the older on/off notification setting when no pause duration is stored.
	 * @param context the context from which to read the preference setting.
	 * @return the current user preference
	 */
	public static SmartNotifications getUserPref(Context context){
		// The legacy boolean defaults to true, so with nothing stored at all this resolves to
		// ALWAYS.
		SmartNotifications previousValue=(context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE).getBoolean("notification_setting_key", true))?
				SmartNotifications.ALWAYS:SmartNotifications.NEVER;
		// If no duration is stored, the legacy choice is used as a string, so a legacy false gives
		// "-1" and then NEVER. Integer.valueOf throws on non-numeric text. A stored number with no
		// matching constant, such as "3", makes this return null.
		return get(Integer.valueOf(context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE).getString(PostmanSharedPreference.SMART_NOTIFICATION_DURATION_PREF, previousValue.getValue()+"")));
	}
	
	/**
	 * Retrieves the smart notification enum by value of pause duration
	 * @param value of enum to be retrieved
	 * @return the required type, or null if no type has this value
	 */
	public static SmartNotifications get(int value){
		// Scans the constants in declaration order and returns the first whose value matches.
		for(SmartNotifications notifications : SmartNotifications.values()){
			if(notifications.getValue() == value){
				return notifications;
			}
		}
		return null;
	}
	
	/**
	 * Gets the hours associated with the current type.
	 * ONE_HOUR for Smart Notifications, will return 1
	 * @return the number of hours this type specifies. NEVER returns -1 and ALWAYS returns 0
	 */
	public abstract int getValue();
	
	/**
	 * Check if a notification pause alarm is required for the current type
	 * @return the condition for required notification pause alarm
	 */
	public boolean requiresNotificationAlarm(){
		return true;
	}
}
