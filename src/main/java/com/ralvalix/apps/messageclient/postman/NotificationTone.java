/*
 * Stores the user's chosen notification tone as a URI string in shared preferences and turns it
 * back into a playable URI and a display title. An unset preference falls back to SILENT_URI,
 * which is never parsed. getToneURIPref returns null for SILENT_URI and for a tone that cannot be
 * resolved and opened. getRingtoneName does the shared check. It returns the tone's title only
 * when RingtoneManager finds the tone and MediaPlayer can open it, and otherwise returns
 * SILENT_RINGTONE_NAME.
 */
package com.ralvalix.apps.messageclient.postman;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class NotificationTone {

	public static final String SILENT_RINGTONE_NAME = "Silent";
	public static final String SILENT_URI = "POSTMAN_NO_TONE";
	private static final String SMART_NOTIFICATION_TONE_URI_PREF_VALUE = "smart_notification_tone_uri_pref_value";

	public static void setToneURIPref(final Activity activity, String toneURI) {
		SharedPreferences sharedPreferences = activity.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE);
		sharedPreferences.edit().putString(SMART_NOTIFICATION_TONE_URI_PREF_VALUE, toneURI).commit();
	}

	/**
	 * Returns the raw stored string, possibly SILENT_URI, without checking that the tone still
	 * exists.
	 */
	public static String getToneURI(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE);
		return sharedPreferences.getString(SMART_NOTIFICATION_TONE_URI_PREF_VALUE, SILENT_URI);
	}

	/**
	 * Falls back to SILENT_RINGTONE_NAME if resolving the tone throws.
	 */
	public static String getPrefToneName(Context context) {
    	String ringtoneTitle = SILENT_RINGTONE_NAME;
        try {
            Uri ringtoneURI = getToneURIPref(context);
            ringtoneTitle = getRingtoneName(ringtoneURI, context);
        } catch (Exception e) {
        	//do nothing
        }
        return ringtoneTitle;
    }

	public static  Uri getToneURIPref(Context context) {
		//returns correct ringtone URI
		Uri ringtoneURI = null;
		try {
			SharedPreferences sharedPreferences = context.getSharedPreferences(PostmanSharedPreference.POSTMAN_PREF_FILE, Context.MODE_PRIVATE);
			String uriString = sharedPreferences.getString(SMART_NOTIFICATION_TONE_URI_PREF_VALUE, SILENT_URI);
			if (!SILENT_URI.equals(uriString)) {
				ringtoneURI = Uri.parse(uriString);
				// Identity comparison with the constant matches when getRingtoneName returned its
				// untouched default, that is, when the tone was missing or could not be opened.
				if (getRingtoneName(ringtoneURI, context) == SILENT_RINGTONE_NAME) {
					//if ringtone doesn't exist return null
					ringtoneURI = null;
				}
			}
		}catch (Exception e){
			//do nothing
		}
		return ringtoneURI;
	}

	private static String getRingtoneName(Uri ringtoneUri, Context context) {
		String ringtone = SILENT_RINGTONE_NAME;
		try {
			Ringtone ringtoneObj = RingtoneManager.getRingtone(context, ringtoneUri);
			if (ringtoneObj != null && checkIfValidRingtone(ringtoneUri, context)) {
				ringtone = ringtoneObj.getTitle(context);
			}
		} catch (Exception e) {
			//do nothing
		}
		return ringtone;
	}

	private static boolean checkIfValidRingtone(Uri ringtoneUri, Context context) {
		MediaPlayer mp = null;
		boolean validRingTone = false;
		try {
			// MediaPlayer.create returns null when it cannot open the URI, so release then throws
			// and the tone counts as invalid. A working player is released at once, because only
			// the open test matters.
			mp = MediaPlayer.create(context, ringtoneUri);
			mp.release();
			validRingTone = true;
		} catch (Exception e) {
			//do nothing
			if (mp != null) {
				try {
					mp.release();
				} catch (Exception ex) {
					//do nothing
				}
			}
		}
		return validRingTone;
	}
}
